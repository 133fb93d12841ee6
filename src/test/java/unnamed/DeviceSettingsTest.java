package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    @Test
    public void walkthroughAndWelcomeFlagsDefaultOnAndStayOffOnceSaved() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceSettings first = new DeviceSettings(context);
        first.loadWelcome();
        first.loadMyNetworkWalkthrough();
        assertTrue(first.isWelcome());
        assertTrue(first.isMyNetworkWalkthrough());

        first.saveWelcome(false);
        first.saveMyNetworkWalkthrough(false);

        DeviceSettings later = new DeviceSettings(context);
        later.loadWelcome();
        later.loadMyNetworkWalkthrough();
        later.loadAutoConfigWalkthrough();
        assertFalse(later.isWelcome());
        assertFalse(later.isMyNetworkWalkthrough());
        assertTrue(later.isAutoConfigWalkthrough());
    }
}

/*
 * Fetches the Wi-Fi radio settings from the native radio library instance returned by
 * getInstance().
 */
package unnamed;

import com.telvetor.android.jni.corelibinterface.JNIWiFiRadioLib;
import com.telvetor.android.jni.model.WiFiRadioProfile;

import java.util.ArrayList;

public class WiFiRadioManager {

    public static final String TAG = WiFiRadioManager.class.getSimpleName();

    public WiFiRadioProfile getWiFiRadioProfile2() {

        ArrayList wiFiRadioProfiles = JNIWiFiRadioLib.getInstance().getWiFiRadioProfile();

        // Only the first entry is used; an empty list throws IndexOutOfBoundsException.
        return (WiFiRadioProfile) wiFiRadioProfiles.get(0);
    }

}

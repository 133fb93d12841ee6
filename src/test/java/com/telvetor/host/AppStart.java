package com.telvetor.host;

import android.app.Activity;
import android.view.View;

import com.telvetor.oneconnect.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.AppState;
import unnamed.DeviceListFragment;

/**
 * The app's start on this machine (not a test): `mvn -B test -Dtest=AppStart` for a phone,
 * `-Dsize=tablet` for a tablet. Launches WelcomeActivity as a first start does, lets the welcome run
 * and steps through its pages, follows into the activity it picks, waits for flow selection with the
 * stand-in's gateways found, and saves a screenshot of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String size = "tablet".equals(System.getProperty("size")) ? "tablet" : "phone";
        App.prepare(size.equals("tablet"));
        Activity welcome = App.welcome();
        View start = welcome.findViewById(R.id.welcome_start_ripple);
        for (int page = 1; page <= 3 && start.getVisibility() == View.VISIBLE; page++) {
            App.screenshot(welcome, size + "-1-welcome-page" + page);
            App.tap(start);
        }
        Activity main = App.follow(welcome);
        List<String> passed = new ArrayList<>();
        App.waitFor("the gateways found by flow selection", 20000, () -> {
            Object screen = App.screen(main);
            String name = screen == null ? null : screen.getClass().getSimpleName();
            if (name != null && !passed.contains(name)) {
                passed.add(name);
                screenshot(main, size + "-" + (passed.size() + 1) + "-" + name);
            }
            return screen instanceof DeviceListFragment && AppState.gatewayProfiles != null
                    && !AppState.gatewayProfiles.isEmpty();
        });
        App.idle(1000);
        System.out.println("AppStart: " + main.getClass().getSimpleName() + " lists " + AppState.gatewayProfiles.size()
                + " gateways after " + passed + "; screenshots in target/screens/ ("
                + App.screenshot(main, size + "-" + (passed.size() + 2) + "-gateways").getName() + ")");
    }

    private static void screenshot(Activity activity, String name) {
        try {
            App.screenshot(activity, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

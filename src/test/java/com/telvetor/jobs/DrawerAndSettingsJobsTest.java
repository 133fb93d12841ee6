/*
 * Drives the app under Robolectric through its own views: each test launches the main activity
 * with helpers shared from WelcomeAndLoginJobsTest, logs in to the gateway served by
 * GatewayStandIn, taps controls and then checks which fragment App.screen reports. A lifecycle
 * callback registered in track() collects every created activity into `started`, and settle()
 * closes them after each test. home() marks both walkthroughs as seen before launching, so the
 * drawer and settings tests land straight on home, while the walkthrough tests launch without it
 * to see the pager. Phone drawer taps go through openDrawer(), whose frames() call lets the slide
 * finish before the drawer's state is asserted.
 */
package com.telvetor.jobs;

import static com.telvetor.host.App.shown;
import static com.telvetor.jobs.WelcomeAndLoginJobsTest.prefs;
import static com.telvetor.jobs.WelcomeAndLoginJobsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telvetor.host.App;
import com.telvetor.oneconnect.R;
import com.telvetor.standin.GatewayStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AboutFragment;
import unnamed.AppState;
import unnamed.DeviceListSelectionFragment;
import unnamed.DiagnosticFragment;
import unnamed.FirmwareUpgradeFragment;
import unnamed.GatewayInfoFragment;
import unnamed.GuestWifiInfoFragment;
import unnamed.MoreFeaturesFragment;
import unnamed.MyHomeNetworkFragment;
import unnamed.ProductTourFragment;
import unnamed.SettingsFragment;
import unnamed.SpeedTestFragment;

/**
 * The navigation drawer, the walkthroughs, Settings with the product tour and About, and More
 * features, run through the app's own controls on the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerAndSettingsJobsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own list; the callback fills
     * it and settle() reads it.
     */
    private final java.util.List<Activity> started = new java.util.ArrayList<>();

    @Before
    public void track() {
        // Registered on the application, so activities started indirectly, such as the one that
        // App.follow returns, are also collected.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new WelcomeAndLoginJobsTest.ActivityCreated(started));
    }

    @After
    public void settle() {
        WelcomeAndLoginJobsTest.close(started);
    }

    // ---- drawer ----

    @Test
    public void drawerItemsOpenTheirScreensOnAPhone() throws Exception {
        // Phone layout with both walkthrough preferences already false, so no pager covers the
        // drawer.
        Activity main = home(false);
        assertEquals("NBG6817", text(main, R.id.navigation_drawer_model));
        // Hidden before the gateway's AppVersion is changed below; the second half expects it
        // visible after that change.
        assertEquals(View.GONE, main.findViewById(R.id.more_features).getVisibility());
        // Pairs of view id and expected fragment class; my_home_network comes last, so the loop
        // ends back on home, where the second half starts.
        Object[][] items = {{R.id.guest_wifi, GuestWifiInfoFragment.class}, {R.id.speed_test, SpeedTestFragment.class},
                {R.id.diagnostic, DiagnosticFragment.class}, {R.id.firmware_upgrade, FirmwareUpgradeFragment.class},
                {R.id.gateway_info, GatewayInfoFragment.class}, {R.id.setting, SettingsFragment.class},
                {R.id.my_home_network, MyHomeNetworkFragment.class}};
        for (Object[] item : items) {
            // Reopened on every pass because picking an item closes the drawer, which the
            // assertion at the end of the loop checks.
            openDrawer(main);
            App.tap(main.findViewById((Integer) item[0]));
            // The casts are needed because the table is Object[][]; the class's simple name serves
            // as the label for the wait.
            App.waitFor(((Class<?>) item[1]).getSimpleName(), 5000, () -> ((Class<?>) item[1]).isInstance(App.screen(main)));
            // Lets the closing slide finish; without it isDrawerOpen could still report true
            // mid-animation.
            frames(main);
            assertFalse(drawer(main).isDrawerOpen(GravityCompat.START));
        }

        // a gateway of app version 1.0 (logged in to again): More features and Diagnostic
        GatewayStandIn.gateway("NBG6817").getJSONObject("features").put("AppVersion", "1.0");
        // The changed features reach the app only through a fresh login, so the model row is used
        // to go back to the gateway list and pick the same gateway again.
        App.tap(main.findViewById(R.id.navigation_drawer_model_linearlayout));
        // Also waits on isFirstRun, the same flag back() treats as the app being busy, before the
        // row is tapped.
        App.waitFor("the found gateways", 20000, () -> App.screen(main) instanceof DeviceListSelectionFragment && !AppState.isFirstRun);
        tapRow(main, "NBG6817");
        App.waitFor("home", 20000, () -> App.screen(main) instanceof MyHomeNetworkFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.more_features).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.diagnostic).getVisibility());
        openDrawer(main);
        App.tap(main.findViewById(R.id.more_features));
        App.waitFor("more features", 5000, () -> App.screen(main) instanceof MoreFeaturesFragment);
        App.tap(main.findViewById(R.id.more_feature_link_button));
        // Robolectric records the intent instead of starting a browser; getNextStartedActivity
        // returns that recorded intent.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://mycloud.example", browser.getDataString());
        back(main);
        App.waitFor("home", 5000, () -> App.screen(main) instanceof MyHomeNetworkFragment);
    }

    @Test
    public void sideMenuItemsOpenTheirScreensOnATablet() throws Exception {
        // On a tablet the side menu stays visible, so items are tapped directly with no drawer to
        // open or close.
        Activity main = home(true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.sideMenu).getVisibility());
        assertEquals("NBG6817", text(main, R.id.navigation_drawer_model));
        assertEquals(View.GONE, main.findViewById(R.id.more_features).getVisibility());
        Object[][] items = {{R.id.guest_wifi, GuestWifiInfoFragment.class}, {R.id.speed_test, SpeedTestFragment.class},
                {R.id.diagnostic, DiagnosticFragment.class}, {R.id.firmware_upgrade, FirmwareUpgradeFragment.class},
                {R.id.gateway_info, GatewayInfoFragment.class}, {R.id.setting, SettingsFragment.class},
                {R.id.my_home_network, MyHomeNetworkFragment.class}};
        for (Object[] item : items) {
            // Waits before every tap until the app is no longer busy, since there is no
            // drawer-opening step to give it time.
            App.waitFor("the screen to load", 20000, () -> !AppState.isFirstRun);
            App.tap(main.findViewById((Integer) item[0]));
            App.waitFor(((Class<?>) item[1]).getSimpleName(), 5000, () -> ((Class<?>) item[1]).isInstance(App.screen(main)));
            App.idle(1000);
        }
    }

    // ---- walkthroughs ----

    @Test
    public void walkthroughsShowOnceAndAreDismissedByTheirLinks() throws Exception {
        // Launched without home(), so the walkthrough preferences keep whatever values they
        // already have and the pager appears after login.
        Activity main = WelcomeAndLoginJobsTest.launch(false);
        App.login(main, "NBG6817", "Garden4Route");

        // my network: four pages (app version 2.3), each "Got it" goes on, the last one home
        int[] links = {R.id.walkthrough_traffic_action_text, R.id.walkthrough_connected_number_action_text,
                R.id.walkthrough_wifi_blocked_action_text, R.id.walkthrough_unauthorized_action_text};
        ViewPager pager = (ViewPager) main.findViewById(R.id.walkthrough_device_pager);
        assertTrue(pager.isShown());
        assertEquals(4, pager.getAdapter().getCount());
        // Checking getCurrentItem against the loop index proves that each "Got it" advances
        // exactly one page: 0, 1, 2, 3, with the fourth tap leaving the pager.
        for (int page = 0; page < links.length; page++) {
            assertEquals(page, pager.getCurrentItem());
            View link = shown(pager, links[page]);
            assertEquals("Got it", ((TextView) link).getText().toString());
            App.tap(link);
            App.idle(500);
        }
        App.waitFor("home", 5000, () -> App.screen(main) instanceof MyHomeNetworkFragment);
        assertFalse(pager.isShown());
        // The default of true means this passes only if the app actually wrote false; a missing
        // key would fail it.
        assertFalse(prefs().getBoolean("my_network_walkthrough", true));

        // navigation: the first tap on the drawer button shows it once
        App.tap(navigationButton(main));
        // The same pager view now carries the navigation walkthrough, which the drawer button
        // brings up the first time it is pressed.
        App.waitFor("the navigation walkthrough", 5000, () -> pager.isShown());
        assertNotNull(App.text(pager, "Gateway information"));
        App.tap(shown(pager, R.id.walkthrough_gateway_info_action_image));
        App.waitFor("home", 5000, () -> App.screen(main) instanceof MyHomeNetworkFragment);
        assertFalse(pager.isShown());
        assertFalse(prefs().getBoolean("navigation_gw_walkthrough", true));
        // Still true, whether unset or stored, because the internet-block walkthrough has not been
        // shown in this run.
        assertTrue(prefs().getBoolean("internet_block_walkthrough", true));
        // With the walkthrough dismissed, the same button now opens the drawer as usual.
        openDrawer(main);

        // logging in again shows neither
        App.tap(main.findViewById(R.id.navigation_drawer_model_linearlayout));
        App.waitFor("the found gateways", 20000, () -> App.screen(main) instanceof DeviceListSelectionFragment && !AppState.isFirstRun);
        tapRow(main, "NBG6817");
        App.waitFor("home", 20000, () -> App.screen(main) instanceof MyHomeNetworkFragment);
        // Both preferences are false by now, so a second login onto the same pager view leaves it
        // hidden.
        assertFalse(pager.isShown());
        openDrawer(main);
    }

    @Test
    public void myNetworkWalkthroughShowsOnceOnATablet() throws Exception {
        Activity main = WelcomeAndLoginJobsTest.launch(true);
        App.login(main, "NBG6817", "Garden4Route");
        ViewPager pager = (ViewPager) main.findViewById(R.id.walkthrough_device_pager);
        assertTrue(pager.isShown());
        int[] links = {R.id.walkthrough_traffic_action_text, R.id.walkthrough_connected_number_action_text,
                R.id.walkthrough_wifi_blocked_action_text, R.id.walkthrough_unauthorized_action_text};
        // Only checks that each link is visible before tapping it; the page order is covered by
        // the phone test.
        for (int link : links) {
            App.tap(shown(pager, link));
            App.idle(500);
        }
        App.waitFor("home", 5000, () -> App.screen(main) instanceof MyHomeNetworkFragment);
        assertFalse(pager.isShown());

        // a later start, the admin password having been changed meanwhile: asked for it, then home
        WelcomeAndLoginJobsTest.destroy(main);
        // Changed on the gateway after the first activity is gone, so the next start has to be
        // given the new password.
        GatewayStandIn.gateway("NBG6817").put("password", "Birch-77");
        // Prepared again as a tablet, as home() does before each launch.
        App.prepare(true);
        Activity later = App.follow(App.welcome());
        // Waits for the list fragment, the loaded gateway profiles and the app no longer busy, all
        // before logging in.
        App.waitFor("the gateway list", 20000, () -> App.screen(later) instanceof unnamed.DeviceListFragment
                && AppState.gatewayProfiles != null && !AppState.isFirstRun);
        App.login(later, "NBG6817", "Birch-77");
        App.waitFor("home", 20000, () -> App.screen(later) instanceof MyHomeNetworkFragment);
        // The preference written in the first run is still false, so the walkthrough stays hidden
        // after the relaunch.
        assertFalse(later.findViewById(R.id.walkthrough_device_pager).isShown());
    }

    // ---- settings, product tour, about ----

    @Test
    public void settingsOpenTheProductTourAndAbout() throws Exception {
        Activity main = home(false);
        openDrawer(main);
        App.tap(main.findViewById(R.id.setting));
        App.waitFor("settings", 5000, () -> App.screen(main) instanceof SettingsFragment);

        App.tap(main.findViewById(R.id.settings_info_product_tour_linearlayout));
        App.waitFor("the product tour", 5000, () -> App.screen(main) instanceof ProductTourFragment);
        ViewPager tour = (ViewPager) main.findViewById(R.id.product_tour_view_pager);
        assertEquals(3, tour.getAdapter().getCount());
        String[] titles = {"My home network", "Guest Wi-Fi access", "Wi-Fi auto-configuration"};
        for (int page = 0; page < titles.length; page++) {
            // Pages are selected in code rather than swiped; the idle gives the pager time to
            // settle on each one.
            tour.setCurrentItem(page);
            App.idle(500);
            // The expected title doubles as the failure message, so a failure names the page that
            // lacks it.
            assertNotNull(titles[page], App.text(tour.getChildAt(page), titles[page]));
        }
        // On the product tour the toolbar button leads back to Settings rather than opening the
        // drawer.
        App.tap(navigationButton(main));
        App.waitFor("settings", 5000, () -> App.screen(main) instanceof SettingsFragment);

        App.tap(main.findViewById(R.id.settings_info_about_linearlayout));
        App.waitFor("about", 5000, () -> App.screen(main) instanceof AboutFragment);
        assertEquals("OneConnect", text(main, R.id.about_app_name));
        assertEquals("1.0", text(main, R.id.about_app_version));
        back(main);
        App.waitFor("settings", 5000, () -> App.screen(main) instanceof SettingsFragment);
        // Two Backs are needed: the first returns from About to Settings, the second from Settings
        // to home.
        back(main);
        App.waitFor("home", 5000, () -> App.screen(main) instanceof MyHomeNetworkFragment);
    }

    // ---- helpers ----

    /** Starts the app and logs in to the router; the walkthroughs count as seen in an earlier start. */
    private static Activity home(boolean tablet) throws Exception {
        App.prepare(tablet);
        // commit() writes synchronously, so the values are stored before the launch below reads
        // them; apply() would give no such guarantee.
        prefs().edit().putBoolean("my_network_walkthrough", false).putBoolean("navigation_gw_walkthrough", false).commit();
        Activity main = WelcomeAndLoginJobsTest.launch(tablet);
        App.login(main, "NBG6817", "Garden4Route");
        App.waitFor("home", 20000, () -> App.screen(main) instanceof MyHomeNetworkFragment);
        App.idle(1000);
        return main;
    }

    /** Presses Back once the app is not busy (the rates' timer query makes it ignore Back). */
    private static void back(Activity main) {
        App.waitFor("the app to be free", 5000, () -> !AppState.isFirstRun);
        // Called directly on the activity instead of sending a key event.
        main.onBackPressed();
    }

    /** Opens the phone's drawer with the toolbar's navigation button. */
    private static void openDrawer(Activity main) {
        App.tap(navigationButton(main));
        // Without the drawn frames the drawer could still be sliding, and isDrawerOpen would
        // report false.
        frames(main);
        assertTrue(drawer(main).isDrawerOpen(GravityCompat.START));
    }

    /** Draws the window frame by frame for a second, so the drawer's slide runs to its end. */
    private static void frames(Activity main) {
        View root = main.getWindow().getDecorView();
        // Math.max(1, …) keeps the bitmap at least 1×1, because createBitmap throws for a zero
        // width or height, which a view that has not been laid out reports.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
        // 60 frames with a 16 ms idle after each come to about 960 ms, roughly one second of
        // animation.
        for (int frame = 0; frame < 60; frame++) {
            root.draw(canvas);
            App.idle(16);
        }
    }

    /**
     * Takes the toolbar's first ImageButton child as the navigation button; it is package-private
     * so other tests can share it.
     */
    static View navigationButton(Activity main) {
        ViewGroup toolbar = (ViewGroup) main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        // Fails the test with a readable message rather than returning null to the caller's tap.
        throw new AssertionError("no navigation button");
    }

    private static DrawerLayout drawer(Activity main) {
        // The cast fails if the layout has no DrawerLayout under that id.
        return (DrawerLayout) main.findViewById(R.id.drawer_layout);
    }

    private static String text(Activity main, int id) {
        // Fails with a NullPointerException or ClassCastException if the id is missing or is not a
        // TextView.
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}

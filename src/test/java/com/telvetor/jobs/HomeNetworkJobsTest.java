/*
 * Robolectric tests drive the home network screen of the app when it is logged in to a
 * gateway-mode router. Each test sets up its case by reading and changing GatewayStandIn's live
 * JSON state, then checks both the views and what the app wrote back into that state. launch
 * records the activity in the static started field so that the @After close can pause, stop and
 * destroy it. home logs in, dismisses any walkthrough and waits for the device pager. Views are
 * found by text or by id prefix (slot, part). Taps first wait for the shared AppState.isFirstRun
 * busy flag to clear, and App.waitFor polls with long timeouts because several loads run on
 * real-time timers.
 */
package com.telvetor.jobs;

import static com.telvetor.host.App.shown;
import static com.telvetor.jobs.DrawerAndSettingsJobsTest.navigationButton;
import static com.telvetor.jobs.GatewayJobsTest.menuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvetor.host.App;
import com.telvetor.oneconnect.R;
import com.telvetor.standin.GatewayStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.MyHomeNetworkFragment;

/** Jobs of the home network screen and its devices, gateway mode. */
@RunWith(RobolectricTestRunner.class)
public class HomeNetworkJobsTest {

    /**
     * Most tests set this entry's NewDeviceFlag to 0 first so that no approve dialog opens over
     * the list. The approve tests leave it set so that the dialog appears.
     */
    private static final String EXTENDER = "B8:EC:A3:4F:30:03";   // WAP6806, new and unapproved

    /**
     * Covers the overview: WAN rates and units, pager size, per-slot icons, guest tab filtering,
     * the Refresh action and the periodic rate update.
     */
    @Test
    public void overviewShowsWanRatesAndDevicesWithTabsRefreshAndRateTimer() throws Exception {
        // false selects the phone layout; only the tablet walkthrough test passes true.
        Activity main = launch(false);
        JSONObject gw = GatewayStandIn.state();
        device(gw, EXTENDER).put("NewDeviceFlag", 0);     // no approve dialog on this run
        home(main);

        // The rate text stays empty until the first WAN load arrives, so a non-empty value marks
        // that load as done.
        App.waitFor("the WAN rates", 20000, () -> !text(main, R.id.download_rate).isEmpty());
        assertEquals("14.062", text(main, R.id.download_rate));
        assertEquals("2", text(main, R.id.upload_rate));
        assertEquals("Mbps", text(main, R.id.download_rate_unit));
        // The page count follows from the trailing note: ceil(8 / 7) = 2.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.device_pager)).getAdapter().getCount());   // 8 home devices, 7 a page
        View router = slot(main, "Living room router");
        // resOf returns the resource id that Robolectric recorded when the background drawable was
        // created, so this checks which image was chosen rather than comparing pixels.
        assertEquals(R.drawable.home_device_router, resOf(part(router, "device_picture_").getBackground()));
        View laptop = slot(main, "Anna's laptop");
        // The signal part is an ImageView, so its foreground drawable, not its background, carries
        // the chosen Wi-Fi strength image.
        assertEquals(R.drawable.icon_wifi_3, shadowOf(((android.widget.ImageView) part(laptop, "signal_strength_picture_")).getDrawable()).getCreatedFromResId());
        // isShown is true only if the view and every ancestor are visible, so a hidden slot also
        // fails these checks.
        assertTrue(part(slot(main, "WAP6806"), "unauthorized_picture_").isShown());
        assertTrue(part(slot(main, "Game console"), "device_blocked_").isShown());
        assertTrue(!part(laptop, "device_blocked_").isShown());
        // As used throughout, App.text gives null when no view under the root shows that text, so
        // this proves the guest device is absent from the home tab.
        assertNull(App.text(main.getWindow().getDecorView(), "iPad"));

        // The guest tab swaps the list: the guest device appears and the home laptop disappears.
        // The home tab is then restored for the steps that follow.
        tap(main.findViewById(R.id.my_guest_network_tab));
        assertNotNull(App.text(main.getWindow().getDecorView(), "iPad"));
        assertNull(App.text(main.getWindow().getDecorView(), "Anna's laptop"));
        tap(main.findViewById(R.id.my_home_network_tab));

        // device returns the live entry, so this rename changes what GatewayStandIn serves on the
        // next load. Refresh must show it without the screen being reopened.
        device(gw, "3C:A9:F4:11:22:33").put("UserDefineName", "Anna's desktop");
        tapMenu(main, "Refresh");
        App.waitFor("the reloaded list", 20000, () -> App.text(main.getWindow().getDecorView(), "Anna's desktop") != null);

        // Worked values: 262144 * 5 = 1310720 and 65536. The expected texts 10 and 0.5 match
        // dividing each of them by 131072.
        gw.getJSONObject("wan").put("WanRX", 262144 * 5).put("WanTX", 65536);
        // The 100 s timeout covers several ticks of the 5 s rates timer, which runs on real time
        // and not on the looper clock.
        App.waitFor("the rates timer (every 5 s)", 100000, () -> "10".equals(text(main, R.id.download_rate)));
        assertEquals("0.5", text(main, R.id.upload_rate));
    }

    /**
     * With the extender's NewDeviceFlag left set, the approve dialog opens on its own after login,
     * and Apply must clear the flag.
     */
    @Test
    public void newExtenderIsOfferedAndApprovedFromTheHomeDialog() throws Exception {
        Activity main = launch(false);
        home(main);

        // The dialog's count text includes every device flagged as new, not only this extender.
        Dialog dialog = waitDialog("the approve dialog");
        assertEquals("3 new device(s) found. Apply the gateway's Wi-Fi settings to them?",
                ((TextView) dialog.findViewById(R.id.description)).getText().toString());
        // WiFiAutoConfigApprove is already 1 while the dialog is still open, so the app writes it
        // when it offers the dialog, not when Apply is tapped.
        assertEquals(1, GatewayStandIn.device(EXTENDER).getWiFiAutoConfigApprove());

        tap(dialog.findViewById(R.id.apply));
        waitList(main);
        // Apply clears NewDeviceFlag, and the list reload that follows hides the extender's
        // unauthorized icon.
        assertEquals(0, GatewayStandIn.device(EXTENDER).getNewDeviceFlag());
        assertTrue(!part(slot(main, "WAP6806"), "unauthorized_picture_").isShown());
    }

    @Test
    public void withAutoConfigOffTheGatewayTurnsItOnAndAddDeviceSendsTheChosenExtenders() throws Exception {
        // Qualifiers must be set before launch so that the activity is created at this taller
        // size.
        org.robolectric.RuntimeEnvironment.setQualifiers("w360dp-h720dp");   // a phone whose list shows every L2 device
        Activity main = launch(false);
        // AutoConfigEnable is turned off after launch but before login, so the home screen opens
        // with the auto-configuration dialog in place of the approve dialog.
        GatewayStandIn.state().getJSONObject("profile").put("AutoConfigEnable", 0);
        home(main);

        Dialog dialog = waitDialog("the auto-configuration dialog");
        // The value is back at 1 while the dialog still shows, so the app turns auto-configuration
        // on when it offers the dialog; OK only moves on to Add Device.
        assertEquals(1, GatewayStandIn.state().getJSONObject("profile").getInt("AutoConfigEnable"));
        tap(dialog.findViewById(R.id.ok));
        // The wait needs both the Add Device screen and the MAC row, because the L2 search fills
        // the list about 3 s after the screen opens.
        App.waitFor("the L2 devices (the search takes 3 s)", 60000, () -> App.screen(main) instanceof unnamed.AddDeviceFragment
                && App.text(main.getWindow().getDecorView(), "(B8:EC:A3:4F:20:02)") != null);
        // On this path the extenders start checked. Unchecking this one must leave it out of the
        // approval that Add sends.
        android.widget.CheckBox upstairs = addDeviceBox(main, "(B8:EC:A3:4F:20:02)");
        assertTrue(upstairs.isChecked());
        tap(upstairs);
        assertTrue(!upstairs.isChecked());
        tap(main.findViewById(R.id.add_device_add_ripple));

        App.waitFor("the home screen", 20000, () -> App.screen(main) instanceof MyHomeNetworkFragment);
        // The unchecked extender stays at 0, the checked one goes to 1, and autoConfigApprove
        // records the request. The approve dialog then follows on the home screen.
        assertEquals(0, GatewayStandIn.device("B8:EC:A3:4F:20:02").getWiFiAutoConfigApprove());
        assertEquals(1, GatewayStandIn.device(EXTENDER).getWiFiAutoConfigApprove());
        assertTrue(GatewayStandIn.state().getBoolean("autoConfigApprove"));
        tap(waitDialog("the approve dialog").findViewById(R.id.apply));
        waitList(main);
        // After Apply, the extender that was left out keeps its unauthorized icon while the
        // approved one loses it.
        assertTrue(part(slot(main, "Upstairs extender"), "unauthorized_picture_").isShown());
        assertTrue(!part(slot(main, "WAP6806"), "unauthorized_picture_").isShown());
    }

    /**
     * Same flow at the default size, where the list cannot draw every L2 device. Only the approval
     * values are checked, because the slots may not all be drawn.
     */
    @Test
    public void onADefaultPhoneAddDeviceApprovesOnlyTheExtendersLeftChecked() throws Exception {
        Activity main = launch(false);   // default size: the list does not draw every L2 device
        GatewayStandIn.state().getJSONObject("profile").put("AutoConfigEnable", 0);
        home(main);

        tap(waitDialog("the auto-configuration dialog").findViewById(R.id.ok));
        App.waitFor("the L2 devices (the search takes 3 s)", 60000, () -> App.screen(main) instanceof unnamed.AddDeviceFragment
                && App.text(main.getWindow().getDecorView(), "(B8:EC:A3:4F:20:02)") != null);
        android.widget.CheckBox upstairs = addDeviceBox(main, "(B8:EC:A3:4F:20:02)");
        tap(upstairs);
        assertTrue(!upstairs.isChecked());
        tap(main.findViewById(R.id.add_device_add_ripple));

        App.waitFor("the home screen", 20000, () -> App.screen(main) instanceof MyHomeNetworkFragment);
        assertEquals(0, GatewayStandIn.device("B8:EC:A3:4F:20:02").getWiFiAutoConfigApprove());
        assertEquals(1, GatewayStandIn.device(EXTENDER).getWiFiAutoConfigApprove());
    }

    @Test
    public void extenderBasicTabShowsItsDetailsRebootsAndItsUnauthorizedRowOpensAddDevice() throws Exception {
        // The taller size lets every slot the test taps be drawn.
        org.robolectric.RuntimeEnvironment.setQualifiers("w360dp-h720dp");
        Activity main = launch(false);
        device(GatewayStandIn.state(), EXTENDER).put("NewDeviceFlag", 0);
        home(main);

        // Tapping the slot's picture part, not its label, opens this device's L2 details.
        tap(part(slot(main, "WAP6806"), "device_picture_"));
        App.waitFor("the extender's details", 10000, () -> App.screen(main) instanceof unnamed.L2DeviceInfoFragment);
        assertEquals("WAP6806", text(main, R.id.l2_info_device_name));
        assertEquals("127.0.0.3", text(main, R.id.l2_info_ip_address));
        assertEquals(EXTENDER, text(main, R.id.l2_info_mac_address));
        assertEquals("V1.00(ABEY.1)C0", text(main, R.id.l2_info_firmware_version));
        assertEquals("866", text(main, R.id.l2_info_link_rate));

        tapMenu(main, "Reboot");
        tap(waitDialog("the reboot dialog").findViewById(R.id.ok));
        // GatewayStandIn counts reboots in a reboots field on the device entry. optInt gives 0
        // until the first reboot arrives.
        App.waitFor("the extender's reboot", 10000, () -> device(GatewayStandIn.state(), EXTENDER).optInt("reboots") == 1);

        // The unauthorized row leads to Add Device. On this path the extender starts unchecked,
        // unlike on the auto-configuration path, so it must be ticked before Add.
        tap(main.findViewById(R.id.l2_info_unauthroized_linearlayout));
        App.waitFor("the L2 devices (the search takes 3 s)", 60000, () -> App.screen(main) instanceof unnamed.AddDeviceFragment
                && App.text(main.getWindow().getDecorView(), "(" + EXTENDER + ")") != null);
        android.widget.CheckBox box = addDeviceBox(main, "(" + EXTENDER + ")");
        assertTrue(!box.isChecked());
        tap(box);
        tap(main.findViewById(R.id.add_device_add_ripple));
        waitList(main);
        assertEquals(1, GatewayStandIn.device(EXTENDER).getWiFiAutoConfigApprove());
        assertTrue(!part(slot(main, "WAP6806"), "unauthorized_picture_").isShown());
    }

    @Test
    public void extenderWifiTabAfterItsWalkthroughSwitchesWifiAndSyncWithTheGatewayWarning() throws Exception {
        Activity main = launch(false);
        JSONObject gw = GatewayStandIn.state();
        gw.getJSONObject("features").put("AppVersion", "2.2");          // a firmware with the Wi-Fi sync row
        gw.getJSONObject("profile").put("AutoConfigEnable", 0);
        device(gw, EXTENDER).put("NewDeviceFlag", 0);
        // With this extender's own L2AutoConfigEnable at 0, its sync switch starts off. Turning it
        // on must raise a warning and write 1 before OK is tapped.
        device(gw, "B8:EC:A3:4F:20:02").put("L2AutoConfigEnable", 0);
        device(gw, "A4:50:46:12:34:56").put("UserDefineName", "Tom's phone");
        home(main);

        tap(part(slot(main, "Upstairs extender"), "device_picture_"));
        App.waitFor("the extender's details", 10000, () -> App.screen(main) instanceof unnamed.L2DeviceInfoFragment);
        tap(main.findViewById(R.id.l2_info_device_wifi_tab));
        // The Wi-Fi tab first covers itself with its walkthrough. App.tap is used on the
        // walkthrough's link because tap would wait on the busy flag that the walkthrough holds.
        assertTrue(main.findViewById(R.id.walktrhoughFramelayout).isShown());
        App.tap(main.findViewById(R.id.walkthrough_auto_config_action_text));
        App.waitFor("the Wi-Fi tab", 10000, () -> App.screen(main) instanceof unnamed.L2DeviceInfoFragment
                && main.findViewById(R.id.l2_info_wifi_switch) != null && main.findViewById(R.id.l2_info_wifi_switch).isShown());
        assertTrue(!main.findViewById(R.id.walktrhoughFramelayout).isShown());
        // The neighbor shows by the user-defined name set above, followed by a newline.
        assertEquals("Tom's phone\n", text(main, R.id.l2_info_neighbors));

        android.widget.Switch sync = (android.widget.Switch) main.findViewById(R.id.l2_info_sync_wifi);
        assertTrue(!sync.isChecked());
        tap(sync);
        Dialog warning = waitDialog("the gateway auto-configuration warning");
        // The value is already 1 while the warning still shows, so turning the switch on sends the
        // change before OK.
        assertEquals(1, GatewayStandIn.device("B8:EC:A3:4F:20:02").getL2AutoConfigEnable());
        tap(warning.findViewById(R.id.ok));

        android.widget.Switch wifi = (android.widget.Switch) main.findViewById(R.id.l2_info_wifi_switch);
        assertTrue(wifi.isChecked());
        tap(wifi);
        // The switch writes L2WifiStatus 0 for the extender, and the wait checks that write rather
        // than the switch's own state.
        App.waitFor("the extender's Wi-Fi off", 10000, () -> GatewayStandIn.device("B8:EC:A3:4F:20:02").getL2WifiStatus() == 0);

        // Leaving and reopening the details checks what lasts: the walkthrough does not return,
        // and the switch reflects the Wi-Fi that is now off.
        tap(navigationButton(main));
        waitList(main);
        tap(part(slot(main, "Upstairs extender"), "device_picture_"));
        App.waitFor("the extender's details", 10000, () -> App.screen(main) instanceof unnamed.L2DeviceInfoFragment);
        tap(main.findViewById(R.id.l2_info_device_wifi_tab));
        assertTrue(!main.findViewById(R.id.walktrhoughFramelayout).isShown());
        assertTrue(main.findViewById(R.id.l2_info_wifi_switch).isShown());
        assertTrue(!((android.widget.Switch) main.findViewById(R.id.l2_info_wifi_switch)).isChecked());
    }

    @Test
    public void pureL2DetailsShowNameTypeMacAndLinkRateAndEditOpensTheDeviceSettings() throws Exception {
        Activity main = launch(false);
        device(GatewayStandIn.state(), EXTENDER).put("NewDeviceFlag", 0);
        home(main);

        // The powerline device is a pure L2 device, so its picture opens PureL2DeviceInfoFragment
        // rather than the L2 info screen.
        tap(part(slot(main, "Basement powerline"), "device_picture_"));
        App.waitFor("the pure-L2 details", 10000, () -> App.screen(main) instanceof unnamed.PureL2DeviceInfoFragment);
        assertEquals("Basement powerline", text(main, R.id.pure_l2_info_device_name));
        assertEquals(R.drawable.info_device_pla, shadowOf(((android.widget.ImageView) main.findViewById(R.id.pure_l2_info_device_image)).getDrawable()).getCreatedFromResId());
        assertEquals("B8:EC:A3:4F:40:04", text(main, R.id.pure_l2_info_mac_address));
        assertEquals("600", text(main, R.id.pure_l2_info_link_rate));

        tapMenu(main, "Edit");
        App.waitFor("the device settings", 10000, () -> App.screen(main) instanceof unnamed.MachineSettingFragment);
        android.widget.EditText name = (android.widget.EditText) main.findViewById(R.id.machine_setting_device_name_editor);
        assertEquals("Basement powerline", name.getText().toString());
        // setText replaces the whole name, and Done then sends the rename and returns to the
        // details once they reload.
        name.setText("Cellar powerline");
        tapMenu(main, "Done");
        App.waitFor("the pure-L2 details", 20000, () -> App.screen(main) instanceof unnamed.PureL2DeviceInfoFragment
                && "Cellar powerline".equals(text(main, R.id.pure_l2_info_device_name)));
        assertEquals("Cellar powerline", GatewayStandIn.device("B8:EC:A3:4F:40:04").getUserDefineName());
        // HostType is still 5 after the save, so renaming leaves the device's type unchanged.
        assertEquals(5, GatewayStandIn.device("B8:EC:A3:4F:40:04").getHostType());
    }

    @Test
    public void onTheTabletTheExtenderWifiTabFollowsItsWalkthroughAndTheUnauthorizedRowOpensAddDevice() throws Exception {
        // The tablet layout shows the my-network walkthrough on every start, and home dismisses it
        // through its links.
        Activity main = launch(true);
        device(GatewayStandIn.state(), EXTENDER).put("NewDeviceFlag", 0);
        home(main);

        tap(part(slot(main, "WAP6806"), "device_picture_"));
        App.waitFor("the extender's details", 10000, () -> App.screen(main) instanceof unnamed.L2DeviceInfoFragment);
        tap(main.findViewById(R.id.l2_info_device_wifi_tab));
        assertTrue(main.findViewById(R.id.walktrhoughFramelayout).isShown());
        App.tap(main.findViewById(R.id.walkthrough_auto_config_action_text));
        App.waitFor("the Wi-Fi tab", 10000, () -> App.screen(main) instanceof unnamed.L2DeviceInfoFragment
                && main.findViewById(R.id.l2_info_wifi_switch) != null && main.findViewById(R.id.l2_info_wifi_switch).isShown());

        // Back on the basic tab, the unauthorized row opens Add Device just as it does on the
        // phone.
        tap(main.findViewById(R.id.l2_info_device_basic_tab));
        tap(main.findViewById(R.id.l2_info_unauthroized_linearlayout));
        App.waitFor("the L2 devices (the search takes 3 s)", 60000, () -> App.screen(main) instanceof unnamed.AddDeviceFragment
                && App.text(main.getWindow().getDecorView(), "(" + EXTENDER + ")") != null);
        android.widget.CheckBox box = addDeviceBox(main, "(" + EXTENDER + ")");
        assertTrue(!box.isChecked());
        tap(box);
        tap(main.findViewById(R.id.add_device_add_ripple));
        waitList(main);
        assertEquals(1, GatewayStandIn.device(EXTENDER).getWiFiAutoConfigApprove());
    }

    @Test
    public void aWanOutageShowsItsAlertAndHidesTheRates() throws Exception {
        Activity main = launch(false);
        JSONObject gw = GatewayStandIn.state();
        device(gw, EXTENDER).put("NewDeviceFlag", 0);
        // LinkDown is set before login, so the first WAN load raises the cable alert and hides the
        // rates.
        gw.getJSONObject("wan").put("WanStatus", "LinkDown");
        home(main);

        Dialog alert = waitDialog("the WAN alert");
        assertEquals("The WAN cable is disconnected.", ((TextView) alert.findViewById(R.id.description)).getText().toString());
        assertTrue(!main.findViewById(R.id.download_rate).isShown());
        tap(alert.findViewById(R.id.ok));

        // Enable brings the rates back with the usual 14.062 on a later 5 s tick. Down then raises
        // a different alert, so each status has its own message.
        gw.getJSONObject("wan").put("WanStatus", "Enable");
        App.waitFor("the rates back (every 5 s)", 100000, () -> main.findViewById(R.id.download_rate).isShown()
                && "14.062".equals(text(main, R.id.download_rate)));
        gw.getJSONObject("wan").put("WanStatus", "Down");
        alert = waitDialog("the Internet alert");
        assertEquals("The Internet is not available.", ((TextView) alert.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void anOutageMetAsTheAppIsLeftShowsNoAlertOnThePausedScreen() throws Exception {
        Activity main = launch(false);
        JSONObject gw = GatewayStandIn.state();
        device(gw, EXTENDER).put("NewDeviceFlag", 0);
        home(main);
        App.waitFor("the WAN rates", 20000, () -> !text(main, R.id.download_rate).isEmpty());

        gw.getJSONObject("wan").put("WanStatus", "Down");
        // The real-time sleep lets the rates timer fire and start its load, which then waits on
        // the looper. Pausing in that window is the case under test.
        Thread.sleep(5500);                  // the rates timer ticks; its load waits a second on the looper
        new android.app.Instrumentation().callActivityOnPause(main);            // the user leaves the app
        // Idling and settling run the pending load after the pause, and any alert it raises must
        // not be left showing.
        App.idle(1500);
        GatewayJobsTest.settleApp();
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutNewDeviceFlagsTheOfferedExtendersAreRememberedAndOnlyNewOnesAreOfferedAgain() throws Exception {
        Activity main = launch(false);
        JSONObject gw = GatewayStandIn.state();
        // With NewDeviceChecked at 0, the app cannot rely on NewDeviceFlag and must remember
        // itself which extenders it has already offered.
        gw.getJSONObject("features").put("NewDeviceChecked", 0);      // a gateway without new-device flags
        home(main);

        tap(waitDialog("the approve dialog").findViewById(R.id.apply));
        waitList(main);
        tapMenu(main, "Refresh");
        waitList(main);
        // A Refresh after Apply must not offer the same extenders again.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        // Parsing the entry's toString makes an independent copy, so changing its MAC and name
        // adds a second device without touching the original entry.
        gw.getJSONArray("devices").put(new JSONObject(device(gw, EXTENDER).toString())
                .put("MAC", "B8:EC:A3:4F:60:06").put("Name", "WAP6808").put("WiFiAutoConfigApprove", 0));
        tapMenu(main, "Refresh");
        Dialog offered = waitDialog("the approve dialog for the new extender");
        // Only the newly added MAC is marked for approval when its dialog appears.
        assertEquals(1, GatewayStandIn.device("B8:EC:A3:4F:60:06").getWiFiAutoConfigApprove());
        tap(offered.findViewById(R.id.apply));
        waitList(main);
        assertTrue(!part(slot(main, "WAP6808"), "unauthorized_picture_").isShown());
    }

    @Test
    public void afterACompletedBundleTheHomeScreenOffersGatewaySettings() throws Exception {
        Activity main = launch(false);
        // isUpgradeNeeded is static shared state, and setting it before login steers the home
        // screen to the gateway settings offer.
        unnamed.AppState.isUpgradeNeeded = true;                       // as the bundle's last screen leaves it
        home(main);

        Dialog redirect = waitDialog("the gateway settings offer");
        // The extender stays at 0 while this offer shows, so no approval is written for it at this
        // point.
        assertEquals(0, GatewayStandIn.device(EXTENDER).getWiFiAutoConfigApprove());
        tap(redirect.findViewById(R.id.ok));
        App.waitFor("the gateway settings", 10000, () -> App.screen(main) instanceof unnamed.GatewaySettingFragment);
        // Accepting the offer clears the flag once the gateway settings screen is open.
        assertTrue(!unnamed.AppState.isUpgradeNeeded);
    }

    /**
     * Walks up the parents from the label that shows the MAC until it reaches the
     * add_device_item_layout row, then returns that row's checkbox.
     */
    private static android.widget.CheckBox addDeviceBox(Activity main, String mac) {
        View row = App.text(main.findViewById(R.id.add_devices_list), mac);
        while (row.getId() != R.id.add_device_item_layout) row = (View) row.getParent();
        return (android.widget.CheckBox) row.findViewById(R.id.add_device_item_checkbox);
    }

    // ---- helpers ----

    private static Activity started;

    /** Starts the app with the my-network walkthrough already seen (it is not the subject here). */
    static Activity launch(boolean tablet) throws Exception {
        // Mode 0 is private mode. commit writes synchronously, so the flag is stored before
        // App.launch creates the activity that reads it.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("device_setting", 0).edit()
                .putBoolean("my_network_walkthrough", false).commit();
        // Kept in started so that close can finish it after the test, whatever the result.
        started = App.launch(tablet);
        return started;
    }

    /**
     * Closes the app: its screens' timers (device list, rates, queries) would otherwise keep
     * posting to the main looper of the next test.
     */
    @After
    public void close() {
        if (started != null) {
            android.app.Instrumentation lifecycle = new android.app.Instrumentation();
            // Pause, stop, then destroy, in lifecycle order. Clearing started afterwards keeps a
            // second close from touching a finished activity.
            lifecycle.callActivityOnPause(started);
            lifecycle.callActivityOnStop(started);
            lifecycle.callActivityOnDestroy(started);
            started = null;
        }
    }


    /**
     * Returns the most recent dialog once it shows. A dialog still open from an earlier step meets
     * the wait at once, so callers dismiss each dialog before waiting for the next.
     */
    static Dialog waitDialog(String what) {
        App.waitFor(what, 100000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }


    /**
     * Logs in to the NBG6817 and waits for the device list. The tablet shows the my-network
     * walkthrough on every start (it does not read the stored flag), so it is dismissed through
     * its own links there.
     */
    private static void home(Activity main) throws Exception {
        // The loop taps the walkthrough's links in step order and stops as soon as the frame is
        // hidden. Where the frame never shows, it taps nothing.
        App.login(main, "NBG6817", "Garden4Route");
        int[] links = {R.id.walkthrough_traffic_action_text, R.id.walkthrough_connected_number_action_text,
                R.id.walkthrough_wifi_blocked_action_text, R.id.walkthrough_unauthorized_action_text};
        for (int i = 0; i < links.length && main.findViewById(R.id.walktrhoughFramelayout).isShown(); i++) {
            // shown finds the visible view with that id, and the half-second idle lets the next
            // step appear before visibility is checked again.
            App.tap(shown(main.getWindow().getDecorView(), links[i]));
            App.idle(500);
        }
        waitList(main);
    }

    static void waitList(Activity main) {
        // Ready means the home fragment is current, the pager and its adapter exist, and the
        // loading spinner is hidden. The null checks end the condition early instead of throwing.
        App.waitFor("the home network's devices", 30000, () -> App.screen(main) instanceof MyHomeNetworkFragment
                && main.findViewById(R.id.device_pager) != null
                && ((ViewPager) main.findViewById(R.id.device_pager)).getAdapter() != null
                && !main.findViewById(R.id.loading_progressbar).isShown());
    }

    /** A device's live entry in the stand-in's state. */
    static JSONObject device(JSONObject gw, String mac) {
        // Scans linearly by exact MAC string, so case matters. The first match is returned, and an
        // absent MAC fails the test with an AssertionError.
        for (int i = 0; i < gw.optJSONArray("devices").length(); i++) {
            JSONObject d = gw.optJSONArray("devices").optJSONObject(i);
            if (d.optString("MAC").equals(mac)) return d;
        }
        throw new AssertionError("no device " + mac);
    }

    /**
     * Casts to TextView, so the id must name a text view.
     */
    static String text(Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The home list's slot (device_layout_N) showing this name. */
    static View slot(Activity main, String name) {
        // The search covers only the pager, so the same text in the toolbar or in a dialog is
        // ignored. The slot is the label's direct parent.
        View label = App.text(main.findViewById(R.id.device_pager), name);
        assertNotNull("no device \"" + name + "\" in the list", label);
        return (View) label.getParent();
    }

    /** The first view under root whose id starts with this prefix (device_picture_, device_blocked_, ...). */
    static View part(View root, String prefix) {
        // getId() > 0 skips views without an id, whose entry name cannot be looked up. Matching by
        // prefix ignores whatever follows it in the id name.
        if (root.getId() > 0 && root.getResources().getResourceEntryName(root.getId()).startsWith(prefix)) return root;
        // Searches depth-first in child order, so the first match in layout order wins. null comes
        // back when nothing under root matches.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = part(((ViewGroup) root).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Robolectric records which resource a drawable was created from, and this returns that id.
     */
    private static int resOf(android.graphics.drawable.Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Taps a view once the app is idle: screens ignore taps while a task holds the shared busy
     * flag (each screen's query scheduler sets it for a moment a second after the screen opens).
     * A walkthrough holds the flag until its own links are tapped, so those take App.tap.
     */
    private static void tap(View view) {
        // The 60 s limit fails the test if the flag never clears, rather than tapping a screen
        // that would ignore the tap.
        App.waitFor("the app to be idle", 60000, () -> !unnamed.AppState.isFirstRun);
        App.tap(view);
    }

    /** Taps the toolbar's action item with this title. */
    private static void tapMenu(Activity main, String title) {
        // menuItem is shared from GatewayJobsTest. A missing title fails with a clear message
        // before any tap.
        View item = menuItem(main.findViewById(R.id.toolbar), title);
        assertNotNull("no menu item " + title, item);
        tap(item);
    }
}

/*
 * Robolectric tests for the gateway information screen, its settings editor on phone and tablet,
 * the reboot and the Wi-Fi QR code. Each test logs in with home, then reaches a screen through
 * drawer or menu via gatewayInformation, phoneSettings or tabletSettings. It edits fields with
 * type and checks both the views and GatewayStandIn's JSON state. The static app field keeps the
 * running activity for settleApp, which pauses it and waits until the AsyncTask pool has stayed
 * idle, so nothing posts into the next test. The helpers are package-visible statics so that other
 * test classes in the package can drive the same flows.
 */
package com.telvetor.jobs;

import static com.telvetor.host.App.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.WifiParsedResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.telvetor.host.App;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;
import com.telvetor.standin.GatewayStandIn;

import java.util.concurrent.ThreadPoolExecutor;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.AddDeviceFragment;
import unnamed.AppState;
import unnamed.DeviceListFragment;
import unnamed.FirmwareProfileStore;
import unnamed.FlowSelectionFragment;
import unnamed.GatewayInfoFragment;
import unnamed.GatewaySettingFragment;
import unnamed.GatewayWifiQrCodeFragment;
import unnamed.MyHomeNetworkFragment;

/**
 * Gateway information, its settings (phone screen and tablet dialog), the reboot and the gateway's
 * Wi-Fi QR code, from the app's start on the stand-in gateway NBG6817. The helpers are shared with
 * GuestWifiAndDiagnosticJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayJobsTest {

    /** The main activity of the running test. */
    private static Activity app;

    @Test
    public void gatewayInformationShowsTheGatewaysSettingsAndOpensItsLinks() throws Exception {
        Activity main = home(false);
        // gatewayInformation returns only once the admin password is shown, so every field below
        // is already filled in.
        View info = gatewayInformation(main);

        assertEquals("NBG6817", text(info, R.id.gateway_information_model));
        assertEquals("B8:EC:A3:4F:10:02", text(info, R.id.gateway_information_mac_address));
        assertEquals("Lindenweg 24", text(info, R.id.gateway_information_24g_wifi_ssid));
        assertEquals("apple-tree-42", text(info, R.id.gateway_information_24g_wifi_password));
        assertEquals("Lindenweg 24.speed", text(info, R.id.gateway_information_5g_wifi_ssid));
        assertEquals("apple-tree-42", text(info, R.id.gateway_information_5g_wifi_password));
        assertEquals("Garden4Route", text(info, R.id.gateway_information_admin_password));
        TextView ip = info.findViewById(R.id.gateway_information_ip_address);
        assertEquals("127.0.0.1", ip.getText().toString());

        tapLink(ip);
        Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://127.0.0.1", browse.getDataString());

        App.tapText(main, "Devices waiting for approval");
        // Opening Add device from the pending-approval entry sets AppState.wifiChannel to 1.
        App.waitFor("Add device", 5000, () -> App.screen(main) instanceof AddDeviceFragment);
        assertEquals(1, AppState.wifiChannel);
    }

    @Test
    public void autoConfigurationSwitchSetsItAtASingleBandGateway() throws Exception {
        // With AppVersion 2.2 the info screen hides the 5 GHz fields and shows the
        // auto-configuration switch.
        GatewayStandIn.gateway("NBG6817").getJSONObject("features").put("AppVersion", "2.2");
        Activity main = home(false);
        View info = gatewayInformation(main);
        assertFalse(info.findViewById(R.id.gateway_information_5g_wifi_ssid).isShown());
        Switch autoConfig = info.findViewById(R.id.gateway_information_auto_configuration_switch);
        assertTrue(autoConfig.isShown() && autoConfig.isChecked());

        App.tap(autoConfig);
        // The switch is disabled while its value is sent and re-enabled afterwards. Waiting for
        // that re-enable ensures GatewayStandIn has the value.
        App.waitFor("the switch to be sent", 5000, () -> autoConfig.isEnabled());
        assertFalse(autoConfig.isChecked());
        assertEquals(0, GatewayStandIn.state().getJSONObject("profile").getInt("AutoConfigEnable"));

        App.tap(autoConfig);
        App.waitFor("the switch to be sent", 5000, () -> autoConfig.isEnabled());
        assertEquals(1, GatewayStandIn.state().getJSONObject("profile").getInt("AutoConfigEnable"));
    }

    @Test
    public void rebootAfterConfirmRebootsTheGatewayCountsDownAndReturnsToFlowSelection() throws Exception {
        Activity main = home(false);
        gatewayInformation(main);

        menu(main, "Reboot");
        // Cancel closes the dialog without any reboot. optInt reads a missing count as 0.
        tapText(dialogWindow(), "Cancel");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, GatewayStandIn.state().optInt("reboots"));

        menu(main, "Reboot");
        tapText(dialogWindow(), "Restart");
        assertEquals(1, GatewayStandIn.state().optInt("reboots"));
        // After ten idle seconds the countdown reads between 131 and 140. This implies about 140
        // seconds at the start, with room for scheduling.
        App.idle(10_000);
        int left = Integer.parseInt(text(dialogWindow(), R.id.countdown_loading_text));
        assertTrue(left + " s left", left > 130 && left <= 140);
        assertTrue(App.screen(main) instanceof GatewayInfoFragment);

        // 141 more seconds carry the countdown past zero. The app then leaves the info screen for
        // flow selection or the gateway list.
        App.idle(141_000);
        App.waitFor("flow selection", 5000, () -> App.screen(main) instanceof FlowSelectionFragment
                || App.screen(main) instanceof DeviceListFragment);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void editOnPhoneWritesTheChangedWifiAndAdminPasswordAndTheNewPasswordLogsIn() throws Exception {
        Activity main = home(false);
        View form = phoneSettings(main);

        type(form.findViewById(R.id.gateway_setting_wifi_ssid_editor), "Birkenhof");
        // Typing the 2.4 GHz SSID fills the 5 GHz SSID with the same name plus ".speed".
        assertEquals("Birkenhof.speed", text(form, R.id.gateway_setting_5g_wifi_ssid_editor));
        type(form.findViewById(R.id.gateway_setting_wifi_password_editor), "meadow-path-17");
        type(form.findViewById(R.id.gateway_setting_5g_wifi_password_editor), "meadow-fast-18");
        type(form.findViewById(R.id.gateway_setting_admin_password_editor), "Oak7Lantern");
        menu(main, "Done");

        JSONObject wifi = savedWifi();
        assertEquals("Birkenhof", wifi.getJSONObject("1").getString("ssid"));
        assertEquals("meadow-path-17", wifi.getJSONObject("1").getString("password"));
        assertEquals("Birkenhof.speed", wifi.getJSONObject("2").getString("ssid"));
        assertEquals("meadow-fast-18", wifi.getJSONObject("2").getString("password"));
        assertEquals("Oak7Lantern", GatewayStandIn.adminPassword());
        // The new admin password is also stored under the gateway's serial, so the next login can
        // use it.
        assertEquals("Oak7Lantern", new FirmwareProfileStore(main).getPasswordForSerial("S172Y36001234"));

        // After a save the app waits out its countdown, about a minute, before it returns to the
        // gateway list.
        App.idle(61_000);
        App.waitFor("the gateway list", 20000, () -> App.screen(main) instanceof DeviceListFragment
                && App.text(main.getWindow().getDecorView(), "NBG6817") != null);
        App.login(main, "NBG6817", "Oak7Lantern");
        App.waitFor("the home screen", 20000, () -> App.screen(main) instanceof MyHomeNetworkFragment);
    }

    @Test
    public void editOnTabletDialogWritesTheChangedWifiAndAdminPassword() throws Exception {
        Activity main = home(true);
        DialogFragment dialog = tabletSettings(main);
        View form = dialog.getDialog().getWindow().getDecorView();
        assertEquals("NBG6817", text(form, R.id.gateway_information_model));

        type(form.findViewById(R.id.gateway_setting_wifi_password_editor), "meadow-path-17");
        type(form.findViewById(R.id.gateway_setting_admin_password_editor), "Oak7Lantern");
        // The dialog's right icon saves, like Done on the phone.
        App.tap(form.findViewById(R.id.gateway_setting_right_icon));

        JSONObject wifi = savedWifi();
        assertEquals("Lindenweg 24", wifi.getJSONObject("1").getString("ssid"));
        assertEquals("meadow-path-17", wifi.getJSONObject("1").getString("password"));
        // The 5 GHz password was not typed, yet it takes the new 2.4 GHz password on the tablet.
        assertEquals("meadow-path-17", wifi.getJSONObject("2").getString("password"));
        assertEquals("Oak7Lantern", GatewayStandIn.adminPassword());
        assertEquals("Oak7Lantern", new FirmwareProfileStore(main).getPasswordForSerial("S172Y36001234"));

        App.idle(61_000);
        App.waitFor("flow selection", 20000, () -> App.screen(main) instanceof FlowSelectionFragment
                || App.screen(main) instanceof DeviceListFragment);
        // The settings dialog is dismissed once the countdown ends.
        assertNull(dialog.getDialog());
    }

    @Test
    public void settingsOnPhoneForASingleBandGatewayRefuseBadInputThenWriteOnlyItsBand() throws Exception {
        GatewayStandIn.gateway("NBG6817").getJSONObject("features").put("AppVersion", "2.2");
        Activity main = home(false);
        View form = phoneSettings(main);
        assertFalse(form.findViewById(R.id.gateway_setting_5g_wifi_ssid_editor).isShown());

        type(form.findViewById(R.id.gateway_setting_wifi_ssid_editor), "Birkenhof'");
        // The apostrophe is refused as it is typed. The field keeps the text before it and shows
        // an error.
        assertEquals("Birkenhof", text(form, R.id.gateway_setting_wifi_ssid_editor));
        assertEquals("This character is not supported.", text(form, R.id.gateway_setting_wifi_ssid_editor_error));
        type(form.findViewById(R.id.gateway_setting_wifi_password_editor), "short12");
        type(form.findViewById(R.id.gateway_setting_admin_password_editor), "abc");
        menu(main, "Done");
        // The Wi-Fi password needs at least 8 characters and the admin password at least 4.
        // Invalid fields block the save.
        assertEquals("Enter at least 8 characters.", text(form, R.id.gateway_setting_wifi_password_editor_error));
        assertEquals("Enter at least 4 characters.", text(form, R.id.gateway_setting_admin_password_editor_error));
        // Two idle seconds show that no save started: the screen stays and the gateway keeps its
        // old values.
        App.idle(2000);
        assertTrue(App.screen(main) instanceof GatewaySettingFragment);
        assertEquals("Lindenweg 24", GatewayStandIn.state().getJSONObject("wifi").getJSONObject("1").getString("ssid"));
        assertEquals("Garden4Route", GatewayStandIn.adminPassword());

        type(form.findViewById(R.id.gateway_setting_wifi_password_editor), "meadow-path-17");
        type(form.findViewById(R.id.gateway_setting_admin_password_editor), "Oak7Lantern");
        menu(main, "Done");
        JSONObject wifi = savedWifi();
        assertEquals("Birkenhof", wifi.getJSONObject("1").getString("ssid"));
        assertEquals("meadow-path-17", wifi.getJSONObject("1").getString("password"));
        // On a single-band gateway the save leaves band 2 exactly as it was.
        assertEquals("Lindenweg 24.speed", wifi.getJSONObject("2").getString("ssid"));
        assertEquals("apple-tree-42", wifi.getJSONObject("2").getString("password"));
        assertEquals("Oak7Lantern", GatewayStandIn.adminPassword());
    }

    @Test
    public void editOnPhoneOfAnSsidWithAnApostropheShowsAndSavesItWithoutTheApostrophe() throws Exception {
        GatewayStandIn.gateway("NBG6817").getJSONObject("wifi").getJSONObject("1").put("ssid", "Anna's Home");
        Activity main = home(false);
        gatewayInformation(main);
        menu(main, "Edit");
        App.waitFor("the settings", 10000, () -> App.screen(main) instanceof GatewaySettingFragment
                && "Garden4Route".equals(text(main.getWindow().getDecorView(), R.id.gateway_setting_admin_password_editor)));
        View form = App.screen(main).getView();

        // An SSID that already holds an apostrophe is shown without it. Saving unchanged then
        // writes the stripped name back to the gateway.
        assertEquals("Annas Home", text(form, R.id.gateway_setting_wifi_ssid_editor));
        menu(main, "Done");
        assertEquals("Annas Home", savedWifi().getJSONObject("1").getString("ssid"));
    }

    @Test
    public void settingsOnTabletForASingleBandGatewayCheckFieldsThenWriteOnlyItsBand() throws Exception {
        GatewayStandIn.gateway("NBG6817").getJSONObject("features").put("AppVersion", "2.2");
        Activity main = home(true);
        View form = tabletSettings(main).getDialog().getWindow().getDecorView();
        assertFalse(form.findViewById(R.id.gateway_setting_5g_wifi_ssid_editor).isShown());

        type(form.findViewById(R.id.gateway_setting_wifi_ssid_editor), "Birkenhof");
        type(form.findViewById(R.id.gateway_setting_admin_password_editor), "abc");
        App.tap(form.findViewById(R.id.gateway_setting_right_icon));
        // The short admin password alone blocks the save, even though the SSID is valid.
        assertEquals("Enter at least 4 characters.", text(form, R.id.gateway_setting_admin_password_editor_error));
        assertEquals("Lindenweg 24", GatewayStandIn.state().getJSONObject("wifi").getJSONObject("1").getString("ssid"));

        type(form.findViewById(R.id.gateway_setting_admin_password_editor), "Oak7Lantern");
        App.tap(form.findViewById(R.id.gateway_setting_right_icon));
        JSONObject wifi = savedWifi();
        assertEquals("Birkenhof", wifi.getJSONObject("1").getString("ssid"));
        assertEquals("Lindenweg 24.speed", wifi.getJSONObject("2").getString("ssid"));
        assertEquals("Oak7Lantern", GatewayStandIn.adminPassword());
    }

    @Test
    public void gatewayInformationOpensTheSettingsOnceTheSetupBundleIsComplete() throws Exception {
        Activity main = home(false);
        AppState.isUpgradeNeeded = true;   // as WellDoneFragment leaves it when the setup bundle is done
        // With isUpgradeNeeded set, the drawer item opens the settings directly instead of the
        // info screen, and the flag is cleared.
        drawer(main, "Gateway information");
        App.waitFor("the settings", 10000, () -> App.screen(main) instanceof GatewaySettingFragment
                && "Lindenweg 24".equals(text(main.getWindow().getDecorView(), R.id.gateway_setting_wifi_ssid_editor)));
        assertEquals("NBG6817", text(App.screen(main).getView(), R.id.gateway_information_model));
        assertFalse(AppState.isUpgradeNeeded);
    }

    /**
     * Native graphics give the QR bitmap real pixels that zxing can read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wifiQrCodeOnPhoneCarriesEachBandsWifi() throws Exception {
        Activity main = home(false);
        gatewayInformation(main);
        App.tapText(main, "Show the Wi-Fi QR code");
        App.waitFor("the QR code screen", 5000, () -> App.screen(main) instanceof GatewayWifiQrCodeFragment);
        View screen = App.screen(main).getView();

        // The code uses the WIFI:T:WPA;S:<ssid>;P:<password>;; form. The 5 GHz tab switches it to
        // band 2's values.
        assertEquals("WIFI:T:WPA;S:Lindenweg 24;P:apple-tree-42;;", qrCode(screen, R.id.gateway_wifi_qrcode_image));
        App.tap(screen.findViewById(R.id.gateway_wifi_qrcode_5g_tab));
        assertEquals("WIFI:T:WPA;S:Lindenweg 24.speed;P:apple-tree-42;;", qrCode(screen, R.id.gateway_wifi_qrcode_image));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wifiQrCodeOnPhoneScansToAPasswordWithSemicolonAndColon() throws Exception {
        // The semicolon and colon must be escaped in the QR payload. Parsing with ResultParser
        // shows the password survives unchanged.
        GatewayStandIn.gateway("NBG6817").getJSONObject("wifi").getJSONObject("1").put("password", "apple;tree:42");
        Activity main = home(false);
        gatewayInformation(main);
        App.tapText(main, "Show the Wi-Fi QR code");
        App.waitFor("the QR code screen", 5000, () -> App.screen(main) instanceof GatewayWifiQrCodeFragment);

        String code = qrCode(App.screen(main).getView(), R.id.gateway_wifi_qrcode_image);
        WifiParsedResult wifi = (WifiParsedResult) ResultParser.parseResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        assertEquals("Lindenweg 24", wifi.getSsid());
        assertEquals("apple;tree:42", wifi.getPassword());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wifiQrCodeOnTabletDialogCarriesEachBandsWifi() throws Exception {
        // A distinct 5 GHz password shows the tablet's 5 GHz tab really reads band 2.
        GatewayStandIn.gateway("NBG6817").getJSONObject("wifi").getJSONObject("2").put("password", "fast-lane-5g");
        Activity main = home(true);
        gatewayInformation(main);
        App.tapText(main, "Show the Wi-Fi QR code");
        View dialog = dialogFragment(main, "GatewayWifiQRCodeDialogFragment").getDialog().getWindow().getDecorView();

        assertEquals("WIFI:T:WPA;S:Lindenweg 24;P:apple-tree-42;;", qrCode(dialog, R.id.gateway_wifi_qrcode_image));
        App.tap(dialog.findViewById(R.id.gateway_wifi_qrcode_5g_tab));
        assertEquals("WIFI:T:WPA;S:Lindenweg 24.speed;P:fast-lane-5g;;", qrCode(dialog, R.id.gateway_wifi_qrcode_image));
    }

    // ---- helpers ----

    /**
     * Sends the app to the background (its screens stop their timers) and lets its background tasks
     * end, so none of them posts into the next test's app.
     */
    @After
    public void settle() {
        settleApp();
    }

    static void settleApp() {
        // Pausing stops the screens' timers before the pool is checked.
        if (app != null) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(app);
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The loop stops only after three checks in a row find no active task and an empty queue.
        // Any busy check resets the count to 0.
        for (int quiet = 0; quiet < 3; ) {
            App.idle(100);
            sleep(20);
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
        }
        // Clearing app keeps a later test's cleanup from pausing an old activity.
        app = null;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the app, logs in to NBG6817 and dismisses the my-network walkthrough through its links. */
    static Activity home(boolean tablet) throws Exception {
        Activity main = App.launch(tablet);
        // app is set before any wait, so cleanup works even if login fails.
        app = main;
        App.waitFor("the gateway in the list", 5000, () -> App.text(main.getWindow().getDecorView(), "NBG6817") != null);
        App.login(main, "NBG6817", "Garden4Route");
        // A first login shows the walkthrough; otherwise the home screen appears directly.
        App.waitFor("the home screen or its walkthrough", 20000, () -> App.screen(main) instanceof MyHomeNetworkFragment
                || main.findViewById(R.id.walktrhoughFramelayout).isShown());
        // Each walkthrough page has its own action link, indexed by page: on page 2 the test taps
        // the link for blocked Wi-Fi.
        int[] links = {R.id.walkthrough_traffic_action_text, R.id.walkthrough_connected_number_action_text,
                R.id.walkthrough_wifi_blocked_action_text, R.id.walkthrough_unauthorized_action_text};
        ViewPager pager = main.findViewById(R.id.walkthrough_device_pager);
        // Each step taps the current page's link, until the home screen replaces the walkthrough
        // or all four links are used.
        for (int step = 0; step < links.length && !(App.screen(main) instanceof MyHomeNetworkFragment); step++) {
            App.tap(shown(pager, links[pager.getCurrentItem()]));
            App.idle(500);
        }
        App.waitFor("the home screen", 20000, () -> App.screen(main) instanceof MyHomeNetworkFragment);
        return main;
    }

    /**
     * Opens a drawer item. The phone's drawer opens from the toolbar's navigation button and slides
     * in as it is drawn, so it is drawn frame by frame until it is open.
     */
    static void drawer(Activity main, String item) {
        // Only the phone activity opens its drawer through the toolbar. On other activities the
        // item is tapped directly.
        if (main instanceof PhoneMainActivity) {
            // The drawer button's walkthrough counts as seen (DrawerAndSettingsJobsTest goes through it).
            main.getSharedPreferences("device_setting", 0).edit().putBoolean("navigation_gw_walkthrough", false).commit();
            Toolbar toolbar = main.findViewById(R.id.toolbar);
            // Every ImageButton in the toolbar is tapped; the navigation button is one of them.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    App.tap(toolbar.getChildAt(i));
                }
            }
            DrawerLayout drawers = main.findViewById(R.id.drawer_layout);
            View window = main.getWindow().getDecorView();
            // Drawing the window onto an offscreen bitmap runs the drawer's slide animation. Up to
            // 200 frames of 16 ms give it about 3.2 seconds to open.
            Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
            for (int frame = 0; frame < 200 && !drawers.isDrawerOpen(GravityCompat.START); frame++) {
                window.draw(canvas);
                App.idle(16);
            }
        }
        // The drawer ignores taps while the app is busy (AppState.isFirstRun), which a screen's
        // regular query also sets for a moment, so the item is tapped again until the screen changes.
        android.app.Fragment before = App.screen(main);
        // Up to five taps are made, each followed by up to three seconds of idling, until the
        // shown fragment changes.
        for (int attempt = 0; attempt < 5 && App.screen(main) == before; attempt++) {
            App.waitFor("the app to be free", 10000, () -> !AppState.isFirstRun);
            App.tapText(main, item);
            for (int step = 0; step < 30 && App.screen(main) == before; step++) {
                App.idle(100);
            }
        }
    }

    static View gatewayInformation(Activity main) {
        drawer(main, "Gateway information");
        // The screen counts as ready once it shows the admin password and the app is no longer
        // busy.
        App.waitFor("the gateway information", 10000, () -> App.screen(main) instanceof GatewayInfoFragment
                && !AppState.isFirstRun && App.screen(main).getView() != null
                && "Garden4Route".equals(text(App.screen(main).getView(), R.id.gateway_information_admin_password)));
        return App.screen(main).getView();
    }

    /** Gateway information, then Edit: the phone's settings screen once it shows the gateway's Wi-Fi. */
    private static View phoneSettings(Activity main) {
        gatewayInformation(main);
        menu(main, "Edit");
        // The settings fragment loads its fields asynchronously. The filled SSID marks the end of
        // loading.
        App.waitFor("the settings", 10000, () -> App.screen(main) instanceof GatewaySettingFragment
                && "Lindenweg 24".equals(text(main.getWindow().getDecorView(), R.id.gateway_setting_wifi_ssid_editor)));
        return App.screen(main).getView();
    }

    /** Gateway information, then Edit: the tablet's settings dialog once it shows the gateway's Wi-Fi. */
    private static DialogFragment tabletSettings(Activity main) {
        gatewayInformation(main);
        menu(main, "Edit");
        // On the tablet, Edit opens a dialog fragment instead of replacing the screen.
        DialogFragment dialog = dialogFragment(main, "GatewaySettingDialogFragment");
        View form = dialog.getDialog().getWindow().getDecorView();
        App.waitFor("the settings", 10000, () -> "Lindenweg 24".equals(text(form, R.id.gateway_setting_wifi_ssid_editor)));
        return dialog;
    }

    /** Waits for the countdown dialog that a save starts; the gateway's Wi-Fi state then. */
    private static JSONObject savedWifi() throws Exception {
        // The countdown starts once the save has been sent, so GatewayStandIn already has the new
        // Wi-Fi when this returns.
        waitCountdown();
        return GatewayStandIn.state().getJSONObject("wifi");
    }

    /** Waits for the countdown dialog that a save starts. */
    static void waitCountdown() {
        // The countdown counts as shown once the latest showing AlertDialog holds its countdown
        // text.
        App.waitFor("the countdown", 10000, () -> dialogWindow() != null
                && dialogWindow().findViewById(R.id.countdown_loading_text) != null);
    }

    /** Taps the toolbar's action item with this title. */
    static void menu(Activity main, String title) {
        ActionMenuItemView item = menuItem(main.findViewById(R.id.toolbar), title);
        if (item == null) {
            throw new AssertionError("no menu item " + title);
        }
        App.tap(item);
    }

    /**
     * Searches depth-first and returns the first action item with this title, or null.
     * contentEquals lets a String be compared with a CharSequence title.
     */
    static ActionMenuItemView menuItem(View root, String title) {
        if (root instanceof ActionMenuItemView && title.contentEquals(((ActionMenuItemView) root).getItemData().getTitle())) {
            return (ActionMenuItemView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ActionMenuItemView found = menuItem(((ViewGroup) root).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown text (or the nearest clickable view holding it) under root. */
    static void tapText(View root, String text) {
        View view = App.text(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" shown");
        }
        // The search climbs to the nearest clickable ancestor. If none exists, the topmost View
        // reached is tapped.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        App.tap(view);
    }

    static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Returns null when the view is absent, unlike FirmwareJobsTest's text, which throws.
        return view == null ? null : view.getText().toString();
    }

    /** The window of the latest AlertDialog while it shows, else null. */
    static View dialogWindow() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that has been dismissed counts as absent, so waits on dialogWindow see it
        // disappear.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    static DialogFragment dialogFragment(Activity main, String tag) {
        App.waitFor(tag, 5000, () -> ((AppCompatActivity) main).getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) ((AppCompatActivity) main).getSupportFragmentManager().findFragmentByTag(tag);
        // The fragment can be found before its Dialog exists; a null Dialog fails here.
        assertNotNull(dialog.getDialog());
        return dialog;
    }

    /** Waits for the QR code the image view shows and decodes it. */
    static String qrCode(View root, int imageId) throws Exception {
        ImageView image = root.findViewById(imageId);
        // Waits until the app is not busy and the image holds a bitmap, not a placeholder.
        App.waitFor("the QR code", 10000, () -> !AppState.isFirstRun && image.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Copies the ARGB pixels row by row, with the bitmap width as stride, into a source that
        // zxing converts to luminance.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // decode throws if no QR code is found in the image, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** Taps the middle of a text view's first line, where its link is. */
    static void tapLink(TextView view) {
        Layout layout = view.getLayout();
        float x = view.getTotalPaddingLeft() + layout.getLineWidth(0) / 2;
        float y = view.getTotalPaddingTop() + (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f;
        long now = SystemClock.uptimeMillis();
        // A down event followed by an up 50 ms later at the same point makes a tap that the text
        // view's link handling can act on.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        App.idle(100);
    }

    /** Types into a field as a user does: taps it, clears it and enters the text key by key. */
    static void type(EditText field, String text) {
        App.tap(field);
        // The field is cleared first, then appended one character at a time. Per-change listeners
        // and filters therefore see each key, as with the apostrophe refused in the single-band
        // test.
        field.setText("");
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
        App.idle(100);
    }
}

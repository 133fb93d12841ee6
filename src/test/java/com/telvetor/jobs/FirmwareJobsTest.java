/*
 * Robolectric tests that drive the app's firmware screens against the simulated gateways in
 * GatewayStandIn. Each test seeds gateway state, then reaches the app through launch, or through
 * start, which also logs in and steps through the walkthrough. It taps through the UI and checks
 * the views, the GatewayStandIn JSON state and the rows in firmware.db. Upgrades advance through
 * fastForward, which wakes the app's sleeping polling threads and moves the main looper clock one
 * second per round, so a long upgrade finishes in a few real seconds. The shown field holds each
 * test's activity so that leaveTheApp can pause it, wait until no app thread is left and clear
 * FileProvider's static cache before the next test.
 */
package com.telvetor.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import at.grabner.circleprogress.CircleProgressView;

import com.telvetor.host.App;
import com.telvetor.oneconnect.R;
import com.telvetor.standin.GatewayStandIn;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AppState;
import unnamed.DeviceListFragment;
import unnamed.FirmwareDatabaseHelper;
import unnamed.FirmwareUpgradeFragment;
import unnamed.PowerLineApFirmwareUpgradeFragment;
import unnamed.FirmwareUpgradeResultDialogFragment;
import unnamed.FirmwareUpgradeResultFragment;
import unnamed.LoginFragment;
import unnamed.MyHomeNetworkFragment;

/**
 * Firmware jobs: the notice after login, upgrades of the gateway, its L2 devices and a powerline
 * AP (also the forced one), release notes, the upgrade history, and the legacy upgrade over telnet.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareJobsTest {

    /**
     * Local copies of the server's release notes, laid out as
     * <model>/firmware/<model>_<version>_release_note.pdf. Tests compare the downloaded file byte
     * for byte against these files.
     */
    private static final String NOTE_FTP = "stubs/test/resources/internet/ftp";
    /**
     * Storage permissions in the order the app requests them. allow answers with a results array
     * in the same order, so each grant lines up with its name.
     */
    private static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    // ---- the jobs ----

    @Test
    public void newFirmwareMarksTheDrawerItemAfterLogin() throws Exception {
        // The first argument false selects the phone layout; the tablet variants pass true.
        Activity main = start(false, "NBG6817", "Garden4Route");
        assertTrue(App.screen(main) instanceof MyHomeNetworkFragment);
        // After login, a known newer firmware turns the drawer's firmware item to the notification
        // colour and sets fw_notification in the preferences.
        assertEquals(color(R.color.drawer_text_notification), drawerFirmwareText(main).getCurrentTextColor());
        assertTrue(fwNotification());
        // Without a forced upgrade the firmware check leaves authState at "no". The forced
        // powerline AP test sees "yes" until the enforcement dialog is confirmed.
        assertEquals("no", AppState.authState);
    }

    @Test
    public void newFirmwareMarksTheDrawerItemOnTablet() throws Exception {
        // Same check as the phone test, but through the tablet activity's drawer.
        Activity main = start(true, "NBG6817", "Garden4Route");
        assertTrue(App.screen(main) instanceof MyHomeNetworkFragment);
        assertEquals(color(R.color.drawer_text_notification), drawerFirmwareText(main).getCurrentTextColor());
        assertTrue(fwNotification());
    }

    @Test
    public void upgradeGatewayShowsProgressRecordsAndListsHistory() throws Exception {
        Activity main = start(false, "NBG6817", "Garden4Route");
        App.tap(main.findViewById(R.id.firmware_upgrade));
        ListView list = firmwareList(main);
        assertTrue(App.screen(main) instanceof FirmwareUpgradeFragment);
        // The list has two rows here: the gateway itself and its L2 device WRE6505.
        assertEquals(2, list.getChildCount());
        View gatewayRow = row(list, "NBG6817");
        assertEquals("Version: V1.00(ABCS.6)C0", text(gatewayRow, R.id.firmware_upgrade_item_version));
        assertEquals("Release date: 2024-02-20", text(gatewayRow, R.id.firmware_upgrade_item_release_date));
        assertNotNull(row(list, "WRE6505"));

        App.tap(gatewayRow.findViewById(R.id.firmware_upgrade_item_upgrade));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(text(confirm, R.id.description).startsWith("Upgrade the firmware of NBG6817 now?"));
        // The confirmation ends with a count of connected devices: 9 for this gateway, 1 for the
        // L2 device in the next test.
        assertTrue(text(confirm, R.id.description).endsWith(" 9 connected devices will lose their connection during the upgrade."));
        App.tap(confirm.findViewById(R.id.ok));

        TextView button = gatewayRow.findViewById(R.id.firmware_upgrade_item_upgrade);
        TextView percent = gatewayRow.findViewById(R.id.firmware_upgrade_item_percentage);
        // Each fastForward bound is a number of one-second rounds: up to 30 for the button to
        // switch to Upgrading, then up to 200 for each later stage.
        fastForward("the upgrade to start", 30, () -> "Upgrading".contentEquals(button.getText()));
        fastForward("the upgrade to reach 50%", 200, () -> "50%".contentEquals(percent.getText()));
        assertEquals(50f, ((CircleProgressView) gatewayRow.findViewById(R.id.firmware_upgrade_item_circleView)).getValue(), 0f);
        // At 50% the gateway profile already reports the new version. The switch therefore happens
        // before the progress reaches its end.
        assertEquals("V1.00(ABCS.6)C0", GatewayStandIn.state().getJSONObject("profile").getString("FirmwareVersion"));
        fastForward("the upgrade to finish", 200, () -> "Finished".contentEquals(button.getText()));
        // The history row is written shortly after the button shows Finished, so a few more rounds
        // are run until firmware.db has it.
        fastForward("the upgrade to be recorded", 5, () -> !history().isEmpty());
        assertEquals("100%", percent.getText().toString());
        // The upgrade costs exactly one reboot of the gateway in GatewayStandIn.
        assertEquals(1, GatewayStandIn.state().getInt("reboots"));
        // history rows have the form model|version|date. The date uses the same yyyy/MM/dd pattern
        // as today(), for example NBG6817|V1.00(ABCS.6)C0|2024/02/20.
        assertEquals(List.of("NBG6817|V1.00(ABCS.6)C0|" + today()), history());

        App.tapText(main, "History");
        // On the phone the history opens as a full screen, FirmwareUpgradeResultFragment. On the
        // tablet it opens as a dialog fragment.
        App.waitFor("the history", 5000, () -> App.screen(main) instanceof FirmwareUpgradeResultFragment);
        assertHistoryRow(main.findViewById(R.id.firmware_upgrade_result), "NBG6817", "V1.00(ABCS.6)C0");
    }

    @Test
    public void upgradeL2DeviceOnTabletAndShowHistoryDialog() throws Exception {
        Activity main = start(true, "NBG6817", "Garden4Route");
        App.tap(main.findViewById(R.id.firmware_upgrade));
        View l2Row = row(firmwareList(main), "WRE6505");
        assertEquals("Version: V1.00(AAFY.3)C0", text(l2Row, R.id.firmware_upgrade_item_version));

        App.tap(l2Row.findViewById(R.id.firmware_upgrade_item_upgrade));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(text(confirm, R.id.description).startsWith("Upgrade the firmware of WRE6505 now?"));
        assertTrue(text(confirm, R.id.description).endsWith(" 1 connected devices will lose their connection during the upgrade."));
        App.tap(confirm.findViewById(R.id.ok));

        TextView button = l2Row.findViewById(R.id.firmware_upgrade_item_upgrade);
        fastForward("the L2 upgrade to start", 30, () -> "Upgrading".contentEquals(button.getText()));
        fastForward("the L2 upgrade to finish", 200, () -> "Finished".contentEquals(button.getText()));
        // An L2 upgrade changes only that device's software version and empties the pending
        // l2Firmware list. The gateway's own firmware stays at ABCS.5.
        assertEquals("V1.00(AAFY.3)C0", GatewayStandIn.device("B8:EC:A3:4F:20:02").getSoftwareVersion());
        assertEquals(0, GatewayStandIn.state().getJSONArray("l2Firmware").length());
        assertEquals("V1.00(ABCS.5)C0", GatewayStandIn.state().getJSONObject("profile").getString("FirmwareVersion"));
        fastForward("the upgrade to be recorded", 5, () -> !history().isEmpty());
        assertEquals(List.of("WRE6505|V1.00(AAFY.3)C0|" + today()), history());

        App.tapText(main, "History");
        // The history dialog is found by its fragment tag, so the tag string must match the one
        // the app uses when it shows the dialog.
        FirmwareUpgradeResultDialogFragment dialog = (FirmwareUpgradeResultDialogFragment) ((AppCompatActivity) main)
                .getSupportFragmentManager().findFragmentByTag("FirmwareUpgradeResultDialogFragment");
        assertNotNull(dialog);
        // The fragment exists before its Dialog is created and shown, so the test waits before
        // reading rows from the dialog window.
        App.waitFor("the history dialog", 5000, () -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        assertHistoryRow(dialog.getDialog().findViewById(R.id.firmware_upgrade_result), "WRE6505", "V1.00(AAFY.3)C0");
    }

    @Test
    public void releaseNoteAsksForStorageThenOpensThePdf() throws Exception {
        Activity main = start(false, "NBG6817", "Garden4Route");
        App.tap(main.findViewById(R.id.firmware_upgrade));
        View l2Row = row(firmwareList(main), "WRE6505");
        App.tap(l2Row.findViewById(R.id.firmware_upgrade_item_note));

        // The first tap on the note button does not download anything. It starts the system
        // permission request, and the PDF does not exist yet.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        assertArrayEquals(STORAGE, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "WRE6505_release_note.pdf").exists());
        // allow grants the permissions and delivers the result; only then does the app download
        // the note and open a viewer.
        allow(main, request);

        Intent viewer = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // Only the read-grant bit is checked through a mask, since the viewer intent may carry
        // other flags.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The PDF is shared through the app's FileProvider under its external root, not as a file
        // URI.
        assertEquals("content://com.telvetor.oneconnect.fileProvider/external/WRE6505_release_note.pdf", viewer.getData().toString());
        assertArrayEquals(Files.readAllBytes(Paths.get(NOTE_FTP, "WRE6505/firmware/WRE6505_V1.00(AAFY.3)C0_release_note.pdf")),
                Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "WRE6505_release_note.pdf").toPath()));
    }

    @Test
    public void powerLineApForcedUpgradeOpensFirmwareScreenAndUpgrades() throws Exception {
        // The forced state must be in place before start, because the firmware check at login is
        // what opens the firmware screen.
        forcedUpgradeState();
        Activity main = start(false, "PLA5236", "plaHome88");
        // With a forced upgrade the app opens the powerline AP firmware screen by itself, without
        // a tap on the drawer item.
        App.waitFor("the firmware screen", 5000, () -> App.screen(main) instanceof PowerLineApFirmwareUpgradeFragment);
        assertEquals("yes", AppState.authState);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // While the forced upgrade is pending, the drawer is locked closed. The end of the test
        // shows it unlocked once the upgrade finishes.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        assertEquals(color(R.color.drawer_text_selected), drawerFirmwareText(main).getCurrentTextColor());
        View row = row(firmwareList(main), "PLA5236");
        assertEquals("Version: V1.00(ABFB.3)C0", text(row, R.id.firmware_upgrade_item_version));

        // The enforcement dialog is already showing when the screen opens, without any tap.
        Dialog enforce = ShadowDialog.getLatestDialog();
        assertTrue(enforce.isShowing());
        assertTrue(text(enforce, R.id.description).startsWith("New firmware is available for your PLA5236, and it must be installed"));
        App.tap(enforce.findViewById(R.id.ok));
        assertEquals("no", AppState.authState);

        TextView button = row.findViewById(R.id.firmware_upgrade_item_upgrade);
        TextView percent = row.findViewById(R.id.firmware_upgrade_item_percentage);
        fastForward("the upgrade to start", 30, () -> "Upgrading".contentEquals(button.getText()));
        // The powerline AP upgrade is allowed up to 400 rounds, twice the gateway's bound.
        fastForward("the upgrade to finish", 400, () -> "Finished".contentEquals(button.getText()));
        fastForward("the upgrade to be recorded", 5, () -> !history().isEmpty());
        assertEquals("100%", percent.getText().toString());
        assertEquals("V1.00(ABFB.3)C0", GatewayStandIn.state().getJSONObject("profile").getString("FirmwareVersion"));
        assertEquals(List.of("PLA5236|V1.00(ABFB.3)C0|" + today()), history());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
    }

    @Test
    public void powerLineApForcedUpgradeOpensFirmwareScreenOnTablet() throws Exception {
        forcedUpgradeState();
        Activity main = start(true, "PLA5236", "plaHome88");
        App.waitFor("the firmware screen", 5000, () -> App.screen(main) instanceof PowerLineApFirmwareUpgradeFragment);
        assertNotNull(row(firmwareList(main), "PLA5236"));
        assertEquals(color(R.color.drawer_text_selected), drawerFirmwareText(main).getCurrentTextColor());
        Dialog enforce = ShadowDialog.getLatestDialog();
        assertTrue(enforce.isShowing());
        assertTrue(text(enforce, R.id.description).startsWith("New firmware is available for your PLA5236"));
    }

    @Test
    public void powerLineApReleaseNoteOpensThePdfOnTablet() throws Exception {
        Activity main = start(true, "PLA5236", "plaHome88");
        App.tap(main.findViewById(R.id.firmware_upgrade));
        ListView list = firmwareList(main);
        assertTrue(App.screen(main) instanceof PowerLineApFirmwareUpgradeFragment);
        View row = row(list, "PLA5236");
        // Without forcedUpgradeState the row offers the default new version ABFB.4, whose note is
        // compared below.
        assertEquals("Version: V1.00(ABFB.4)C0", text(row, R.id.firmware_upgrade_item_version));
        // For this device, tapping the row itself, not a note button, leads to the release note.
        App.tap(row);

        Intent viewer = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        File note = new File(Environment.getExternalStorageDirectory(), "release_note.pdf");
        // Unlike the WRE6505 note, this one is handed to the viewer as a plain file URI to
        // release_note.pdf.
        assertEquals(Uri.fromFile(note), viewer.getData());
        assertArrayEquals(Files.readAllBytes(Paths.get(NOTE_FTP, "PLA5236/firmware/PLA5236_V1.00(ABFB.4)C0_release_note.pdf")),
                Files.readAllBytes(note.toPath()));
    }

    @Test
    public void legacyFirmwareIsUpgradedOverTelnet() throws Exception {
        // The powerline AP, second in the list and at its own address, runs a legacy firmware and
        // still has the default password the app tries over telnet.
        JSONObject pla = GatewayStandIn.gateway("PLA5236");
        // Its own address keeps the telnet session apart from the gateway at 127.0.0.1.
        pla.getJSONObject("profile").put("FirmwareVersion", "V1.00(ABBP.0)C0").put("IP", "127.0.0.30");
        pla.put("password", "1234");
        // launch stops at the gateway list with no login. Tapping the entry is what makes the app
        // try telnet.
        Activity main = launch(false, "PLA5236");
        App.tapText(main, "PLA5236");

        // The confirmation appears only after the telnet login succeeds, so the test waits for the
        // first dialog.
        App.waitFor("the telnet login", 10000, () -> ShadowDialog.getLatestDialog() != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(text(confirm, R.id.description).startsWith("New firmware is available for your PLA5236"));
        // telnetSession is set by GatewayStandIn once a telnet login has happened, which proves
        // the app took the telnet path.
        assertTrue(pla.getBoolean("telnetSession"));
        App.tap(confirm.findViewById(R.id.ok));

        TextView progress = main.findViewById(R.id.no_device_loading_progressbar_text);
        // The legacy upgrade reports progress in the no-device loading screen, not in a firmware
        // list row.
        assertEquals("Downloading firmware…", progress.getText().toString());
        fastForward("the telnet upgrade to reach 50%", 200, () -> "50%".contentEquals(progress.getText()));
        // By 50% the device already has the new firmware and has rebooted once.
        assertEquals("V1.00(ABFB.4)C0", pla.getJSONObject("profile").getString("FirmwareVersion"));
        assertEquals(1, pla.getInt("reboots"));
        // The upgrade is finished when a new dialog replaces the confirmation.
        fastForward("the telnet upgrade to finish", 200, () -> ShadowDialog.getLatestDialog() != confirm);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("The firmware upgrade is complete. Tap OK to search for your device again.", text(done, R.id.description));
        // Only the powerline AP was touched. The gateway's firmware is unchanged.
        assertEquals("V1.00(ABCS.5)C0", GatewayStandIn.gateway("NBG6817").getJSONObject("profile").getString("FirmwareVersion"));
        App.tap(done.findViewById(R.id.ok));
        // After OK the app searches again; the test waits until PLA5236 is listed.
        App.waitFor("the gateway list", 20000, () -> App.text(main.getWindow().getDecorView(), "PLA5236") != null);
        assertTrue(App.screen(main) instanceof DeviceListFragment);
    }

    // ---- rules, branches and error paths ----

    @Test
    public void failedTelnetLoginLeadsToTheLoginScreen() throws Exception {
        // A legacy firmware, but the password the app tries is not the gateway's (nor the other's).
        GatewayStandIn.present("NBG6817", "PLA5236");
        // A legacy firmware version makes the app try telnet first on this gateway.
        GatewayStandIn.gateway("NBG6817").getJSONObject("profile").put("FirmwareVersion", "V1.00(AAWB.1)C0");
        Activity main = launch(false, "NBG6817");
        App.tapText(main, "NBG6817");
        // The failed telnet login leads to the login screen with no dialog, and the firmware stays
        // as it was.
        App.waitFor("the login screen", 10000, () -> App.screen(main) instanceof LoginFragment);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("V1.00(AAWB.1)C0", GatewayStandIn.gateway("NBG6817").getJSONObject("profile").getString("FirmwareVersion"));

        // The typed password is kept for the telnet retry; the next ordinary login then logs in.
        ((android.widget.EditText) main.findViewById(R.id.login_password)).setText("Garden4Route");
        // The ordinary login is submitted with the typed password, and the app returns to the
        // gateway list.
        App.tap(main.findViewById(R.id.login_button_ripple));
        App.waitFor("the gateway list", 20000, () -> App.screen(main) instanceof DeviceListFragment
                && App.text(main.getWindow().getDecorView(), "PLA5236") != null);
        App.login(main, "PLA5236", "plaHome88");
        assertTrue(AppState.isConnected);
    }

    @Test
    public void cancelledOrRefusedUpgradeRecordsNothing() throws Exception {
        Activity main = start(false, "NBG6817", "Garden4Route");
        App.tap(main.findViewById(R.id.firmware_upgrade));
        View gatewayRow = row(firmwareList(main), "NBG6817");
        // This is a live reference into GatewayStandIn's state, so later reads see whatever the
        // app has written since.
        JSONObject firmware = GatewayStandIn.state().getJSONObject("firmware");

        App.tap(gatewayRow.findViewById(R.id.firmware_upgrade_item_upgrade));
        App.tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancel));
        // Three idle seconds give a wrongly started upgrade time to show up. Status 1 means it
        // stayed untouched after Cancel.
        App.idle(3000);
        assertEquals(1, firmware.getInt("status"));

        // Meanwhile the gateway got the new firmware some other way, so it refuses the upgrade.
        GatewayStandIn.state().getJSONObject("profile").put("FirmwareVersion", "V1.00(ABCS.6)C0");
        App.tap(gatewayRow.findViewById(R.id.firmware_upgrade_item_upgrade));
        App.tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
        TextView button = gatewayRow.findViewById(R.id.firmware_upgrade_item_upgrade);
        // The refusal leaves the row in a paused state: a Resume button, the pause image, and no
        // percentage.
        fastForward("the refusal", 30, () -> "Resume".contentEquals(button.getText()));
        assertEquals(View.VISIBLE, gatewayRow.findViewById(R.id.firmware_upgrade_pause_image).getVisibility());
        assertEquals(View.GONE, gatewayRow.findViewById(R.id.firmware_upgrade_item_percentage).getVisibility());
        // status drops to 0 and no history row is written for the refused upgrade.
        assertEquals(0, firmware.getInt("status"));
        assertTrue(history().isEmpty());
    }

    @Test
    public void noNewFirmwareLeavesTheDrawerItemPlainAndTheListEmpty() throws Exception {
        JSONObject nbg = GatewayStandIn.gateway("NBG6817");
        // Offering the version already installed, with no pending L2 firmware, means there is
        // nothing new.
        nbg.getJSONObject("firmware").put("newVersion", "V1.00(ABCS.5)C0");
        nbg.put("l2Firmware", new JSONArray());
        Activity main = start(false, "NBG6817", "Garden4Route");
        assertEquals(color(R.color.drawer_text_unselected), drawerFirmwareText(main).getCurrentTextColor());
        assertFalse(fwNotification());

        App.tap(main.findViewById(R.id.firmware_upgrade));
        // getCount is used because an empty list has no children to inspect.
        assertEquals(0, firmwareList(main).getCount());
    }

    @Test
    public void releaseNoteWithoutAViewerOpensTheStorePage() throws Exception {
        Activity main = start(false, "NBG6817", "Garden4Route");
        // Granting the permissions in advance skips the request intent, so the first started
        // activity is the fallback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // No app opens PDFs; a browser opens web pages.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, web);

        App.tap(main.findViewById(R.id.firmware_upgrade));
        // On the gateway row, a tap on the row itself opens the note.
        App.tap(row(firmwareList(main), "NBG6817"));
        Intent store = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // When no PDF viewer exists, the app falls back to a store web page for a PDF reader,
        // opened in the browser.
        assertEquals("https://play.google.com/store/apps/details?id=com.adobe.reader&hl=en", store.getDataString());
        // The note is still downloaded and saved before the fallback.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "NBG6817_release_note.pdf").length() > 0);
    }

    @Test
    public void missingReleaseNoteIsReported() throws Exception {
        // A new version for which the server has no release note, as the toast below confirms.
        GatewayStandIn.gateway("PLA5236").getJSONObject("firmware").put("newVersion", "V1.00(ABFB.5)C0");
        Activity main = start(false, "PLA5236", "plaHome88");
        App.tap(main.findViewById(R.id.firmware_upgrade));
        App.tap(row(firmwareList(main), "PLA5236"));
        App.waitFor("the download", 10000, () -> ShadowToast.getLatestToast() != null);
        assertEquals("can't download release note from server", ShadowToast.getTextOfLatestToast());
        // No viewer or store page is started when the download fails.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // ---- helpers ----

    /** The activity the app started in this test. */
    private Activity shown;

    /** Starts the app and waits until the gateway list shows this model. */
    private Activity launch(boolean tablet, String model) throws Exception {
        // shown is set at once so that leaveTheApp can pause the activity even if the test fails
        // later.
        Activity main = shown = App.launch(tablet);
        // The gateway list fills in asynchronously. The model's text appearing anywhere in the
        // window counts as loaded.
        App.waitFor("the gateway " + model, 20000, () -> App.text(main.getWindow().getDecorView(), model) != null);
        return main;
    }

    /**
     * The user leaves the app (its screens stop their timers on pause) and its background work
     * ends, so that none of it reaches the next test.
     */
    @After
    public void leaveTheApp() {
        // Pausing stops the screens' timers so that they post nothing more.
        if (shown != null) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(shown);
        }
        // Three rounds are run because idling the looper can start new background work after a
        // quiet check. Each round idles 2 s, then waits up to 30 s for app threads to end.
        for (int round = 0; round < 3; round++) {
            App.idle(2000);
            App.waitFor("the app's background work", 30000, () -> appThreads().isEmpty());
        }
        // The file provider keeps the storage roots it found; the next test has its own storage.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
    }

    /** Starts the app, logs in to the gateway and, the first time, steps through the home walkthrough. */
    private Activity start(boolean tablet, String model, String password) throws Exception {
        Activity main = launch(tablet, model);
        App.login(main, model, password);
        // authState stays "none" until the post-login firmware check has run.
        App.waitFor("the firmware check", 20000, () -> !"none".equals(AppState.authState));
        View walkthrough = main.findViewById(R.id.walktrhoughFramelayout);
        ViewPager pager = main.findViewById(R.id.walkthrough_device_pager);
        // There are at most four walkthrough pages, and the loop stops as soon as the walkthrough
        // is hidden.
        for (int page = 0; page < 4 && walkthrough.getVisibility() == View.VISIBLE; page++) {
            for (int i = 0; i < pager.getChildCount(); i++) {
                // ViewPager children are not in page order. The current page is the child whose
                // left edge equals currentItem times the width: for example, item 2 at width 1080
                // sits at 2160.
                if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                    App.tap(App.text(pager.getChildAt(i), "Got it"));
                    App.idle(1000);
                    break;
                }
            }
        }
        // isFirstRun must be false before the test goes on, since the drawer ignores taps while it
        // is set.
        App.waitFor("the screen after login", 10000, () -> App.screen(main) != null && !AppState.isFirstRun);
        return main;
    }

    /** The powerline AP runs a build its new firmware must replace before anything else. */
    private static void forcedUpgradeState() throws Exception {
        JSONObject pla = GatewayStandIn.gateway("PLA5236");
        // The running ABFB.2 is older than the offered ABFB.3, which the app treats as a forced
        // upgrade.
        pla.getJSONObject("profile").put("FirmwareVersion", "V1.00(ABFB.2)C0");
        pla.getJSONObject("firmware").put("newVersion", "V1.00(ABFB.3)C0");
    }

    private static TextView drawerFirmwareText(Activity main) {
        return main.findViewById(R.id.firmware_upgrade_text);
    }

    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    private static boolean fwNotification() {
        // Mode 0 is private mode. A missing key reads as false.
        return RuntimeEnvironment.getApplication().getSharedPreferences("device_setting", 0).getBoolean("fw_notification", false);
    }

    /** The firmware list once the screen has loaded it. */
    private static ListView firmwareList(Activity main) {
        // The list counts as loaded once an adapter exists and every item has a child view. An
        // empty adapter passes with 0 children.
        App.waitFor("the firmware list", 20000, () -> {
            ListView list = main.findViewById(R.id.firmware_upgrade_list);
            return list != null && list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount();
        });
        // The view is looked up again because the lambda's local list is out of scope.
        return main.findViewById(R.id.firmware_upgrade_list);
    }

    private static View row(ListView list, String model) {
        // Returns the first visible row whose subtree shows the model text. Only laid-out children
        // are searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (App.text(list.getChildAt(i), model) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + model);
    }

    private static void assertHistoryRow(ListView results, String model, String version) {
        // Rows load asynchronously, so the test waits for the first one, then requires exactly
        // one.
        App.waitFor("the history rows", 5000, () -> results.getChildCount() > 0);
        assertEquals(1, results.getChildCount());
        assertEquals(model, text(results.getChildAt(0), R.id.firmware_upgrade_result_model));
        assertEquals(version, text(results.getChildAt(0), R.id.firmware_upgrade_result_version));
        assertEquals(today(), text(results.getChildAt(0), R.id.firmware_upgrade_result_date));
    }

    private static String text(Dialog dialog, int id) {
        // Throws a NullPointerException if the dialog lacks the view, so a wrong layout fails
        // loudly.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String today() {
        // The tests expect the app to store and show dates in this pattern, on the day the test
        // runs.
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date());
    }

    /** The rows of firmware.db as model|version|date. */
    private static List<String> history() {
        List<String> rows = new ArrayList<>();
        // Both the helper and the cursor are closed by try-with-resources. Ordering by _id gives
        // insertion order.
        try (FirmwareDatabaseHelper helper = new FirmwareDatabaseHelper(RuntimeEnvironment.getApplication());
                Cursor c = helper.getReadableDatabase().query("firmware", new String[] {"model", "version", "date"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
            }
        }
        return rows;
    }

    /** The user allows the storage request in the system dialog. */
    private static void allow(Activity main, Intent request) {
        // The grant comes first, so permission checks made while handling the result already pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {0, 0});
        // The result is delivered as the answer to the exact request intent the app started.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
    }

    /** The next activity the app starts, once it has started one. */
    private static Intent nextStarted(Activity main) {
        // A one-element array lets the lambda hand back the intent. Reading the intent consumes
        // it, so it must be kept.
        Intent[] started = new Intent[1];
        App.waitFor("an activity to start", 10000, () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Runs the app's one-second polling loops (worker threads sleeping in the app's own code) a
     * second at a time without waiting out real seconds: wakes each such sleeper, waits until it
     * has posted its next update, then runs the main looper's clock on by one second. The stack
     * traces the app prints for each woken sleep are kept off the console.
     */
    private static void fastForward(String what, int maxSeconds, BooleanSupplier done) throws InterruptedException {
        PrintStream err = System.err;
        Thread self = Thread.currentThread();
        // The woken sleepers print InterruptedException traces from their own threads. Bytes from
        // any thread other than the test's are dropped.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                if (Thread.currentThread() == self) {
                    err.write(b);
                }
            }
        }, true));
        try {
            // done is checked before every round. A timeout is thrown after maxSeconds plus one
            // rounds without success.
            for (int second = 0; !done.getAsBoolean(); second++) {
                if (second > maxSeconds) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                // An interrupt cuts each polling sleep short, so the loop's next step runs without
                // waiting a real second.
                for (Thread sleeper : appSleepers()) {
                    sleeper.interrupt();
                }
                // Spins up to about a second until the main looper has something queued, meaning a
                // woken thread has posted its update.
                for (int ms = 0; ms < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); ms++) {
                    Thread.sleep(1);
                }
                // Advancing the looper's clock one second runs the posted update and any delayed
                // messages that fall due in that second.
                App.idle(1000);
            }
        } finally {
            // The original stream is restored in finally, even when the wait times out.
            System.setErr(err);
        }
    }

    /** Threads other than this one running the app's own code. */
    private static List<Thread> appThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : entry.getValue()) {
                // The current thread is skipped. The break adds each other thread at most once, at
                // its first frame of app code.
                if (entry.getKey() != Thread.currentThread() && appCode(frame)) {
                    threads.add(entry.getKey());
                    break;
                }
            }
        }
        return threads;
    }

    private static boolean appCode(StackTraceElement frame) {
        // App code is recognised by package prefix alone.
        return frame.getClassName().startsWith("unnamed.") || frame.getClassName().startsWith("com.telvetor.oneconnect.");
    }

    /** Threads sleeping in Thread.sleep called from the app's own classes. */
    private static List<Thread> appSleepers() {
        List<Thread> sleepers = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = entry.getValue();
            int i = 0;
            // Leading java.lang.Thread frames are skipped, since a sleeping thread's stack starts
            // inside Thread's own sleep methods.
            while (i < stack.length && stack[i].getClassName().equals("java.lang.Thread")) {
                i++;
            }
            // The last skipped frame must be a sleep method, and the frame below it must be app
            // code. For a stack such as Thread.sleep, then an app class's run, i becomes 1 and the
            // thread counts.
            if (i > 0 && i < stack.length && stack[i - 1].getMethodName().startsWith("sleep") && appCode(stack[i])) {
                sleepers.add(entry.getKey());
            }
        }
        return sleepers;
    }
}

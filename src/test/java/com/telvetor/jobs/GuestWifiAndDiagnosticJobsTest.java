/*
 * Robolectric tests that drive the app from its home screen through the guest Wi-Fi screens and
 * the diagnostic report. They check both what the UI shows and what ends up in the gateway record
 * returned by GatewayStandIn.gateway. Each test opens the app with home(false) for the phone
 * layout or home(true) for the tablet one, navigates with the drawer and menu helpers from
 * GatewayJobsTest, and polls with App.waitFor until a screen has loaded its data. The guest()
 * helper returns the live guest JSON object, so tests seed it before launch and read it afterwards
 * to confirm that a change reached the gateway. Guest Wi-Fi changes end in a countdown, after
 * which the app must land on flow selection or the device list.
 */
package com.telvetor.jobs;

import static com.telvetor.jobs.GatewayJobsTest.dialogFragment;
import static com.telvetor.jobs.GatewayJobsTest.dialogWindow;
import static com.telvetor.jobs.GatewayJobsTest.drawer;
import static com.telvetor.jobs.GatewayJobsTest.home;
import static com.telvetor.jobs.GatewayJobsTest.menu;
import static com.telvetor.jobs.GatewayJobsTest.qrCode;
import static com.telvetor.jobs.GatewayJobsTest.tapText;
import static com.telvetor.jobs.GatewayJobsTest.text;
import static com.telvetor.jobs.GatewayJobsTest.type;
import static com.telvetor.jobs.GatewayJobsTest.waitCountdown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.NumberPicker;

import com.telvetor.host.App;
import com.telvetor.oneconnect.R;
import com.telvetor.standin.GatewayStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.AppState;
import unnamed.DeviceListFragment;
import unnamed.DiagnosticFragment;
import unnamed.FlowSelectionFragment;
import unnamed.GuestWifiEditingFragment;
import unnamed.GuestWifiInfoFragment;
import unnamed.GuestWifiQrCodeFragment;

/**
 * Guest Wi-Fi (state, on/off, timer, editing on phone and tablet, QR code) and the diagnostic
 * report, from the app's start on the stand-in gateway NBG6817.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestWifiAndDiagnosticJobsTest {

    /**
     * Runs after every test and delegates to GatewayJobsTest.settleApp, the same helper class that
     * supplies the navigation and typing utilities used here.
     */
    @After
    public void settle() {
        GatewayJobsTest.settleApp();
    }

    @Test
    public void guestWifiShowsStateAndTimeLeftAndTurnsOffAtTheGateway() throws Exception {
        Activity main = home(false);
        View info = guestWifi(main);
        assertEquals("Lindenweg Guest", text(info, R.id.guest_wifi_wifi_ssid));
        assertEquals("welcome2024", text(info, R.id.guest_wifi_wifi_password));
        assertTrue(info.findViewById(R.id.guest_wifi_timer_left_linearlayout).isShown());
        assertEquals("01:30", text(info, R.id.guest_wifi_timer_left));

        // Turning off goes straight to the gateway with no picker, so the guest record is already
        // disabled when the next line reads it.
        App.tapText(main, "Turn off");
        assertFalse(guest().getBoolean("enabled"));
        // The loading dialog starts counting at 30; idling 31 seconds lets it run out, so the app
        // can move on to the screen that assertFlowSelection waits for.
        assertEquals("30", text(dialogWindow(), R.id.countdown_loading_text));
        App.idle(31_000);
        assertFlowSelection(main);
    }

    @Test
    public void guestWifiTurnsOnForTheChosenDurationWithTheTimerFeature() throws Exception {
        guestOff();
        Activity main = home(false);
        View info = guestWifi(main);
        assertEquals("Guest Wi-Fi is off", text(info, R.id.guest_wifi_on_off_text));

        App.tapText(main, "Turn on");
        // With the timer feature, Turn on opens an AlertDialog holding a NumberPicker instead of
        // switching at once; the latest dialog Robolectric saw is that picker.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) picker.findViewById(R.id.guest_wifi_timer_picker)).setValue(3);   // "2 hrs"
        App.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        waitCountdown();

        assertTrue(guest().getBoolean("enabled"));
        // Rounds the remaining milliseconds up to whole minutes, e.g. 7,199,500 ms left gives
        // (7,199,500 + 59,999) / 60,000 = 120, so a few milliseconds spent during the test do not
        // turn two hours into 119 minutes.
        assertEquals(120, (guest().getLong("timerEnd") - SystemClock.elapsedRealtime() + 59_999) / 60_000);
        App.idle(31_000);
        assertFlowSelection(main);
    }

    @Test
    public void guestWifiTurnsOnAtTheGatewayWithTheOnOffFeature() throws Exception {
        guestOff();
        // Changing the features entry before home() is called makes the app load the new value at
        // start; with it, Turn on shows no picker and enables the gateway at once with timerEnd
        // left at 0.
        GatewayStandIn.gateway("NBG6817").getJSONObject("features").put("GuestWiFi", 901);
        Activity main = home(false);
        View info = guestWifi(main);
        assertEquals("Guest Wi-Fi is off", text(info, R.id.guest_wifi_on_off_text));

        App.tapText(main, "Turn on");
        assertTrue(guest().getBoolean("enabled"));
        assertEquals(0, guest().optLong("timerEnd"));
        // The button label flips to Turn off on the same info view, which shows that the screen
        // refreshed without being reopened.
        assertNotNull(App.text(info, "Turn off"));
        App.idle(31_000);
        assertFlowSelection(main);
    }

    @Test
    public void guestWifiEditingOnPhoneSetsTheNameAndPasswordAtTheGateway() throws Exception {
        Activity main = home(false);
        View form = guestWifiForm(main);

        type(form.findViewById(R.id.guest_wifi_editing_ssid_editor), "Garden Visitors");
        type(form.findViewById(R.id.guest_wifi_editing_password_editor), "visit-2024-ok");
        menu(main, "Done");
        // Done sends the form and shows the countdown; waitCountdown must finish before the
        // gateway record is read.
        waitCountdown();

        assertEquals("Garden Visitors", guest().getString("ssid"));
        assertEquals("visit-2024-ok", guest().getString("password"));
        // Saving the name and password also leaves guest Wi-Fi enabled at the gateway.
        assertTrue(guest().getBoolean("enabled"));
        App.idle(31_000);
        assertFlowSelection(main);
    }

    @Test
    public void guestWifiEditingOnPhoneRefusesCharactersAndShortPasswordsWithTheCodesMessages() throws Exception {
        Activity main = home(false);
        View form = guestWifiForm(main);

        type(form.findViewById(R.id.guest_wifi_editing_ssid_editor), "Visitors<");
        // The unsupported character is dropped while typing rather than kept in the field, and the
        // inline error explains why.
        assertEquals("Visitors", text(form, R.id.guest_wifi_editing_ssid_editor));
        assertEquals("This character is not supported.", text(form, R.id.guest_wifi_editing_ssid_editor_error));
        type(form.findViewById(R.id.guest_wifi_editing_password_editor), "short");
        menu(main, "Done");

        // The short password is rejected locally when Done is tapped, so no countdown starts.
        assertEquals("Enter at least 8 characters.", text(form, R.id.guest_wifi_editing_password_editor_error));
        // After two seconds the editing screen is still showing, and the gateway's name and
        // password are unchanged, so nothing was sent.
        App.idle(2000);
        assertTrue(App.screen(main) instanceof GuestWifiEditingFragment);
        assertEquals("Lindenweg Guest", guest().getString("ssid"));
        assertEquals("welcome2024", guest().getString("password"));
    }

    @Test
    public void guestWifiEditingOnTabletChecksThePasswordThenSetsItAtTheGateway() throws Exception {
        Activity main = home(true);
        guestWifi(main);
        menu(main, "Edit");
        // On a tablet the form is a dialog fragment, not App.screen, so its views are looked up
        // through the dialog window's decor view.
        View form = dialogFragment(main, "GuestWifiEditingDialogFragment").getDialog().getWindow().getDecorView();
        App.waitFor("the guest Wi-Fi form", 10000, () -> !AppState.isFirstRun
                && "Lindenweg Guest".equals(text(form, R.id.guest_wifi_editing_ssid_editor)));

        type(form.findViewById(R.id.guest_wifi_editing_ssid_editor), "Garden Visitors");
        type(form.findViewById(R.id.guest_wifi_editing_password_editor), "short");
        // In the tablet dialog the right-hand icon submits the form; the first tap fails local
        // validation and leaves the gateway's SSID as it was.
        App.tap(form.findViewById(R.id.guest_wifi_editing_right_icon));
        assertEquals("Enter at least 8 characters.", text(form, R.id.guest_wifi_editing_password_editor_error));
        assertEquals("Lindenweg Guest", guest().getString("ssid"));

        type(form.findViewById(R.id.guest_wifi_editing_password_editor), "visit-2024-ok");
        App.tap(form.findViewById(R.id.guest_wifi_editing_right_icon));
        waitCountdown();
        assertEquals("Garden Visitors", guest().getString("ssid"));
        assertEquals("visit-2024-ok", guest().getString("password"));
        App.idle(31_000);
        assertFlowSelection(main);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void guestWifiQrCodeOnPhoneCarriesTheGuestNetwork() throws Exception {
        Activity main = home(false);
        guestWifi(main);
        App.tapText(main, "Show the guest Wi-Fi QR code");
        App.waitFor("the QR code screen", 5000, () -> App.screen(main) instanceof GuestWifiQrCodeFragment);
        // qrCode reads the image in the given view back to a string, which is compared with the
        // Wi-Fi QR payload built from the guest SSID and password.
        assertEquals("WIFI:T:WPA;S:Lindenweg Guest;P:welcome2024;;", qrCode(App.screen(main).getView(), R.id.guest_wifi_qrcode_image));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void guestWifiQrCodeOnTabletDialogCarriesTheGuestNetwork() throws Exception {
        // Seeding different credentials before launch shows the tablet dialog builds its code from
        // the gateway's current values.
        guest().put("ssid", "Garden Visitors").put("password", "visit-2024-ok");
        Activity main = home(true);
        guestWifi(main);
        App.tapText(main, "Show the guest Wi-Fi QR code");
        View dialog = dialogFragment(main, "GuestWifiQRCodeDialogFragment").getDialog().getWindow().getDecorView();
        assertEquals("WIFI:T:WPA;S:Garden Visitors;P:visit-2024-ok;;", qrCode(dialog, R.id.guest_wifi_qrcode_image));
    }

    @Test
    public void diagnosticRunCollectsTheGatewaysReportAndSharesItByEmail() throws Exception {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // Registering a mail account with the shadow AccountManager lets Share start a chooser;
        // the next test has no account and gets a dialog instead.
        shadowOf(accounts).addAccount(new Account("anna@example.org", "org.example.mail"));
        Activity main = home(false);
        View report = diagnosticReport(main);

        String system = text(report, R.id.diagnostic_page_system_content);
        // Only the minute's tens digit is fixed, so the match still passes if the clock moves on
        // while the report runs.
        assertTrue(system, system.matches("Mon Jan 15 10:2\\d:\\d\\d 2024"));
        String uptime = text(report, R.id.diagnostic_page_uptime_content);
        // Days and hours are fixed, while minutes and seconds may differ between runs.
        assertTrue(uptime, uptime.matches("3d 4h \\d+m \\d+s"));
        String devices = text(report, R.id.diagnostic_page_device_list_content);
        assertTrue(devices, devices.contains("Anna-ThinkPad\n3C:A9:F4:11:22:33 /127.0.0.10"));
        assertEquals("0.0.0.0 203.0.113.1 0.0.0.0 eth1\n\n203.0.113.0 0.0.0.0 255.255.255.0 eth1\n\n127.0.0.0 0.0.0.0 255.0.0.0 br0\n\n",
                text(report, R.id.diagnostic_page_routing_table_content));
        String route = text(report, R.id.diagnostic_page_traceroute_content);
        assertTrue(route, route.startsWith("gw.isp.example 203.0.113.1 1.912 ms 1.803 ms 1.755 ms\n\n"));

        menu(main, "Share");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT, and the type message/rfc822
        // limits it to email apps.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Diagnostic report: NBG6817", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body lists each section as a title, a newline and the text shown on screen,
        // separated by blank lines, and ends with the traceroute.
        assertTrue(body, body.startsWith("Diagnostic report\n\nSystem time\n" + system + "\n\nUptime\n" + uptime));
        assertTrue(body, body.contains(devices) && body.endsWith("Traceroute\n" + route));
    }

    @Test
    public void diagnosticShareWithoutEmailShowsTheCodesDialogAndDeleteClearsOnlyAfterConfirm() throws Exception {
        Activity main = home(false);
        View report = diagnosticReport(main);

        menu(main, "Share");
        // With no account registered, Share starts no activity and only shows the dialog.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("No email account was found on this device, so the report cannot be shared.",
                text(dialogWindow(), R.id.description));
        tapText(dialogWindow(), "OK");

        // After the dialog is closed, the report is run again so Delete has content to clear; its
        // system time is kept to show that Cancel leaves it alone.
        runDiagnostic(report);
        String system = text(report, R.id.diagnostic_page_system_content);
        menu(main, "Delete");
        assertEquals("Delete this diagnostic report?", text(dialogWindow(), R.id.description));
        tapText(dialogWindow(), "Cancel");
        assertEquals(system, text(report, R.id.diagnostic_page_system_content));

        menu(main, "Delete");
        tapText(dialogWindow(), "OK");
        // Only the confirmed Delete resets each section to its placeholder text.
        assertEquals("The gateway's system time will be shown here.", text(report, R.id.diagnostic_page_system_content));
        assertEquals("The devices the gateway knows will be listed here.", text(report, R.id.diagnostic_page_device_list_content));
        assertEquals("The route to the internet will be traced here.", text(report, R.id.diagnostic_page_traceroute_content));
    }

    // ---- helpers ----

    private static JSONObject guest() throws Exception {
        // getJSONObject returns the nested object itself, so puts on it change the gateway's data
        // that the app reads.
        return GatewayStandIn.gateway("NBG6817").getJSONObject("guest");
    }

    /** Guest Wi-Fi off and without a timer at the gateway. */
    private static void guestOff() throws Exception {
        guest().put("enabled", false).put("timerEnd", 0);
    }

    private static View guestWifi(Activity main) {
        drawer(main, "Guest Wi-Fi");
        // The SSID view starts out empty, so a non-empty value, together with a cleared first-run
        // flag, marks the guest data as loaded; checking getView for null first avoids reading a
        // view that is not yet attached.
        App.waitFor("guest Wi-Fi", 10000, () -> App.screen(main) instanceof GuestWifiInfoFragment
                && !AppState.isFirstRun && App.screen(main).getView() != null
                && !text(App.screen(main).getView(), R.id.guest_wifi_wifi_ssid).isEmpty());
        return App.screen(main).getView();
    }

    /** Guest Wi-Fi, then Edit: the phone's form once it shows the guest network. */
    private static View guestWifiForm(Activity main) {
        guestWifi(main);
        menu(main, "Edit");
        // Waiting for the known SSID in the editor ensures the form has been filled from the
        // gateway before tests type over it.
        App.waitFor("the guest Wi-Fi form", 10000, () -> App.screen(main) instanceof GuestWifiEditingFragment
                && !AppState.isFirstRun && "Lindenweg Guest".equals(text(App.screen(main).getView(), R.id.guest_wifi_editing_ssid_editor)));
        return App.screen(main).getView();
    }

    /** Opens Diagnostics, runs it and returns the finished report. */
    private static View diagnosticReport(Activity main) {
        drawer(main, "Diagnostics");
        App.waitFor("diagnostics", 5000, () -> App.screen(main) instanceof DiagnosticFragment);
        View report = App.screen(main).getView();
        runDiagnostic(report);
        return report;
    }

    /** Taps Run (or Run again) and waits for the report to be complete. */
    private static void runDiagnostic(View report) {
        // The tap goes to the ripple view that wraps the Run button, and the same view starts a
        // rerun.
        App.tap(report.findViewById(R.id.diagnostic_page_run_button_ripple));
        // The report counts as done only when its done title is shown; the long timeout allows for
        // the traceroute step.
        App.waitFor("the report", 20000, () -> report.findViewById(R.id.diagnostic_page_done_title).isShown()
                && !AppState.isFirstRun);
    }

    private static void assertFlowSelection(Activity main) {
        // Either screen is accepted as the place the app returns to after a change is applied.
        App.waitFor("flow selection", 10000, () -> App.screen(main) instanceof FlowSelectionFragment
                || App.screen(main) instanceof DeviceListFragment);
    }
}

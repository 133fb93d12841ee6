/*
 * Drives the app's install flow end to end under Robolectric, from flow selection through the
 * router setup to well done, the dashboard or troubleshooting, and checks both the screens shown
 * and what the app wrote into the gateway JSON GatewayStandIn holds. Every test calls start first,
 * which sets up the phone's Wi-Fi, connectivity, settings and permissions, launches the activity
 * the welcome screen forwards to, and keeps its controller in host for closeTheApp to tear down.
 * To reach a given step, the helpers are chained in order: choosePack, throughGuide,
 * waitForWifiList with tapRow, or toInternetSetup. Each step waits on App.waitFor for the next
 * fragment or view, failing when its timeout runs out. Gateway fields are changed mid-test to
 * steer which branch the app takes.
 */
package com.telvetor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telvetor.host.App;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;
import com.telvetor.standin.CameraStandIn;
import com.telvetor.standin.GatewayStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTypeface;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdminPasswordFragment;
import unnamed.AppState;
import unnamed.BundleSelectionFragment;
import unnamed.ConnectWiFiFragment;
import unnamed.ConnectionCountDownFragment;
import unnamed.ConnectionFragment;
import unnamed.FlowSelectionFragment;
import unnamed.GatewayDbHelper;
import unnamed.HardwareInstallFragment;
import unnamed.LocationAssistantFragment;
import unnamed.MyHomeNetworkFragment;
import unnamed.NbgInstallationFragment;
import unnamed.NbgStartInstallFragment;
import unnamed.QrCodeScannerFragment;
import unnamed.RepeaterInstallationFragment;
import unnamed.RouterSetupDoneFragment;
import unnamed.StartHardwareInstallFragment;
import unnamed.TroubleshootingFragment;
import unnamed.WanHardwareTroubleshootingFragment;
import unnamed.WanInternetTroubleshootingFragment;
import unnamed.WanSetupFragment;
import unnamed.WellDoneFragment;
import unnamed.WifiCloneFragment;
import unnamed.WifiSelectionFragment;

/**
 * The setup wizard from flow selection's Install: a pack and its guide; the new router's Wi-Fi
 * joined from the Wi-Fi list or by QR code; the connection check; the internet setup with its
 * restart countdown; router done, well done and the dashboard, or troubleshooting; the pack's
 * extender (WPS, placement) or powerline adapter. The new router is the stand-in's NBG6815 (the
 * ARMOR pack's router is its NBG6817).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraStandIn.class)
public class SetupWizardJobsTest {

    /** The restart countdown of the router setup runs on real one-second sleeps (about 50 s). */
    private static final long RESTART = 3_000_000;

    /**
     * Picks the third pack, checks its start page, guide text and fonts, then uses the toolbar's
     * back button twice to return to the packs and picks the seventh, to show that the model named
     * follows the latest choice and not the first.
     */
    @Test
    public void aPackSetsItsModelAndOpensItsGuideOnTheTablet() throws Exception {
        Activity main = start(true, "NBG6815");
        choosePack(main, 3);
        assertShown(main, "Let us set up your NBG6617. Keep the router, its power adapter and the Ethernet cable close at hand.");
        App.tap(main.findViewById(R.id.action_button_ripple));
        App.waitFor("the guide", 5000, () -> App.screen(main) instanceof NbgInstallationFragment);
        TextView description = App.text(main.getWindow().getDecorView(),
                "Connect the WAN port of your NBG6617 to your modem with the Ethernet cable.");
        assertNotNull(description);
        // font reads the family name Robolectric recorded for the typeface, which is the asset
        // path; the step's description uses the regular face and its title the bold one.
        assertEquals("fonts/regular.ttf", font(description));
        assertEquals("fonts/bold.ttf", font(App.text(main.getWindow().getDecorView(), "Connect to your modem")));

        App.tap(navigationButton(main));                              // back to the start page
        App.waitFor("the start page", 5000, () -> App.screen(main) instanceof NbgStartInstallFragment);
        App.tap(navigationButton(main));                              // back to the packs
        App.waitFor("the packs", 5000, () -> App.screen(main) instanceof BundleSelectionFragment);
        // Child index 6 is the seventh pack; choosePack is not used here because it taps Install
        // on flow selection, and the test is already on the packs.
        App.tap(((ViewGroup) main.findViewById(R.id.bundle_list_linearalyout)).getChildAt(6));
        App.waitFor("the start page", 5000, () -> App.screen(main) instanceof NbgStartInstallFragment);
        assertShown(main, "Let us set up your NBG6604. Keep the router, its power adapter and the Ethernet cable close at hand.");
        throughGuide(main);
        assertShown(main, "Connect to the Wi-Fi of your NBG6604");
    }

    @Test
    public void newRouterJoinedFromTheWifiListIsSetUpByDhcpAndOpensTheDashboard() throws Exception {
        // Phone run with only NBG6815 in reach, using the default Wi-Fi scan set up by
        // phoneOnHomeWifi.
        Activity main = start(false, "NBG6815");
        choosePack(main, 4);
        assertShown(main, "Let us set up your NBG6815. Keep the router, its power adapter and the Ethernet cable close at hand.");
        throughGuide(main);
        assertShown(main, "Connect to the Wi-Fi of your NBG6815");

        App.tap(main.findViewById(R.id.action_button_ripple));                       // Connect
        ListView list = waitForWifiList(main);
        // The scan adds Cafe Corner at -82, Lindenweg 24 at -61 and Telvetor_520001 at -38; sorted
        // strongest first this gives -38, -61, -82.
        assertEquals("strongest first", List.of("Telvetor_520001", "Lindenweg 24", "Cafe Corner"), rows(list));
        // The scan lists this network as WPA2-PSK, so the app asks for a key in a dialog, which is
        // the latest one opened.
        tapRow(list, "Telvetor_520001");
        Dialog key = ShadowDialog.getLatestDialog();
        assertShown(key.getWindow().getDecorView(), "Telvetor_520001");
        ((EditText) key.findViewById(R.id.presharekey_editor)).setText("tv8d7e1c5a");
        App.tap(key.findViewById(R.id.ok));

        // The 30000 timeout covers joining the network and the connection check that follows it.
        App.waitFor("internet setup", 30000, () -> App.screen(main) instanceof WanSetupFragment);
        WifiManager wifi = wifi();
        // WifiManager reports SSIDs in double quotes, hence the escaped quotes.
        assertEquals("\"Telvetor_520001\"", wifi.getConnectionInfo().getSSID());
        // getLastEnabledNetwork().first is the id of the network the app enabled last; its
        // configuration holds the passphrase in quotes, as WifiConfiguration stores it.
        WifiConfiguration joined = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("\"tv8d7e1c5a\"", joined.preSharedKey);
        // DHCP is the WAN type offered before the user changes anything.
        assertShown(main, "Automatic (DHCP)");

        App.tap(main.findViewById(R.id.action_button_ripple));                       // Next
        App.waitFor("the restart countdown", 5000, () -> App.screen(main) instanceof ConnectionCountDownFragment);
        JSONObject wan = GatewayStandIn.gateway("NBG6815").getJSONObject("wan");
        // Pressing Next has already written the WAN type to the router by the time the countdown
        // screen shows.
        assertEquals("DHCP", wan.getString("type"));
        restartDropsThePhone(main);
        // InitFlag is 1 once the setup has been applied; the firmware-refusal test shows it stays
        // 0 when nothing is applied.
        assertEquals(1, GatewayStandIn.gateway("NBG6815").getJSONObject("profile").getInt("InitFlag"));
        // The countdown takes real time, so this wait uses the long RESTART timeout.
        App.waitFor("well done", RESTART, () -> App.screen(main) instanceof WellDoneFragment);
        assertShown(main, "Well done!");
        // wan was read before the countdown, so these checks only pass if the gateway updates that
        // same JSON object in place.
        assertEquals(1, wan.getInt("internet"));
        assertEquals("203.0.113.77", wan.getString("WanIP"));

        // Well done logs in to the router it finds; its default password must be replaced first.
        App.waitFor("the admin password", 20000, () -> App.screen(main) instanceof AdminPasswordFragment);
        ((EditText) main.findViewById(R.id.admin_password_editor)).setText("Linden5Gate");
        ((EditText) main.findViewById(R.id.admin_password_confirm_editor)).setText("Linden5Gate");
        // The first shown toolbar action confirms the new admin password.
        App.tap(toolbarAction(main));
        App.waitFor("the dashboard", 20000, () -> App.screen(main) instanceof MyHomeNetworkFragment);
        // The router's stored password is now the one entered, replacing its default.
        assertEquals("Linden5Gate", GatewayStandIn.gateway("NBG6815").getString("password"));
    }

    /**
     * An Eazy123 feature value of 2300 gets the setup refused and 2301 gets it accepted; the
     * second attempt also starts with the WAN cable unplugged and the phone on the wrong Wi-Fi,
     * then checks PPPoE validation.
     */
    @Test
    public void connectAndCheckRefusesOldFirmwareRetriesAndTroubleshootsTheCable() throws Exception {
        Activity main = start(false, "NBG6815");
        JSONObject router = GatewayStandIn.gateway("NBG6815");
        router.getJSONObject("features").put("Eazy123", 2300);                       // older firmware
        choosePack(main, 4);
        throughGuide(main);
        App.tap(main.findViewById(R.id.action_button_ripple));
        ListView list = waitForWifiList(main);
        tapRow(list, "Telvetor_520001");
        Dialog firstKey = ShadowDialog.getLatestDialog();
        ((EditText) firstKey.findViewById(R.id.presharekey_editor)).setText("tv8d7e1c5a");
        App.tap(firstKey.findViewById(R.id.ok));
        // Until the refusal opens, the latest dialog is still the key dialog, so the wait also
        // requires a different dialog that is showing.
        App.waitFor("the firmware refusal", 30000, () -> ShadowDialog.getLatestDialog() != firstKey
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertShown(refusal.getWindow().getDecorView(), "The firmware of this router does not support setup with this"
                + " app. Please update the firmware of the router and try again.");
        App.tap(refusal.findViewById(R.id.ok));
        App.waitFor("flow selection", 20000, () -> App.screen(main) instanceof FlowSelectionFragment
                && main.findViewById(R.id.installation_button_ripple).isShown());
        // The refused setup left InitFlag at 0.
        assertEquals(0, router.getJSONObject("profile").getInt("InitFlag"));

        // Updated firmware, WAN cable not yet plugged; the user first joins the open cafe Wi-Fi.
        router.getJSONObject("features").put("Eazy123", 2301);
        // hw 0 marks the WAN port as having no cable, which later leads to cable troubleshooting.
        router.getJSONObject("wan").put("hw", 0);
        // With no models passed, as in start(true), no gateway is in reach while the phone is on
        // the cafe Wi-Fi.
        GatewayStandIn.present();
        choosePack(main, 4);
        throughGuide(main);
        App.tap(main.findViewById(R.id.action_button_ripple));
        tapRow(waitForWifiList(main), "Cafe Corner");                                // open: no key asked
        App.waitFor("the connection check", 30000, () -> App.screen(main) instanceof ConnectionFragment);
        assertEquals("\"Cafe Corner\"", wifi().getConnectionInfo().getSSID());
        // The connection check may take up to 60 s to give up before it prompts the user to
        // reconnect.
        App.waitFor("the reconnect prompt", 60000, () -> App.screen(main) instanceof ConnectWiFiFragment);
        assertShown(main, "Your phone is not connected to the Wi-Fi of your NBG6815. Tap Connect, choose the Wi-Fi"
                + " network of your NBG6815 and then come back to this app.");
        // NBG6815 has to be back in reach before the phone rejoins its Wi-Fi, or the check would
        // fail again.
        GatewayStandIn.present("NBG6815");
        App.tap(main.findViewById(R.id.connect_wifi_setting_ripple));
        tapRow(waitForWifiList(main), "Telvetor_520001");
        Dialog key = ShadowDialog.getLatestDialog();
        ((EditText) key.findViewById(R.id.presharekey_editor)).setText("tv8d7e1c5a");
        App.tap(key.findViewById(R.id.ok));
        // With hw still 0, the check lands on WAN hardware troubleshooting rather than internet
        // setup.
        App.waitFor("cable troubleshooting", 30000, () -> App.screen(main) instanceof WanHardwareTroubleshootingFragment);
        assertShown(main, "Your NBG6815 cannot detect a cable on its WAN port.");
        router.getJSONObject("wan").put("hw", 1);                                     // cable plugged in
        App.tap(main.findViewById(R.id.action_button_ripple));                       // check again
        App.waitFor("internet setup", 30000, () -> App.screen(main) instanceof WanSetupFragment);

        // PPPoE needs both a user name and a password.
        App.tap(main.findViewById(R.id.change_wan_type));
        // Switches the WAN type to PPPoE through the chooser dialog.
        chooseWanType("PPPoE");
        ((EditText) main.findViewById(R.id.pppoe_username_editor)).setText("anna@isp.example");
        // With only a user name, Next is disabled; the tap on its ripple below checks that this
        // sends nothing.
        assertFalse(main.findViewById(R.id.action_button).isEnabled());
        App.tap(main.findViewById(R.id.action_button_ripple));
        ((EditText) main.findViewById(R.id.pppoe_username_editor)).setText("");
        ((EditText) main.findViewById(R.id.pppoe_password_editor)).setText("x7-Secret");
        // With only a password, Next is still disabled.
        assertFalse(main.findViewById(R.id.action_button).isEnabled());
        App.tap(main.findViewById(R.id.action_button_ripple));
        // After a second the screen is unchanged and the router's WAN type is still DHCP, so
        // neither tap was applied.
        App.idle(1000);
        assertTrue(App.screen(main) instanceof WanSetupFragment);
        assertEquals("DHCP", router.getJSONObject("wan").getString("type"));
        ((EditText) main.findViewById(R.id.pppoe_username_editor)).setText("anna@isp.example");
        // Next is enabled once both fields are filled.
        assertTrue(main.findViewById(R.id.action_button).isEnabled());
    }

    /**
     * Selecting PPPoE in the chooser and then pressing Cancel must leave the page and the router
     * on DHCP.
     */
    @Test
    public void pickingPppoeThenCancellingTheWanTypeChoiceKeepsDhcpForNext() throws Exception {
        Activity main = start(false, "NBG6815");
        choosePack(main, 4);
        toInternetSetup(main);
        assertShown(main, "Automatic (DHCP)");

        // The user looks at PPPoE in the chooser, then thinks better of it.
        App.tap(main.findViewById(R.id.change_wan_type));
        // Cast to AlertDialog so its buttons can be fetched by type.
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        // The tap only selects the row inside the dialog; nothing is applied until a button is
        // pressed.
        tapRow(types.findViewById(R.id.wan_type_list), "PPPoE");
        App.tap(types.getButton(DialogInterface.BUTTON_NEGATIVE));
        // Gives the dialog time to close before the page is checked.
        App.idle(300);
        assertShown(main, "Automatic (DHCP)");
        // Unlike PPPoE with a field empty, DHCP needs no input, so Next is enabled.
        assertTrue(main.findViewById(R.id.action_button).isEnabled());

        App.tap(main.findViewById(R.id.action_button_ripple));                       // Next
        App.waitFor("the restart countdown", 5000, () -> App.screen(main) instanceof ConnectionCountDownFragment);
        JSONObject wan = GatewayStandIn.gateway("NBG6815").getJSONObject("wan");
        // Next applied DHCP, not the cancelled selection.
        assertEquals("DHCP", wan.getString("type"));
    }

    @Test
    public void extenderPackAfterPppoeAndInternetTroubleshooting() throws Exception {
        Activity main = start(false, "NBG6815");
        // The top pack includes an extender, set up after the router.
        choosePack(main, 1);
        toInternetSetup(main);
        App.tap(main.findViewById(R.id.change_wan_type));
        chooseWanType("PPPoE");
        ((EditText) main.findViewById(R.id.pppoe_username_editor)).setText("anna@isp.example");
        ((EditText) main.findViewById(R.id.pppoe_password_editor)).setText("x7-Secret");
        App.tap(main.findViewById(R.id.action_button_ripple));                       // Next
        App.waitFor("the restart countdown", 5000, () -> App.screen(main) instanceof ConnectionCountDownFragment);
        JSONObject wan = GatewayStandIn.gateway("NBG6815").getJSONObject("wan");
        // Both the type and the user name reached the router's WAN settings.
        assertEquals("PPPoE", wan.getString("type"));
        assertEquals("anna@isp.example", wan.getString("pppoeUser"));

        // The line's provider gives DHCP, so the router gets no internet over PPPoE.
        App.waitFor("troubleshooting", RESTART, () -> App.screen(main) instanceof WanInternetTroubleshootingFragment);
        // The text names the chosen model, here NBG6815.
        assertShown(main, "Check that the Ethernet cable connects the WAN port of your NBG6815 to your modem,"
                + " that the modem is switched on, and then try again.");
        wan.put("internet", 1).put("WanIP", "203.0.113.77").put("WanStatus", "Enable");   // the line comes up
        App.tap(main.findViewById(R.id.action_button_ripple));                       // Try again
        // With internet now up, Try again leads to router done instead of back to troubleshooting.
        App.waitFor("router done", 20000, () -> App.screen(main) instanceof RouterSetupDoneFragment);

        // The pack's extender: WPS started from the router and polled until it reports.
        App.tap(main.findViewById(R.id.action_button_ripple));
        // Router done's action goes on to the pack's extender guide.
        App.waitFor("the extender guide", 20000, () -> App.screen(main) instanceof RepeaterInstallationFragment);
        // The pager's current item follows the guide: 1 is the WPS page and 3 the page after
        // placement.
        ViewPager guide = main.findViewById(R.id.view_page);
        App.tap(main.findViewById(R.id.action_button_ripple));                       // to the WPS page
        // The WPS result value has to be set before WPS starts, since the app reads it while
        // polling.
        GatewayStandIn.gateway("NBG6815").getJSONObject("wps").put("result", 4);      // the extender misses it
        App.tap(main.findViewById(R.id.action_button_ripple));                       // start WPS
        // The action button shows again when polling ends; the wait allows up to 100 s.
        App.waitFor("the WPS result", 100000, () -> main.findViewById(R.id.action_button_ripple).isShown());
        // The failed WPS keeps the guide on the WPS page.
        assertEquals(1, guide.getCurrentItem());
        assertShown(page(guide), "Copy the Wi-Fi settings of your NBG6815");
        // The device list still has one entry; the successful run below reads the extender at
        // index 1.
        assertEquals(1, GatewayStandIn.gateway("NBG6815").getJSONArray("devices").length());
        // This result value makes the second run succeed.
        GatewayStandIn.gateway("NBG6815").getJSONObject("wps").put("result", 2);
        App.tap(main.findViewById(R.id.action_button_ripple));                       // start WPS again
        App.waitFor("the WPS success", 100000, () -> App.text(page(guide), "Success") != null);
        // The extender joined as the second entry in the router's device list.
        assertEquals("B8:EC:A3:52:60:06", GatewayStandIn.gateway("NBG6815").getJSONArray("devices")
                .getJSONObject(1).getString("MAC"));

        // Placement: the router reads no signal for this phone (no Wi-Fi MAC here), which is weak.
        App.tap(main.findViewById(R.id.action_button_ripple));                       // Next
        // The placement page asks for a signal check.
        assertShown(main, "Check signal");
        App.tap(main.findViewById(R.id.action_button_ripple));
        // The recheck row appears once the signal has been read.
        App.waitFor("the signal", 100000, () -> main.findViewById(R.id.recheck_relativelayout).isShown());
        assertShown(page(guide), "The signal is weak.");
        App.tap(main.findViewById(R.id.recheck_ripple));                             // Skip
        // Skipping with a weak signal opens a confirmation dialog; OK accepts it.
        Dialog weak = ShadowDialog.getLatestDialog();
        App.tap(weak.findViewById(R.id.ok));
        // Accepting the skip moves the guide on to its last page.
        assertEquals(3, guide.getCurrentItem());
        App.tap(main.findViewById(R.id.action_button_ripple));                       // Done
        App.waitFor("well done", 20000, () -> App.screen(main) instanceof WellDoneFragment);
        // As in the DHCP test, well done next asks for the router's admin password.
        App.waitFor("the router's login", 20000, () -> App.screen(main) instanceof AdminPasswordFragment);
    }

    /**
     * Tablet run on mobile data with the ARMOR pack: the phone joins the router by scanning its QR
     * code, enters the admin password the router already has, then installs the pack's powerline
     * adapter after leaving and returning to the app.
     */
    @Test
    public void armorPackJoinedByQrCodeAddsThePowerlineApOnTheTablet() throws Exception {
        Activity main = start(true);                                  // nothing set up in reach
        // Leaves the phone with an empty WifiInfo and mobile data active, so no home Wi-Fi is
        // connected.
        phoneOnMobileData();
        choosePack(main, 2);
        assertShown(main, "Let us set up your ARMOR Z2. Keep the router, its power adapter and the Ethernet cable close at hand.");
        throughGuide(main);
        // For this pack the last guide page offers a QR scan instead of the Wi-Fi list.
        assertShown(main, "Scan the Wi-Fi QR code on the label of your ARMOR Z2 to connect your phone to it.");

        App.tap(main.findViewById(R.id.action_button_ripple));                       // Scan QR code
        // find requires a shown SurfaceView, so the camera preview is ready before a code is shown
        // to it.
        App.waitFor("the camera preview", 10000, () -> App.screen(main) instanceof QrCodeScannerFragment
                && find(main.getWindow().getDecorView(), SurfaceView.class) != null);
        GatewayStandIn.present("NBG6817");                            // the router's own Wi-Fi
        // The scanned payload names the network (S) and key (P); the app joins that network with
        // that key, as the next asserts check.
        CameraStandIn.show(main, "WIFI:S:Lindenweg 24;T:WPA;P:apple-tree-42;;");
        App.waitFor("the connection check", 20000, () -> App.screen(main) instanceof ConnectionFragment);
        WifiManager wifi = wifi();
        assertEquals("\"Lindenweg 24\"", wifi.getConnectionInfo().getSSID());
        assertEquals("\"apple-tree-42\"",
                shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).preSharedKey);

        // The router already has an admin password: the check asks for it.
        App.waitFor("the password prompt", 20000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.password_editor) != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The prompt names the router's model.
        assertShown(prompt.getWindow().getDecorView(), "ARMOR Z2");
        ((EditText) prompt.findViewById(R.id.password_editor)).setText("Garden4Route");
        App.tap(prompt.findViewById(R.id.submit));
        App.waitFor("internet setup", 20000, () -> App.screen(main) instanceof WanSetupFragment);
        App.tap(main.findViewById(R.id.action_button_ripple));                       // Next (DHCP)
        App.waitFor("the restart countdown", 5000, () -> App.screen(main) instanceof ConnectionCountDownFragment);
        // The restarting router's drop does not leave the countdown.
        restartDropsThePhone(main);
        App.waitFor("router done", RESTART, () -> App.screen(main) instanceof RouterSetupDoneFragment);
        // Router done reports that the router is online.
        assertShown(main, "Your router is online");

        // The pack's powerline adapter: the steps, then the check finds no adapter yet.
        App.tap(main.findViewById(R.id.action_button_ripple));
        // The adapter steps go start, plugging in, then the Wi-Fi clone.
        App.waitFor("the powerline start", 5000, () -> App.screen(main) instanceof StartHardwareInstallFragment);
        App.tap(main.findViewById(R.id.action_button_ripple));
        App.waitFor("plugging in", 5000, () -> App.screen(main) instanceof HardwareInstallFragment);
        App.tap(main.findViewById(R.id.action_button_ripple));
        App.waitFor("the Wi-Fi clone", 5000, () -> App.screen(main) instanceof WifiCloneFragment);
        host.pause().saveInstanceState(new Bundle()).stop();         // the user leaves the app a while
        // Real time passes while the activity is stopped and its state has been saved.
        Thread.sleep(6000);
        App.idle(100);
        // restart brings the same activity instance back, so main still refers to it.
        host.restart().start().resume();
        // After the return, the clone step may take up to 200 s to move on to the location
        // assistant.
        App.waitFor("the location assistant", 200000, () -> App.screen(main) instanceof LocationAssistantFragment);
        App.tap(main.findViewById(R.id.action_button_ripple));
        // With only NBG6817 in reach, the adapter check fails and shows troubleshooting.
        App.waitFor("troubleshooting", 20000, () -> App.screen(main) instanceof TroubleshootingFragment);
        GatewayStandIn.present("NBG6817", "PLA5236");                 // the adapter is plugged in
        App.tap(main.findViewById(R.id.action_button_ripple));                       // check again
        App.waitFor("well done", 20000, () -> App.screen(main) instanceof WellDoneFragment);
        App.waitFor("the dashboard", 20000, () -> App.screen(main) instanceof MyHomeNetworkFragment);
        // The profile now carries the router's serial.
        assertEquals("S172Y36001234", GatewayStandIn.state().getJSONObject("profile").getString("Serial"));
        assertEquals(1, GatewayStandIn.gateway("NBG6817").getInt("reboots"));        // DHCP applied
        // The password entered in the prompt was saved under that serial.
        assertEquals("Garden4Route", savedPassword("S172Y36001234"));
    }

    // ---- helpers ----

    private ActivityController<? extends Activity> host;

    /** Closes the app, so its timers (the dashboard's polls) end with the test. */
    @After
    public void closeTheApp() {
        // JUnit makes a new instance for each test, so host is null if start never got as far as
        // building the activity.
        if (host != null) {
            // Ends the lifecycle in order (pause, stop, destroy), as a user closing the app would.
            host.pause().stop().destroy();
        }
        // ShadowCamera's camera info is static, so it is reset here to keep it from carrying into
        // the next test.
        ShadowCamera.clearCameraInfo();
    }

    /**
     * Starts the app (welcome tour already seen) with these gateways in reach and the phone on
     * the home Wi-Fi, and waits for flow selection's choice between Login and Install.
     */
    private Activity start(boolean tablet, String... present) throws Exception {
        // App.prepare has to run before the gateways, the phone and the activity are set up.
        App.prepare(tablet);
        GatewayStandIn.present(present);
        phoneOnHomeWifi();
        CameraStandIn.fit();
        // commit writes synchronously, so the welcome screen reads the flag as already set.
        RuntimeEnvironment.getApplication().getSharedPreferences("device_setting", 0).edit()
                .putBoolean("welcome", false).commit();
        // With the tour marked as seen, welcome starts the next activity at once, and its intent
        // is taken from the shadow.
        Intent next = shadowOf(App.welcome()).getNextStartedActivity();
        // Builds whatever activity class the intent names, so the app itself picks between the
        // phone and tablet activity; setup runs create, start, resume and makes it visible.
        host = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup();
        Activity main = host.get();
        // Waits until Install is shown, not just until the fragment is attached, because
        // choosePack taps Install first.
        App.waitFor("flow selection's choice", 20000, () -> App.screen(main) instanceof FlowSelectionFragment
                && main.findViewById(R.id.installation_button_ripple).isShown());
        return main;
    }

    /** Install, then the pack image at this place in the list (1 = top). */
    private static void choosePack(Activity main, int place) {
        App.tap(main.findViewById(R.id.installation_button_ripple));
        App.waitFor("the packs", 5000, () -> App.screen(main) instanceof BundleSelectionFragment);
        // place is counted from 1: place 4 taps child index 3.
        App.tap(((ViewGroup) main.findViewById(R.id.bundle_list_linearalyout)).getChildAt(place - 1));
        App.waitFor("the start page", 5000, () -> App.screen(main) instanceof NbgStartInstallFragment);
    }

    /** Next on the start page and through the guide to its last page. */
    private static void throughGuide(Activity main) {
        App.tap(main.findViewById(R.id.action_button_ripple));
        App.waitFor("the guide", 5000, () -> App.screen(main) instanceof NbgInstallationFragment);
        // Three taps from the guide's first page end on page 4, so this assumes a four-page guide.
        for (int page = 1; page < 4; page++) {
            App.tap(main.findViewById(R.id.action_button_ripple));
            App.idle(500);
        }
    }

    private static ListView waitForWifiList(Activity main) {
        App.waitFor("the Wi-Fi list", 5000, () -> App.screen(main) instanceof WifiSelectionFragment);
        ListView list = main.findViewById(R.id.wifi_setting_listview);
        // Rows exist only once the scan result has been laid out as list children.
        App.waitFor("the scan", 5000, () -> list.getChildCount() > 0);
        return list;
    }

    private static List<String> rows(ListView list) {
        List<String> ssids = new ArrayList<>();
        // getChildCount covers only the rows laid out on screen, so rows off screen are not
        // listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            ssids.add(((TextView) list.getChildAt(i).findViewById(R.id.wifi_selection_item_ssid)).getText().toString());
        }
        return ssids;
    }

    /** Taps the row showing this text in a list (a touch on the list where the row is). */
    private static void tapRow(View listView, String text) {
        // Every list passed in, including the WAN type list, must be a ListView or this cast
        // throws.
        ListView list = (ListView) listView;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (App.text(row, text) != null) {
                // A DOWN then an UP at the row's centre, 50 ms apart, is a tap that the ListView
                // turns into a click on that row.
                long now = android.os.SystemClock.uptimeMillis();
                // The centre in list coordinates: a row with top 120 and height 80 gives y = 160.
                float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                App.idle(500);
                return;
            }
        }
        // No laid-out row shows the text.
        throw new AssertionError("no row " + text);
    }

    /** From the last guide page: Connect, the router's Wi-Fi with its key, then the check. */
    private static void toInternetSetup(Activity main) {
        throughGuide(main);
        App.tap(main.findViewById(R.id.action_button_ripple));                       // Connect
        tapRow(waitForWifiList(main), "Telvetor_520001");
        Dialog key = ShadowDialog.getLatestDialog();
        ((EditText) key.findViewById(R.id.presharekey_editor)).setText("tv8d7e1c5a");
        App.tap(key.findViewById(R.id.ok));
        App.waitFor("internet setup", 30000, () -> App.screen(main) instanceof WanSetupFragment);
    }

    /** In the open WAN type dialog: the type, then OK. */
    private static void chooseWanType(String type) {
        // Assumes the chooser opened by change_wan_type is still the latest dialog.
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        tapRow(types.findViewById(R.id.wan_type_list), type);
        // The positive button applies the selected type to the page.
        App.tap(types.getButton(DialogInterface.BUTTON_POSITIVE));
        App.idle(300);
    }

    /** The admin password the app keeps for this serial in its gateway database. */
    private static String savedPassword(String serial) {
        try (Cursor row = new GatewayDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT password FROM firmware WHERE serial = ?", new String[] {serial})) {
            // Null when the serial has no row; if there are several, the first is used.
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    /** The restarting router drops the phone's connection (-356); the setup stays on its countdown. */
    private static void restartDropsThePhone(Activity main) {
        // Raises -356 through GatewayStandIn as an event to the app.
        GatewayStandIn.raise(-356);
        // The event has reached the app once AppState.pageIndex holds its code.
        App.waitFor("the event", 5000, () -> AppState.pageIndex == -356);
        App.idle(500);
        // Half a second after the event, the setup is still on its countdown.
        assertTrue(App.screen(main) instanceof ConnectionCountDownFragment);
    }

    /** The guide page the pager shows. */
    private static View page(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages are matched by view id against the current position, so each page's id must
            // equal its index.
            if (pager.getChildAt(i).getId() == pager.getCurrentItem()) return pager.getChildAt(i);
        }
        throw new AssertionError("no page " + pager.getCurrentItem());
    }

    /** The asset a text view's typeface was made from. */
    private static String font(TextView view) {
        // Reads the font description that Robolectric's ShadowTypeface recorded when the typeface
        // was made.
        return ((ShadowTypeface) Shadow.extract(view.getTypeface())).getFontDescription().getFamilyName();
    }

    /** The toolbar's navigation (back) button. */
    private static View navigationButton(Activity main) {
        // Each activity class exposes its toolbar through a static getter, chosen by the activity
        // that is running.
        Toolbar toolbar = main instanceof PhoneMainActivity ? PhoneMainActivity.getToolbar() : MainActivity.getToolbar();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The first ImageButton child of the toolbar is taken as its navigation button.
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    /** The action view of the toolbar's first menu item. */
    private static View toolbarAction(Activity main) {
        // Takes the first shown menu item view in the view tree.
        View item = find(main.getWindow().getDecorView(), android.support.v7.view.menu.ActionMenuItemView.class);
        assertNotNull("no toolbar action", item);
        return item;
    }

    private static View find(View root, Class<?> type) {
        // Depth-first search: the root is checked before its children, and a hidden view of the
        // right type is skipped while its children are still searched.
        if (type.isInstance(root) && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void assertShown(Activity main, String text) {
        assertShown(main.getWindow().getDecorView(), text);
    }

    private static void assertShown(View root, String text) {
        assertNotNull("not shown: " + text, App.text(root, text));
    }

    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** The phone away from any Wi-Fi, on mobile data. */
    private static void phoneOnMobileData() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is LTE mobile data, in the connected state.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // A fresh WifiInfo carries no SSID or BSSID, so no Wi-Fi is joined.
        shadowOf(wifi()).setConnectionInfo(ShadowWifiInfo.newInstance());
    }

    private static ScanResult network(String ssid, String bssid, String capabilities, int level) {
        ScanResult network = new ScanResult();
        network.SSID = ssid;
        network.BSSID = bssid;
        network.capabilities = capabilities;
        network.level = level;
        // Every scan entry uses 2412 MHz, the first 2.4 GHz channel; level is the signal in dBm,
        // so -38 is stronger than -82.
        network.frequency = 2412;
        return network;
    }

    /**
     * The phone as it is at home: on the home Wi-Fi, airplane mode off, location and camera
     * allowed; a scan finds the home Wi-Fi, the new router's (stand-in NBG6815's) and a
     * neighbour's open one.
     */
    private static void phoneOnHomeWifi() {
        Context app = RuntimeEnvironment.getApplication();
        List<ScanResult> scan = new ArrayList<>();
        scan.add(network("Cafe Corner", "3a:10:aa:00:00:01", "[ESS]", -82));
        scan.add(network("Lindenweg 24", "b8:ec:a3:4f:10:01", "[WPA2-PSK-CCMP][ESS]", -61));
        // The new router's network advertises WPS along with WPA2-PSK.
        scan.add(network("Telvetor_520001", "b8:ec:a3:52:00:01", "[WPA2-PSK-CCMP][WPS][ESS]", -38));
        shadowOf(wifi()).setScanResults(scan);
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("Lindenweg 24");
        shadowOf(home).setBSSID("b8:ec:a3:4f:10:01");
        // The phone is connected to Lindenweg 24, whose BSSID matches its scan entry.
        shadowOf(wifi()).setConnectionInfo(home);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is Wi-Fi, and connected.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A device keeps airplane_mode_on (0 = off) in the global settings, where System reads it.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        // Location and camera are granted, so the Wi-Fi scan and the QR scanner need no permission
        // prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA");
    }
}

/*
 * Robolectric tests drive the powerline access point screens on phone and tablet layouts. Each
 * test logs in through home, or through apInformation, which builds on home by way of the drawer.
 * It then changes GatewayStandIn's JSON state to set up its case, acts through taps and toolbar
 * titles, and checks both the views and what the app wrote back into that state. Dialogs are
 * reached through ShadowDialog's latest dialog, and tablet edits through DialogFragments found by
 * tag. Long real-time waits cover the polling timers, reboots and countdowns, and the shared
 * AppState busy flags gate most steps.
 */
package com.telvetor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.telvetor.host.App;
import com.telvetor.oneconnect.R;
import com.telvetor.standin.GatewayStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppState;
import unnamed.DeviceListFragment;
import unnamed.DeviceNetworkFragment;
import unnamed.PowerLineApL2DeviceInfoFragment;
import unnamed.MachineSettingFragment;
import unnamed.PowerLineAPClientDeviceInfoFragment;
import unnamed.PowerLineApInfoFragment;
import unnamed.PowerLineApSettingFragment;

/**
 * The powerline access-point screens after logging in to PLA5236 (a gateway of type 1):
 * network overview, AP information, AP settings, client and extender details, on the phone
 * (PhoneMainActivity) and the tablet (MainActivity). The QR code screens are in
 * PowerLineApQrCodeTest.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerLineApJobsTest {

    /**
     * Tests look up this extender both by MAC and at index 3 of the devices array.
     */
    private static final String EXTENDER = "B8:EC:A3:61:20:02";
    /**
     * This client's entry sits at index 1, which the live-rate step writes to.
     */
    private static final String PHONE = "58:24:29:0A:0B:0C";

    @Test
    public void networkOverviewShowsRadiosGatewayPagedTabsAndRefreshes() throws Exception {
        // Four more clients for the connected tab, one of them in the guest group.
        JSONArray devices = GatewayStandIn.gateway("PLA5236").getJSONArray("devices");
        // Four clients are added before login so that the first load lists them. Their MACs end in
        // 0 to 3, and only the fourth (i == 3) is in the guest group.
        String[] names = {"Kitchen radio", "Garden camera", "Porch light", "Visitor phone"};
        for (int i = 0; i < names.length; i++) {
            devices.put(new JSONObject().put("Name", names[i]).put("UserDefineName", "").put("MAC", "02:00:00:00:00:0" + i)
                    .put("CapabilityType", "Client").put("HostType", 8).put("ConnectionType", "WiFi")
                    .put("Neighbor", "B8:EC:A3:61:00:01").put("Manufacturer", "").put("Active", "1")
                    .put("Blocking", "Non-Blocking").put("GuestGroup", i == 3 ? 1 : 0));
        }
        Activity main = home(false);

        assertEquals("Lindenweg Garden", text(main, R.id.device_network_24g_ssid_value));
        assertFalse("the 5 GHz radio is off", main.findViewById(R.id.device_network_5g_linearlayout).isShown());
        assertEquals("PLA5236", text(main, R.id.device_network_oneconnect_gateway_text));
        assertShown(main, "Shed extender");
        // The overview tab lists the extender but not the clients, which appear only after
        // switching tabs.
        assertNull(App.text(main.getWindow().getDecorView(), "Tom's phone"));

        App.tapText(main, "Connected devices");
        assertShown(main, "Tom's phone");
        assertShown(main, "Porch light");
        // GuestGroup 1 keeps a client off the connected tab.
        assertNull("guests are not listed", App.text(main.getWindow().getDecorView(), "Visitor phone"));
        assertNull(App.text(main.getWindow().getDecorView(), "Shed extender"));
        ViewPager pager = main.findViewById(R.id.device_network_viewpager);
        // ceil(5 / 4) = 2 pages.
        assertEquals("five clients, four to a page", 2, pager.getAdapter().getCount());
        assertTrue(main.findViewById(R.id.device_network_viewpager_icon_indicator).isShown());

        JSONObject state = GatewayStandIn.state();
        // Enabling radio 2 and renaming entry 2 before one Refresh checks that a single reload
        // updates both the radio rows and the device tiles.
        state.getJSONObject("wifi").getJSONObject("2").put("enabled", true);
        GatewayStandIn.state().getJSONArray("devices").getJSONObject(2).put("UserDefineName", "Garden speaker");
        menu(main, "Refresh");
        // isFirstRun must also be clear, so the reload has finished and not only started before
        // the radios are read.
        App.waitFor("the reload", 20000, () -> App.text(main.getWindow().getDecorView(), "Garden speaker") != null
                && !AppState.isFirstRun);
        // The 5 GHz SSID reads as the 2.4 GHz name with .speed appended.
        assertEquals("Lindenweg Garden.speed", text(main, R.id.device_network_5g_ssid_value));
        assertTrue(main.findViewById(R.id.device_network_5g_linearlayout).isShown());
    }

    @Test
    public void applyAutoConfigurationSendsTheWifiToTheExtendersAfterTheConfirm() throws Exception {
        Activity main = home(false);
        // The apply control shows only while the AP's own auto-configuration is off; the next test
        // turns it on to hide it.
        View apply = main.findViewById(R.id.device_network_autoconfiguration);
        assertTrue("the AP's auto-configuration is off", apply.isShown());

        App.tap(apply);
        // No closes the dialog, and index 3 gets no wifiApplied key, so nothing is sent without
        // the confirm.
        App.tap(dialogView(R.id.no));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(GatewayStandIn.state().getJSONArray("devices").getJSONObject(3).has("wifiApplied"));

        App.tap(apply);
        assertEquals("Apply the Wi-Fi settings of this access point to all extenders?",
                ((TextView) dialogView(R.id.description)).getText().toString());
        // Yes sends the AP's SSID to the extender, which GatewayStandIn records as wifiApplied
        // once the progress dialog closes.
        App.tap(dialogView(R.id.yes));
        App.waitFor("the applying dialog to close", 20000, () -> !ShadowDialog.getLatestDialog().isShowing());
        JSONObject extender = GatewayStandIn.state().getJSONArray("devices").getJSONObject(3);
        assertEquals(EXTENDER, extender.getString("MAC"));
        assertEquals("Lindenweg Garden", extender.getString("wifiApplied"));
    }

    @Test
    public void applyAutoConfigurationIsHiddenWhileTheApAutoConfiguresItself() throws Exception {
        // This is set on the gateway before login, so the first load already sees AutoConfigEnable
        // 1.
        GatewayStandIn.gateway("PLA5236").getJSONObject("profile").put("AutoConfigEnable", 1);
        Activity main = home(false);
        assertShown(main, "Shed extender");
        assertFalse(main.findViewById(R.id.device_network_autoconfiguration_relativelayout).isShown());
    }

    @Test
    public void apInformationShowsTheApAndItsWifiSwitchTurnsTheWifiOff() throws Exception {
        Activity main = apInformation(false);

        assertEquals("PLA5236", text(main, R.id.pla_ap_information_device_name));
        TextView ip = main.findViewById(R.id.pla_ap_information_ip_address);
        assertEquals("127.0.0.1", ip.getText().toString());
        // The IP text carries a URLSpan, so the address is a link to its http URL.
        URLSpan[] links = ((Spanned) ip.getText()).getSpans(0, ip.length(), URLSpan.class);
        assertEquals("http://127.0.0.1", links[0].getURL());
        assertEquals("B8:EC:A3:61:00:02", text(main, R.id.pla_ap_information_mac_address));
        assertEquals("Lindenweg Garden", text(main, R.id.pla_ap_information_24g_wifi_ssid));
        assertEquals("garden-shed-7", text(main, R.id.pla_ap_information_24g_wifi_password));
        // The 5 GHz rows stay hidden because radio 2 starts disabled.
        assertFalse(main.findViewById(R.id.pla_ap_information_wifi_5g_ssid_linearlayout).isShown());
        assertEquals("plaHome88", text(main, R.id.pla_ap_information_admin_password));
        Switch wifi = main.findViewById(R.id.pla_ap_information_wifi_ap_switch);
        assertTrue(wifi.isChecked());

        // Turning the AP's Wi-Fi off disables both radios and sends the app back to the gateway
        // list.
        App.tap(wifi);
        App.waitFor("the gateway list", 20000, () -> App.screen(main) instanceof DeviceListFragment);
        JSONObject wifiState = GatewayStandIn.gateway("PLA5236").getJSONObject("wifi");
        assertFalse(wifiState.getJSONObject("1").getBoolean("enabled"));
        assertFalse(wifiState.getJSONObject("2").getBoolean("enabled"));
    }

    @Test
    public void apRebootRestartsTheApAndCountsDownToFlowSelection() throws Exception {
        Activity main = apInformation(false);

        menu(main, "Reboot");
        // Cancel leaves the reboot count at 0, and Restart then sends exactly one reboot.
        App.tap(dialogView(R.id.cancel));
        assertEquals(0, GatewayStandIn.state().optInt("reboots"));

        menu(main, "Reboot");
        App.tap(dialogView(R.id.restart));
        App.idle(3000);
        assertEquals(1, GatewayStandIn.state().optInt("reboots"));
        TextView countdown = (TextView) dialogView(R.id.countdown_loading_text);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // After the 3 s idle, the countdown reads strictly between 140 and 150. Idling 150 s more
        // runs it out, closes the dialog and returns to the gateway list.
        int left = Integer.parseInt(countdown.getText().toString());
        assertTrue("seconds left: " + left, left > 140 && left < 150);

        App.idle(150000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        App.waitFor("the gateway list", 20000, () -> App.screen(main) instanceof DeviceListFragment);
    }

    @Test
    public void apSettingsSaveWritesWifiAndAdminPasswordAndReturnsToFlowSelection() throws Exception {
        Activity main = apInformation(false);
        menu(main, "Edit");
        App.waitFor("the settings", 20000, () -> App.screen(main) instanceof PowerLineApSettingFragment && !AppState.isFirstRun);
        assertEquals("PLA5236", text(main, R.id.gateway_information_model));
        assertEquals("Lindenweg Garden", text(main, R.id.gateway_setting_wifi_ssid_editor));

        type(main.findViewById(R.id.gateway_setting_wifi_ssid_editor), "Garden Orchard");
        type(main.findViewById(R.id.gateway_setting_wifi_password_editor), "orchard-gate-19");
        type(main.findViewById(R.id.gateway_setting_admin_password_editor), "shedKey42");
        // Done saves all three fields, and the countdown dialog that follows marks the save as
        // sent.
        menu(main, "Done");
        App.waitFor("the countdown", 20000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        JSONObject wifi = GatewayStandIn.state().getJSONObject("wifi");
        assertEquals("Garden Orchard", wifi.getJSONObject("1").getString("ssid"));
        assertEquals("orchard-gate-19", wifi.getJSONObject("1").getString("password"));
        // The 5 GHz radio gets the new SSID with .speed appended and the same password, so Garden
        // Orchard becomes Garden Orchard.speed.
        assertEquals("Garden Orchard.speed", wifi.getJSONObject("2").getString("ssid"));
        assertEquals("orchard-gate-19", wifi.getJSONObject("2").getString("password"));
        assertEquals("shedKey42", GatewayStandIn.adminPassword());
        // The new admin password is also stored in the device_setting preferences under the key
        // password.
        assertEquals("shedKey42", RuntimeEnvironment.getApplication().getSharedPreferences("device_setting", 0)
                .getString("password", null));

        // Idling 60 s lets the countdown finish before the app returns to the gateway list.
        App.idle(60000);
        App.waitFor("the gateway list", 20000, () -> App.screen(main) instanceof DeviceListFragment);
    }

    @Test
    public void apSettingsRulesShowTheCodesMessagesAndSaveNothing() throws Exception {
        Activity main = apInformation(false);
        menu(main, "Edit");
        App.waitFor("the settings", 20000, () -> App.screen(main) instanceof PowerLineApSettingFragment && !AppState.isFirstRun);
        EditText ssid = main.findViewById(R.id.gateway_setting_wifi_ssid_editor);
        EditText password = main.findViewById(R.id.gateway_setting_wifi_password_editor);
        EditText admin = main.findViewById(R.id.gateway_setting_admin_password_editor);
        // This is the message for a rejected character; the SSID and the Wi-Fi password both show
        // it.
        String unsupported = main.getString(R.string.edittext_no_support_character);

        App.tap(ssid);
        // Appending a rejected character leaves the text unchanged, so the field filters the input
        // as well as showing the error line.
        ssid.getText().append("<");
        assertEquals("Lindenweg Garden", ssid.getText().toString());
        assertEquals(unsupported, text(main, R.id.gateway_setting_wifi_ssid_editor_error));

        App.tap(password);
        // A character outside the accepted set is dropped in the password field just as in the
        // SSID field.
        password.getText().append("\u20ac");
        assertEquals("garden-shed-7", password.getText().toString());
        assertEquals(unsupported, text(main, R.id.gateway_setting_wifi_password_editor_error));

        type(ssid, "");
        // An empty SSID disables Done, and the one-letter SSID set next enables it again.
        assertFalse("an empty SSID leaves Done disabled", menuItem(main, "Done").getItemData().isEnabled());

        type(ssid, "G");
        // Worked lengths: "short" has 5 characters against a minimum of 8, and "ab" has 2 against
        // 4. Done shows both errors and saves nothing, so the screen stays and the SSID and admin
        // password keep their old values.
        type(password, "short");
        type(admin, "ab");
        menu(main, "Done");
        assertEquals(main.getString(R.string.edittext_length_required_8), text(main, R.id.gateway_setting_wifi_password_editor_error));
        assertEquals(main.getString(R.string.edittext_length_required_4), text(main, R.id.gateway_setting_admin_password_editor_error));
        App.idle(1000);
        assertTrue(App.screen(main) instanceof PowerLineApSettingFragment);
        assertEquals("Lindenweg Garden", GatewayStandIn.state().getJSONObject("wifi").getJSONObject("1").getString("ssid"));
        assertEquals("plaHome88", GatewayStandIn.adminPassword());
    }

    @Test
    public void clientDetailsShowLiveRatesAndEditRenamesTheClient() throws Exception {
        Activity main = home(false);
        App.tapText(main, "Connected devices");
        tapDevice(main, "Tom's phone");
        App.waitFor("the client details", 20000, () -> App.screen(main) instanceof PowerLineAPClientDeviceInfoFragment);

        assertEquals("Tom's phone", text(main, R.id.client_info_device_name));
        assertEquals(PHONE, text(main, R.id.client_info_mac_address));
        // The rates start at 768 and 128 in Kbps.
        assertEquals("144", text(main, R.id.client_info_link_rate));
        assertEquals("768", text(main, R.id.client_info_device_dl_rate));
        assertEquals("Kbps", text(main, R.id.client_info_device_dl_unit));
        assertEquals("128", text(main, R.id.client_info_device_ul_rate));

        // DLRate 1310720 on entry 1 must show as 10 Mbps. The upload, which is not changed, then
        // reads 0.125 where it read 128 (128 / 1024).
        GatewayStandIn.state().getJSONArray("devices").getJSONObject(1).put("DLRate", 1310720);
        // The screen polls every 5 s of real time (a java.util.Timer), so this waits long enough.
        App.waitFor("the live rate", 120000, () -> "10".equals(text(main, R.id.client_info_device_dl_rate)));
        assertEquals("Mbps", text(main, R.id.client_info_device_dl_unit));
        assertEquals("0.125", text(main, R.id.client_info_device_ul_rate));

        // Edit is tapped only after the poll's refresh clears the busy flag, because a busy screen
        // ignores taps.
        App.waitFor("the refresh to end", 20000, () -> !AppState.isFirstRun);
        menu(main, "Edit");
        App.waitFor("the rename screen", 20000, () -> App.screen(main) instanceof MachineSettingFragment && !AppState.isFirstRun);
        type(main.findViewById(R.id.machine_setting_device_name_editor), "Tom tablet");
        menu(main, "Done");
        App.waitFor("the client details", 20000, () -> App.screen(main) instanceof PowerLineAPClientDeviceInfoFragment);
        assertEquals("Tom tablet", text(main, R.id.client_info_device_name));
        assertEquals("Tom tablet", GatewayStandIn.device(PHONE).getUserDefineName());
    }

    @Test
    public void extenderDetailsSwitchItsWifiRebootItAndEditRenamesIt() throws Exception {
        Activity main = home(false);
        tapDevice(main, "Shed extender");
        App.waitFor("the extender details", 20000, () -> App.screen(main) instanceof PowerLineApL2DeviceInfoFragment);

        assertEquals("Shed extender", text(main, R.id.l2_info_device_name));
        assertEquals(EXTENDER, text(main, R.id.l2_info_mac_address));
        assertEquals("300", text(main, R.id.l2_info_link_rate));
        Switch wifi = main.findViewById(R.id.l2_info_wifi_switch);
        assertTrue(wifi.isChecked());

        App.tap(wifi);
        // The wait also needs isFirstRun clear, so the switch's request has finished before Reboot
        // is tapped.
        App.waitFor("the switch", 20000, () -> GatewayStandIn.device(EXTENDER).getL2WifiStatus() == 0 && !AppState.isFirstRun);

        menu(main, "Reboot");
        App.tap(dialogView(R.id.ok));
        // reboots reads the extender's own counter, separate from the state-level count that the
        // AP reboot test checks.
        App.waitFor("the reboot", 20000, () -> reboots(EXTENDER) == 1);

        menu(main, "Edit");
        App.waitFor("the rename screen", 20000, () -> App.screen(main) instanceof MachineSettingFragment && !AppState.isFirstRun);
        type(main.findViewById(R.id.machine_setting_device_name_editor), "Shed repeater");
        menu(main, "Done");
        App.waitFor("the extender details", 20000, () -> App.screen(main) instanceof PowerLineApL2DeviceInfoFragment);
        assertEquals("Shed repeater", text(main, R.id.l2_info_device_name));
        assertEquals("Shed repeater", GatewayStandIn.device(EXTENDER).getUserDefineName());
    }

    @Test
    public void tabletApSettingsDialogChecksTheFieldsThenSavesAndReturnsToFlowSelection() throws Exception {
        Activity main = apInformation(true);
        menu(main, "Edit");
        App.idle(500);
        // On the tablet, Edit opens a DialogFragment found by its tag. Its views are searched from
        // the dialog window's decor view, not from the activity.
        DialogFragment dialog = (DialogFragment) ((AppCompatActivity) main).getSupportFragmentManager()
                .findFragmentByTag("PowerLineAPSettingDialogFragment");
        View root = dialog.getDialog().getWindow().getDecorView();
        // AppState.settingsBusy, not isFirstRun, marks the settings dialog's load.
        App.waitFor("the settings", 20000, () -> !AppState.settingsBusy);
        assertEquals("the model line (GAPS 6.1 #20)", "PLA5236", text(root, R.id.gateway_information_model));
        EditText ssid = root.findViewById(R.id.gateway_setting_wifi_ssid_editor);
        EditText password = root.findViewById(R.id.gateway_setting_wifi_password_editor);
        EditText admin = root.findViewById(R.id.gateway_setting_admin_password_editor);
        View done = root.findViewById(R.id.gateway_setting_right_icon);

        App.tap(ssid);
        ssid.getText().append("<");
        assertEquals("Lindenweg Garden", ssid.getText().toString());
        assertEquals(main.getString(R.string.edittext_no_support_character), text(root, R.id.gateway_setting_wifi_ssid_editor_error));

        type(password, "short");
        type(admin, "ab");
        // The dialog's own Done icon applies the same rules as the phone's menu item, and after
        // the errors the stored password is unchanged.
        App.tap(done);
        assertEquals(main.getString(R.string.edittext_length_required_8), text(root, R.id.gateway_setting_wifi_password_editor_error));
        assertEquals(main.getString(R.string.edittext_length_required_4), text(root, R.id.gateway_setting_admin_password_editor_error));
        App.idle(1000);
        assertEquals("garden-shed-7", GatewayStandIn.state().getJSONObject("wifi").getJSONObject("1").getString("password"));

        type(ssid, "Garden Orchard");
        type(password, "orchard-gate-19");
        type(admin, "shedKey42");
        App.tap(done);
        // Waits until the latest dialog holds the countdown text, which appears only after the
        // save.
        App.waitFor("the countdown", 20000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.countdown_loading_text) != null);
        JSONObject wifi = GatewayStandIn.state().getJSONObject("wifi");
        assertEquals("Garden Orchard", wifi.getJSONObject("1").getString("ssid"));
        assertEquals("orchard-gate-19", wifi.getJSONObject("1").getString("password"));
        assertEquals("Garden Orchard.speed", wifi.getJSONObject("2").getString("ssid"));
        assertEquals("shedKey42", GatewayStandIn.adminPassword());

        App.idle(60000);
        App.waitFor("the gateway list", 20000, () -> App.screen(main) instanceof DeviceListFragment);
        // The return to the gateway list removes the settings DialogFragment.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void tabletClientDetailsEditRenamesTheClientInItsDialog() throws Exception {
        Activity main = home(true);
        App.tapText(main, "Connected devices");
        tapDevice(main, "Tom's phone");
        App.waitFor("the client details", 20000, () -> App.screen(main) instanceof PowerLineAPClientDeviceInfoFragment);
        assertEquals(PHONE, text(main, R.id.client_info_mac_address));

        App.waitFor("the refresh to end", 20000, () -> !AppState.isFirstRun);
        menu(main, "Edit");
        App.idle(500);
        // The rename dialog is found by its tag and saves from its right icon. The wait needs the
        // dialog gone, the details screen back and the new name shown.
        DialogFragment dialog = (DialogFragment) ((AppCompatActivity) main).getSupportFragmentManager()
                .findFragmentByTag("MachineSettingDialogFragment");
        View root = dialog.getDialog().getWindow().getDecorView();
        App.waitFor("the rename dialog", 20000, () -> !AppState.isFirstRun);
        type(root.findViewById(R.id.machine_setting_device_name_editor), "Tom tablet");
        App.tap(root.findViewById(R.id.machine_setting_right_icon));
        App.waitFor("the client details", 20000, () -> !dialog.isAdded()
                && App.screen(main) instanceof PowerLineAPClientDeviceInfoFragment
                && "Tom tablet".equals(text(main, R.id.client_info_device_name)));
        assertEquals("Tom tablet", GatewayStandIn.device(PHONE).getUserDefineName());
    }

    // ---- helpers ----

    /** Starts the app, logs in to the powerline AP and waits for its device network to load. */
    static Activity home(boolean tablet) throws Exception {
        Activity main = App.launch(tablet);
        App.login(main, "PLA5236", "plaHome88");
        // The first device load comes from a java.util.Timer 1 s of real time after the screen opens.
        App.waitFor("the device network", 60000, () -> App.screen(main) instanceof DeviceNetworkFragment
                && main.findViewById(R.id.device_network_tab_linearlayout).isShown() && !AppState.isFirstRun);
        return main;
    }

    /** Home, then the drawer's AP information item, loaded. */
    static Activity apInformation(boolean tablet) throws Exception {
        Activity main = home(tablet);
        GatewayJobsTest.drawer(main, "Powerline AP information");
        // AppState.isBusy, a different flag from isFirstRun, marks the AP information load.
        App.waitFor("the AP information", 20000, () -> App.screen(main) instanceof PowerLineApInfoFragment && !AppState.isBusy);
        return main;
    }

    /** The toolbar's action item with this title. */
    static ActionMenuItemView menuItem(Activity main, String title) {
        ActionMenuItemView item = findMenuItem(main.findViewById(R.id.toolbar), title);
        // A missing or hidden item fails at once and names the title.
        if (item == null) {
            throw new AssertionError("no menu item " + title);
        }
        return item;
    }

    static void menu(Activity main, String title) {
        App.tap(menuItem(main, title));
    }

    private static ActionMenuItemView findMenuItem(View view, String title) {
        // Only shown items match. contentEquals compares the title as a CharSequence, so a styled
        // title still matches plain text.
        if (view instanceof ActionMenuItemView && view.isShown()
                && title.contentEquals(((ActionMenuItemView) view).getItemData().getTitle())) {
            return (ActionMenuItemView) view;
        }
        // Searches depth-first in child order; the first match wins, and null means none under
        // view.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuItemView found = findMenuItem(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the device tile showing this name in the device pager. */
    static void tapDevice(Activity main, String name) {
        TextView label = App.text(main.getWindow().getDecorView(), name);
        assertNotNull("no device " + name, label);
        // Taps the label's parent, the tile, rather than the label itself.
        App.tap((View) label.getParent());
    }

    /** Focuses the field as a finger does and replaces its text. */
    static void type(EditText field, String text) {
        App.tap(field);
        field.setText(text);
    }

    static View dialogView(int id) {
        // Uses the latest dialog, so the caller must just have opened the one it means. A missing
        // view fails the test.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog.findViewById(id);
        assertNotNull(view);
        return view;
    }

    static String text(Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * This overload searches under any root, such as a tablet dialog's decor view.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void assertShown(Activity main, String text) {
        assertNotNull("\"" + text + "\" not on screen", App.text(main.getWindow().getDecorView(), text));
    }

    /**
     * Returns the MAC's reboots counter: 0 when the field is absent and -1 when no device has that
     * MAC. getJSONArray and getString throw the checked JSONException, so it is rethrown unchecked
     * and waitFor conditions can call this without a handler.
     */
    private static int reboots(String mac) {
        try {
            JSONArray devices = GatewayStandIn.state().getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                if (devices.getJSONObject(i).getString("MAC").equals(mac)) {
                    return devices.getJSONObject(i).optInt("reboots");
                }
            }
            return -1;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

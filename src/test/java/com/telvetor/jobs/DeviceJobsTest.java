package com.telvetor.jobs;

import static com.telvetor.host.App.shown;
import static com.telvetor.jobs.DrawerAndSettingsJobsTest.navigationButton;
import static com.telvetor.jobs.GatewayJobsTest.menuItem;
import static com.telvetor.jobs.HomeNetworkJobsTest.device;
import static com.telvetor.jobs.HomeNetworkJobsTest.launch;
import static com.telvetor.jobs.HomeNetworkJobsTest.part;
import static com.telvetor.jobs.HomeNetworkJobsTest.slot;
import static com.telvetor.jobs.HomeNetworkJobsTest.text;
import static com.telvetor.jobs.HomeNetworkJobsTest.waitDialog;
import static com.telvetor.jobs.HomeNetworkJobsTest.waitList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.telvetor.host.App;
import com.telvetor.oneconnect.R;
import com.telvetor.standin.GatewayStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.ClientDeviceInfoFragment;

/** Jobs of a client device: details, blocking, parental schedules, rename. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private static final String LAPTOP = "3C:A9:F4:11:22:33";   // "Anna's laptop", schedule 2 "Weekend morning"

    @Test
    public void clientDetailsShowLiveRatesAndTheBlockSwitchBlocksAfterTheWalkthrough() throws Exception {
        Activity main = launch(false);
        home(main);

        openDevice(main, "Anna's laptop");
        assertEquals("Anna's laptop", text(main, R.id.client_info_device_name));
        assertEquals("127.0.0.10", text(main, R.id.client_info_ip_address));
        assertEquals(LAPTOP, text(main, R.id.client_info_mac_address));
        assertEquals("Lenovo", text(main, R.id.client_info_manufacturer));
        assertEquals("867", text(main, R.id.client_info_link_rate));
        assertEquals("4", text(main, R.id.client_info_device_dl_rate));
        assertEquals("0.5", text(main, R.id.client_info_device_ul_rate));
        assertEquals("Mbps", text(main, R.id.client_info_device_dl_unit));
        device(GatewayStandIn.state(), LAPTOP).put("DLRate", 1572864);
        App.waitFor("the live rates (every 5 s)", 100000, () -> "12".equals(text(main, R.id.client_info_device_dl_rate)));

        // On the first visit the schedule tab shows the internet walkthrough, which has to be
        // dismissed through its limit link and then its block link.
        tap(main.findViewById(R.id.client_info_device_schedule_tab));
        assertTrue(main.findViewById(R.id.walktrhoughFramelayout).isShown());
        App.tap(main.findViewById(R.id.walkthrough_internet_limit_action_text));
        // Gives the walkthrough time to move to its block page before that link is looked up among
        // the shown views.
        App.idle(500);
        App.tap(shown(main.getWindow().getDecorView(), R.id.walkthrough_internet_block_action_text));
        waitDetails(main);
        android.widget.Switch block = (android.widget.Switch) main.findViewById(R.id.client_info_internet_access);
        assertTrue(block.isShown() && !block.isChecked());
        tap(block);
        App.waitFor("the block", 10000, () -> "Blocking".equals(GatewayStandIn.device(LAPTOP).getBlocking()));

        tap(navigationButton(main));
        waitList(main);
        // Back in the list, the laptop's slot has to show its blocked marker.
        assertTrue(part(slot(main, "Anna's laptop"), "device_blocked_").isShown());

        openDevice(main, "Anna's laptop");
        tap(main.findViewById(R.id.client_info_device_schedule_tab));
        // The walkthrough was dismissed on the first visit, so the second visit goes straight to
        // the switch, which now reflects the block.
        assertTrue(!main.findViewById(R.id.walktrhoughFramelayout).isShown());
        block = (android.widget.Switch) main.findViewById(R.id.client_info_internet_access);
        assertTrue(block.isChecked());
        tap(block);
        App.waitFor("the unblock", 10000, () -> "Non-Blocking".equals(GatewayStandIn.device(LAPTOP).getBlocking()));
        tap(navigationButton(main));
        waitList(main);
        assertTrue(!part(slot(main, "Anna's laptop"), "device_blocked_").isShown());
    }

    @Test
    public void renameAndNewIconAreSetAtTheGatewayAndShownOnThePhone() throws Exception {
        Activity main = launch(false);
        home(main);
        openDevice(main, "Anna's laptop");

        // On the phone, Edit replaces the details with the full-screen device settings.
        tapMenu(main, "Edit");
        App.waitFor("the device settings", 10000, () -> App.screen(main) instanceof unnamed.MachineSettingFragment);
        android.widget.EditText name = (android.widget.EditText) main.findViewById(R.id.machine_setting_device_name_editor);
        assertEquals("Anna's laptop", name.getText().toString());
        name.setText("Office PC");
        // In the two cases tested, the stored host type is the grid position plus one: position 0
        // gives 1 here and position 6 gives 7 in the tablet test.
        pickIcon(main.findViewById(R.id.machine_setting_device_image_gridview), 0);
        tapMenu(main, "Done");

        waitDetails(main);
        assertEquals("Office PC", GatewayStandIn.device(LAPTOP).getUserDefineName());
        assertEquals(1, GatewayStandIn.device(LAPTOP).getHostType());
        assertEquals("Office PC", text(main, R.id.client_info_device_name));
        assertEquals(R.drawable.info_device_pc, image(main.findViewById(R.id.client_info_device_image)));
        tap(navigationButton(main));
        waitList(main);
        // The list slot shows its picture as a background, so its resource id is read from the
        // background drawable.
        assertEquals(R.drawable.home_device_pc, shadowOf(part(slot(main, "Office PC"), "device_picture_").getBackground()).getCreatedFromResId());
    }

    @Test
    public void renameOnTheTabletGoesThroughItsDialog() throws Exception {
        Activity main = launch(true);
        home(main);
        openDevice(main, "Anna's laptop");

        tapMenu(main, "Edit");
        // The tablet opens the settings as a support DialogFragment, which is found by its tag and
        // not as the screen.
        unnamed.MachineSettingDialogFragment settings = (unnamed.MachineSettingDialogFragment)
                ((android.support.v7.app.AppCompatActivity) main).getSupportFragmentManager().findFragmentByTag("MachineSettingDialogFragment");
        assertNotNull(settings);
        Dialog dialog = settings.getDialog();
        android.widget.EditText name = (android.widget.EditText) dialog.findViewById(R.id.machine_setting_device_name_editor);
        assertEquals("Anna's laptop", name.getText().toString());
        name.setText("Study phone");
        pickIcon(dialog.findViewById(R.id.machine_setting_device_image_gridview), 6);
        tap(dialog.findViewById(R.id.machine_setting_right_icon));

        // The save is complete only once the dialog has closed and the details show the new name.
        App.waitFor("the saved name", 10000, () -> !dialog.isShowing() && App.screen(main) instanceof ClientDeviceInfoFragment
                && "Study phone".equals(text(main, R.id.client_info_device_name)));
        assertEquals("Study phone", GatewayStandIn.device(LAPTOP).getUserDefineName());
        assertEquals(7, GatewayStandIn.device(LAPTOP).getHostType());
        assertEquals(R.drawable.info_device_smartphone, image(main.findViewById(R.id.client_info_device_image)));
        tap(navigationButton(main));
        waitList(main);
        assertEquals(R.drawable.home_device_smartphone, shadowOf(part(slot(main, "Study phone"), "device_picture_").getBackground()).getCreatedFromResId());
    }

    @Test
    public void schedulesAreListedToggledAndCreatedOnThePhone() throws Exception {
        Activity main = launch(false);
        home(main);
        openSchedules(main);

        View row = scheduleRow(main, "Weekend morning");
        assertNotNull(App.text(row, "06:30"));
        assertNotNull(App.text(row, "09:00"));
        assertNotNull(App.text(row, "Repeat on Sat, Sun"));
        // The enable icon toggles the rule at once, with no confirm; the toast and the stored
        // Enable of "1" both show that it took effect.
        tap(row.findViewById(R.id.schedule_list_item_enable));
        App.waitFor("the schedule on", 10000, () -> "Schedule enabled.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", rule("2").getString("Enable"));
        waitDetails(main);
        // The row is looked up again after the details reload and is not reused from before.
        assertEquals(R.drawable.icon_schedule_on, image(scheduleRow(main, "Weekend morning").findViewById(R.id.schedule_list_item_enable)));

        tap(main.findViewById(R.id.client_info_device_schedule_setting_linearlayout));
        App.waitFor("the new schedule", 10000, () -> App.screen(main) instanceof unnamed.ScheduleCreatingFragment);
        ((android.widget.EditText) main.findViewById(R.id.schedule_name_editor)).setText("Homework");
        // The second setTime argument selects the 30-minute step, so (15, 0) and (17, 1) become
        // 15:00 and 17:30.
        setTime(main.findViewById(R.id.schedule_start_time_layout), 15, 0);
        setTime(main.findViewById(R.id.schedule_end_time_layout), 17, 1);
        tap(main.findViewById(R.id.schedule_sun_selection));
        tap(main.findViewById(R.id.schedule_sat_selection));
        // Tapping Sun and Sat leaves Mon to Fri, so a new schedule on the phone starts with all
        // seven days selected.
        assertEquals("Mon,Tue,Wed,Thu,Fri", text(main, R.id.schedule_repeat));
        tapMenu(main, "Done");

        App.waitFor("the device's schedules", 20000, () -> App.screen(main) instanceof ClientDeviceInfoFragment
                && App.text(main.getWindow().getDecorView(), "Homework") != null);
        // The created rule is expected under ID 3, after the existing rules 1 and 2.
        JSONObject created = rule("3");
        assertEquals(LAPTOP, created.getString("EndDeviceMAC"));
        assertEquals("Homework", created.getString("ProfileName"));
        assertEquals("1", created.getString("Enable"));
        assertEquals("Mon,Tue,Wed,Thu,Fri", created.getString("SchedulingDays"));
        assertEquals("15:00-17:30", created.getString("SchedulingTimeStartHour") + ":" + created.getString("SchedulingTimeStartMin")
                + "-" + created.getString("SchedulingTimeStopHour") + ":" + created.getString("SchedulingTimeStopMin"));
        View homework = scheduleRow(main, "Homework");
        assertNotNull(App.text(homework, "15:00"));
        assertNotNull(App.text(homework, "17:30"));
    }

    @Test
    public void aNameConfirmedWithTheKeyboardsDoneStillSavesOnceTheTimesAreCorrectedOnThePhone() throws Exception {
        Activity main = launch(false);
        home(main);
        openSchedules(main);
        tap(main.findViewById(R.id.client_info_device_schedule_setting_linearlayout));
        App.waitFor("the new schedule", 10000, () -> App.screen(main) instanceof unnamed.ScheduleCreatingFragment);

        android.widget.EditText name = (android.widget.EditText) main.findViewById(R.id.schedule_name_editor);
        name.setText("Homework");
        // Confirming the name through the keyboard happens before the times are set, so the name
        // has to stay valid through the later invalid-time dialog.
        name.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);     // the keyboard's Done
        setTime(main.findViewById(R.id.schedule_start_time_layout), 15, 0);
        setTime(main.findViewById(R.id.schedule_end_time_layout), 14, 0);       // before the start
        // Dismissing the dialog leaves the end time to be picked again; the corrected 17:30 must
        // still save together with the earlier name.
        tap(waitDialog("the invalid-time dialog").findViewById(R.id.ok));
        setTime(main.findViewById(R.id.schedule_end_time_layout), 17, 1);       // corrected
        assertTrue("Done stays disabled", menuItem(main.findViewById(R.id.toolbar), "Done").getItemData().isEnabled());
        tapMenu(main, "Done");

        App.waitFor("the device's schedules", 20000, () -> App.screen(main) instanceof ClientDeviceInfoFragment
                && App.text(main.getWindow().getDecorView(), "Homework") != null);
        JSONObject created = rule("3");
        assertEquals("Homework", created.getString("ProfileName"));
        assertEquals("15:00-17:30", created.getString("SchedulingTimeStartHour") + ":" + created.getString("SchedulingTimeStartMin")
                + "-" + created.getString("SchedulingTimeStopHour") + ":" + created.getString("SchedulingTimeStopMin"));
    }

    @Test
    public void aScheduleIsEditedAndThenDeletedAfterItsConfirmOnThePhone() throws Exception {
        Activity main = launch(false);
        home(main);
        openSchedules(main);

        // The content area of the row, not its enable icon, opens the edit screen; the wait also
        // covers the loaded name filling the editor.
        tap(scheduleRow(main, "Weekend morning").findViewById(R.id.schedule_list_item_content_linearlayout));
        App.waitFor("the schedule", 10000, () -> App.screen(main) instanceof unnamed.ScheduleEditingFragment
                && "Weekend morning".equals(text(main, R.id.schedule_name_editor)));
        assertEquals("06", text(main, R.id.schedule_start_time_hour));
        assertEquals("30", text(main, R.id.schedule_start_time_minute));
        assertEquals("09", text(main, R.id.schedule_end_time_hour));
        // The loaded days are listed in week order, and after Mon is added the stored value is
        // "Sun,Mon,Sat", still in week order.
        assertEquals("Sun,Sat", text(main, R.id.schedule_repeat));
        ((android.widget.EditText) main.findViewById(R.id.schedule_name_editor)).setText("Weekend lie-in");
        // (10, 1) moves the end to 10:30, which the stored stop hour and minute confirm.
        setTime(main.findViewById(R.id.schedule_end_time_layout), 10, 1);
        tap(main.findViewById(R.id.schedule_mon_selection));
        tapMenu(main, "Done");

        App.waitFor("the device's schedules", 20000, () -> App.screen(main) instanceof ClientDeviceInfoFragment
                && App.text(main.getWindow().getDecorView(), "Weekend lie-in") != null);
        JSONObject edited = rule("2");
        assertEquals("Weekend lie-in", edited.getString("ProfileName"));
        assertEquals("10", edited.getString("SchedulingTimeStopHour"));
        assertEquals("30", edited.getString("SchedulingTimeStopMin"));
        assertEquals("Sun,Mon,Sat", edited.getString("SchedulingDays"));
        assertNotNull(App.text(scheduleRow(main, "Weekend lie-in"), "10:30"));

        tap(scheduleRow(main, "Weekend lie-in").findViewById(R.id.schedule_list_item_content_linearlayout));
        App.waitFor("the schedule", 10000, () -> App.screen(main) instanceof unnamed.ScheduleEditingFragment
                && "Weekend lie-in".equals(text(main, R.id.schedule_name_editor)));
        tap(main.findViewById(R.id.schedule_delete));
        Dialog confirm = waitDialog("the delete confirm");
        tap(confirm.findViewById(R.id.cancel));
        // Cancelling the confirm leaves rule 2 stored.
        assertNotNull(rule("2"));
        tap(main.findViewById(R.id.schedule_delete));
        tap(waitDialog("the delete confirm").findViewById(R.id.ok));
        App.waitFor("the delete (it holds its progress bar 3 s)", 60000, () -> App.screen(main) instanceof ClientDeviceInfoFragment);
        waitDetails(main);
        // Only rule 2 goes; rule 1 must survive the delete.
        assertNull(rule("2"));
        assertNotNull(rule("1"));
        assertNull(App.text(main.getWindow().getDecorView(), "Weekend lie-in"));
    }

    @Test
    public void scheduleAndDeviceNameEntriesAreCheckedWithTheCodesOwnMessages() throws Exception {
        Activity main = launch(false);
        home(main);
        openSchedules(main);
        tap(main.findViewById(R.id.client_info_device_schedule_setting_linearlayout));
        App.waitFor("the new schedule", 10000, () -> App.screen(main) instanceof unnamed.ScheduleCreatingFragment);

        android.widget.EditText name = (android.widget.EditText) main.findViewById(R.id.schedule_name_editor);
        name.setText("Night");
        // An unsupported character is dropped as it is typed, so the text stays "Night" and the
        // editor's error line shows the message.
        name.getText().append("<");
        assertEquals("Night", name.getText().toString());
        assertEquals("This character is not supported.", text(main, R.id.schedule_name_editor_error));

        int[] days = {R.id.schedule_sun_selection, R.id.schedule_mon_selection, R.id.schedule_tue_selection,
                R.id.schedule_wed_selection, R.id.schedule_thu_selection, R.id.schedule_fri_selection, R.id.schedule_sat_selection};
        // After each of the seven days is tapped once, in order from Sunday to Saturday, the
        // repeat line is expected to read only "Sat".
        for (int day : days) tap(main.findViewById(day));
        assertEquals("Sat", text(main, R.id.schedule_repeat));

        // A start of 20:30 and an end of 20:00 put the end before the start, which raises the
        // invalid-time dialog.
        setTime(main.findViewById(R.id.schedule_start_time_layout), 20, 1);
        setTime(main.findViewById(R.id.schedule_end_time_layout), 20, 0);
        Dialog invalid = waitDialog("the invalid-time dialog");
        assertNotNull(App.text(invalid.getWindow().getDecorView(), "The end time must be later than the start time."));
        tap(invalid.findViewById(R.id.ok));
        // With the times still invalid, Done leaves the creating screen open and stores no rule 3.
        tapMenu(main, "Done");
        App.idle(1000);
        assertTrue(App.screen(main) instanceof unnamed.ScheduleCreatingFragment);
        assertNull(rule("3"));

        tap(navigationButton(main));
        waitDetails(main);
        tapMenu(main, "Edit");
        App.waitFor("the device settings", 10000, () -> App.screen(main) instanceof unnamed.MachineSettingFragment);
        android.widget.EditText deviceName = (android.widget.EditText) main.findViewById(R.id.machine_setting_device_name_editor);
        deviceName.setText("Anna");
        deviceName.getText().append("$");
        assertEquals("Anna", deviceName.getText().toString());
        assertEquals("This character is not supported.", text(main, R.id.machine_setting_device_name_editor_error));
        deviceName.setText("");
        tapMenu(main, "Done");
        App.idle(1000);
        assertTrue(App.screen(main) instanceof unnamed.MachineSettingFragment);
        assertEquals("Anna's laptop", GatewayStandIn.device(LAPTOP).getUserDefineName());
    }

    @Test
    public void onTheTabletAScheduleIsCreatedThroughItsDialog() throws Exception {
        Activity main = launch(true);
        home(main);
        openDevice(main, "Anna's laptop");
        tap(main.findViewById(R.id.client_info_device_schedule_tab));
        // On the tablet there is no openSchedules, so the walkthrough appears here and is
        // dismissed the same way as in the phone's blocking test.
        assertTrue(main.findViewById(R.id.walktrhoughFramelayout).isShown());    // the internet-block walkthrough, first time
        App.tap(main.findViewById(R.id.walkthrough_internet_limit_action_text));
        App.idle(500);
        App.tap(shown(main.getWindow().getDecorView(), R.id.walkthrough_internet_block_action_text));
        waitDetails(main);

        tap(main.findViewById(R.id.client_info_device_schedule_setting_linearlayout));
        Dialog dialog = supportDialog(main, "ScheduleCreatingDialogFragment");
        ((android.widget.EditText) dialog.findViewById(R.id.schedule_name_editor)).setText("Late gaming");
        setTime(dialog.findViewById(R.id.schedule_start_time_layout), 22, 0);
        setTime(dialog.findViewById(R.id.schedule_end_time_layout), 23, 1);
        // The creating dialog starts enabled, so one tap stores Enable as "0" and the row shows
        // the off icon.
        tap(dialog.findViewById(R.id.schedule_enable_switch));
        tap(dialog.findViewById(R.id.schedule_mon_selection));
        // Removing Mon leaves the other six days, again in week order.
        assertEquals("Sun,Tue,Wed,Thu,Fri,Sat", ((TextView) dialog.findViewById(R.id.schedule_repeat)).getText().toString());
        tap(dialog.findViewById(R.id.schedule_creating_right_icon));

        App.waitFor("the device's schedules", 20000, () -> !dialog.isShowing() && App.screen(main) instanceof ClientDeviceInfoFragment
                && App.text(main.getWindow().getDecorView(), "Late gaming") != null);
        JSONObject created = rule("3");
        assertEquals(LAPTOP, created.getString("EndDeviceMAC"));
        assertEquals("0", created.getString("Enable"));
        assertEquals("Sun,Tue,Wed,Thu,Fri,Sat", created.getString("SchedulingDays"));
        assertEquals("22:00-23:30", created.getString("SchedulingTimeStartHour") + ":" + created.getString("SchedulingTimeStartMin")
                + "-" + created.getString("SchedulingTimeStopHour") + ":" + created.getString("SchedulingTimeStopMin"));
        assertEquals(R.drawable.icon_schedule_off, image(scheduleRow(main, "Late gaming").findViewById(R.id.schedule_list_item_enable)));
    }

    @Test
    public void onTheTabletAScheduleIsEditedAndDeletedThroughItsDialog() throws Exception {
        Activity main = launch(true);
        home(main);
        openSchedules(main);

        tap(scheduleRow(main, "Weekend morning").findViewById(R.id.schedule_list_item_content_linearlayout));
        Dialog dialog = supportDialog(main, "ScheduleEditingDialogFragment");
        App.waitFor("the schedule", 10000, () -> "Weekend morning".equals(((TextView) dialog.findViewById(R.id.schedule_name_editor)).getText().toString()));
        assertEquals("06", ((TextView) dialog.findViewById(R.id.schedule_start_time_hour)).getText().toString());
        ((android.widget.EditText) dialog.findViewById(R.id.schedule_name_editor)).setText("Saturday only");
        tap(dialog.findViewById(R.id.schedule_sun_selection));
        setTime(dialog.findViewById(R.id.schedule_start_time_layout), 10, 0);   // after the loaded end, 09:00
        Dialog invalid = waitDialog("the invalid-time dialog");
        assertNotNull(App.text(invalid.getWindow().getDecorView(), "The end time must be later than the start time."));
        tap(invalid.findViewById(R.id.ok));
        // Saving with the start after the end keeps the dialog open, and the stored start stays at
        // 06.
        tap(dialog.findViewById(R.id.schedule_editting_right_icon));
        App.idle(1000);
        assertTrue(dialog.isShowing());
        assertEquals("06", rule("2").getString("SchedulingTimeStartHour"));
        // 07:00 is before the loaded 09:00 end, so the save now goes through; with Sun removed,
        // the stored days become "Sat".
        setTime(dialog.findViewById(R.id.schedule_start_time_layout), 7, 0);
        tap(dialog.findViewById(R.id.schedule_editting_right_icon));

        App.waitFor("the device's schedules", 20000, () -> !dialog.isShowing() && App.screen(main) instanceof ClientDeviceInfoFragment
                && App.text(main.getWindow().getDecorView(), "Saturday only") != null);
        JSONObject edited = rule("2");
        assertEquals("Sat", edited.getString("SchedulingDays"));
        assertEquals("07:00", edited.getString("SchedulingTimeStartHour") + ":" + edited.getString("SchedulingTimeStartMin"));
        assertEquals("09:00", edited.getString("SchedulingTimeStopHour") + ":" + edited.getString("SchedulingTimeStopMin"));

        tap(scheduleRow(main, "Saturday only").findViewById(R.id.schedule_list_item_content_linearlayout));
        Dialog again = supportDialog(main, "ScheduleEditingDialogFragment");
        App.waitFor("the schedule", 10000, () -> "Saturday only".equals(((TextView) again.findViewById(R.id.schedule_name_editor)).getText().toString()));
        tap(again.findViewById(R.id.schedule_delete));
        tap(waitDialog("the delete confirm").findViewById(R.id.ok));
        // Waits for both the rule's removal and the dialog's closing, because the delete holds its
        // progress bar before closing.
        App.waitFor("the delete (it holds its progress bar 3 s)", 60000, () -> rule("2") == null && !again.isShowing());
        App.waitFor("the device's schedules", 20000, () -> App.screen(main) instanceof ClientDeviceInfoFragment
                && App.text(main.getWindow().getDecorView(), "Saturday only") == null);
        assertNotNull(rule("1"));
    }

    // ---- helpers ----

    /** The dialog of the tablet's support DialogFragment with this tag, once it shows. */
    private static Dialog supportDialog(Activity main, String tag) {
        android.support.v4.app.FragmentManager fragments = ((android.support.v7.app.AppCompatActivity) main).getSupportFragmentManager();
        // The fragment is looked up again on each poll, since it may be added and its dialog
        // created or shown on later looper turns.
        App.waitFor(tag, 10000, () -> fragments.findFragmentByTag(tag) != null
                && ((android.support.v4.app.DialogFragment) fragments.findFragmentByTag(tag)).getDialog() != null
                && ((android.support.v4.app.DialogFragment) fragments.findFragmentByTag(tag)).getDialog().isShowing());
        return ((android.support.v4.app.DialogFragment) fragments.findFragmentByTag(tag)).getDialog();
    }

    /** Opens Anna's laptop on its schedule tab (the internet-block walkthrough already seen). */
    private static void openSchedules(Activity main) {
        // Marks the walkthrough as seen before the device opens, so the schedule tab goes straight
        // to the list.
        main.getSharedPreferences("device_setting", 0).edit().putBoolean("internet_block_walkthrough", false).commit();
        openDevice(main, "Anna's laptop");
        tap(main.findViewById(R.id.client_info_device_schedule_tab));
        waitDetails(main);
    }

    /** The row of the schedule list showing this name. */
    private static View scheduleRow(Activity main, String name) {
        View label = App.text(main.findViewById(R.id.client_info_schedule_list_linear_layout), name);
        assertNotNull("no schedule " + name, label);
        while (label.getParent() != main.findViewById(R.id.client_info_schedule_list_linear_layout)) label = (View) label.getParent();
        return label;
    }

    /** The stored parental-control rule with this ID, or null. */
    private static JSONObject rule(String id) {
        org.json.JSONArray rules = GatewayStandIn.state().optJSONArray("parental");
        for (int i = 0; i < rules.length(); i++) {
            if (rules.optJSONObject(i).optString("ID").equals(id)) return rules.optJSONObject(i);
        }
        return null;
    }

    /** Opens a time row's picker, turns its hour and 30-minute step wheels and confirms. */
    private static void setTime(View row, int hour, int halfHours) {
        tap(row);
        android.app.AlertDialog picker = (android.app.AlertDialog) waitDialog("the time picker");
        View time = picker.findViewById(R.id.schedule_time_picker);
        // The hour and minute wheels inside the time picker have framework ids, so they are looked
        // up through the system resources.
        android.content.res.Resources system = android.content.res.Resources.getSystem();
        ((android.widget.NumberPicker) time.findViewById(system.getIdentifier("hour", "id", "android"))).setValue(hour);
        ((android.widget.NumberPicker) time.findViewById(system.getIdentifier("minute", "id", "android"))).setValue(halfHours);
        tap(picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
    }

    /** Closes the app as HomeNetworkJobsTest does. */
    @After
    public void close() {
        // Each test ends with the same teardown as HomeNetworkJobsTest.
        new HomeNetworkJobsTest().close();
    }

    /** Taps the grid's item at this position, as a finger on that cell would. */
    private static void pickIcon(View grid, int position) {
        android.widget.GridView icons = (android.widget.GridView) grid;
        // Child views exist only for visible cells, so the index is taken relative to the first
        // visible position.
        View cell = icons.getChildAt(position - icons.getFirstVisiblePosition());
        long now = android.os.SystemClock.uptimeMillis();
        // The touch is given in the grid's own coordinates, at the centre of the cell.
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        // A cell below the grid's visible height would not receive the touch, so the test fails
        // early with a clear message.
        assertTrue("icon " + position + " is off the grid", y < icons.getHeight());
        icons.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        icons.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        App.idle(300);
    }

    private static int image(View view) {
        // Reads the resource id that the shown drawable was created from, which the tests compare
        // with the expected icon resources.
        return shadowOf(((android.widget.ImageView) view).getDrawable()).getCreatedFromResId();
    }


    /**
     * Logs in to the NBG6817 and waits for the device list. The tablet shows the my-network
     * walkthrough on every start (it does not read the stored flag), so it is dismissed through
     * its own links there.
     */
    private static void home(Activity main) throws Exception {
        // The record is changed before login, so the first device list it loads already carries
        // the flag.
        device(GatewayStandIn.state(), "B8:EC:A3:4F:30:03").put("NewDeviceFlag", 0);   // no approve dialog
        App.login(main, "NBG6817", "Garden4Route");
        int[] links = {R.id.walkthrough_traffic_action_text, R.id.walkthrough_connected_number_action_text,
                R.id.walkthrough_wifi_blocked_action_text, R.id.walkthrough_unauthorized_action_text};
        // Each link is tapped only while the walkthrough frame is still shown, so when no
        // walkthrough appears the loop taps nothing.
        for (int i = 0; i < links.length && main.findViewById(R.id.walktrhoughFramelayout).isShown(); i++) {
            App.tap(shown(main.getWindow().getDecorView(), links[i]));
            App.idle(500);
        }
        waitList(main);
    }

    private static void openDevice(Activity main, String name) {
        // Opens the device by the picture part of its slot in the list.
        tap(part(slot(main, name), "device_picture_"));
        waitDetails(main);
    }

    private static void waitDetails(Activity main) {
        // Reaching the details screen is not enough; its loading progress bar has to be hidden as
        // well.
        App.waitFor("the device's details", 20000, () -> App.screen(main) instanceof ClientDeviceInfoFragment
                && !main.findViewById(R.id.client_info_loading_progressbar).isShown());
    }

    /**
     * Taps a view once the app is idle: screens ignore taps while a task holds the shared busy
     * flag (each screen's query scheduler sets it for a moment a second after the screen opens).
     * A walkthrough holds the flag until its own links are tapped, so those take App.tap.
     */
    private static void tap(View view) {
        // The wait allows up to 60 s of looper time, since a screen can hold the busy flag through
        // a long task.
        App.waitFor("the app to be idle", 60000, () -> !unnamed.AppState.isFirstRun && !unnamed.AppState.settingsBusy);
        App.tap(view);
    }

    /** Taps the toolbar's action item with this title. */
    private static void tapMenu(Activity main, String title) {
        // menuItem gives null when the toolbar has no item with this title, so the assert names
        // the missing item.
        View item = menuItem(main.findViewById(R.id.toolbar), title);
        assertNotNull("no menu item " + title, item);
        tap(item);
    }
}

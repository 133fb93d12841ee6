/*
 * Drives the speed test's server choice and its saved-report history through real taps under
 * Robolectric, on phone screens and on tablet dialog fragments. Each test starts from the launch,
 * login and openSpeedTest steps of SpeedTestJobsTest, then taps views and polls until the app
 * settles. Waits also require AppState.isFirstRun to be clear, because some buttons ignore taps
 * while it is set. Results are checked in the views, in the reports table opened through
 * ReportDbHelper, and in the state GatewayStandIn records.
 */
package com.telvetor.jobs;

import static com.telvetor.jobs.DrawerAndSettingsJobsTest.navigationButton;
import static com.telvetor.jobs.SpeedTestJobsTest.launch;
import static com.telvetor.jobs.SpeedTestJobsTest.login;
import static com.telvetor.jobs.SpeedTestJobsTest.openSpeedTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvetor.host.App;
import com.telvetor.oneconnect.R;
import com.telvetor.standin.GatewayStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.AppState;
import unnamed.ReportDbHelper;
import unnamed.SelectServerFragment;
import unnamed.ServerInfo;
import unnamed.SpeedTestFragment;
import unnamed.SpeedTestResultFragment;

/**
 * Choosing the speed-test server (phone screen, tablet dialog) and the speed-test history (phone
 * screen, tablet dialog) with its delete.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestServerAndHistoryJobsTest {

    /**
     * Static fields live on between tests in the same JVM, so the server list and the walkthrough
     * preference are reset before each test. Otherwise one test's servers or prompt state would
     * leak into the next.
     */
    @Before
    public void freshProcess() throws Exception {
        // The static server list is one list object, which a new process starts empty.
        Field field = SpeedTestFragment.class.getDeclaredField("serverList");
        // setAccessible lets the test reach the field whatever access it is declared with;
        // get(null) works because the field is static.
        field.setAccessible(true);
        ((List<?>) field.get(null)).clear();
        // commit writes synchronously, so the value is stored before launch reads the
        // device_setting file.
        RuntimeEnvironment.getApplication().getSharedPreferences("device_setting", 0).edit()
                .putBoolean("my_network_walkthrough", false).commit();
    }

    @Test
    public void phoneChosenServerIsCheckedAndUsedByTheNextTest() throws Exception {
        Activity main = serverChoice(false);
        assertTrue(App.screen(main) instanceof SelectServerFragment);

        // back discards a choice: the speed test stays on auto select
        tapRow(main.findViewById(R.id.server_list), 1);
        // The navigation button leaves the server screen without Done, so the choice is not kept.
        App.tap(navigationButton(main));
        // Polls for up to 30 s until the speed test screen is back and its first query has
        // finished.
        App.waitFor("the speed test", 30000, () -> App.screen(main) instanceof SpeedTestFragment && !AppState.isFirstRun);
        assertEquals("Auto select", text(main.findViewById(R.id.current_server_city_string)));
        App.tap(main.findViewById(R.id.current_server_change_string));

        ListView list = main.findViewById(R.id.server_list);
        assertNearestFirst(list);
        // With nothing chosen yet, row 0 (Auto select) is the one drawn as checked.
        assertChecked(list, 0);
        // Row 2 is Taichung, whose sponsor Test Net 03 is what assertChosenServerUsed expects.
        tapRow(list, 2);
        assertChecked(list, 2);
        // Done confirms the choice and returns to the speed test.
        App.tap(main.findViewById(R.id.menu_done_item));

        assertChosenServerUsed(main);
    }

    @Test
    public void tabletChosenServerIsCheckedAndUsedByTheNextTest() throws Exception {
        Activity main = serverChoice(true);
        // On a tablet the list sits in a dialog fragment looked up by its tag, and there is no
        // back-to-discard step.
        Dialog dialog = dialog(main, "SelectServerDialogFragment");

        ListView list = dialog.findViewById(R.id.server_list);
        assertNearestFirst(list);
        tapRow(list, 2);
        assertChecked(list, 2);
        // The right icon confirms. It is retried until the dialog closes, since it ignores taps
        // while isFirstRun is set.
        tapWhenFree(dialog.findViewById(R.id.speed_test_server_right_icon), () -> !dialog.isShowing());

        assertChosenServerUsed(main);
    }

    @Test
    public void phoneHistoryListsSavedReportsAndDeleteEmptiesThemAfterConfirm() throws Exception {
        Activity main = history(false);
        assertTrue(App.screen(main) instanceof SpeedTestResultFragment);

        View root = main.getWindow().getDecorView();
        assertReportsListed(root);

        App.tap(main.findViewById(R.id.menu_delete_item));
        // getLatestDialog is the confirmation just shown. Cancel must leave both saved rows in the
        // table.
        App.tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancel));
        assertEquals(2, count(main));
        App.tap(main.findViewById(R.id.menu_delete_item));
        // OK on a fresh confirmation deletes every report.
        App.tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok));

        // The list, the empty-state text and the table must all agree that nothing is left.
        assertNotNull(App.text(root, "No speed test results yet."));
        assertEquals(0, ((ListView) main.findViewById(R.id.speed_test_result)).getCount());
        assertEquals(0, count(main));
    }

    @Test
    public void tabletHistoryDialogListsSavedReportsAndDeleteEmptiesThemAfterConfirm() throws Exception {
        Activity main = history(true);
        Dialog dialog = dialog(main, "SpeedTestResultDialogFragment");

        View root = dialog.getWindow().getDecorView();
        assertReportsListed(root);

        // The tablet dialog's right icon opens the same delete confirmation; only the OK path is
        // checked here.
        App.tap(dialog.findViewById(R.id.speed_test_result_right_icon));
        App.tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok));

        assertNotNull(App.text(root, "No speed test results yet."));
        assertEquals(0, ((ListView) dialog.findViewById(R.id.speed_test_result)).getCount());
        assertEquals(0, count(main));
    }

    // ---- helpers ----

    /** Starts the app, opens the speed test and taps its server's Change link. */
    private static Activity serverChoice(boolean tablet) throws Exception {
        Activity main = launch(tablet);
        login(main, "NBG6817", "Garden4Route");
        openSpeedTest(main);
        App.tap(main.findViewById(R.id.current_server_change_string));
        return main;
    }

    /** Starts the app with two saved reports (saveReports), opens the speed test and taps History. */
    private static Activity history(boolean tablet) throws Exception {
        Activity main = launch(tablet);
        // The reports are written before any screen opens, so the history reads both rows when it
        // is built.
        saveReports(main);
        login(main, "NBG6817", "Garden4Route");
        openSpeedTest(main);
        // Either outcome ends the wait: the phone's history screen replacing the speed test, or
        // the tablet's history dialog fragment being added.
        tapWhenFree(main.findViewById(R.id.menu_speed_test_history), () -> App.screen(main) instanceof SpeedTestResultFragment
                || ((AppCompatActivity) main).getSupportFragmentManager().findFragmentByTag("SpeedTestResultDialogFragment") != null);
        return main;
    }

    /**
     * Taps until the app takes the tap: History and the server dialog's buttons ignore taps while
     * AppState.isFirstRun is set, as it is for a moment when the speed test's regular query runs.
     */
    private static void tapWhenFree(View view, BooleanSupplier taken) {
        // Tries for up to 20 s. taken is checked before each tap, so once a tap has worked it is
        // not repeated.
        App.waitFor("the tap to be taken", 20000, () -> {
            if (!taken.getAsBoolean() && !AppState.isFirstRun) {
                App.tap(view);
            }
            return taken.getAsBoolean();
        });
    }

    private static Dialog dialog(Activity main, String tag) {
        // The idle gives the fragment transaction time to commit and the dialog time to show
        // before the lookup.
        App.idle(500);
        DialogFragment fragment = (DialogFragment) ((AppCompatActivity) main).getSupportFragmentManager().findFragmentByTag(tag);
        // The tag is the assertion message, so a failure names the dialog that was missing.
        assertNotNull(tag, fragment);
        assertTrue(fragment.getDialog().isShowing());
        return fragment.getDialog();
    }

    /** The list starts with "Auto select" (the nearest server), then the others nearest first. */
    private static void assertNearestFirst(ListView list) {
        // There are 20 rows, Auto select included. Row 0 shows the nearest server's sponsor under
        // the Auto select label.
        assertEquals(20, list.getCount());
        assertEquals("Auto select", text(row(list, 0).findViewById(R.id.speed_test_server_city)));
        assertEquals("Test Net 02", text(row(list, 0).findViewById(R.id.speed_test_server_sponsor)));
        assertEquals("Taipei", text(row(list, 1).findViewById(R.id.speed_test_server_city)));
        assertEquals("Taichung", text(row(list, 2).findViewById(R.id.speed_test_server_city)));
        // last starts at -1, so any distance of -1 or more passes for the first row; later rows
        // may tie but never decrease.
        int last = -1;
        for (int i = 0; i < list.getCount(); i++) {
            ServerInfo server = (ServerInfo) list.getItemAtPosition(i);
            assertTrue(server.distance >= last);
            // Every listed server's url must be free of underscores.
            assertFalse(server.url.contains("_"));
            last = server.distance;
        }
    }

    /** The checked row is drawn larger than the others. */
    private static void assertChecked(ListView list, int position) {
        // The checked row has the larger city text. It is compared with row 1, or with row 0 when
        // row 1 itself is checked, so a row is never compared with itself. For position 2 the
        // Taichung row is measured against row 1.
        float checked = ((TextView) row(list, position).findViewById(R.id.speed_test_server_city)).getTextSize();
        float other = ((TextView) row(list, position == 1 ? 0 : 1).findViewById(R.id.speed_test_server_city)).getTextSize();
        assertTrue(checked > other);
    }

    /** Back on the speed test the chosen server shows; the next test runs against it and saves it. */
    private static void assertChosenServerUsed(Activity main) throws Exception {
        // The wait ends only when the speed test shows the Taichung city after its query, for up
        // to 30 s.
        App.waitFor("the speed test", 30000, () -> App.screen(main) instanceof SpeedTestFragment && !AppState.isFirstRun
                && "Taichung".equals(text(main.findViewById(R.id.current_server_city_string))));
        assertEquals("Test Net 03", text(main.findViewById(R.id.current_server_sponsor_string)));

        // Tapping the start ripple runs a full test. The steady wait allows up to 10 minutes for
        // exactly one saved report with isFirstRun clear.
        App.tap(main.findViewById(R.id.speed_test_start_ripple));
        App.waitSteadily("the speed test to finish", 600000, () -> count(main) == 1 && !AppState.isFirstRun);

        assertTrue(GatewayStandIn.state().getString("g2iServers").startsWith("speedtest-03.example,"));
        // try-with-resources closes the cursor, then the database. The table holds exactly one row
        // here, so the first row is the new report.
        try (SQLiteDatabase db = db(main); Cursor cursor = db.rawQuery("SELECT server FROM reports", null)) {
            cursor.moveToFirst();
            assertEquals("Test Net 03", cursor.getString(0));
        }
    }

    /** Two earlier runs: a graded one on 1203 and a later one on 1201. */
    private static void saveReports(Activity main) {
        // Inserts straight into the reports table. The graded row carries client-to-gateway and
        // gateway-to-internet speeds, a plan, grades and phase 2. The plain row carries
        // client-to-internet speeds, empty plan units, results of none and phase 1.
        SQLiteDatabase db = db(main);
        ContentValues graded = new ContentValues();
        graded.put("date", "2024/05/02");
        graded.put("time", "20:15");
        graded.put("c2gdownload", "88.5");
        graded.put("c2gupload", "41.2");
        graded.put("g2idownload", "47.9");
        graded.put("g2iupload", "9.1");
        graded.put("phase", "2");
        graded.put("bandwidthdl", "50Mb");
        graded.put("bandwidthul", "10Mb");
        graded.put("server", "Test Net 01");
        graded.put("dlresult", "Good");
        graded.put("ulresult", "Good");
        graded.put("featurelist", "1203");
        db.insert("reports", null, graded);
        ContentValues plain = new ContentValues();
        plain.put("date", "2024/05/03");
        plain.put("time", "07:40");
        plain.put("c2idownload", "23.4");
        plain.put("c2iupload", "5.6");
        plain.put("phase", "1");
        plain.put("bandwidthdl", "Mb");
        plain.put("bandwidthul", "Mb");
        plain.put("server", "Test Net 02");
        plain.put("dlresult", "none");
        plain.put("ulresult", "none");
        plain.put("featurelist", "1201");
        db.insert("reports", null, plain);
        // The database is closed before login so the app opens its own connection to a finished
        // file.
        db.close();
    }

    /** Newest first: the 1201 run, then the graded 1203 run with its plan and grades. */
    private static void assertReportsListed(View root) {
        ListView list = root.findViewById(R.id.speed_test_result);
        // The idle lets the adapter lay out its rows before they are counted.
        App.idle(100);
        assertEquals(2, list.getCount());
        // Row 0 must be the later-saved plain run, so the list puts the newest report first.
        View newest = row(list, 0), older = row(list, 1);
        assertEquals("2024/05/03", text(newest.findViewById(R.id.test_item_date)));
        assertEquals("23.4", text(newest.findViewById(R.id.test_item_client2internet_download)));
        // The plain run has no plan, so its subscription block is hidden.
        assertFalse(newest.findViewById(R.id.test_item_subscribe_linear_layout).isShown());
        assertEquals("2024/05/02", text(older.findViewById(R.id.test_item_date)));
        assertEquals("88.5", text(older.findViewById(R.id.test_item_client2gateway_download)));
        assertEquals("47.9", text(older.findViewById(R.id.test_item_gateway2internet_download)));
        // The graded run shows the gateway split, so its client-to-internet block is hidden and
        // its grade, plan and server are filled.
        assertFalse(older.findViewById(R.id.test_item_client2internet_layout).isShown());
        assertEquals("Good", text(older.findViewById(R.id.test_item_download_comment)));
        assertEquals("50Mb", text(older.findViewById(R.id.test_item_plan_dl)));
        assertEquals("Test Net 01", text(older.findViewById(R.id.test_item_server)));
    }

    private static View row(ListView list, int position) {
        App.idle(100);
        // getChildAt indexes only the laid-out children, so the first visible position is
        // subtracted. A row scrolled out of view gives null, which the assert reports with its
        // position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position, row);
        return row;
    }

    /** Taps a row of the list as a finger would. */
    private static void tapRow(ListView list, int position) {
        View row = row(list, position);
        // getLeft and getTop are relative to the list, so the row's centre is already in the
        // list's own coordinates, as dispatchTouchEvent expects.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up share one down time and are 50 ms apart, a short tap. The idle that follows
        // lets the click handler and the redraw run.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        App.idle(500);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static SQLiteDatabase db(Activity main) {
        // Each call opens a new helper and database, and every caller closes what it gets.
        return new ReportDbHelper(main).getWritableDatabase();
    }

    private static int count(Activity main) {
        // COUNT(*) always yields one row, so moveToFirst is sure to land on the count.
        try (SQLiteDatabase db = db(main); Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM reports", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}

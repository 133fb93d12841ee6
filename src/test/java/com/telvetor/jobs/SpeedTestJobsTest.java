package com.telvetor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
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

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppState;
import unnamed.DeviceSettings;
import unnamed.PowerLineApSpeedTestFragment;
import unnamed.ReportDbHelper;
import unnamed.SpeedTestFragment;

/**
 * The speed test from the drawer: the legs the gateway's feature code selects (1201, 1202, 1203),
 * measured from real transfers against the stand-ins, graded against the plan, shown and saved in
 * reports.db; the powerline AP's speed test; the WAN and plan-field rules.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestJobsTest {

    @Before
    public void freshProcess() throws Exception {
        // The static server lists are kept in one list object each, which a new process starts
        // empty; put them back so each test loads the list as a fresh start does.
        clearStaticList(SpeedTestFragment.class, "serverList");
        clearStaticList(PowerLineApSpeedTestFragment.class, "servers");
        RuntimeEnvironment.getApplication().getSharedPreferences("device_setting", 0).edit()
                .putBoolean("my_network_walkthrough", false).commit();
    }

    @Test
    public void phoneSpeedTestWithPlanMeasuresDeviceToRouterThenRouterToInternetGradesAndSaves() throws Exception {
        Activity main = launch(false);
        login(main, "NBG6817", "Garden4Route");
        openSpeedTest(main);
        assertTrue(shown(main, R.id.speed_test_bandwith_linear_layout));
        assertFalse(shown(main, R.id.speed_test_client2internet_layout));

        type(main, R.id.data_plan_dl_value, "1");
        type(main, R.id.data_plan_ul_value, "1000");
        start(main);

        assertTrue(shown(main, R.id.speed_test_client2gateway_layout));
        assertTrue(shown(main, R.id.speed_test_gateway2internet_layout));
        ContentValues report = onlyReport(main);
        assertEquals("1203", report.getAsString("featurelist"));
        assertMeasured(report.getAsString("c2gdownload"), text(main, R.id.speed_test_client2gateway_download_value));
        assertMeasured(report.getAsString("c2gupload"), text(main, R.id.speed_test_client2gateway_upload_value));
        assertMeasured(report.getAsString("g2idownload"), text(main, R.id.speed_test_gateway2internet_download_value));
        assertMeasured(report.getAsString("g2iupload"), text(main, R.id.speed_test_gateway2internet_upload_value));
        assertNull(report.getAsString("c2idownload"));
        // graded by the slower leg against the plan: far above 1 Mbps, far below 1000 Mbps
        assertEquals("Excellent", report.getAsString("dlresult"));
        assertEquals("Fair", report.getAsString("ulresult"));
        assertEquals("1Mb", report.getAsString("bandwidthdl"));
        assertEquals("1000Mb", report.getAsString("bandwidthul"));
        assertEquals("Test Net 02", report.getAsString("server"));
        // the gateway measured against the nearest server; the plan is kept for the next visit
        assertTrue(GatewayStandIn.state().getString("g2iServers").startsWith("speedtest-02.example,"));
        assertEquals(1000, main.getSharedPreferences("device_setting", 0).getInt("bandwidth_plan_ul", 0));
    }

    @Test
    public void phoneSpeedTestOnFeature1202MeasuresDeviceToInternetThenRouterToInternet() throws Exception {
        GatewayStandIn.gateway("NBG6817").getJSONObject("features").put("SpeedTest", 1202);
        Activity main = launch(false);
        login(main, "NBG6817", "Garden4Route");
        openSpeedTest(main);
        assertFalse(shown(main, R.id.speed_test_bandwith_linear_layout));

        start(main);

        assertTrue(shown(main, R.id.speed_test_client2internet_layout));
        assertFalse(shown(main, R.id.speed_test_client2gateway_layout));
        ContentValues report = onlyReport(main);
        assertEquals("1202", report.getAsString("featurelist"));
        assertMeasured(report.getAsString("c2idownload"), text(main, R.id.speed_test_client2internet_download_value));
        assertMeasured(report.getAsString("c2iupload"), text(main, R.id.speed_test_client2internet_upload_value));
        assertMeasured(report.getAsString("g2idownload"), text(main, R.id.speed_test_gateway2internet_download_value));
        assertMeasured(report.getAsString("g2iupload"), text(main, R.id.speed_test_gateway2internet_upload_value));
        assertNull(report.getAsString("c2gdownload"));
        assertEquals("none", report.getAsString("dlresult"));
        assertEquals("Test Net 02", report.getAsString("server"));
        // the downloaded test image is deleted once the run is saved
        assertFalse(new File(main.getFilesDir(), "random_image.jpg").exists());
    }

    @Test
    public void tabletSpeedTestOnFeature1201MeasuresDeviceToInternetOnly() throws Exception {
        GatewayStandIn.gateway("NBG6817").getJSONObject("features").put("SpeedTest", 1201);
        Activity main = launch(true);
        login(main, "NBG6817", "Garden4Route");
        openSpeedTest(main);

        start(main);

        assertTrue(shown(main, R.id.speed_test_client2internet_layout));
        assertFalse(shown(main, R.id.speed_test_gateway2internet_layout));
        ContentValues report = onlyReport(main);
        assertEquals("1201", report.getAsString("featurelist"));
        assertMeasured(report.getAsString("c2idownload"), text(main, R.id.speed_test_client2internet_download_value));
        assertMeasured(report.getAsString("c2iupload"), text(main, R.id.speed_test_client2internet_upload_value));
        assertNull(report.getAsString("g2idownload"));
        // the gateway was never asked to test
        assertFalse(GatewayStandIn.state().has("g2iServers"));
    }

    @Test
    public void powerlineApSpeedTestProbesTheInternetThenMeasuresDeviceToInternetAndSaves() throws Exception {
        Activity main = PowerLineApJobsTest.home(false);
        openSpeedTest(main);
        assertTrue(App.screen(main) instanceof PowerLineApSpeedTestFragment);
        assertEquals("Test Net 02", text(main, R.id.current_server_sponsor_string));

        start(main);

        // the one leg it measures is the row it shows, whatever the feature code (1203 here)
        assertTrue(shown(main, R.id.speed_test_client2internet_layout));
        assertFalse(shown(main, R.id.speed_test_client2gateway_layout));
        assertFalse(shown(main, R.id.speed_test_gateway2internet_layout));
        ContentValues report = onlyReport(main);
        assertEquals("1201", report.getAsString("featurelist"));
        assertMeasured(report.getAsString("c2idownload"), text(main, R.id.speed_test_client2internet_download_value));
        assertMeasured(report.getAsString("c2iupload"), text(main, R.id.speed_test_client2internet_upload_value));
        assertNull(report.getAsString("c2gdownload"));
        assertEquals("none", report.getAsString("dlresult"));
        assertEquals("Test Net 02", report.getAsString("server"));
    }

    @Test
    public void speedTestStopsOnWanErrorsAndStartsOnlyWithBothOrNoPlanFields() throws Exception {
        GatewayStandIn.gateway("NBG6817").getJSONObject("wan").put("WanStatus", "LinkDown");
        Activity main = launch(false);
        login(main, "NBG6817", "Garden4Route");
        App.waitFor("the home screen to load", 30000, () -> !AppState.isFirstRun);
        App.tap(main.findViewById(R.id.speed_test));
        App.waitFor("the WAN check", 20000, () -> errorDialog() != null);
        assertEquals("The WAN cable is disconnected.", errorText());
        App.tap(errorDialog().findViewById(R.id.ok));

        GatewayStandIn.state().getJSONObject("wan").put("WanStatus", "Enable");
        openSpeedTest(main);
        type(main, R.id.data_plan_dl_value, "50");
        assertFalse(shown(main, R.id.speed_test_start_ripple));
        assertTrue(shown(main, R.id.data_plan_error));
        type(main, R.id.data_plan_ul_value, "0");
        assertEquals("", text(main, R.id.data_plan_ul_value));
        assertFalse(shown(main, R.id.speed_test_start_ripple));
        type(main, R.id.data_plan_ul_value, "10");
        assertTrue(shown(main, R.id.speed_test_start_ripple));
        assertFalse(shown(main, R.id.data_plan_error));

        GatewayStandIn.state().getJSONObject("wan").put("WanStatus", "Down");
        App.tap(main.findViewById(R.id.speed_test_start_ripple));
        App.waitFor("the error", 20000, () -> errorDialog() != null);
        assertEquals("The Internet is not available.", errorText());
        assertEquals(0, reports(main).size());
        assertFalse(GatewayStandIn.state().has("g2iServers"));
    }

    // ---- helpers ----

    /**
     * Starts the app with the my-network walkthrough already seen (its preference preset; the
     * tablet reads the loaded flag, so it is loaded as the phone's start does).
     */
    static Activity launch(boolean tablet) throws Exception {
        Activity main = App.launch(tablet);
        DeviceSettings.getInstance(main).loadMyNetworkWalkthrough();
        return main;
    }

    private static void clearStaticList(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        ((List<?>) field.get(null)).clear();
    }

    /** Logs in from the gateway list once it shows the gateway. */
    static void login(Activity main, String model, String password) {
        App.waitFor("the gateway list to show " + model, 20000,
                () -> App.text(main.getWindow().getDecorView(), model) != null);
        App.login(main, model, password);
    }

    /** Opens the speed test from the drawer and waits for its WAN check and server list. */
    static void openSpeedTest(Activity main) {
        App.waitFor("the home screen to load", 30000, () -> !AppState.isFirstRun);
        App.tap(main.findViewById(R.id.speed_test));
        App.waitFor("the speed test server", 30000, () -> !AppState.isFirstRun
                && !text(main, R.id.current_server_sponsor_string).isEmpty());
    }

    /** Taps Start and waits until the run has ended and Start shows again. */
    private static void start(Activity main) {
        App.tap(main.findViewById(R.id.speed_test_start_ripple));
        App.waitFor("the speed test to start", 20000, () -> AppState.isFirstRun);
        App.waitSteadily("the speed test to finish", 600000, () -> !AppState.isFirstRun
                && shown(main, R.id.speed_test_start_ripple));
        assertEquals("Test again", text(main, R.id.speed_test_start_button));
    }

    private static void type(Activity main, int id, String text) {
        EditText field = main.findViewById(id);
        field.requestFocus();
        field.setText(text);
        App.idle(100);
    }

    private static String text(Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity main, int id) {
        View view = main.findViewById(id);
        return view != null && view.isShown();
    }

    /**
     * A speed measured from transfers: the same figure on screen and in the report, above 0 (the
     * report rounds the figure as a float, the screen as a double, so the last digit may differ).
     */
    private static void assertMeasured(String saved, String onScreen) {
        assertNotNull(saved);
        assertEquals(Float.parseFloat(saved), Float.parseFloat(onScreen), 0.011);
        assertTrue(saved + " Mbps", Float.parseFloat(saved) > 0);
    }

    private static ContentValues onlyReport(Activity main) {
        List<ContentValues> rows = reports(main);
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    private static List<ContentValues> reports(Activity main) {
        List<ContentValues> rows = new ArrayList<>();
        try (SQLiteDatabase db = new ReportDbHelper(main).getReadableDatabase();
                Cursor cursor = db.query("reports", null, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }

    /** The speed test's error dialog while it shows, else null. */
    private static Dialog errorDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.description) != null ? dialog : null;
    }

    private static String errorText() {
        return ((TextView) errorDialog().findViewById(R.id.description)).getText().toString();
    }
}

package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the RealTimeSpeedListener for the SpeedTestController built in onCreateView with this
 * fragment, which reports back through onDownloadSpeed, onUploadSpeed, onError and
 * onServersLoaded.
 */
public class PowerLineApSpeedTestFragment extends Fragment implements RealTimeSpeedListener {

    public static final String TAG = PowerLineApSpeedTestFragment.class.getSimpleName();

    //服務器List
    private static ArrayList<ServerInfo> servers = new ArrayList<>();

    //最佳服務器
    private static ServerInfo bestServer = null;

    /**
     * Pivot Y of the needle in dp; onCreateView sets it to 122, and every RotateAnimation
     * multiplies it by density to get pixels.
     */
    private static int pivotOffset = 0;
    /**
     * Angle in degrees that the needle was last sent to, so each new RotateAnimation starts where
     * the previous one stopped. -122 is the rest position at zero speed and 122 the end of the
     * scale. Static, so it carries over to a new fragment instance.
     */
    private static int needleAngle = -122;

    //測試標記
    private static boolean testInProgress = false;//speed test is running
    /**
     * Written by StartTestCheckTask from its reachability result just before it branches on it.
     */
    private static boolean internetAvailable = true;//internet is connected

    private Activity activity;
    private ConnectionCheckTask internetCheckTask;

    private TextView serverCityText;
    private TextView serverSponsorText;
    private LinearLayout currentServerLayout;
    private TextView serverChangeText;
    private RippleView startRipple;
    private Button startButton;
    private View startPointer;
    private LinearLayout testResultLayout;
    private RelativeLayout client2InternetLayout;
    private RelativeLayout client2GatewayLayout;
    private RelativeLayout gateway2InternetLayout;
    private LinearLayout bandwidthLayout;
    private TextView dlTitleText;
    private TextView ulTitleText;
    private EditText dlValueEdit;
    private EditText ulValueEdit;
    private TextView dlUnitText;
    private TextView ulUnitText;
    private TextView dataPlanErrorText;
    private TextView clientToInternetDownloadText;
    private TextView clientToInternetUploadText;
    private TextView clientToGatewayDownloadText;
    private TextView clientToGatewayUploadText;
    private TextView gatewayToInternetDownloadText;
    private TextView gatewayToInternetUploadText;

    /**
     * Filled two ways: addReport appends the run that just finished, and loadReports clears and
     * rebuilds the list from the database before the toolbar menu hands it to the navigator.
     */
    private List<SpeedTestReport> reports = new ArrayList<>();

    /**
     * Clamped final speeds of the last completed download and upload; handler message 0 resets
     * both to 0 before a new download starts.
     */
    private float downloadSpeed;
    private float uploadSpeed;

    /**
     * Result text per leg, formatted with Locale.US and at most two decimals, so 12.3456 becomes
     * "12.35". Each stays null until its leg's final reading arrives, which is what addReport
     * checks before it grades.
     */
    private String clientToInternetDownload, clientToInternetUpload;
    private String clientToGatewayDownload, clientToGatewayUpload;
    private String gatewayToInternetDownload, gatewayToInternetUpload;
    /**
     * Grade labels written by computeResultLabels, or set to "none" by addReport, then read by
     * both addReport and saveReport.
     */
    private String downloadResult, uploadResult;

    /**
     * Created by handler message 7; it only logs its ticks and, after 15 s, hides the spinner if
     * no server list has arrived.
     */
    private CountDownTimer countDownTimer;
    /**
     * Set by onServersLoaded and cleared when ConnectionCheckTask starts a new server parse; the
     * message 7 timer reads it when it expires.
     */
    private boolean serversLoaded;

    //目前用戶選擇的服務器
    private int selectedServerIndex = -1;

    //boolean 用來控制使用用戶選的或是最佳的server
    private boolean useAutoServer = true;

    /**
     * Created by openDatabase in onCreate; queryReports takes a readable database from it and
     * saveReport a writable one.
     */
    private ReportDbHelper dbHelper = null;

    /**
     * Taken from whichever host activity class is attached in onAttach; here it is only read for
     * the WAN status after a client-to-gateway upload.
     */
    private ControllerRegistry gatewayManager;
    /**
     * Length in ms of each needle RotateAnimation; onCreateView also passes the same value to the
     * controller.
     */
    private int animationDuration = 1000;
    private ProgressBar progressBar;
    /**
     * Held here and managed by the activity; queryReports stops managing and closes the old cursor
     * before replacing it.
     */
    private Cursor reportCursor;
    private AlertDialog.Builder alertBuilder;
    /**
     * The dialog shown most recently by any of the three dialog builders; each OK handler
     * dismisses this field, and onPause and onDestroy dismiss it if it is showing.
     */
    private AlertDialog alertDialog;
    /**
     * Set in onActivityCreated as the inverse of useAutoServer; ConnectionCheckTask uses it to
     * show the stored manual server instead of loading a list.
     */
    private boolean manualServerMode = false;
    private SpeedTestController speedTester;
    private PhoneMainActivity phoneActivity;
    private MainActivity mainActivity;
    private DeviceProfileListener navigator;
    private View rootView;
    private ScrollView scrollView;
    private LinearLayout extraView;

    /**
     * Set by the two editor action listeners: a flag is true only when its field is empty while
     * the other field holds text, and both empty leaves both false. The flags decide whether the
     * start ripple shows and which field gets the error background.
     */
    private boolean dlFieldEmpty, ulFieldEmpty;

    private Toolbar toolbar;
    /**
     * First item of the menu_speed_test menu, disabled while a leg runs and re-enabled when the
     * run ends; it is null before onCreateOptionsMenu runs, hence the null checks.
     */
    private MenuItem speedMenuItem;
    private DrawerLayout drawerLayout;
    /**
     * Shared by the speed callbacks and the UI-thread runnables they post, so a posted runnable
     * starts whichever animation is in the field when it runs.
     */
    private RotateAnimation needleAnimation;
    /**
     * Display density read in onCreateView, used to turn the dp pivot values into pixels.
     */
    private float density;
    private boolean gatewayUploadDone = false;
    private SpannableString underlinedServerChangeText;
    /**
     * Receives focus after the upload field's DONE action so neither plan field stays in editing;
     * its focus listener applies the final styles to both fields.
     */
    private EditText invisibleEdit;
    private InputMethodManager inputMethodManager;
    private TextView maxValueText;
    private View startCenter;

    /**
     * Drives the test sequence on the looper of the thread that constructs the fragment: message 0
     * starts the client-to-internet download, 1 the matching upload, 2 pings the chosen server
     * first, and 7 starts a 15 s fallback timer for server loading.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // client to internet download
                    Log.d(TAG, "fragment_nbg_start_installation client to internet download speed test");
                    // The menu item opens the report history; it stays disabled until the upload
                    // completion or the warning dialog's OK enables it again.
                    if (speedMenuItem != null) {
                        speedMenuItem.setEnabled(false);
                    }
                    disableControls();
                    // Band 1 marks the client-to-internet leg; the speed callbacks read
                    // AppState.selectedBand to choose which row and which result field to fill.
                    AppState.selectedBand = 1;
                    speedTester.setTestType(AppState.selectedBand);
                    speedTester.startDownloadTest();
                    // Clears the visible client-to-internet values so stale numbers do not sit
                    // beside the new readings.
                    clientToInternetDownloadText.setText("0");
                    clientToInternetUploadText.setText("0");
                    downloadSpeed = 0;
                    uploadSpeed = 0;
                    // Keeps the fragment marked busy so the toolbar menu will not open the report
                    // history in the middle of a test.
                    AppState.isFirstRun = true;
                    break;
                case 1:
                    // client to internet upload
                    Log.d(TAG, "fragment_nbg_start_installation client to internet upload speed test");
                    if (speedMenuItem != null) {
                        speedMenuItem.setEnabled(false);
                    }
                    disableControls();
                    AppState.selectedBand = 1;
                    speedTester.setTestType(AppState.selectedBand);
                    // Reached 2000 ms after the band 1 download completes, which leaves time for
                    // the needle to return to rest before the upload readings arrive.
                    speedTester.startUploadTest();
                    AppState.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    AppState.isFirstRun = true;
                    break;
                case 2:
                    // check the user selected server before testing
                    new ServerPingTask().execute(new String[0]);
                    break;
                case 7:
                    // Runs 15 s in total with 1 s ticks; the ticks only log the remaining seconds.
                    countDownTimer = new CountDownTimer(15 * 1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            Log.d(TAG, "count down = " + millisUntilFinished / 1000);
                        }

                        @Override
                        public void onFinish() {
                            Log.d(TAG, "count down time out");
                            // If onServersLoaded has not run by then, the spinner is hidden and
                            // the busy flag cleared so the menu works again; the controls keep
                            // whatever state they had.
                            if (!serversLoaded) {
                                progressBar.setVisibility(View.GONE);
                                AppState.isFirstRun = false;
                            }
                        }
                    }.start();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Shows the no-internet layout with the given text; the parameter is the message itself, and
     * callers pass resource strings for no internet or a disconnected WAN cable. The dialog is not
     * cancelable, so OK is the only way out, and OK returns the screen to idle: spinner and result
     * area hidden, start ripple shown, controls enabled.
     */
    private void showErrorDialog(String timeout) {
        try {
            alertBuilder = new AlertDialog.Builder(activity);
            alertBuilder.setCancelable(false);
            final View dialog = activity.getLayoutInflater().inflate(R.layout.alertdialog_speedtest_no_internet, null);
            TextView description = (TextView) dialog.findViewById(R.id.description);
            TextView ok = (TextView) dialog.findViewById(R.id.ok);
            description.setText(timeout);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    progressBar.setVisibility(View.GONE);
                    testResultLayout.setVisibility(View.GONE);
                    startRipple.setVisibility(View.VISIBLE);
                    AppState.isFirstRun = false;
                    enableControls();
                }
            });
            alertBuilder.setView(dialog);
            alertDialog = alertBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the file at SpeedTestConfig.randomImagePath if it exists and does nothing otherwise.
     */
    private void deleteRandomImage() {
        File file = new File(SpeedTestConfig.randomImagePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Busy state: keeps the screen on, raises AppState.isFirstRun and disables the start ripple,
     * server selection, result area and both plan fields. enableControls undoes exactly these
     * steps, so a change here needs its mirror there.
     */
    private void disableControls() {
        AppState.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppState.isFirstRun = true;
        startRipple.setEnabled(false);
        startRipple.setClickable(false);
        currentServerLayout.setClickable(false);
        currentServerLayout.setEnabled(false);
        serverChangeText.setEnabled(false);
        testResultLayout.setClickable(false);
        testResultLayout.setEnabled(false);
        dlValueEdit.setEnabled(false);
        ulValueEdit.setEnabled(false);
    }

    /**
     * Idle state: clears keep-screen-on and the busy flag and enables the same views that
     * disableControls disabled. It does not touch the menu item, which callers enable themselves
     * where needed.
     */
    private void enableControls() {
        AppState.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppState.isFirstRun = false;
        startRipple.setEnabled(true);
        startRipple.setClickable(true);
        currentServerLayout.setClickable(true);
        currentServerLayout.setEnabled(true);
        serverChangeText.setEnabled(true);
        testResultLayout.setClickable(true);
        testResultLayout.setEnabled(true);
        dlValueEdit.setEnabled(true);
        ulValueEdit.setEnabled(true);
    }

    /**
     * Builds a report for the finished run and appends it to reports. Result labels are graded
     * only under feature 1203 once the gateway legs hold readings; otherwise "none" is recorded.
     */
    private void addReport() {
        // The "yyyy/MM/dd HH:mm" pattern has a single space, so the split below yields the date
        // part at index 0 and the hour and minute part at index 1.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date date = new Date(System.currentTimeMillis());

        String currentTime = formatter.format(date);
        String[] values = currentTime.split(" ");

        // computeResultLabels parses all four gateway-leg strings as floats, so grading only
        // happens once every one of them holds a reading.
        if (AppState.featureInfo.getSpeedTest() == 1203 && clientToGatewayDownload != null && clientToGatewayUpload != null
                && gatewayToInternetDownload != null && gatewayToInternetUpload != null) {
            //classify test result level
            computeResultLabels();
        } else {
            downloadResult = "none";
            uploadResult = "none";
        }

        SpeedTestReport tmpReport = new SpeedTestReport();
        tmpReport.setDate(values[0]);
        tmpReport.setTime(values[1]);
        tmpReport.setC2iDownload(clientToInternetDownload);
        tmpReport.setC2iUpload(clientToInternetUpload);
        tmpReport.setC2gDownload(clientToGatewayDownload);
        tmpReport.setC2gUpload(clientToGatewayUpload);
        tmpReport.setG2iDownload(gatewayToInternetDownload);
        tmpReport.setG2iUpload(gatewayToInternetUpload);
        // Phase records the controller's current test type, which handler messages 0 and 1 set to
        // 1 before each client-to-internet leg.
        tmpReport.setPhase(Integer.toString(speedTester.getTestType()));
        // Bandwidth is stored as the raw plan text with an "Mbps" suffix, so an empty field yields
        // just "Mbps".
        tmpReport.setBandwidthDl2(dlValueEdit.getText().toString() + "Mbps");
        tmpReport.setBandwidthUl2(ulValueEdit.getText().toString() + "Mbps");
        tmpReport.setServer(serverSponsorText.getText().toString());
        tmpReport.setDlResult2(downloadResult);
        tmpReport.setUlResult(uploadResult);
        // The feature list is always recorded as "1201", whatever AppState.featureInfo reports.
        tmpReport.setFeatureList("1201");

        reports.add(tmpReport);
        Log.d(TAG, "speed test report size = " + reports.size());
    }

    /**
     * Grades each direction by the slower of the client-to-gateway and gateway-to-internet
     * readings, as a percentage of the entered plan: at least 97 % is excellent, at least 90 %
     * good, anything lower fair. Example: download legs of 95 and 92 against a plan of 100 give a
     * minimum of 92, so 92 %, which grades as good. An empty plan or the exact text "0" gives
     * "none".
     */
    private void computeResultLabels() {
        float client2gateway_download = Float.parseFloat(clientToGatewayDownload);
        float client2gateway_upload = Float.parseFloat(clientToGatewayUpload);
        float gateway2internet_download = Float.parseFloat(gatewayToInternetDownload);
        float gateway2internet_upload = Float.parseFloat(gatewayToInternetUpload);
        // Taking the minimum lets one slow leg decide the grade: readings of 300 and 40 against a
        // plan of 50 give 80 %, so fair.
        float min_download = Math.min(client2gateway_download, gateway2internet_download);
        float min_upload = Math.min(client2gateway_upload, gateway2internet_upload);
        boolean isDlPlanEntered, isUlPlanEntered;

        Log.d(TAG, "minute download speed = " + min_download);
        Log.d(TAG, "minute upload speed = " + min_upload);

        // A plan counts only when the field is non-empty and is not exactly the text "0", which
        // keeps that input out of the division below.
        isDlPlanEntered = dlValueEdit.getText().length() == 0 ? false : dlValueEdit.getText().toString().equals("0") ? false : true;
        isUlPlanEntered = ulValueEdit.getText().length() == 0 ? false : ulValueEdit.getText().toString().equals("0") ? false : true;

        //down
        if (isDlPlanEntered) {
            // Parsed as a float here, while SpeedTestSetupTask stores the same text through
            // Integer.valueOf.
            float dlPlan = Float.parseFloat(dlValueEdit.getText().toString());
            if ((min_download / dlPlan * 100) >= 97) {
                // Grades are localized resource strings read through getActivity, while the
                // no-plan case stores the fixed text "none".
                downloadResult = getActivity().getString(R.string.speed_test_result_excellent);
            } else if ((min_download / dlPlan * 100) >= 90) {
                downloadResult = getActivity().getString(R.string.speed_test_result_good);
            } else {
                downloadResult = getActivity().getString(R.string.speed_test_result_fair);
            }
        } else {
            downloadResult = "none";
        }
        //up
        if (isUlPlanEntered) {
            float ulPlan = Float.parseFloat(ulValueEdit.getText().toString());
            if ((min_upload / ulPlan * 100) >= 97) {
                uploadResult = getActivity().getString(R.string.speed_test_result_excellent);
            } else if ((min_upload / ulPlan * 100) >= 90) {
                uploadResult = getActivity().getString(R.string.speed_test_result_good);
            } else {
                uploadResult = getActivity().getString(R.string.speed_test_result_fair);
            }
        } else {
            uploadResult = "none";
        }
    }

    //open db
    private void openDatabase() {
        // Must run before queryReports or saveReport; onCreate calls it once per fragment.
        dbHelper = new ReportDbHelper(activity);
    }

    private void queryReports() {
        // Replaces reportCursor with a fresh query over every row of the reports table, for
        // loadReports to read.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        if (reportCursor != null) {
            // The old cursor is released from activity management before it is closed, so the
            // activity does not later try to requery or close it again.
            activity.stopManagingCursor(reportCursor);
            reportCursor.close();
        }

        // The column order here defines the indexes 0 to 15 that loadReports reads, so both must
        // change together. No selection or ordering is given, so every row comes back in the
        // database's own order.
        reportCursor = db.query("reports", new String[]{"_id", "date", "time", "c2idownload", "c2iupload",
                        "c2gdownload", "c2gupload", "g2idownload", "g2iupload", "phase", "bandwidthdl",
                        "bandwidthul", "server", "dlresult", "ulresult", "featurelist"},
                null, null, null, null, null);

        // From here the activity deactivates, requeries and closes this cursor along with its own
        // lifecycle.
        activity.startManagingCursor(reportCursor);
    }

    /**
     * Builds the same report as addReport and inserts it as one row of the reports table. It must
     * run after addReport, because it only copies downloadResult and uploadResult and never grades
     * them itself. Bandwidth text here gets an "Mb" suffix instead of addReport's "Mbps".
     */
    private void saveReport() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date date = new Date(System.currentTimeMillis());

        String currentTime = formatter.format(date);
        String[] values = currentTime.split(" ");

        SpeedTestReport tmpReport = new SpeedTestReport();
        tmpReport.setDate(values[0]);
        tmpReport.setTime(values[1]);
        tmpReport.setC2iDownload(clientToInternetDownload);
        tmpReport.setC2iUpload(clientToInternetUpload);
        tmpReport.setC2gDownload(clientToGatewayDownload);
        tmpReport.setC2gUpload(clientToGatewayUpload);
        tmpReport.setG2iDownload(gatewayToInternetDownload);
        tmpReport.setG2iUpload(gatewayToInternetUpload);
        tmpReport.setPhase(Integer.toString(speedTester.getTestType()));
        tmpReport.setBandwidthDl2(dlValueEdit.getText().toString() + "Mb");
        tmpReport.setBandwidthUl2(ulValueEdit.getText().toString() + "Mb");
        tmpReport.setServer(serverSponsorText.getText().toString());

        tmpReport.setDlResult2(downloadResult);
        tmpReport.setUlResult(uploadResult);
        tmpReport.setFeatureList("1201");
        //db
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Keys must match the column names that queryReports selects; _id is left for the database
        // to assign.
        ContentValues cv = new ContentValues();
        cv.put("date", tmpReport.getDate());
        cv.put("time", tmpReport.getTime());
        cv.put("c2iupload", tmpReport.getC2iUpload());
        cv.put("c2idownload", tmpReport.getC2iDownload());
        cv.put("c2gupload", tmpReport.getC2gUpload());
        cv.put("c2gdownload", tmpReport.getC2gDownload());
        cv.put("g2iupload", tmpReport.getG2iUpload());
        cv.put("g2idownload", tmpReport.getG2iDownload());
        cv.put("phase", tmpReport.getPhase());
        cv.put("bandwidthdl", tmpReport.getBandwidthDl());
        cv.put("bandwidthul", tmpReport.getBandwidthUl());
        cv.put("server", tmpReport.getServer());
        cv.put("dlresult", tmpReport.getDlResult());
        cv.put("ulresult", tmpReport.getUlResult());
        cv.put("featurelist", tmpReport.getFeatureList());
        db.insert("reports", null, cv);
    }

    /**
     * Rebuilds reports from reportCursor, so queryReports must run first; a freshly queried cursor
     * sits before its first row, so moveToNext visits every row once. An empty table leaves the
     * list empty.
     */
    private void loadReports() {
        reports.clear();

        while (reportCursor.moveToNext()) {

            // Indexes follow the projection order in queryReports.
            int id = reportCursor.getInt(0);
            String date = reportCursor.getString(1);
            String time = reportCursor.getString(2);
            String c2iDownloadValue = reportCursor.getString(3);
            String c2iUploadValue = reportCursor.getString(4);
            String c2gDownloadValue = reportCursor.getString(5);
            String c2gUploadValue = reportCursor.getString(6);
            String g2iDownloadValue = reportCursor.getString(7);
            String g2iUploadValue = reportCursor.getString(8);
            String phaseValue = reportCursor.getString(9);
            String bandwidthDlValue = reportCursor.getString(10);
            String bandwidthUlValue = reportCursor.getString(11);
            String serverValue = reportCursor.getString(12);
            String dlResultValue = reportCursor.getString(13);
            String ulResultValue = reportCursor.getString(14);
            String featureListValue = reportCursor.getString(15);

            SpeedTestReport tmpReport = new SpeedTestReport();
            tmpReport.setReportId(id);
            tmpReport.setDate(date);
            tmpReport.setTime(time);
            tmpReport.setC2iUpload(c2iUploadValue);
            tmpReport.setC2iDownload(c2iDownloadValue);
            tmpReport.setC2gUpload(c2gUploadValue);
            tmpReport.setC2gDownload(c2gDownloadValue);
            tmpReport.setG2iUpload(g2iUploadValue);
            tmpReport.setG2iDownload(g2iDownloadValue);
            tmpReport.setPhase(phaseValue);
            tmpReport.setBandwidthDl2(bandwidthDlValue);
            tmpReport.setBandwidthUl2(bandwidthUlValue);
            tmpReport.setServer(serverValue);
            tmpReport.setDlResult2(dlResultValue);
            tmpReport.setUlResult(ulResultValue);
            tmpReport.setFeatureList(featureListValue);

            reports.add(tmpReport);
        }
        // After reversal the row the cursor returned last is first in the list.
        Collections.reverse(reports);
    }

    /**
     * Shown from onError. OK hides the three result rows, shows start and calls enableControls,
     * re-enabling the menu item as well.
     */
    private void showSpeedTestWarning() {
        try {
            alertBuilder = new AlertDialog.Builder(activity);
            alertBuilder.setCancelable(false);
            final View dialog = activity.getLayoutInflater().inflate(R.layout.alertdialog_speedtest_no_internet, null);
            TextView description = (TextView) dialog.findViewById(R.id.description);
            TextView ok = (TextView) dialog.findViewById(R.id.ok);
            // Uses the same no-internet layout as showErrorDialog, but with the fixed warning text
            // instead of a caller-supplied message.
            description.setText(R.string.speed_test_warning_reminder);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    progressBar.setVisibility(View.GONE);
                    startRipple.setVisibility(View.VISIBLE);
                    // Hides each of the three result rows, where showErrorDialog hides the whole
                    // result layout instead.
                    client2InternetLayout.setVisibility(View.GONE);
                    gateway2InternetLayout.setVisibility(View.GONE);
                    client2GatewayLayout.setVisibility(View.GONE);
                    AppState.isFirstRun = false;
                    if (speedMenuItem != null) {
                        speedMenuItem.setEnabled(true);
                    }
                    enableControls();
                }
            });
            alertBuilder.setView(dialog);
            alertDialog = alertBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same dialog as showSpeedTestWarning, and OK also calls enableControls. It is used when the
     * selected server does not answer.
     */
    private void showWarningAndReset() {
        try {
            alertBuilder = new AlertDialog.Builder(activity);
            alertBuilder.setCancelable(false);
            final View dialog = activity.getLayoutInflater().inflate(R.layout.alertdialog_speedtest_no_internet, null);
            TextView description = (TextView) dialog.findViewById(R.id.description);
            TextView ok = (TextView) dialog.findViewById(R.id.ok);
            description.setText(R.string.speed_test_warning_reminder);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    // Differs from showSpeedTestWarning only in leaving the menu item as it is; on
                    // this path message 0 never ran, so the menu was not disabled by the handler.
                    progressBar.setVisibility(View.GONE);
                    startRipple.setVisibility(View.VISIBLE);
                    client2InternetLayout.setVisibility(View.GONE);
                    gateway2InternetLayout.setVisibility(View.GONE);
                    client2GatewayLayout.setVisibility(View.GONE);
                    AppState.isFirstRun = false;
                    enableControls();
                }
            });
            alertBuilder.setView(dialog);
            alertDialog = alertBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //呼叫listener 通知換頁
    public void onBackPressed() {
        // Not a Fragment lifecycle callback, so the host must call it; it asks the navigator to
        // show the home-network fragment.
        navigator.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
    }

    // speedometer
    @Override
    public void onDownloadSpeed(double speed, boolean complete) {
        // Handles each download reading: shows the value in the row for AppState.selectedBand (1
        // client-to-internet, 0 client-to-gateway, 2 gateway-to-internet), animates the needle,
        // and on the final reading stores the result and posts the next step.
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(2);
        double gaugeSpeed;
        // Negative readings clamp to 0; the == 100 branch keeps 100 as it is, so gaugeSpeed equals
        // speed for every positive value.
        if (speed <= 0) {
            gaugeSpeed = 0;
        } else {
            if (speed == 100) {
                gaugeSpeed = 100;
            } else {
                gaugeSpeed = speed;
            }
        }

        // Above 100 the scale label shows the actual reading, formatted with up to two decimals;
        // otherwise it reads "100".
        if (gaugeSpeed > 100) {
            maxValueText.setVisibility(View.VISIBLE);
            maxValueText.setText(nf.format(speed));
        } else {
            maxValueText.setVisibility(View.VISIBLE);
            maxValueText.setText("100");
        }

        // The live row shows the unclamped reading, so a negative value appears as is until
        // completion rewrites it.
        if (AppState.selectedBand == 1) {
            clientToInternetDownloadText.setText(nf.format(speed));
        } else if (AppState.selectedBand == 0) {
            clientToGatewayDownloadText.setText(nf.format(speed));
        } else if (AppState.selectedBand == 2) {
            gatewayToInternetDownloadText.setText(nf.format(speed));
        }

        // Piecewise scale from -122° at 0 up to 122° past 100, with its own degrees per unit in
        // each band: 25 below 1, 5 from 1 to 10, 2.5 from 10 to 30, 1.25 from 30 to 50 and 1 from
        // 50 to 100. Worked values: 0.5 gives -109, 4 gives -66, 15 gives -17, 40 gives 48 and 100
        // gives 121; the int cast truncates toward zero.
        if (gaugeSpeed < 1) {
            needleAnimation = new RotateAnimation(needleAngle, (int) (-122 + gaugeSpeed / 0.2 * 5), 2.5F * density, pivotOffset * density);
            // Every branch stores its target in needleAngle so that the next reading animates from
            // here.
            needleAngle = (int) (-122 + gaugeSpeed / 0.2 * 5);
        } else if (gaugeSpeed < 5) {
            needleAnimation = new RotateAnimation(needleAngle, (int) (-86 + gaugeSpeed / 1 * 5), 2.5F * density, pivotOffset * density);
            needleAngle = (int) (-86 + gaugeSpeed / 1 * 5);
        } else if (gaugeSpeed < 10) {
            needleAnimation = new RotateAnimation(needleAngle, (int) (-59 + (gaugeSpeed - 5) / 1 * 5), 2.5F * density, pivotOffset * density);
            needleAngle = (int) (-59 + (gaugeSpeed - 5) / 1 * 5);
        } else if (gaugeSpeed < 20) {
            needleAnimation = new RotateAnimation(needleAngle, (int) (-29.5 + (gaugeSpeed - 10) / 2 * 5), 2.5F * density, pivotOffset * density);
            needleAngle = (int) (-29.5 + (gaugeSpeed - 10) / 2 * 5);
        } else if (gaugeSpeed < 30) {
            needleAnimation = new RotateAnimation(needleAngle, (int) (1 + (gaugeSpeed - 20) / 2 * 5), 2.5F * density, pivotOffset * density);
            needleAngle = (int) (1 + (gaugeSpeed - 20) / 2 * 5);
        } else if (gaugeSpeed < 50) {
            // From 30 upward the pivot Y is shifted by 2 extra pixels; the pivot X stays at 2.5
            // dp.
            needleAnimation = new RotateAnimation(needleAngle, (int) (36 + (gaugeSpeed - 30) / 4 * 5), 2.5F * density, pivotOffset * density + 2);
            needleAngle = (int) (36 + (gaugeSpeed - 30) / 4 * 5);
        } else if (gaugeSpeed < 75) {
            needleAnimation = new RotateAnimation(needleAngle, (int) (70 + (gaugeSpeed - 50) / 5 * 5), 2.5F * density, pivotOffset * density + 2);
            needleAngle = (int) (70 + (gaugeSpeed - 50) / 5 * 5);
        } else if (gaugeSpeed <= 100) {
            needleAnimation = new RotateAnimation(needleAngle, (int) (96 + (gaugeSpeed - 75) / 5 * 5), 2.5F * density, pivotOffset * density + 2);
            needleAngle = (int) (96 + (gaugeSpeed - 75) / 5 * 5);
        } else if (gaugeSpeed > 100) {
            needleAnimation = new RotateAnimation(needleAngle, 122, 2.5F * density, pivotOffset * density + 2);
            needleAngle = 122;
        }

        // Fill-after keeps the needle at the target angle once the animation ends instead of
        // snapping back to where it began.
        needleAnimation.setFillAfter(true);
        needleAnimation.setDuration(animationDuration);

        // Starting the animation is posted to the UI thread; with no activity attached this
        // reading is not animated, although needleAngle has already moved.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startPointer.startAnimation(needleAnimation);
                }
            });
        }

        if (complete) {

            // On the final reading the needle animates back to rest and needleAngle returns to
            // -122, so the next leg starts from zero.
            needleAnimation = new RotateAnimation(needleAngle, -122, 2.5F * density, pivotOffset * density);
            needleAnimation.setFillAfter(true);
            needleAnimation.setDuration(animationDuration);
            startPointer.startAnimation(needleAnimation);
            needleAngle = -122;

            if (AppState.selectedBand == 1) {
                // The row is rewritten with the clamped value and copied into AppState so that
                // onResume can restore it after the view is recreated.
                clientToInternetDownloadText.setText(nf.format(gaugeSpeed));
                AppState.clientToInternetDownloadValue = clientToInternetDownloadText.getText().toString();
            } else if (AppState.selectedBand == 0) {
                clientToGatewayDownloadText.setText(nf.format(gaugeSpeed));
                AppState.clientToGatewayDownloadValue = clientToGatewayDownloadText.getText().toString();
            } else if (AppState.selectedBand == 2) {
                gatewayToInternetDownloadText.setText(nf.format(gaugeSpeed));
                AppState.gatewayToInternetDownloadValue = gatewayToInternetDownloadText.getText().toString();
            }

            try {
                // downloadSpeed keeps the clamped final value as a float, which the result string
                // below is formatted from.
                downloadSpeed = (float) gaugeSpeed;
                Log.d(TAG, "final speed = " + gaugeSpeed);
                Float.parseFloat(nf.format(gaugeSpeed));

            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "fail to parse float");
            }

            // Stores the result string for the current leg, which addReport and
            // computeResultLabels read later.
            if (AppState.selectedBand == 1) {
                clientToInternetDownload = nf.format(downloadSpeed);
            } else if (AppState.selectedBand == 0) {
                clientToGatewayDownload = nf.format(downloadSpeed);
            } else if (AppState.selectedBand == 2) {
                gatewayToInternetDownload = nf.format(downloadSpeed);
            }

            // Band 1 posts message 1 after 2000 ms, which the handler turns into the
            // client-to-internet upload; bands 2 and 0 post codes 4 and 6 after the same delay.
            if (AppState.selectedBand == 1) {
                Log.d(TAG, "finish client to internet download speed test");
                Message newMsg = new Message();
                newMsg.what = 1;
                handler.sendMessageDelayed(newMsg, 2000);
            } else if (AppState.selectedBand == 2) {
                Log.d(TAG, "finish gateway to internet download speed test");
                Message newMsg = new Message();
                newMsg.what = 4;
                handler.sendMessageDelayed(newMsg, 2000);
            } else if (AppState.selectedBand == 0) {
                Log.d(TAG, "finish client to gateway download speed test");
                Message newMsg = new Message();
                newMsg.what = 6;
                handler.sendMessageDelayed(newMsg, 2000);
            }
        }
    }

    @Override
    public void onError(int statusCode) {
        Log.d(TAG, "error code = " + statusCode);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
        AppState.isFirstRun = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startRipple.setVisibility(View.GONE);
                startRipple.setEnabled(false);
                startRipple.setClickable(false);
                currentServerLayout.setClickable(false);
                currentServerLayout.setEnabled(false);
                serverChangeText.setEnabled(false);
                testResultLayout.setClickable(true);
                testResultLayout.setEnabled(true);
                showSpeedTestWarning();
            }
        });
    }

    @Override
    public void onServersLoaded(ArrayList<ServerInfo> statusSpeedTestServers, ServerInfo statusSpeedTestServer) {
        // Called once the controller has parsed its server list. The sponsor label shows entry 0
        // while the city label shows the auto-select text, and the call ends the loading state
        // begun by ConnectionCheckTask.
        Log.d(TAG, "server list size = " + statusSpeedTestServers.size());
        Log.d(TAG, "parse complete ");
        serversLoaded = true;
        serverCityText.setText(activity.getResources().getString(R.string.speed_test_auto_select));
        serverSponsorText.setText(statusSpeedTestServers.get(0).sponsor);

        // Copies at most the first 20 entries, appending them to the static list;
        // ConnectionCheckTask only requests a parse while that list is empty.
        for (int i = 0; i < 20 && i < statusSpeedTestServers.size(); i++) {
            servers.add(statusSpeedTestServers.get(i));
        }

        // The controller's chosen server becomes bestServer, which SpeedTestSetupTask hands back
        // to the controller in auto mode.
        bestServer = statusSpeedTestServer;
        Log.d(TAG, "best reachable server = " + bestServer.sponsor);
        Log.d(TAG, "best reachable server = " + bestServer.url);
        progressBar.setVisibility(View.GONE);
        enableControls();
    }

    //setting toolbar and onMenuItemClick listener
    public void setupToolbar() {
        // Runs from onCreateView and onResume, setting the navigation and menu listeners again on
        // the host activity's toolbar each time the view is created or resumed.
        if (null != toolbar) {
            // With a configured host the icon opens the drawer; otherwise a transparent icon and
            // an empty click handler leave navigation inert.
            if (AppState.isConfigured) {
                toolbar.setNavigationIcon(R.drawable.icon_navdrawer);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        drawerLayout.openDrawer(GravityCompat.START);
                    }
                });
            } else {
                toolbar.setNavigationIcon(R.drawable.transparent);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // While the busy flag is up the menu does nothing; otherwise the history is
                    // read again from the database before the navigator shows it. Returning false
                    // reports the click as not consumed.
                    if (!AppState.isFirstRun) {
                        queryReports();
                        loadReports();
                        navigator.showSpeedTestResults(reports);
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onUploadSpeed(double speed, boolean complete) {
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(2);

        Log.d(TAG, "on upload speed change complete = " + complete);

        double gaugeSpeed;
        if (speed <= 0) {
            gaugeSpeed = 0;
        } else {
            if (speed == 100) {
                gaugeSpeed = 100;
            } else {
                gaugeSpeed = speed;
            }
        }

        if (gaugeSpeed > 100) {
            maxValueText.setVisibility(View.VISIBLE);
            maxValueText.setText(nf.format(speed));
        } else {
            maxValueText.setVisibility(View.VISIBLE);
            maxValueText.setText("100");
        }

        if (AppState.selectedBand == 1) {
            clientToInternetUploadText.setText(nf.format(speed));
        } else if (AppState.selectedBand == 0) {
            clientToGatewayUploadText.setText(nf.format(speed));
        } else if (AppState.selectedBand == 2) {
            gatewayToInternetUploadText.setText(nf.format(speed));
        }

        if (gaugeSpeed < 1) {
            needleAnimation = new RotateAnimation(needleAngle, (int) (-122 + gaugeSpeed / 0.2 * 5), 2.5F * density, pivotOffset * density);
            needleAngle = (int) (-122 + gaugeSpeed / 0.2 * 5);
        } else if (gaugeSpeed < 5) {
            needleAnimation = new RotateAnimation(needleAngle, (int) (-86 + gaugeSpeed / 1 * 5), 2.5F * density, pivotOffset * density);
            needleAngle = (int) (-86 + gaugeSpeed / 1 * 5);
        } else if (gaugeSpeed < 10) {
            needleAnimation = new RotateAnimation(needleAngle, (int) (-59 + (gaugeSpeed - 5) / 1 * 5), 2.5F * density, pivotOffset * density);
            needleAngle = (int) (-59 + (gaugeSpeed - 5) / 1 * 5);
        } else if (gaugeSpeed < 20) {
            needleAnimation = new RotateAnimation(needleAngle, (int) (-29.5 + (gaugeSpeed - 10) / 2 * 5), 2.5F * density, pivotOffset * density);
            needleAngle = (int) (-29.5 + (gaugeSpeed - 10) / 2 * 5);
        } else if (gaugeSpeed < 30) {
            needleAnimation = new RotateAnimation(needleAngle, (int) (1 + (gaugeSpeed - 20) / 2 * 5), 2.5F * density, pivotOffset * density);
            needleAngle = (int) (1 + (gaugeSpeed - 20) / 2 * 5);
        } else if (gaugeSpeed < 50) {
            needleAnimation = new RotateAnimation(needleAngle, (int) (36 + (gaugeSpeed - 30) / 4 * 5), 2.5F * density, pivotOffset * density + 2);
            needleAngle = (int) (36 + (gaugeSpeed - 30) / 4 * 5);
        } else if (gaugeSpeed < 75) {
            needleAnimation = new RotateAnimation(needleAngle, (int) (70 + (gaugeSpeed - 50) / 5 * 5), 2.5F * density, pivotOffset * density + 2);
            needleAngle = (int) (70 + (gaugeSpeed - 50) / 5 * 5);
        } else if (gaugeSpeed <= 100) {
            needleAnimation = new RotateAnimation(needleAngle, (int) (96 + (gaugeSpeed - 75) / 5 * 5), 2.5F * density, pivotOffset * density + 2);
            needleAngle = (int) (96 + (gaugeSpeed - 75) / 5 * 5);
        } else if (gaugeSpeed > 100) {
            needleAnimation = new RotateAnimation(needleAngle, 122, 2.5F * density, pivotOffset * density + 2);
            needleAngle = 122;
        }

        needleAnimation.setFillAfter(true);
        needleAnimation.setDuration(animationDuration);

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startPointer.startAnimation(needleAnimation);
                }
            });
        }

        if (complete) {
            needleAnimation = new RotateAnimation(needleAngle, -122, 2.5F * density, pivotOffset * density);
            needleAnimation.setFillAfter(true);
            needleAnimation.setDuration(animationDuration);
            startPointer.startAnimation(needleAnimation);
            needleAngle = -122;

            if (AppState.selectedBand == 1) {
                clientToInternetUploadText.setText(nf.format(gaugeSpeed));
                AppState.clientToInternetUploadValue = clientToInternetUploadText.getText().toString();
            } else if (AppState.selectedBand == 0) {
                clientToGatewayUploadText.setText(nf.format(gaugeSpeed));
                AppState.clientToGatewayUploadValue = clientToGatewayUploadText.getText().toString();
            } else if (AppState.selectedBand == 2) {
                gatewayToInternetUploadText.setText(nf.format(gaugeSpeed));
                AppState.gatewayToInternetUploadValue = gatewayToInternetUploadText.getText().toString();
            }

            try {
                uploadSpeed = (float) gaugeSpeed;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "fail to parse float");
            }

            if (AppState.selectedBand == 1) {
                clientToInternetUpload = nf.format(uploadSpeed);
            } else if (AppState.selectedBand == 0) {
                clientToGatewayUpload = nf.format(uploadSpeed);
            } else if (AppState.selectedBand == 2) {
                gatewayToInternetUpload = nf.format(uploadSpeed);
            }

            // The screen may sleep again once the upload result is in.
            AppState.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (AppState.selectedBand == 1) {
                Log.d(TAG, "finish client to internet upload speed test");
            } else if (AppState.selectedBand == 2) {
                Log.d(TAG, "finish gateway to internet upload speed test");
                gatewayUploadDone = false;
            } else if (AppState.selectedBand == 0) {
                Log.d(TAG, "finish client to gateway upload speed test");
                // After the client-to-gateway upload, the gateway's WAN status picks the next
                // step: "Enable" in any letter case posts message 3, "Disable" or "Down" shows the
                // no-internet dialog, "LinkDown" shows the cable dialog, and any other value adds
                // nothing. Each branch reads the status again from the manager.
                if (gatewayManager.getDeviceManager().getWanInfo2().getWanStatus().equalsIgnoreCase("Enable")) {
                    Message newMsg = new Message();
                    newMsg.what = 3;
                    handler.sendMessage(newMsg);
                } else if (gatewayManager.getDeviceManager().getWanInfo2().getWanStatus().equals("Disable")
                        || gatewayManager.getDeviceManager().getWanInfo2().getWanStatus().equals("Down")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(activity.getResources().getString(R.string.internet_is_not_available));
                        }
                    });
                } else if (gatewayManager.getDeviceManager().getWanInfo2().getWanStatus().equals("LinkDown")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(activity.getResources().getString(R.string.wan_cable_is_disconnect));
                        }
                    });
                }
            }

            // Removes the downloaded random image after every completed upload run.
            deleteRandomImage();
            // addReport must come first: it sets downloadResult and uploadResult, which saveReport
            // only copies into the row.
            addReport();
            saveReport();
            if (speedMenuItem != null) {
                speedMenuItem.setEnabled(true);
            }
            // Back to idle: the start ripple is visible again and the busy and in-progress flags
            // are down.
            startRipple.setVisibility(View.VISIBLE);
            enableControls();
            AppState.isFirstRun = false;
            testInProgress = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (useAutoServer) {
            manualServerMode = false;
            speedTester.setAutoServer(bestServer);
        } else {
            manualServerMode = true;
            selectedServerIndex = AppState.retryCount;//user 選的server
            if (servers.size() > 0 && null != servers) {
                speedTester.setSelectedServer(servers.get(selectedServerIndex));
                Log.d(TAG, "User Manually Selected Server = " + servers.get(selectedServerIndex).city + " --> " + servers.get(selectedServerIndex).sponsor);
            }
        }
    }

    @Override
    public void onAttach(Activity powerLineAPSpeedTestActivity) {
        super.onAttach(powerLineAPSpeedTestActivity);
        activity = powerLineAPSpeedTestActivity;
        if (AppState.isConfigured) {
            phoneActivity = (PhoneMainActivity) powerLineAPSpeedTestActivity;
            gatewayManager = PhoneMainActivity.getDataManager();
            toolbar = PhoneMainActivity.getToolbar();
            drawerLayout = PhoneMainActivity.getDrawerLayout();
        } else {
            mainActivity = (MainActivity) powerLineAPSpeedTestActivity;
            gatewayManager = MainActivity.getGatewayManager();
            toolbar = MainActivity.getToolbar();
        }

        navigator = (DeviceProfileListener) powerLineAPSpeedTestActivity;
        // The activity is already attached while onAttach runs, so getActivity is non-null here.
        inputMethodManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // openDatabase here makes dbHelper ready for every later query and insert, and
        // useAutoServer is fixed for this instance from AppState.isPolling.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        openDatabase();
        useAutoServer = AppState.isPolling;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_speed_test, menu);
        // Keeps the first menu item so that test runs can disable it and completions enable it
        // again.
        speedMenuItem = menu.getItem(0);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, wires every view field, restores the saved bandwidth plans,
        // installs the input listeners, shows the rows for the current feature, creates the
        // controller and starts the internet check. Some listeners use fields such as startRipple
        // and testResultLayout that are assigned further down; this works because listeners only
        // fire after the method returns.
        rootView = layoutInflater.inflate(R.layout.fragment_pla_ap_speed_test, container, false);
        setupToolbar();
        scrollView = (ScrollView) rootView.findViewById(R.id.speed_test_scroll_view);
        extraView = (LinearLayout) rootView.findViewById(R.id.extra_view);
        clientToInternetDownloadText = (TextView) rootView.findViewById(R.id.speed_test_client2internet_download_value);
        clientToInternetUploadText = (TextView) rootView.findViewById(R.id.speed_test_client2internet_upload_value);
        clientToGatewayDownloadText = (TextView) rootView.findViewById(R.id.speed_test_client2gateway_download_value);
        clientToGatewayUploadText = (TextView) rootView.findViewById(R.id.speed_test_client2gateway_upload_value);
        gatewayToInternetDownloadText = (TextView) rootView.findViewById(R.id.speed_test_gateway2internet_download_value);
        gatewayToInternetUploadText = (TextView) rootView.findViewById(R.id.speed_test_gateway2internet_upload_value);
        currentServerLayout = (LinearLayout) rootView.findViewById(R.id.current_server_layout);
        serverCityText = (TextView) rootView.findViewById(R.id.current_server_city_string);
        serverCityText.setText("");
        serverSponsorText = (TextView) rootView.findViewById(R.id.current_server_sponsor_string);
        serverSponsorText.setText("");
        serverChangeText = (TextView) rootView.findViewById(R.id.current_server_change_string);
        bandwidthLayout = (LinearLayout) rootView.findViewById(R.id.speed_test_bandwith_linear_layout);
        dlTitleText = (TextView) rootView.findViewById(R.id.data_plan_dl_title);
        ulTitleText = (TextView) rootView.findViewById(R.id.data_plan_ul_title);
        dlValueEdit = (EditText) rootView.findViewById(R.id.data_plan_dl_value);
        ulValueEdit = (EditText) rootView.findViewById(R.id.data_plan_ul_value);
        dlUnitText = (TextView) rootView.findViewById(R.id.data_plan_dl_unit);
        ulUnitText = (TextView) rootView.findViewById(R.id.data_plan_ul_unit);
        dataPlanErrorText = (TextView) rootView.findViewById(R.id.data_plan_error);
        maxValueText = (TextView) rootView.findViewById(R.id.speed_test_max_value);
        maxValueText.setVisibility(View.VISIBLE);
        maxValueText.setText("100");
        underlinedServerChangeText = new SpannableString(activity.getResources().getString(R.string.speed_test_server_change));
        // The server change text is underlined over its whole length.
        underlinedServerChangeText.setSpan(new UnderlineSpan(), 0, underlinedServerChangeText.length(), 0);
        serverChangeText.setText(underlinedServerChangeText);
        invisibleEdit = (EditText) rootView.findViewById(R.id.invisible_edittext);
        invisibleEdit.setEnabled(false);

        DeviceSettings.getInstance(activity).loadBandwidthPlans();
        // Saved plans appear only when positive, so a stored 0 leaves the field empty.
        if (DeviceSettings.getInstance(activity).getBandwidthPlanDl() > 0) {
            dlValueEdit.setText(String.valueOf(DeviceSettings.getInstance(activity).getBandwidthPlanDl()));
        }
        if (DeviceSettings.getInstance(activity).getBandwidthPlanUl() > 0) {
            ulValueEdit.setText(String.valueOf(DeviceSettings.getInstance(activity).getBandwidthPlanUl()));
        }
        dlValueEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        ulValueEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Fires on focus gained and lost alike, highlighting the download field and dimming
        // upload; a lone "0" left in upload is cleared so it no longer counts as entered.
        dlValueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                dlTitleText.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                dlUnitText.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                dlValueEdit.setBackgroundResource(R.drawable.shadow_pass);
                ulTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ulUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ulValueEdit.setBackgroundResource(R.drawable.shadow_normal);
                if (ulValueEdit.getText().toString().length() == 1) {
                    if (ulValueEdit.getText().toString().equals("0")) {
                        ulValueEdit.setText("");
                    }
                }
            }
        });
        // Runs for any editor action: it first sets the emptiness flags and shows the start ripple
        // only when both plan fields are filled or both are empty, then on DONE restyles both
        // fields and moves focus to upload.
        dlValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //取得dl&ul點了IME action的狀態
                if (dlValueEdit.getText().length() == 0 && ulValueEdit.getText().length() == 0) {
                    dlFieldEmpty = false;
                    ulFieldEmpty = false;
                } else if (dlValueEdit.getText().length() == 0 && ulValueEdit.getText().length() > 0) {
                    dlFieldEmpty = true;
                    ulFieldEmpty = false;
                } else if (dlValueEdit.getText().length() > 0 && ulValueEdit.getText().length() == 0) {
                    dlFieldEmpty = false;
                    ulFieldEmpty = true;
                } else if (dlValueEdit.getText().length() > 0 && ulValueEdit.getText().length() > 0) {
                    dlFieldEmpty = false;
                    ulFieldEmpty = false;
                }

                // Example: download "100" with upload empty sets ulFieldEmpty, which hides the
                // start ripple until upload is filled or download is cleared.
                if (dlFieldEmpty || ulFieldEmpty) {
                    startRipple.setVisibility(View.GONE);
                } else {
                    startRipple.setVisibility(View.VISIBLE);
                }

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (dlFieldEmpty || ulFieldEmpty) {
                        startRipple.setVisibility(View.GONE);
                    } else {
                        startRipple.setVisibility(View.VISIBLE);
                    }

                    // Both fields empty is allowed: no error text and pass backgrounds, and
                    // grading later records "none".
                    if (dlValueEdit.getText().length() == 0 && ulValueEdit.getText().length() == 0) {
                        dlFieldEmpty = false;
                        ulFieldEmpty = false;
                        dataPlanErrorText.setVisibility(View.GONE);
                        dlTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        dlUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        dlValueEdit.setBackgroundResource(R.drawable.shadow_pass);
                        ulTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        ulUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        ulValueEdit.setBackgroundResource(R.drawable.shadow_pass);
                    } else if (dlFieldEmpty && ulFieldEmpty) {
                        dataPlanErrorText.setVisibility(View.VISIBLE);
                        dlTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        dlUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        dlValueEdit.setBackgroundResource(R.drawable.shadow_error);
                        ulTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        ulUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        ulValueEdit.setBackgroundResource(R.drawable.shadow_error);
                    } else if (dlFieldEmpty && !ulFieldEmpty) {
                        dataPlanErrorText.setVisibility(View.VISIBLE);
                        dlTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        dlUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        dlValueEdit.setBackgroundResource(R.drawable.shadow_error);
                        ulTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        ulUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        ulValueEdit.setBackgroundResource(R.drawable.shadow_pass);
                    } else if (!dlFieldEmpty && ulFieldEmpty) {
                        dataPlanErrorText.setVisibility(View.VISIBLE);
                        dlTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        dlUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        dlValueEdit.setBackgroundResource(R.drawable.shadow_pass);
                        ulTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        ulUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        ulValueEdit.setBackgroundResource(R.drawable.shadow_error);
                    } else if (!dlFieldEmpty && !ulFieldEmpty) {
                        dataPlanErrorText.setVisibility(View.GONE);
                        dlTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        dlUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        dlValueEdit.setBackgroundResource(R.drawable.shadow_pass);
                        ulTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        ulUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        ulValueEdit.setBackgroundResource(R.drawable.shadow_pass);
                    }
                    // Focus moves to the upload field with the cursor placed after its text.
                    ulValueEdit.setSelection(ulValueEdit.getText().length());
                    ulValueEdit.requestFocus();
                }
                // Returning false lets the default handling of the action run as well.
                return false;
            }
        });
        // Mirror of the download focus listener: highlights upload, dims download and clears a
        // lone "0" left in the download field.
        ulValueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                dlTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                dlUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                dlValueEdit.setBackgroundResource(R.drawable.shadow_normal);
                ulTitleText.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                ulUnitText.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                ulValueEdit.setBackgroundResource(R.drawable.shadow_pass);
                if (dlValueEdit.getText().toString().length() == 1) {
                    if (dlValueEdit.getText().toString().equals("0")) {
                        dlValueEdit.setText("");
                    }
                }
            }
        });

        //ul value 的ime action 監聽
        ulValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (dlValueEdit.getText().length() == 0 && ulValueEdit.getText().length() == 0) {
                    dlFieldEmpty = false;
                    ulFieldEmpty = false;
                } else if (dlValueEdit.getText().length() == 0 && ulValueEdit.getText().length() > 0) {
                    dlFieldEmpty = true;
                    ulFieldEmpty = false;
                } else if (dlValueEdit.getText().length() > 0 && ulValueEdit.getText().length() == 0) {
                    dlFieldEmpty = false;
                    ulFieldEmpty = true;
                } else if (dlValueEdit.getText().length() > 0 && ulValueEdit.getText().length() > 0) {
                    dlFieldEmpty = false;
                    ulFieldEmpty = false;
                }

                if (dlFieldEmpty || ulFieldEmpty) {
                    startRipple.setVisibility(View.GONE);
                } else {
                    startRipple.setVisibility(View.VISIBLE);
                }

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // On DONE a lone "0" in upload is cleared, but only after the flags were set,
                    // so that "0" still counts as filled for this press.
                    if (ulValueEdit.getText().toString().length() == 1) {
                        if (ulValueEdit.getText().toString().equals("0")) {
                            ulValueEdit.setText("");
                        }
                    }

                    if (dlFieldEmpty || ulFieldEmpty) {
                        startRipple.setVisibility(View.GONE);
                    } else {
                        startRipple.setVisibility(View.VISIBLE);
                    }
                    if (dlValueEdit.getText().length() == 0 && ulValueEdit.getText().length() == 0) {
                        dlFieldEmpty = false;
                        ulFieldEmpty = false;
                        dataPlanErrorText.setVisibility(View.GONE);
                        dlTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        dlUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        dlValueEdit.setBackgroundResource(R.drawable.shadow_pass);
                        ulTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        ulUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        ulValueEdit.setBackgroundResource(R.drawable.shadow_pass);
                    } else if (dlFieldEmpty && ulFieldEmpty) {
                        dataPlanErrorText.setVisibility(View.VISIBLE);
                        dlTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        dlUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        dlValueEdit.setBackgroundResource(R.drawable.shadow_error);
                        ulTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        ulUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        ulValueEdit.setBackgroundResource(R.drawable.shadow_error);
                    } else if (dlFieldEmpty && !ulFieldEmpty) {
                        dataPlanErrorText.setVisibility(View.VISIBLE);
                        dlTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        dlUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        dlValueEdit.setBackgroundResource(R.drawable.shadow_error);
                        ulTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        ulUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        ulValueEdit.setBackgroundResource(R.drawable.shadow_pass);
                    } else if (!dlFieldEmpty && ulFieldEmpty) {
                        dataPlanErrorText.setVisibility(View.VISIBLE);
                        dlTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        dlUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        dlValueEdit.setBackgroundResource(R.drawable.shadow_pass);
                        ulTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        ulUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        ulValueEdit.setBackgroundResource(R.drawable.shadow_error);
                    } else if (!dlFieldEmpty && !ulFieldEmpty) {
                        dataPlanErrorText.setVisibility(View.GONE);
                        dlTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        dlUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        dlValueEdit.setBackgroundResource(R.drawable.shadow_pass);
                        ulTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        ulUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                        ulValueEdit.setBackgroundResource(R.drawable.shadow_pass);
                    }

                    // Focus is aimed at the hidden field, which is then kept disabled, and the
                    // keyboard is hidden; the hidden field's focus listener applies the final
                    // styles.
                    invisibleEdit.requestFocus();
                    invisibleEdit.setEnabled(false);
                    inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                }
                return false;
            }
        });
        //server 被按的監聽
        serverChangeText.setOnClickListener(new View.OnClickListener() {
            // Hides the keyboard and hands the current static server list to the navigator for
            // selection.
            @Override
            public void onClick(View v) {
                inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                navigator.showDevices(servers);
            }
        });
        startPointer = rootView.findViewById(R.id.start_pointer);
        startRipple = (RippleView) rootView.findViewById(R.id.speed_test_start_ripple);
        startButton = (Button) rootView.findViewById(R.id.speed_test_start_button);
        startRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            // Starting marks AppState dirty, so onDestroyView saves the results and onResume
            // restores them; the connectivity check then leads on to the test.
            @Override
            public void onComplete(RippleView rippleView) {
                inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                testInProgress = true;
                AppState.isDirty = true;
                startRipple.setVisibility(View.GONE);
                startButton.setText(R.string.button_text_test_again);
                testResultLayout.setVisibility(View.VISIBLE);
                // Only the client-to-internet leg runs here, so its row is shown, as onResume does.
                client2InternetLayout.setVisibility(View.VISIBLE);
                client2GatewayLayout.setVisibility(View.GONE);
                gateway2InternetLayout.setVisibility(View.GONE);
                // StartTestCheckTask leads, through an optional ping, to SpeedTestSetupTask and
                // handler message 0.
                new StartTestCheckTask().execute(new String[0]);
            }
        });
        testResultLayout = (LinearLayout) rootView.findViewById(R.id.test_result_layout);
        client2InternetLayout = (RelativeLayout) rootView.findViewById(R.id.speed_test_client2internet_layout);
        client2GatewayLayout = (RelativeLayout) rootView.findViewById(R.id.speed_test_client2gateway_layout);
        gateway2InternetLayout = (RelativeLayout) rootView.findViewById(R.id.speed_test_gateway2internet_layout);
        // The feature code decides which rows are visible before any test: 1201 shows only
        // client-to-internet, 1202 adds gateway-to-internet, and 1203 shows the plan fields with
        // client-to-gateway and gateway-to-internet; any other code shows client-to-internet only.
        if (AppState.featureInfo.getSpeedTest() == 1201) {
            bandwidthLayout.setVisibility(View.GONE);
            client2InternetLayout.setVisibility(View.VISIBLE);
            client2GatewayLayout.setVisibility(View.GONE);
            gateway2InternetLayout.setVisibility(View.GONE);
        } else if (AppState.featureInfo.getSpeedTest() == 1202) {
            bandwidthLayout.setVisibility(View.GONE);
            client2InternetLayout.setVisibility(View.VISIBLE);
            gateway2InternetLayout.setVisibility(View.VISIBLE);
            client2GatewayLayout.setVisibility(View.GONE);
        } else if (AppState.featureInfo.getSpeedTest() == 1203) {
            bandwidthLayout.setVisibility(View.VISIBLE);
            client2InternetLayout.setVisibility(View.GONE);
            gateway2InternetLayout.setVisibility(View.VISIBLE);
            client2GatewayLayout.setVisibility(View.VISIBLE);
        } else {
            client2InternetLayout.setVisibility(View.VISIBLE);
            client2GatewayLayout.setVisibility(View.GONE);
            gateway2InternetLayout.setVisibility(View.GONE);
        }
        testInProgress = false;
        progressBar = (ProgressBar) rootView.findViewById(R.id.speed_test_loading_progressbar);
        progressBar.setVisibility(View.GONE);
        // The controller reports back through this fragment's listener methods.
        speedTester = new SpeedTestController(this, activity);
        speedTester.setSpeedTestConfig(3500);
        speedTester.setSpeedTestType(animationDuration);
        // The internet check runs each time the view is created; its onPreExecute shows the
        // spinner and disables controls until the check resolves.
        internetCheckTask = new ConnectionCheckTask();
        internetCheckTask.execute(new String[0]);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        // pivotOffset ends up as 122 at every density.
        if (density == 1.5) {
            pivotOffset = 122;
        } else {
            pivotOffset = 122;
        }
        // Places the needle at the -122° rest angle, which matches needleAngle's starting value.
        needleAnimation = new RotateAnimation(0, -122, 2.5F * density, pivotOffset * density);
        needleAnimation.setFillAfter(true);
        startPointer.startAnimation(needleAnimation);
        // On any focus change of the hidden field, applies the final styles from the stored flags:
        // an empty field beside a filled one gets the error background and the color_fc942c unit
        // colour, and fields that pass get normal backgrounds.
        invisibleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (dlValueEdit.getText().length() == 0 && ulValueEdit.getText().length() == 0) {
                    dlFieldEmpty = false;
                    ulFieldEmpty = false;
                    dataPlanErrorText.setVisibility(View.GONE);
                    dlTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlValueEdit.setBackgroundResource(R.drawable.shadow_normal);
                    ulTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulValueEdit.setBackgroundResource(R.drawable.shadow_normal);
                } else if (dlFieldEmpty && ulFieldEmpty) {
                    dataPlanErrorText.setVisibility(View.VISIBLE);
                    dlTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlUnitText.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
                    dlValueEdit.setBackgroundResource(R.drawable.shadow_error);
                    ulTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulUnitText.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
                    ulValueEdit.setBackgroundResource(R.drawable.shadow_error);
                } else if (dlFieldEmpty && !ulFieldEmpty) {
                    dataPlanErrorText.setVisibility(View.VISIBLE);
                    dlTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlUnitText.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
                    dlValueEdit.setBackgroundResource(R.drawable.shadow_error);
                    ulTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulValueEdit.setBackgroundResource(R.drawable.shadow_normal);
                } else if (!dlFieldEmpty && ulFieldEmpty) {
                    dataPlanErrorText.setVisibility(View.VISIBLE);
                    dlTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlValueEdit.setBackgroundResource(R.drawable.shadow_normal);
                    ulTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulUnitText.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
                    ulValueEdit.setBackgroundResource(R.drawable.shadow_error);
                } else if (!dlFieldEmpty && !ulFieldEmpty) {
                    dataPlanErrorText.setVisibility(View.GONE);
                    dlTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlValueEdit.setBackgroundResource(R.drawable.shadow_normal);
                    ulTitleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulUnitText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulValueEdit.setBackgroundResource(R.drawable.shadow_normal);
                }
            }
        });
        startCenter = rootView.findViewById(R.id.start_center);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clears keep-screen-on on the activity window, which a run still in progress would have
        // set, and dismisses any dialog so it does not outlive the fragment.
        super.onDestroy();
        Log.d(TAG, "on Destory View");
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (null != alertDialog && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        // When selectedIndex is 1 and a test has been started, copies the visible result texts for
        // the legs the current feature shows into AppState, so onResume can put them back.
        super.onDestroyView();
        if (AppState.selectedIndex == 1) {
            if (AppState.isDirty) {

                if (AppState.featureInfo.getSpeedTest() == 1201) {
                    AppState.clientToInternetDownloadValue = clientToInternetDownloadText.getText().toString();
                    AppState.clientToInternetUploadValue = clientToInternetUploadText.getText().toString();
                } else if (AppState.featureInfo.getSpeedTest() == 1202) {
                    AppState.clientToInternetDownloadValue = clientToInternetDownloadText.getText().toString();
                    AppState.clientToInternetUploadValue = clientToInternetUploadText.getText().toString();
                    AppState.gatewayToInternetDownloadValue = gatewayToInternetDownloadText.getText().toString();
                    AppState.gatewayToInternetUploadValue = gatewayToInternetUploadText.getText().toString();
                } else if (AppState.featureInfo.getSpeedTest() == 1203) {
                    AppState.clientToGatewayDownloadValue = clientToGatewayDownloadText.getText().toString();
                    AppState.clientToGatewayUploadValue = clientToGatewayUploadText.getText().toString();
                    AppState.gatewayToInternetDownloadValue = gatewayToInternetDownloadText.getText().toString();
                    AppState.gatewayToInternetUploadValue = gatewayToInternetUploadText.getText().toString();
                } else {
                    AppState.clientToInternetDownloadValue = clientToInternetDownloadText.getText().toString();
                    AppState.clientToInternetUploadValue = clientToInternetUploadText.getText().toString();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != alertDialog && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setupToolbar();

        if (AppState.selectedIndex == 1) {
            if (AppState.isDirty) {
                if (AppState.featureInfo.getSpeedTest() == 1201) {
                } else if (AppState.featureInfo.getSpeedTest() == 1202) {
                } else if (AppState.featureInfo.getSpeedTest() == 1203) {
                }

                startButton.setText(R.string.button_text_test_again);
                testResultLayout.setVisibility(View.VISIBLE);
                clientToInternetDownloadText.setText(AppState.clientToInternetDownloadValue);
                clientToInternetUploadText.setText(AppState.clientToInternetUploadValue);

                bandwidthLayout.setVisibility(View.GONE);
                client2InternetLayout.setVisibility(View.VISIBLE);
                client2GatewayLayout.setVisibility(View.GONE);
                gateway2InternetLayout.setVisibility(View.GONE);
            } else {
                if (AppState.featureInfo.getSpeedTest() == 1201) {
                    clientToInternetDownloadText.setText(AppState.clientToInternetDownloadValue);
                    clientToInternetUploadText.setText(AppState.clientToInternetUploadValue);
                    client2InternetLayout.setVisibility(View.VISIBLE);
                    client2GatewayLayout.setVisibility(View.GONE);
                    gateway2InternetLayout.setVisibility(View.GONE);
                } else if (AppState.featureInfo.getSpeedTest() == 1202) {
                    clientToInternetDownloadText.setText(AppState.clientToInternetDownloadValue);
                    clientToInternetUploadText.setText(AppState.clientToInternetUploadValue);
                    gatewayToInternetDownloadText.setText(AppState.gatewayToInternetDownloadValue);
                    gatewayToInternetUploadText.setText(AppState.gatewayToInternetUploadValue);
                    bandwidthLayout.setVisibility(View.GONE);
                    client2InternetLayout.setVisibility(View.VISIBLE);
                    gateway2InternetLayout.setVisibility(View.VISIBLE);
                    client2GatewayLayout.setVisibility(View.GONE);
                } else if (AppState.featureInfo.getSpeedTest() == 1203) {
                    clientToGatewayDownloadText.setText(AppState.clientToGatewayDownloadValue);
                    clientToGatewayUploadText.setText(AppState.clientToGatewayUploadValue);
                    gatewayToInternetDownloadText.setText(AppState.gatewayToInternetDownloadValue);
                    gatewayToInternetUploadText.setText(AppState.gatewayToInternetUploadValue);
                    bandwidthLayout.setVisibility(View.VISIBLE);
                    client2InternetLayout.setVisibility(View.GONE);
                    gateway2InternetLayout.setVisibility(View.VISIBLE);
                    client2GatewayLayout.setVisibility(View.VISIBLE);
                } else {
                    clientToInternetDownloadText.setText(AppState.clientToInternetDownloadValue);
                    clientToInternetUploadText.setText(AppState.clientToInternetUploadValue);
                    client2InternetLayout.setVisibility(View.VISIBLE);
                    client2GatewayLayout.setVisibility(View.GONE);
                    gateway2InternetLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Checks the manually selected server with a single HTTP request before testing: HTTP 200
     * leads to SpeedTestSetupTask, and any other outcome to showWarningAndReset.
     */
    public class ServerPingTask extends AsyncTask {

        protected Boolean pingServer(String... params) {

            // Requires selectedServerIndex to be a valid index into servers; in auto mode this
            // task is never started.
            Log.d(TAG, "server url = " + servers.get(selectedServerIndex).url);
            Boolean serverResult = false;

            HttpURLConnection urlc = null;
            try {
                urlc = (HttpURLConnection) new URL(servers.get(selectedServerIndex).url).openConnection();
                // 100 ms connect timeout; no read timeout is set here, so the wait for the
                // response code uses the connection's default.
                urlc.setConnectTimeout(100);
                if (urlc.getResponseCode() == 200) {
                    serverResult = true;
                }
            } catch (MalformedURLException e1) {
                serverResult = false;
            } catch (SocketTimeoutException ste) {
                serverResult = false;
            } catch (IOException e) {
                serverResult = false;
            } finally {
                if (urlc != null) {
                    urlc.disconnect();
                }
            }
            return serverResult;
        }

        /**
         * Runs on the UI thread through onPostExecute, so it may start another task and show
         * dialogs directly.
         */
        protected void onPingResult(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                new SpeedTestSetupTask().execute(new String[0]);
            } else {
                showWarningAndReset();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The raw AsyncTask receives new String[0] as its whole varargs array, so the cast to
            // String[] holds.
            return pingServer((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPingResult((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Runs each time the view is created: a quick reachability test against a public web address
     * decides between the error dialog and showing the current server, starting a server-list
     * parse first if none is loaded yet.
     */
    class ConnectionCheckTask extends AsyncTask {

        private boolean reachable = false;

        protected Boolean checkConnection(String... params) {
            Boolean result = false;
            HttpURLConnection urlc = null;
            try {
                urlc = (HttpURLConnection) new URL("http://www.google.com").openConnection();
                urlc.setRequestProperty("User-Agent", "Test");
                urlc.setRequestProperty("Connection", "close");
                // 500 ms for both connect and read, so a slow network counts as offline; only
                // status 200 counts as online, and a redirect or any other status gives false.
                urlc.setConnectTimeout(500);
                urlc.setReadTimeout(500);
                urlc.connect();
                Log.d(TAG, "response code = " + urlc.getResponseCode());
                result = (urlc.getResponseCode() == 200);
            } catch (IOException e) {
                Log.d(TAG, "Error checking internet connection", e);
                result = false;
            } finally {
                if (urlc != null) {
                    urlc.disconnect();
                }
            }

            return result;
        }

        protected void onConnectionChecked(Boolean result) {
            if (result) {
                // Manual mode shows the server at AppState.retryCount, which must lie within the
                // static list.
                if (manualServerMode) {
                    Log.d(TAG, "user select mode");
                    progressBar.setVisibility(View.GONE);
                    serverCityText.setText(servers.get(AppState.retryCount).city);
                    serverSponsorText.setText(servers.get(AppState.retryCount).sponsor);
                    enableControls();
                } else {
                    Log.d(TAG, "return to auto test page");
                    // With an empty list the spinner stays up and controls stay disabled until
                    // onServersLoaded, or the message 7 timer if it was started.
                    if (servers.size() == 0) {//尚未取得server list
                        serversLoaded = false;
                        speedTester.startParse();
                        speedTester.setUseAutoServer(true);
                    } else {
                        serverCityText.setText(servers.get(0).city);
                        serverSponsorText.setText(servers.get(0).sponsor);
                        speedTester.setUseAutoServer(true);
                        progressBar.setVisibility(View.GONE);
                        enableControls();
                    }
                }
            } else {
                showErrorDialog(activity.getResources().getString(R.string.internet_is_not_available));
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return checkConnection((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onConnectionChecked((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppState.isFirstRun = true;
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressBar.setVisibility(View.VISIBLE);
            disableControls();//按鈕Enable false
        }
    }

    /**
     * Same reachability test as ConnectionCheckTask, run when the user starts a test; success
     * branches on useAutoServer, and failure shows the no-internet dialog.
     */
    class StartTestCheckTask extends AsyncTask {

        private boolean reachable = false;

        protected Boolean checkConnection(String... params) {
            Boolean result = false;
            HttpURLConnection urlc = null;
            try {
                urlc = (HttpURLConnection) new URL("http://www.google.com").openConnection();
                urlc.setRequestProperty("User-Agent", "Test");
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(500);
                urlc.setReadTimeout(500);
                urlc.connect();
                Log.d(TAG, "response code = " + urlc.getResponseCode());
                result = (urlc.getResponseCode() == 200);
            } catch (IOException e) {
                Log.d(TAG, "Error checking internet connection", e);
                result = false;
            } finally {
                if (urlc != null) {
                    urlc.disconnect();
                }
            }

            return result;
        }

        protected void onConnectionChecked(Boolean result) {

            if (result) {
                internetAvailable = true;
            } else {
                internetAvailable = false;
            }

            if (internetAvailable) {
                if (useAutoServer) {
                    new SpeedTestSetupTask().execute(new String[0]);
                } else {
                    Message newMsg = new Message();
                    newMsg.what = 2;
                    handler.sendMessage(newMsg);
                }

            } else {
                // onPostExecute already runs on the UI thread, so runOnUiThread runs the dialog
                // code at once.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog(activity.getResources().getString(R.string.internet_is_not_available));
                    }
                });
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return checkConnection((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onConnectionChecked((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppState.isFirstRun = true;
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressBar.setVisibility(View.VISIBLE);
            disableControls();
        }
    }

    /**
     * Hands the chosen server to the controller on a worker thread, then posts message 0 to start
     * the download leg; the Boolean result is always true and is not consulted.
     */
    class SpeedTestSetupTask extends AsyncTask {

        protected Boolean setupTest(String... params) {

            Boolean result = true;
            if (useAutoServer) {
                speedTester.setUseAutoServer(true);
                speedTester.setAutoServer(bestServer);
            } else {
                speedTester.setUseAutoServer(false);
                speedTester.setSelectedServer(servers.get(selectedServerIndex));
            }
            return result;
        }

        protected void onSetupComplete(Boolean result) {
            Message newMsg = new Message();
            newMsg.what = 0;
            handler.sendMessage(newMsg);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return setupTest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSetupComplete((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppState.isFirstRun = true;
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Non-empty plan texts are saved through Integer.valueOf, so they reappear in the
            // fields the next time onCreateView runs.
            if (dlValueEdit.getText().length() > 0) {
                DeviceSettings.getInstance(activity).setBandwidthPlanDl(Integer.valueOf(dlValueEdit.getText().toString()));
            }
            if (ulValueEdit.getText().length() > 0) {
                DeviceSettings.getInstance(activity).setBandwidthPlanUl(Integer.valueOf(ulValueEdit.getText().toString()));
            }
            // The spinner is hidden before the test starts; from here the needle shows progress.
            progressBar.setVisibility(View.GONE);
            disableControls();
        }
    }
}

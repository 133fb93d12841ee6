/*
 * Runs a network speed test screen. It checks the WAN status, loads a list of test servers, then
 * chains download and upload measurements over up to three paths: client to internet, client to
 * gateway, and gateway to internet. The steps are chained through numbered messages posted to a
 * Handler. SpeedTestController reports progress through the RealTimeSpeedListener callbacks, which
 * update the speed text, rotate a gauge needle and, when a leg finishes, post the message for the
 * next leg. AppState.featureInfo.getSpeedTest() picks which paths run and which leg is last; that
 * last leg saves a report to an in-memory list and to a SQLite "reports" table. Static fields and
 * AppState fields carry the server list, chosen server, needle angle and last results across
 * fragment instances, and disableControls/enableControls bracket each step.
 */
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
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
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
import com.telvetor.android.jni.model.WanInfoProfile;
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
 * Acts as the RealTimeSpeedListener of the SpeedTestController it creates in onCreateView, so
 * server-list, speed and error callbacks all land in this class; the handler below turns each
 * finished leg into the next one.
 */
public class SpeedTestFragment extends Fragment implements RealTimeSpeedListener {
    public static final String TAG = SpeedTestFragment.class.getSimpleName();
    private Activity activity;
    private MainActivity mainActivity;
    private PhoneMainActivity phoneActivity;
    private ControllerRegistry routerManager;
    private QueryScheduler queryScheduler;
    private WanInfoProfile wanInfo;
    private WanCheckTask wanCheckTask;
    /**
     * Static, so the server list outlives a recreated fragment. WanCheckTask starts a new parse
     * only when this list is empty, and manual selection reads it by index.
     */
    private static ArrayList<ServerInfo> serverList = new ArrayList<ServerInfo>();
    private List<SpeedTestReport> speedTestReports = new ArrayList<SpeedTestReport>();
    /**
     * Index into serverList of the manually chosen server. It stays -1 in auto mode and is copied
     * from AppState.retryCount whenever manual mode is set up, either in onActivityCreated or in
     * the gateway steps of the handler.
     */
    private int selectedServerIndex = -1;
    private DeviceProfileListener deviceProfileListener;
    private SpeedTestController speedTestEngine;

    /**
     * Set false when WanCheckTask starts a parse and true once onServersLoaded delivers the list.
     */
    private boolean serverListReady;

    private Toolbar toolbar;
    private InputMethodManager inputMethodManager;
    /**
     * downloadInputEmpty and uploadInputEmpty are true only when that plan field is empty while
     * the other one has text; both empty counts as neither flagged. The text watchers recompute
     * them, and the focus listener of invisibleEditText reads what they left.
     */
    private boolean downloadInputEmpty;
    private boolean uploadInputEmpty;
    private DrawerLayout drawerLayout;

    /**
     * Server used in auto mode, shared by all instances. It is set by onServersLoaded, overwritten
     * by ServerCheckTask when a manually chosen server answers, and null until one of them has
     * run.
     */
    private static ServerInfo bestServer = null;

    /**
     * Needle pivot height in dp, multiplied by the display density each time a RotateAnimation is
     * built.
     */
    private static int pivotY = 0;

    private View startPointer;
    /**
     * Angle in degrees the needle was last sent to. Each new RotateAnimation starts from it, so
     * the needle moves on from where it stopped. -122 is the resting angle the needle returns to
     * after every finished leg. Because the field is static, the value carries over to a recreated
     * fragment.
     */
    private static int needleAngle = -122;
    private RotateAnimation needleAnimation;
    /**
     * Duration in ms of every needle animation; it is also passed to the controller in
     * onCreateView.
     */
    private int animationDuration = 1000;
    private float density;
    /**
     * Focus sink: pressing Done in the upload field asks this hidden field for focus so neither
     * plan field keeps it, which fires the listener that repaints both fields.
     */
    private EditText invisibleEditText;
    private LinearLayout bandwidthLayout;
    private LinearLayout resultLayout;
    private LinearLayout serverLayout;
    private TextView serverCityView;
    private TextView serverSponsorView;
    private TextView serverChangeView;
    private SpannableString serverChangeText;
    private TextView dlPlanTitle;
    private TextView ulPlanTitle;
    private EditText dlPlanValue;
    private EditText ulPlanValue;
    private TextView dlPlanUnit;
    private TextView ulPlanUnit;
    private TextView planErrorView;
    private TextView maxValueView;
    private RelativeLayout clientInternetLayout;
    private RelativeLayout clientGatewayLayout;
    private RelativeLayout gatewayInternetLayout;

    private TextView clientInternetDownloadView;
    private TextView clientInternetUploadView;
    private TextView clientGatewayDownloadView;
    private TextView clientGatewayUploadView;
    private TextView gatewayInternetDownloadView;
    private TextView gatewayInternetUploadView;

    /**
     * Formatted final results of each leg, written when a leg finishes and read by
     * addReportToList, insertReport and computeResultLevels. A leg that has not run yet in this
     * instance leaves its field null.
     */
    private String clientInternetDownload;
    private String clientInternetUpload;
    private String clientGatewayDownload;
    private String clientGatewayUpload;

    private String gatewayInternetDownload;
    private String gatewayInternetUpload;

    /**
     * Plan grading labels for the report. They are "none" unless the feature code is 1203 and the
     * matching plan field holds a non-zero value.
     */
    private String downloadResultLevel;
    private String uploadResultLevel;
    /**
     * Last finished download and upload speeds, reset to zero when a download leg starts.
     */
    private float downloadSpeed;
    private float uploadSpeed;

    /**
     * Only message 7 creates this timer; its ticks and its finish only write to the log.
     */
    private CountDownTimer countDownTimer;

    private View rootView;
    private ScrollView scrollView;
    private LinearLayout extraView;
    private ReportDbHelper reportDb=null;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;

    /**
     * Copied from AppState.isPolling in onCreate. When true, the start ripple runs SpeedTestTask
     * at once with bestServer; when false, it first checks the manually chosen server through
     * message 2.
     */
    private boolean useAutoServer = true;
    /**
     * Static flag set when the start ripple completes, and cleared when the final upload leg ends
     * or a new view is created.
     */
    private static boolean speedTestRunning = false;
    private boolean manualServerMode = false;

    /**
     * Guards message 3 so a second gateway-to-internet download cannot start while one is running.
     * It is cleared when the gateway-to-internet upload finishes.
     */
    private boolean gatewayTestRunning = false;

    /**
     * Cursor over the reports table; queryReports closes the previous one before opening a new
     * one.
     */
    private Cursor reportCursor;

    private Button startButton;
    /**
     * First item of the speed test menu, disabled while a leg runs. It is null until the options
     * menu has been created, hence the null checks before each use.
     */
    private MenuItem speedTestMenuItem;
    private RippleView startRipple;
    private ProgressBar loadingProgress;
    private View startCenter;

    /**
     * Created with the no-argument constructor, so it dispatches on the looper of the thread that
     * constructs the fragment, normally the main thread. Each what value starts one step. Messages
     * 0 and 1 run the client-to-internet download and upload (band 1), and 2 checks the manual
     * server. Messages 3 and 4 run the gateway-to-internet download and upload (band 2), and 5 and
     * 6 the client-to-gateway download and upload (band 0). Message 7 starts a countdown that only
     * logs.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // Message 0 starts the client-to-internet download; SpeedTestTask posts it for
                // every feature code except 1203.
                case 0: {
                    Log.d(TAG, "fragment_nbg_start_installation client to internet download speed test");
                    if (speedTestMenuItem != null) {
                        speedTestMenuItem.setEnabled(false);
                    }
                    // disableControls locks the inputs, keeps the screen on and sets
                    // AppState.isFirstRun, which the menu handler reads as busy.
                    disableControls();
                    // AppState.selectedBand records which path is running; the speed callbacks
                    // read it to choose which text views and result fields to update and which
                    // message follows.
                    AppState.selectedBand = 1;
                    speedTestEngine.setTestType(AppState.selectedBand);
                    speedTestEngine.startDownloadTest();
                    // Resets both client-to-internet readings so a new run does not show the
                    // previous result while the download starts.
                    clientInternetDownloadView.setText("0");
                    clientInternetUploadView.setText("0");
                    downloadSpeed = 0.0f;
                    uploadSpeed = 0.0f;
                    AppState.isFirstRun = true;
                }
                break;

                // Message 1 is posted 2000 ms after the client-to-internet download finishes.
                case 1:{
                    Log.d(TAG, "fragment_nbg_start_installation client to internet upload speed test");
                    if (speedTestMenuItem != null) {
                        speedTestMenuItem.setEnabled(false);
                    }
                    disableControls();
                    AppState.selectedBand = 1;
                    speedTestEngine.setTestType(AppState.selectedBand);
                    // The upload reuses the server already given to the engine for the download;
                    // only the band is set again here.
                    speedTestEngine.startUploadTest();
                    AppState.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    AppState.isFirstRun = true;
                }
                break;

                case 2:{
                    // Message 2 is sent only from the start ripple in manual mode. ServerCheckTask
                    // probes the chosen server and starts SpeedTestTask only when it answers with
                    // HTTP 200.
                    new ServerCheckTask().execute();
                }
                break;

                case 3:{
                    // Message 3 is posted both after a client-to-internet upload (feature 1202)
                    // and after a client-to-gateway upload. The flag drops a repeat until the
                    // gateway-to-internet upload finishes.
                    if (!gatewayTestRunning) {
                        gatewayTestRunning = true;
                        Log.d(TAG, "fragment_nbg_start_installation gateway to internet download speed test");
                        if (speedTestMenuItem != null) {
                            speedTestMenuItem.setEnabled(false);
                        }
                        disableControls();
                        AppState.selectedBand = 2;
                        speedTestEngine.setTestType(AppState.selectedBand);

                        // Recomputes manualServerMode from useAutoServer and, in manual mode,
                        // takes the index from AppState.retryCount. Here the chosen server is only
                        // logged; nothing new is passed to the engine.
                        if (useAutoServer) {
                            manualServerMode = false;
                        } else {
                            manualServerMode = true;
                            selectedServerIndex = AppState.retryCount;
                            if (serverList.size() > 0) {
                                if (serverList != null) {
                                    Log.d(TAG, "User Manually Selected Server = " + serverList.get(selectedServerIndex).city + " --> " + serverList.get(selectedServerIndex).sponsor);
                                }
                            }
                        }
                        // The gateway-to-internet path hands routerManager to the engine before
                        // starting, which the client-to-internet steps do not do.
                        speedTestEngine.setRouterManager(routerManager);
                        speedTestEngine.startDownloadTest();
                        // Resets both gateway-to-internet readings before the new download starts.
                        gatewayInternetDownloadView.setText("0");
                        gatewayInternetUploadView.setText("0");
                        downloadSpeed = 0.0f;
                        uploadSpeed = 0.0f;
                        AppState.isFirstRun = true;
                    }
                }
                break;

                // Message 4 is posted 2000 ms after the gateway-to-internet download finishes.
                case 4:{
                    Log.d(TAG, "fragment_nbg_start_installation gateway to internet upload speed test");
                    if (speedTestMenuItem != null) {
                        speedTestMenuItem.setEnabled(false);
                    }
                    disableControls();
                    AppState.selectedBand = 2;
                    speedTestEngine.setTestType(AppState.selectedBand);

                    // Same mode and index setup as message 3, repeated because this step is
                    // reached on its own message.
                    if (useAutoServer) {
                        manualServerMode = false;
                    } else {
                        manualServerMode = true;
                        selectedServerIndex = AppState.retryCount;
                        if (serverList.size() > 0) {
                            if (serverList != null) {
                                Log.d(TAG, "User Manually Selected Server = " + serverList.get(selectedServerIndex).city + " --> " + serverList.get(selectedServerIndex).sponsor);
                            }
                        }
                    }

                    speedTestEngine.setRouterManager(routerManager);
                    speedTestEngine.startUploadTest();
                    AppState.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    AppState.isFirstRun = true;
                }
                break;

                // Message 5 is the first step for feature 1203, posted by SpeedTestTask.
                case 5:{
                    Log.d(TAG, "fragment_nbg_start_installation client to gateway download speed test");
                    if (speedTestMenuItem != null) {
                        speedTestMenuItem.setEnabled(false);
                    }
                    disableControls();
                    // Band 0 is the client-to-gateway path; the engine gets
                    // AppState.defaultGatewayIp as its host instead of a test server.
                    AppState.selectedBand = 0;
                    speedTestEngine.setTestType(AppState.selectedBand);
                    speedTestEngine.setRouterManager(routerManager);
                    speedTestEngine.setGatewayHost(AppState.defaultGatewayIp);
                    speedTestEngine.startDownloadTest();
                    clientGatewayDownloadView.setText("0");
                    clientGatewayUploadView.setText("0");
                    downloadSpeed = 0.0f;
                    uploadSpeed = 0.0f;
                }
                break;

                // Message 6 is posted 2000 ms after the client-to-gateway download finishes.
                case 6:{
                    Log.d(TAG, "fragment_nbg_start_installation client to gateway upload speed test");
                    if (speedTestMenuItem != null) {
                        speedTestMenuItem.setEnabled(false);
                    }
                    disableControls();
                    // Sets the same band, router manager and gateway host again before starting
                    // the upload.
                    AppState.selectedBand = 0;
                    speedTestEngine.setTestType(AppState.selectedBand);
                    speedTestEngine.setRouterManager(routerManager);
                    speedTestEngine.setGatewayHost(AppState.defaultGatewayIp);
                    speedTestEngine.startUploadTest();
                    AppState.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    AppState.isFirstRun = true;
                }
                break;

                case 7:{
                    // Counts down 11 s in 1 s ticks. It is posted 3000 ms after a
                    // client-to-gateway download finishes, 1000 ms after message 6, and only logs,
                    // so it does not affect the test flow.
                    countDownTimer = new CountDownTimer(11000, 1000) {

                        public void onTick(long millisUntilFinished) {
                            Log.d(TAG, "count down = " + millisUntilFinished / 1000);
                        }

                        public void onFinish() {
                            Log.d(TAG, "count down time out");
                        }

                    }.start();
                }
                break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Stores the host activity and fetches the shared objects this fragment uses. A configured
     * host supplies its data manager, toolbar and drawer; the other host supplies only its gateway
     * manager and toolbar, so drawerLayout stays null there. Every host must also implement
     * DeviceProfileListener, and routerManager must be set before the QueryScheduler is built from
     * it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // AppState.isConfigured decides which host class the activity is cast to; attaching to the
        // other class throws ClassCastException.
        if(AppState.isConfigured) {
            this.phoneActivity = (PhoneMainActivity) activity;
            routerManager = PhoneMainActivity.getDataManager();

            toolbar = PhoneMainActivity.getToolbar();
            drawerLayout = PhoneMainActivity.getDrawerLayout();
        } else {
            this.mainActivity = (MainActivity) activity;
            routerManager = MainActivity.getGatewayManager();

            toolbar = MainActivity.getToolbar();
        }
        deviceProfileListener = (DeviceProfileListener) activity;
        this.inputMethodManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // A scheduler is built on each attach; onResume starts it and onPause stops it.
        queryScheduler = new QueryScheduler(activity,routerManager);
    }


    /**
     * Returns to the home network page.
     */
    public void onBackPressed() {
        deviceProfileListener.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
    }

    /**
     * Runs after onAttach, so activity is already set when initDatabase builds the helper.
     * useAutoServer is fixed here for the fragment's lifetime.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        initDatabase();

        useAutoServer = AppState.isPolling;
    }

    /**
     * Relies on speedTestEngine created in onCreateView, which runs before this callback. In auto
     * mode it hands bestServer to the engine, which is still null until some instance has received
     * a server list. In manual mode it hands over the serverList entry at AppState.retryCount, but
     * only if the list is not empty.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (useAutoServer) {
            manualServerMode = false;
            speedTestEngine.setAutoServer(bestServer);
        } else {
            manualServerMode = true;
            selectedServerIndex = AppState.retryCount;
            if (serverList.size() > 0) {
                if (serverList != null) {
                    speedTestEngine.setSelectedServer(serverList.get(selectedServerIndex));
                    Log.d(TAG, "User Manually Selected Server = " + serverList.get(selectedServerIndex).city + " --> " + serverList.get(selectedServerIndex).sponsor);
                }
            }
        }
    }

    /**
     * Keeps the first menu item so test steps can disable it and a finished run can enable it
     * again.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_speed_test, menu);
        speedTestMenuItem = menu.getItem(0);
    }

    /**
     * On create view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view, wires the plan fields, the server change link and the start ripple,
        // then creates the SpeedTestController and starts WanCheckTask. WanCheckTask's
        // onPreExecute runs inside execute() and calls disableControls, so every view it touches
        // is looked up before that call.
        rootView = inflater.inflate(R.layout.fragment_speed_test, container, false);

        // Set up toolbar
        setupToolbar();

        // Views are looked up once per onCreateView and kept in fields that the callbacks and
        // tasks use later.
        scrollView = (ScrollView) rootView.findViewById(R.id.speed_test_scroll_view);
        extraView = (LinearLayout) rootView.findViewById(R.id.extra_view);

        clientInternetDownloadView = (TextView) rootView.findViewById(R.id.speed_test_client2internet_download_value);
        clientInternetUploadView = (TextView) rootView.findViewById(R.id.speed_test_client2internet_upload_value);

        clientGatewayDownloadView = (TextView) rootView.findViewById(R.id.speed_test_client2gateway_download_value);
        clientGatewayUploadView = (TextView) rootView.findViewById(R.id.speed_test_client2gateway_upload_value);

        gatewayInternetDownloadView = (TextView) rootView.findViewById(R.id.speed_test_gateway2internet_download_value);
        gatewayInternetUploadView = (TextView) rootView.findViewById(R.id.speed_test_gateway2internet_upload_value);

        serverLayout = (LinearLayout) rootView.findViewById(R.id.current_server_layout);
        serverCityView = (TextView) rootView.findViewById(R.id.current_server_city_string);
        // Server labels start blank and are filled by WanCheckTask or onServersLoaded.
        serverCityView.setText("");
        serverSponsorView = (TextView) rootView.findViewById(R.id.current_server_sponsor_string);
        serverSponsorView.setText("");
        serverChangeView = (TextView) rootView.findViewById(R.id.current_server_change_string);

        bandwidthLayout = (LinearLayout) rootView.findViewById(R.id.speed_test_bandwith_linear_layout);
        dlPlanTitle = (TextView) rootView.findViewById(R.id.data_plan_dl_title);
        ulPlanTitle = (TextView) rootView.findViewById(R.id.data_plan_ul_title);
        dlPlanValue = (EditText) rootView.findViewById(R.id.data_plan_dl_value);
        ulPlanValue = (EditText) rootView.findViewById(R.id.data_plan_ul_value);
        dlPlanUnit = (TextView) rootView.findViewById(R.id.data_plan_dl_unit);
        ulPlanUnit = (TextView) rootView.findViewById(R.id.data_plan_ul_unit);
        planErrorView = (TextView) rootView.findViewById(R.id.data_plan_error);
        maxValueView = (TextView) rootView.findViewById(R.id.speed_test_max_value);
        // The gauge's top label starts at 100 and is replaced by the live reading only while a
        // reading exceeds 100.
        maxValueView.setVisibility(View.VISIBLE);
        maxValueView.setText("100");

        // Underlines the whole server change text, from index 0 to its length.
        serverChangeText = new SpannableString(activity.getResources().getString(R.string.speed_test_server_change));
        serverChangeText.setSpan(new UnderlineSpan(), 0, serverChangeText.length(), 0);
        serverChangeView.setText(serverChangeText);
        // The hidden field starts disabled and is only used as a focus target.
        invisibleEditText = (EditText) rootView.findViewById(R.id.invisible_edittext);
        invisibleEditText.setEnabled(false);
        // Loads the saved plans and pre-fills a field only for a positive value, so a zero or
        // unset plan leaves that field empty.
        DeviceSettings.getInstance(activity).loadBandwidthPlans();
        if (DeviceSettings.getInstance(activity).getBandwidthPlanDl() > 0) {
            dlPlanValue.setText(String.valueOf(DeviceSettings.getInstance(activity).getBandwidthPlanDl()));
        }
        if (DeviceSettings.getInstance(activity).getBandwidthPlanUl() > 0) {
            ulPlanValue.setText(String.valueOf(DeviceSettings.getInstance(activity).getBandwidthPlanUl()));
        }
        // Done on the keyboard triggers the editor-action listeners below, which move focus from
        // download to upload and then off both fields.
        dlPlanValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
        ulPlanValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Runs on both focus gain and loss. It highlights the download field, dims the upload
        // field, and clears an upload value that is exactly "0".
        dlPlanValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                dlPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                dlPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                dlPlanValue.setBackgroundResource(R.drawable.shadow_pass);
                ulPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ulPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ulPlanValue.setBackgroundResource(R.drawable.shadow_normal);
                if (ulPlanValue.getText().toString().length() == 1 && ulPlanValue.getText().toString().equals("0")) {
                    ulPlanValue.setText("");
                }
            }
        });
        // Validates the pair of plan fields after every edit of the download field and repaints
        // both fields to match.
        dlPlanValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Derives the empty flags from both fields. Example: download "50" and upload ""
                // give uploadInputEmpty true, so the start ripple hides and the error text shows.
                // Both empty or both filled clears both flags.
                if (dlPlanValue.getText().length() == 0 && ulPlanValue.getText().length() == 0) {
                    downloadInputEmpty = false;
                    uploadInputEmpty = false;
                } else if (dlPlanValue.getText().length() == 0 && ulPlanValue.getText().length() > 0) {
                    downloadInputEmpty = true;
                    uploadInputEmpty = false;
                } else if(dlPlanValue.getText().length() > 0 && ulPlanValue.getText().length() == 0) {
                    downloadInputEmpty = false;
                    uploadInputEmpty = true;
                } else if (dlPlanValue.getText().length() > 0 && ulPlanValue.getText().length() > 0) {
                    downloadInputEmpty = false;
                    uploadInputEmpty = false;
                }

                if (!downloadInputEmpty && !uploadInputEmpty) {
                    startRipple.setVisibility(View.VISIBLE);
                } else {
                    startRipple.setVisibility(View.GONE);
                }

                // Shows the start ripple only when neither flag is set, and shows the error text
                // in every other case.
                if(!downloadInputEmpty && !uploadInputEmpty) {
                    startRipple.setVisibility(View.VISIBLE);
                    planErrorView.setVisibility(View.GONE);
                } else {
                    startRipple.setVisibility(View.GONE);
                    planErrorView.setVisibility(View.VISIBLE);
                }
        
                // Repaints the field backgrounds. An empty field next to a filled one gets the
                // error shadow, while both fields empty counts as untouched and hides the error
                // text again.
                if (dlPlanValue.getText().length() == 0 && ulPlanValue.getText().length() == 0) {
                    downloadInputEmpty = false;
                    uploadInputEmpty = false;
                    planErrorView.setVisibility(View.GONE);
                    dlPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanValue.setBackgroundResource(R.drawable.shadow_pass);
                    ulPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanValue.setBackgroundResource(R.drawable.shadow_pass);
                } else if (downloadInputEmpty && uploadInputEmpty) {
                    planErrorView.setVisibility(View.VISIBLE);
                    dlPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanValue.setBackgroundResource(R.drawable.shadow_error);
                    ulPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanValue.setBackgroundResource(R.drawable.shadow_error);
                } else if (downloadInputEmpty && !uploadInputEmpty) {
                    planErrorView.setVisibility(View.VISIBLE);
                    dlPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanValue.setBackgroundResource(R.drawable.shadow_error);
                    ulPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanValue.setBackgroundResource(R.drawable.shadow_pass);
                } else if (!downloadInputEmpty && uploadInputEmpty) {
                    planErrorView.setVisibility(View.VISIBLE);
                    dlPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanValue.setBackgroundResource(R.drawable.shadow_pass);
                    ulPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanValue.setBackgroundResource(R.drawable.shadow_error);
                } else if (!downloadInputEmpty && !uploadInputEmpty) {
                    planErrorView.setVisibility(View.GONE);
                    dlPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanValue.setBackgroundResource(R.drawable.shadow_pass);
                    ulPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanValue.setBackgroundResource(R.drawable.shadow_pass);
                }
                // A lone "0" is cleared. setText("") calls this watcher again, which then sees the
                // field as empty and recomputes the flags.
                if (dlPlanValue.getText().toString().length() == 1 && dlPlanValue.getText().toString().equals("0")) {
                    dlPlanValue.setText("");
                }
            }
        });
        // Done on download moves the cursor to the end of the upload field and focuses it.
        // Returning false lets the default Done handling run as well.
        dlPlanValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ulPlanValue.setSelection(ulPlanValue.getText().length());
                    ulPlanValue.requestFocus();
                }
                return false;
            }
        });

        // Mirror of the download focus listener: it highlights the upload field, dims the download
        // field, and clears a download value that is exactly "0".
        ulPlanValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                dlPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                dlPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                dlPlanValue.setBackgroundResource(R.drawable.shadow_normal);
                ulPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                ulPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                ulPlanValue.setBackgroundResource(R.drawable.shadow_pass);
                if (dlPlanValue.getText().toString().length() == 1 && dlPlanValue.getText().toString().equals("0")) {
                    dlPlanValue.setText("");
                }
            }
        });
        // Same flag rules as the download watcher. Here a lone "0" is cleared before the
        // visibility is settled, and clearing it re-enters this watcher.
        ulPlanValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (dlPlanValue.getText().length() == 0 && ulPlanValue.getText().length() == 0) {
                    downloadInputEmpty = false;
                    uploadInputEmpty = false;
                } else if (dlPlanValue.getText().length() == 0 && ulPlanValue.getText().length() > 0) {
                    downloadInputEmpty = true;
                    uploadInputEmpty = false;
                } else if(dlPlanValue.getText().length() > 0 && ulPlanValue.getText().length() == 0) {
                    downloadInputEmpty = false;
                    uploadInputEmpty = true;
                } else if (dlPlanValue.getText().length() > 0 && ulPlanValue.getText().length() > 0) {
                    downloadInputEmpty = false;
                    uploadInputEmpty = false;
                }

                if (!downloadInputEmpty && !uploadInputEmpty) {
                    startRipple.setVisibility(View.VISIBLE);
                } else {
                    startRipple.setVisibility(View.GONE);
                }
                if (ulPlanValue.getText().toString().length() == 1 && ulPlanValue.getText().toString().equals("0")) {
                    ulPlanValue.setText("");
                }
                if (!downloadInputEmpty && !uploadInputEmpty) {
                    startRipple.setVisibility(View.VISIBLE);
                    planErrorView.setVisibility(View.GONE);
                } else {
                    startRipple.setVisibility(View.GONE);
                    planErrorView.setVisibility(View.VISIBLE);
                }

                if (dlPlanValue.getText().length() == 0 && ulPlanValue.getText().length() == 0) {
                    downloadInputEmpty = false;
                    uploadInputEmpty = false;
                    planErrorView.setVisibility(View.GONE);
                    dlPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanValue.setBackgroundResource(R.drawable.shadow_pass);
                    ulPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanValue.setBackgroundResource(R.drawable.shadow_pass);
                } else if (downloadInputEmpty && uploadInputEmpty) {
                    planErrorView.setVisibility(View.VISIBLE);
                    dlPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanValue.setBackgroundResource(R.drawable.shadow_error);
                    ulPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanValue.setBackgroundResource(R.drawable.shadow_error);
                } else if (downloadInputEmpty && !uploadInputEmpty) {
                    planErrorView.setVisibility(View.VISIBLE);
                    dlPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanValue.setBackgroundResource(R.drawable.shadow_error);
                    ulPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanValue.setBackgroundResource(R.drawable.shadow_pass);
                } else if (!downloadInputEmpty && uploadInputEmpty) {
                    planErrorView.setVisibility(View.VISIBLE);
                    dlPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanValue.setBackgroundResource(R.drawable.shadow_pass);
                    ulPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanValue.setBackgroundResource(R.drawable.shadow_error);
                } else if (!downloadInputEmpty && !uploadInputEmpty) {
                    planErrorView.setVisibility(View.GONE);
                    dlPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanValue.setBackgroundResource(R.drawable.shadow_pass);
                    ulPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanValue.setBackgroundResource(R.drawable.shadow_pass);
                }
            }
        });
        // Done on upload asks the hidden field for focus and hides the keyboard using the
        // toolbar's window token, ending plan entry.
        ulPlanValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    invisibleEditText.requestFocus();
                    invisibleEditText.setEnabled(false);
                    inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                }
                return false;
            }
        });

        // Hides the keyboard and asks the host to show the static serverList. This fragment reads
        // the manual selection from AppState.retryCount and the mode from AppState.isPolling.
        serverChangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                deviceProfileListener.showDevices(serverList);
            }
        });
        startPointer = rootView.findViewById(R.id.start_pointer);

        startRipple = (RippleView) rootView.findViewById(R.id.speed_test_start_ripple);
        startButton = (Button) rootView.findViewById(R.id.speed_test_start_button);
        // Starts a run once the ripple animation ends. It marks the run as started and the screen
        // as dirty, so onDestroyView and onResume keep the results, and shows the result rows. It
        // then branches on the WAN status. "Enable" in any letter case starts the test, directly
        // in auto mode or through the reachability check in manual mode. "Disable", "Down" and
        // "LinkDown" show an error dialog, and any other status does nothing further.
        startRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                speedTestRunning = true;
                AppState.isDirty = true;
                startRipple.setVisibility(View.GONE);
                startButton.setText(R.string.button_text_test_again);
                resultLayout.setVisibility(View.VISIBLE);
                if(routerManager.getDeviceManager().getWanInfo2().getWanStatus().equalsIgnoreCase("Enable")) {
                    if (useAutoServer) {
                        new SpeedTestTask().execute();
                    } else {
                        Message msg = new Message();
                        msg.what = 2;
                        handler.sendMessage(msg);
                    }
                } else if(routerManager.getDeviceManager().getWanInfo2().getWanStatus().equals("Disable") || routerManager.getDeviceManager().getWanInfo2().getWanStatus().equals("Down")) {
                    // "Disable" and "Down" both map to the internet-unavailable message.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(
                                    activity.getResources().getString(R.string.internet_is_not_available));
                        }
                    });
                } else if(routerManager.getDeviceManager().getWanInfo2().getWanStatus().equals("LinkDown")) {
                    // "LinkDown" maps to the cable-disconnected message.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(
                                    activity.getResources().getString(R.string.wan_cable_is_disconnect));
                        }
                    });
                }
            }
        });

        // resultLayout is looked up after the ripple listener is registered; that listener only
        // reads it once the ripple completes, by which time this line has run.
        resultLayout = (LinearLayout) rootView.findViewById(R.id.test_result_layout);
        clientInternetLayout = (RelativeLayout) rootView.findViewById(R.id.speed_test_client2internet_layout);
        clientGatewayLayout = (RelativeLayout) rootView.findViewById(R.id.speed_test_client2gateway_layout);
        gatewayInternetLayout = (RelativeLayout) rootView.findViewById(R.id.speed_test_gateway2internet_layout);

        // The speed test feature code decides which test paths are shown
        if (AppState.featureInfo.getSpeedTest() == 1201) {
            bandwidthLayout.setVisibility(View.GONE);
            clientInternetLayout.setVisibility(View.VISIBLE);
            clientGatewayLayout.setVisibility(View.GONE);
            gatewayInternetLayout.setVisibility(View.GONE);
        } else if (AppState.featureInfo.getSpeedTest() == 1202) {
            bandwidthLayout.setVisibility(View.GONE);
            clientInternetLayout.setVisibility(View.VISIBLE);
            gatewayInternetLayout.setVisibility(View.VISIBLE);
            clientGatewayLayout.setVisibility(View.GONE);
        } else if (AppState.featureInfo.getSpeedTest() == 1203) {
            // Only feature 1203 shows the bandwidth plan inputs, and only it grades results
            // against the plan in computeResultLevels.
            bandwidthLayout.setVisibility(View.VISIBLE);
            clientInternetLayout.setVisibility(View.GONE);
            gatewayInternetLayout.setVisibility(View.VISIBLE);
            clientGatewayLayout.setVisibility(View.VISIBLE);
        } else {
            // Any other feature code falls back to the client-to-internet row alone and leaves the
            // plan layout as inflated.
            clientInternetLayout.setVisibility(View.VISIBLE);
            clientGatewayLayout.setVisibility(View.GONE);
            gatewayInternetLayout.setVisibility(View.GONE);
        }

        // Clears the static running flag for the new view, so a run from an earlier view instance
        // does not carry over.
        speedTestRunning = false;
        loadingProgress = (ProgressBar) rootView.findViewById(R.id.speed_test_loading_progressbar);
        // The spinner starts hidden; WanCheckTask's onPreExecute shows it.
        loadingProgress.setVisibility(View.GONE);

        // The controller calls back into this fragment through RealTimeSpeedListener. It must
        // exist before onActivityCreated hands it a server and before WanCheckTask may start a
        // parse.
        speedTestEngine = new SpeedTestController(this,activity);
        // Passes 3500 and the needle animation duration to the controller; their meaning is
        // defined in SpeedTestController.
        speedTestEngine.setSpeedTestConfig(3500);
        speedTestEngine.setSpeedTestType(animationDuration);

        // Checks the WAN status off the main thread; until a server list or an error arrives, the
        // spinner shows and the controls stay disabled.
        wanCheckTask = new WanCheckTask();
        wanCheckTask.execute();

        DisplayMetrics metrics = new DisplayMetrics();
        // Reads the display density once; every needle pivot is scaled by it.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;

        // Both branches give the same pivot height, so density only scales the pixel pivot.
        // Example: density 2.0 puts the pivot 5 px across and 244 px down.
        if (density == 1.5) {
            pivotY = 122;
        } else {
            pivotY = 122;
        }

        // Initial animation from 0 to -122 degrees with no duration set, so the needle jumps to
        // its resting angle, and fill-after keeps it there. needleAngle is not reset here.
        needleAnimation = new RotateAnimation(
                0.0f, -122.0f,
                2.5f * density,
                (int) pivotY * density);
        needleAnimation.setFillAfter(true);
        startPointer.startAnimation(needleAnimation);

        // Repaints both plan fields when the hidden field gains or loses focus, using the flags
        // left by the text watchers. Unlike the watchers, it uses the normal shadow instead of the
        // pass shadow and a separate unit colour resource for an empty field.
        invisibleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (dlPlanValue.getText().length() == 0 && ulPlanValue.getText().length() == 0) {
                    downloadInputEmpty = false;
                    uploadInputEmpty = false;
                    planErrorView.setVisibility(View.GONE);
                    dlPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanValue.setBackgroundResource(R.drawable.shadow_normal);
                    ulPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanValue.setBackgroundResource(R.drawable.shadow_normal);
                } else if (downloadInputEmpty && uploadInputEmpty) {
                    planErrorView.setVisibility(View.VISIBLE);
                    dlPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
                    dlPlanValue.setBackgroundResource(R.drawable.shadow_error);
                    ulPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
                    ulPlanValue.setBackgroundResource(R.drawable.shadow_error);
                } else if (downloadInputEmpty && !uploadInputEmpty) {
                    planErrorView.setVisibility(View.VISIBLE);
                    dlPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
                    dlPlanValue.setBackgroundResource(R.drawable.shadow_error);
                    ulPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanValue.setBackgroundResource(R.drawable.shadow_normal);
                } else if (!downloadInputEmpty && uploadInputEmpty) {
                    planErrorView.setVisibility(View.VISIBLE);
                    dlPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanValue.setBackgroundResource(R.drawable.shadow_normal);
                    ulPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
                    ulPlanValue.setBackgroundResource(R.drawable.shadow_error);
                } else if (!downloadInputEmpty && !uploadInputEmpty) {
                    planErrorView.setVisibility(View.GONE);
                    dlPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    dlPlanValue.setBackgroundResource(R.drawable.shadow_normal);
                    ulPlanTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanUnit.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                    ulPlanValue.setBackgroundResource(R.drawable.shadow_normal);
                }
            }
        });

        startCenter = rootView.findViewById(R.id.start_center);
        return rootView;
    }

    /**
     * Called with the parsed server list. It shows the auto-select label and the first server's
     * sponsor, so the list must hold at least one entry. It keeps the bestServer chosen by the
     * caller, then hides the spinner and re-enables the controls that WanCheckTask disabled.
     */
    @Override
    public void onServersLoaded(ArrayList<ServerInfo> servers, ServerInfo bestServer) {
        Log.d(TAG, "server list size = " + servers.size());
        Log.d(TAG, "parse complete ");
        serverListReady = true;
        // The city label shows the auto-select string, while the sponsor comes from the first
        // parsed server.
        serverCityView.setText(activity.getResources().getString(R.string.speed_test_auto_select));
        serverSponsorView.setText(servers.get(0).sponsor);

        // Refills the static list with at most the first 20 servers. This is the only place the
        // list is filled, so entries stay for as long as the class is loaded.
        serverList.clear();
        for (int i=0; i<20 && i<servers.size(); i++) {
            serverList.add(servers.get(i));
        }
        // The parameter shadows the static field of the same name, so the class-qualified name is
        // needed to store it.
        SpeedTestFragment.bestServer = bestServer;
        Log.d(TAG, "best reachable server = " + SpeedTestFragment.bestServer.sponsor);
        Log.d(TAG, "best reachable server = " + SpeedTestFragment.bestServer.url);
        // Ends the loading state that WanCheckTask started.
        loadingProgress.setVisibility(View.GONE);
        enableControls();
    }

    /**
     * Receives live and final download readings. Each call updates the current path's text view
     * and animates the needle. The final call (finished true) returns the needle to rest, stores
     * the result in AppState and in the matching field, and posts the upload step for the same
     * path 2000 ms later.
     */
    @Override
    public void onDownloadSpeed(double speed, boolean finished) {
        // The US locale keeps a dot as the decimal separator, with at most two fraction digits;
        // for example 12.3456 becomes "12.35".
        final NumberFormat decimalFormat = NumberFormat.getInstance(Locale.US);
        decimalFormat.setMaximumFractionDigits(2);
        double formatSpeed = 0.0;
        // Negative or zero readings clamp to 0 for the gauge and the final value; the live text
        // below still shows the raw speed.
        if (speed <= 0) {
            formatSpeed = 0.0;
        } else if (speed == 100){
            formatSpeed = 100;
        } else {
            formatSpeed = speed;
        }

        // Above 100, the gauge's top label shows the reading itself; otherwise it stays at 100.
        if (formatSpeed > 100) {
            maxValueView.setVisibility(View.VISIBLE);
            maxValueView.setText(decimalFormat.format(speed));
        } else {
            maxValueView.setVisibility(View.VISIBLE);
            maxValueView.setText("100");
        }

        // Live text uses the raw speed, so the final call is what writes the clamped value into
        // the view.
        if (AppState.selectedBand == 1) {
            clientInternetDownloadView.setText(decimalFormat.format(speed));
        } else if (AppState.selectedBand == 0) {
            clientGatewayDownloadView.setText(decimalFormat.format(speed));
        } else if (AppState.selectedBand == 2) {
            gatewayInternetDownloadView.setText(decimalFormat.format(speed));
        }

        // Piecewise linear map from speed to a needle angle between -122 and 122 degrees, where
        // each band has its own start angle and scale. Worked values: 0.5 gives -122 + 0.5/0.2*5 =
        // -109.5, cast to -109; 3 gives -86 + 15 = -71; 15 gives -29.5 + 12.5 = -17; 40 gives 36 +
        // 12.5 = 48; 90 gives 96 + 15 = 111. 100 gives 121, and anything above 100 pins at 122.
        if (formatSpeed < 1) {
            needleAnimation = new RotateAnimation(
                    needleAngle,
                    (int) (-122 + formatSpeed / 0.2 * 5),
                    2.5f * density,
                    (int) pivotY * density);
            // The stored angle is the same integer the animation ends at, so the next animation
            // starts exactly there.
            needleAngle = (int) (-122 + formatSpeed / 0.2 * 5);

        } else if (formatSpeed < 5) {
            needleAnimation = new RotateAnimation(
                    needleAngle,
                    (int) (-86 + formatSpeed / 1 * 5),
                    2.5f * density,
                    (int) pivotY * density);
            needleAngle = (int) (-86 + formatSpeed / 1 * 5);

        } else if (formatSpeed < 10) {
            needleAnimation = new RotateAnimation(
                    needleAngle,
                    (int) (-59 + (formatSpeed - 5) / 1 * 5),
                    2.5f * density,
                    (int) pivotY * density);
            needleAngle = (int) (-59 + (formatSpeed - 5) / 1 * 5);

        } else if (formatSpeed < 20) {
            needleAnimation = new RotateAnimation(
                    needleAngle,
                    (int) (-29.5 + (formatSpeed - 10) / 2 * 5),
                    2.5f * density,
                    (int) pivotY * density);
            needleAngle = (int) (-29.5 + (formatSpeed - 10) / 2 * 5);

        } else if (formatSpeed < 30) {
            needleAnimation = new RotateAnimation(
                    needleAngle,
                    (int) (1 + (formatSpeed - 20) / 2 * 5),
                    2.5f * density,
                    (int) pivotY * density);
            needleAngle = (int) (1 + (formatSpeed - 20) / 2 * 5);

        } else if (formatSpeed < 50) {
            // From 30 upward, the pivot's y sits 2 px lower, shifting the rotation centre for the
            // upper part of the dial.
            needleAnimation = new RotateAnimation(
                    needleAngle,
                    (int) (36 + (formatSpeed - 30) / 4 * 5),
                    2.5f * density,
                    (int) pivotY * density + 2.0f);
            needleAngle = (int) (36 + (formatSpeed - 30) / 4 * 5);
        } else if (formatSpeed < 75) {
            needleAnimation = new RotateAnimation(
                    needleAngle,
                    (int) (70 + (formatSpeed - 50) / 5 * 5),
                    2.5f * density,
                    (int) pivotY * density + 2.0f);
            needleAngle = (int) (70 + (formatSpeed - 50) / 5 * 5);
        } else if (formatSpeed <= 100) {
            needleAnimation = new RotateAnimation(
                    needleAngle,
                    (int) (96 + (formatSpeed - 75) / (5) * (5)),
                    2.5f * density,
                    (int) pivotY * density + 2.0f);
            needleAngle = (int) (96 + (formatSpeed - 75) / (5) * (5));
        } else if (formatSpeed > 100) {
            needleAnimation = new RotateAnimation(
                    needleAngle,
                    122,
                    2.5f * density,
                    (int) pivotY * density + 2.0f);
            needleAngle = 122;
        }

        // Fill-after keeps the needle at the end angle instead of snapping back to the view's own
        // orientation.
        needleAnimation.setFillAfter(true);

        needleAnimation.setDuration(animationDuration);
        // runOnUiThread runs the animation at once on the main thread, or posts it there from any
        // other thread. It is skipped when no activity is stored.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startPointer.startAnimation(needleAnimation);
                }
            });
        }

        if (finished) {
            // Animates the needle from the last reading back to -122 over the same duration.
            needleAnimation = new RotateAnimation(
                    needleAngle,
                    -122,
                    2.5f * density,
                    (int) pivotY * density);
            needleAnimation.setFillAfter(true);

            needleAnimation.setDuration(animationDuration);

            // Started directly, not through runOnUiThread like the live animation above.
            startPointer.startAnimation(needleAnimation);
            needleAngle = -122;

            // Final values use the clamped speed and are copied into AppState so onResume can
            // refill the views. Band 1 writes AppState.gatewayAddress, band 0 writes
            // AppState.clientGatewayDownload, and band 2 writes AppState.wifiPassword; onResume
            // and onDestroyView use the same fields for these rows.
            if (AppState.selectedBand == 1) {
                clientInternetDownloadView.setText(decimalFormat.format(formatSpeed));
                AppState.gatewayAddress = clientInternetDownloadView.getText().toString();
            } else if (AppState.selectedBand == 0) {
                clientGatewayDownloadView.setText(decimalFormat.format(formatSpeed));
                AppState.clientGatewayDownload = clientGatewayDownloadView.getText().toString();
            } else if (AppState.selectedBand == 2) {
                gatewayInternetDownloadView.setText(decimalFormat.format(formatSpeed));
                AppState.wifiPassword = gatewayInternetDownloadView.getText().toString();
            }

            try {
                // downloadSpeed takes the clamped value, and the per-path result strings below are
                // formatted from it.
                downloadSpeed = (float) formatSpeed;
                Log.d(TAG, "final speed = " + formatSpeed);
                Float.parseFloat(decimalFormat.format(formatSpeed));
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "fail to parse float");
            }

            // These strings feed the report; a path that has not run keeps its earlier value or
            // null.
            if (AppState.selectedBand == 1) {
                clientInternetDownload = decimalFormat.format(downloadSpeed);
            } else if (AppState.selectedBand == 0) {
                clientGatewayDownload = decimalFormat.format(downloadSpeed);
            } else if (AppState.selectedBand == 2) {
                gatewayInternetDownload = decimalFormat.format(downloadSpeed);
            }

            // Chains the next step: band 1 posts message 1, band 2 posts message 4, and band 0
            // posts message 6, each 2000 ms later. That delay is longer than the 1000 ms reset
            // animation of the needle.
            if (AppState.selectedBand == 1) {
                // run client to internet upload speed test
                Log.d(TAG, "finish client to internet download speed test");
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessageDelayed(msg, 2000);
            } else if (AppState.selectedBand == 2) {
                // run gateway to internet upload speed test
                Log.d(TAG, "finish gateway to internet download speed test");
                Message msg = new Message();
                msg.what = 4;
                handler.sendMessageDelayed(msg, 2000);
            } else if (AppState.selectedBand == 0) {
                // run client to gateway upload speed test
                Log.d(TAG, "finish client to gateway download speed test");
                Message msg = new Message();
                msg.what = 6;
                handler.sendMessageDelayed(msg, 2000);

                // Band 0 also posts message 7 at 3000 ms, which is 1000 ms after its upload step.
                Message msg2 = new Message();
                msg2.what = 7;
                handler.sendMessageDelayed(msg2, 3000);
            }
        }
    }

    /**
     * Mirrors onDownloadSpeed for upload readings. Its final call also clears keep-screen-on and
     * decides whether the gateway-to-internet leg follows. On the last leg for the current feature
     * code, it saves the report and brings back the start controls.
     */
    @Override
    public void onUploadSpeed(double speed, boolean finished) {
        final NumberFormat decimalFormat = NumberFormat.getInstance(Locale.US);
        decimalFormat.setMaximumFractionDigits(2);
        Log.d(TAG, "on upload speed change complete = " + finished);
        double formatSpeed = 0.0;
        if (speed <= 0) {
            formatSpeed = 0.0;
        } else if (speed == 100){
            formatSpeed = 100;
        } else {
            formatSpeed = speed;
        }

        if (formatSpeed > 100) {
            maxValueView.setVisibility(View.VISIBLE);
            maxValueView.setText(decimalFormat.format(speed));
        } else {
            maxValueView.setVisibility(View.VISIBLE);
            maxValueView.setText("100");
        }

        if (AppState.selectedBand == 1) {
            clientInternetUploadView.setText(decimalFormat.format(speed));
        } else if (AppState.selectedBand == 0) {
            clientGatewayUploadView.setText(decimalFormat.format(speed));
        } else if (AppState.selectedBand == 2) {
            gatewayInternetUploadView.setText(decimalFormat.format(speed));
        }

        // Same angle map as the download callback; for example, 25 gives 1 + 12.5 = 13.5, cast to
        // 13.
        if (formatSpeed < 1) {
            needleAnimation = new RotateAnimation(
                    needleAngle,
                    (int) (-122 + formatSpeed / 0.2 * 5),
                    2.5f * density,
                    (int) pivotY * density);
            needleAngle = (int) (-122 + formatSpeed / 0.2 * 5);
        } else if (formatSpeed < 5) {
            needleAnimation = new RotateAnimation(
                    needleAngle,
                    (int) (-86 + formatSpeed / 1 * 5),
                    2.5f * density,
                    (int) pivotY * density);
            needleAngle = (int) (-86 + formatSpeed / 1 * 5);
        } else if (formatSpeed < 10) {
            needleAnimation = new RotateAnimation(
                    needleAngle,
                    (int) (-59 + (formatSpeed - 5) / 1 * 5),
                    2.5f * density,
                    (int) pivotY * density);
            needleAngle = (int) (-59 + (formatSpeed - 5) / 1 * 5);
        } else if (formatSpeed < 20) {
            needleAnimation = new RotateAnimation(
                    needleAngle,
                    (int) (-29.5 + (formatSpeed - 10) / 2 * 5),
                    2.5f * density,
                    (int) pivotY * density);
            needleAngle = (int) (-29.5 + (formatSpeed - 10) / 2 * 5);
        } else if (formatSpeed < 30) {
            needleAnimation = new RotateAnimation(
                    needleAngle,
                    (int) (1 + (formatSpeed - 20) / 2 * 5),
                    2.5f * density,
                    (int) pivotY * density);
            needleAngle = (int) (1 + (formatSpeed - 20) / 2 * 5);
        } else if (formatSpeed < 50) {
            needleAnimation = new RotateAnimation(
                    needleAngle,
                    (int) (36 + (formatSpeed - 30) / 4 * 5),
                    2.5f * density,
                    (int) pivotY * density + 2.0f);

            needleAngle = (int) (36 + (formatSpeed - 30) / 4 * 5);
        } else if (formatSpeed < 75) {
            needleAnimation = new RotateAnimation(
                    needleAngle,
                    (int) (70 + (formatSpeed - 50) / 5 * 5),
                    2.5f * density,
                    (int) pivotY * density + 2.0f);

            needleAngle = (int) (70 + (formatSpeed - 50) / 5 * 5);
        } else if (formatSpeed <= 100) {
            needleAnimation = new RotateAnimation(
                    needleAngle,
                    (int) (96 + (formatSpeed - 75) / (5) * (5)),
                    2.5f * density,
                    (int) pivotY * density + 2.0f);
            needleAngle = (int) (96 + (formatSpeed - 75) / (5) * (5));
        } else if (formatSpeed > 100) {
            needleAnimation = new RotateAnimation(
                    needleAngle,
                    122,
                    2.5f * density,
                    (int) pivotY * density + 2.0f);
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

        // Same needle reset and result storage as the download callback, for the upload views and
        // fields.
        if (finished) {
            needleAnimation = new RotateAnimation(
                    needleAngle,
                    -122,
                    2.5f * density,
                    (int) pivotY * density);
            needleAnimation.setFillAfter(true);

            needleAnimation.setDuration(animationDuration);

            startPointer.startAnimation(needleAnimation);
            needleAngle = -122;

            // Band 1's result goes to AppState.userName, band 0's to AppState.wifiName and band
            // 2's to AppState.modelName; onResume reads them back into the upload views.
            if (AppState.selectedBand == 1) {
                clientInternetUploadView.setText(decimalFormat.format(formatSpeed));
                AppState.userName = clientInternetUploadView.getText().toString();
            } else if (AppState.selectedBand == 0) {
                // A result that formats as the text "NaN" is shown as 0 instead, and AppState then
                // receives that 0.
                if(decimalFormat.format(formatSpeed).equals("NaN")) {
                        clientGatewayUploadView.setText("0");
                } else {
                    clientGatewayUploadView.setText(decimalFormat.format(formatSpeed));
                }
                AppState.wifiName = clientGatewayUploadView.getText().toString();
            } else if (AppState.selectedBand == 2) {
                if(decimalFormat.format(formatSpeed).equals("NaN")) {
                    gatewayInternetUploadView.setText("0");
                } else {
                    gatewayInternetUploadView.setText(decimalFormat.format(formatSpeed));
                }
                AppState.modelName = gatewayInternetUploadView.getText().toString();
            }

            try {
                uploadSpeed = (float) formatSpeed;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "fail to parse float");
            }

            if (AppState.selectedBand == 1) {
                clientInternetUpload = decimalFormat.format(uploadSpeed);
            } else if (AppState.selectedBand == 0) {
                clientGatewayUpload = decimalFormat.format(uploadSpeed);
            } else if (AppState.selectedBand == 2) {
                gatewayInternetUpload = decimalFormat.format(uploadSpeed);
            }

            // Clears keep-screen-on after every upload leg; the next step's disableControls adds
            // it back.
            AppState.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // After the client-to-internet upload, only feature 1202 goes on to the
            // gateway-to-internet leg, and only while the WAN status is "Enable" in any letter
            // case. Features 1201 and other codes end here.
            if (AppState.selectedBand == 1) {
                Log.d(TAG, "finish client to internet upload speed test");
                if (AppState.featureInfo.getSpeedTest() == 1201) {

                } else if (AppState.featureInfo.getSpeedTest() == 1202) {
                    if(routerManager.getDeviceManager().getWanInfo2().getWanStatus().equalsIgnoreCase("Enable")) {
                        Message msg = new Message();
                        msg.what = 3;
                        handler.sendMessage(msg);
                    } else if (routerManager.getDeviceManager().getWanInfo2().getWanStatus().equals("Disable")
                            || routerManager.getDeviceManager().getWanInfo2().getWanStatus().equals("Down")) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog(
                                        activity.getResources().getString(R.string.internet_is_not_available));
                            }
                        });
                    } else if (routerManager.getDeviceManager().getWanInfo2().getWanStatus().equals("LinkDown")) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog(
                                        activity.getResources().getString(R.string.wan_cable_is_disconnect));
                            }
                        });
                    }
                }
            } else if (AppState.selectedBand == 2) {
                // Gateway-to-internet is the last leg for every feature code that runs it, so here
                // it only releases the guard for message 3.
                Log.d(TAG, "finish gateway to internet upload speed test");
                gatewayTestRunning = false;
            } else if (AppState.selectedBand == 0) {
                // run gateway to internet download speed test
                Log.d(TAG, "finish client to gateway upload speed test");
                // After the client-to-gateway upload (feature 1203), the gateway-to-internet
                // download follows when the WAN is up. Otherwise the matching error dialog shows
                // and no further leg is posted.
                if(routerManager.getDeviceManager().getWanInfo2().getWanStatus().equalsIgnoreCase("Enable")) {
                    Message msg = new Message();
                    msg.what = 3;
                    handler.sendMessage(msg);
                } else if (routerManager.getDeviceManager().getWanInfo2().getWanStatus().equals("Disable")
                        || routerManager.getDeviceManager().getWanInfo2().getWanStatus().equals("Down")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(
                                    activity.getResources().getString(R.string.internet_is_not_available));
                        }
                    });
                } else if (routerManager.getDeviceManager().getWanInfo2().getWanStatus().equals("LinkDown")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(
                                    activity.getResources().getString(R.string.wan_cable_is_disconnect));
                        }
                    });
                }
            }

            // Saves the run only after its last leg: band 1 for 1201 and unknown codes, band 2 for
            // 1202 and 1203. The random image file is removed first, then the report goes into the
            // list and the database, and the menu item and start ripple come back.
            if (AppState.featureInfo.getSpeedTest() == 1201) {
                if (AppState.selectedBand == 1) {
                    deleteRandomImage();
                    addReportToList();
                    insertReport();
                    if (speedTestMenuItem != null) {
                        speedTestMenuItem.setEnabled(true);
                    }
                    startRipple.setVisibility(View.VISIBLE);
                }
            } else if (AppState.featureInfo.getSpeedTest() == 1202) {
                if (AppState.selectedBand == 2) {
                    deleteRandomImage();
                    addReportToList();
                    insertReport();
                    if (speedTestMenuItem != null) {
                        speedTestMenuItem.setEnabled(true);
                    }
                    startRipple.setVisibility(View.VISIBLE);
                }
            } else if (AppState.featureInfo.getSpeedTest() == 1203) {
                if (AppState.selectedBand == 2) {
                    deleteRandomImage();
                    addReportToList();
                    insertReport();
                    if (speedTestMenuItem != null) {
                        speedTestMenuItem.setEnabled(true);
                    }
                    startRipple.setVisibility(View.VISIBLE);
                }
            } else {
                if (AppState.selectedBand == 1) {
                    deleteRandomImage();
                    addReportToList();
                    insertReport();
                    if (speedTestMenuItem != null) {
                        speedTestMenuItem.setEnabled(true);
                    }
                    startRipple.setVisibility(View.VISIBLE);
                }
            }
            // Runs after every upload leg, even one that has just posted another leg, so the
            // controls unlock until that next step calls disableControls.
            enableControls();
            AppState.isFirstRun = false;
            speedTestRunning = false;
        }
    }



    /**
     * Called by the controller with an error code that is only logged. Both UI updates go through
     * runOnUiThread. The second one locks the start ripple and the server controls, then shows the
     * warning dialog, whose OK button unlocks them.
     */
    @Override
    public void onError(final int error) {
        Log.d(TAG, "error code = " + error);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the spinner shown by WanCheckTask if it is still up.
                loadingProgress.setVisibility(View.GONE);
            }
        });
        // Clears the busy flag directly, without enableControls, so the controls stay locked until
        // the warning dialog is dismissed.
        AppState.isFirstRun = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startRipple.setVisibility(View.GONE);
                startRipple.setEnabled(false);
                startRipple.setClickable(false);
                serverLayout.setClickable(false);
                serverLayout.setEnabled(false);
                serverChangeView.setEnabled(false);
                // The result area stays usable while the rest of the screen is locked.
                resultLayout.setClickable(true);
                resultLayout.setEnabled(true);

                showErrorWarningDialog();
            }
        });
    }

    /**
     * Stops polling and any running server-list parse, and dismisses whichever dialog was created
     * last if it is showing.
     */
    @Override
    public void onPause() {
        super.onPause();
        queryScheduler.stop();
        if (speedTestEngine != null) {
            speedTestEngine.cancelParse();
        }

        if (dialog != null && dialog.isShowing() ) {
            dialog.dismiss();
        }
    }

    /**
     * Rewires the shared toolbar each time the fragment resumes and restarts polling. When
     * AppState.selectedIndex is 0 and AppState.isDirty is set, it refills the result rows from the
     * AppState copies written at the end of each leg and in onDestroyView. It also shows the rows
     * that belong to the current feature code.
     */
    @Override
    public void onResume() {
        super.onResume();
        setupToolbar();
        queryScheduler.start();

        if (AppState.selectedIndex == 0 && AppState.isDirty) {
            if (AppState.featureInfo.getSpeedTest() == 1201) {
            } else if (AppState.featureInfo.getSpeedTest() == 1202) {
            } else if (AppState.featureInfo.getSpeedTest() == 1203) {
            } else {
            }
            // The button keeps the test-again label whenever earlier results are restored.
            startButton.setText(R.string.button_text_test_again);
            resultLayout.setVisibility(View.VISIBLE);
            if (AppState.featureInfo.getSpeedTest() == 1201) {
                clientInternetDownloadView.setText(AppState.gatewayAddress);
                clientInternetUploadView.setText(AppState.userName);
                bandwidthLayout.setVisibility(View.GONE);
                clientInternetLayout.setVisibility(View.VISIBLE);
                clientGatewayLayout.setVisibility(View.GONE);
                gatewayInternetLayout.setVisibility(View.GONE);
            } else if (AppState.featureInfo.getSpeedTest() == 1202) {
                clientInternetDownloadView.setText(AppState.gatewayAddress);
                clientInternetUploadView.setText(AppState.userName);
                gatewayInternetDownloadView.setText(AppState.wifiPassword);
                gatewayInternetUploadView.setText(AppState.modelName);
                bandwidthLayout.setVisibility(View.GONE);
                clientInternetLayout.setVisibility(View.VISIBLE);
                gatewayInternetLayout.setVisibility(View.VISIBLE);
                clientGatewayLayout.setVisibility(View.GONE);
            } else if (AppState.featureInfo.getSpeedTest() == 1203) {
                clientGatewayDownloadView.setText(AppState.clientGatewayDownload);
                clientGatewayUploadView.setText(AppState.wifiName);
                gatewayInternetDownloadView.setText(AppState.wifiPassword);
                gatewayInternetUploadView.setText(AppState.modelName);
                bandwidthLayout.setVisibility(View.VISIBLE);
                clientInternetLayout.setVisibility(View.GONE);
                gatewayInternetLayout.setVisibility(View.VISIBLE);
                clientGatewayLayout.setVisibility(View.VISIBLE);
            } else {
                clientInternetDownloadView.setText(AppState.gatewayAddress);
                clientInternetUploadView.setText(AppState.userName);
                clientInternetLayout.setVisibility(View.VISIBLE);
                clientGatewayLayout.setVisibility(View.GONE);
                gatewayInternetLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Copies the text of the visible result views into AppState before the views go away. It uses
     * the same condition and feature codes as onResume, so the next view shows the same numbers.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (AppState.selectedIndex == 0 && AppState.isDirty) {
            if (AppState.featureInfo.getSpeedTest() == 1201) {
                AppState.gatewayAddress = clientInternetDownloadView.getText().toString();
                AppState.userName = clientInternetUploadView.getText().toString();
            } else if (AppState.featureInfo.getSpeedTest() == 1202) {

                AppState.gatewayAddress = clientInternetDownloadView.getText().toString();
                AppState.userName = clientInternetUploadView.getText().toString();
                AppState.wifiPassword = gatewayInternetDownloadView.getText().toString();
                AppState.modelName = gatewayInternetUploadView.getText().toString();
            } else if (AppState.featureInfo.getSpeedTest() == 1203) {
                AppState.clientGatewayDownload = clientGatewayDownloadView.getText().toString();
                AppState.wifiName = clientGatewayUploadView.getText().toString();
                AppState.wifiPassword = gatewayInternetDownloadView.getText().toString();
                AppState.modelName = gatewayInternetUploadView.getText().toString();
            } else {
                AppState.gatewayAddress = clientInternetDownloadView.getText().toString();
                AppState.userName = clientInternetUploadView.getText().toString();
            }
        }
    }

    /**
     * Clears keep-screen-on, which stays set if a run ended without a final upload callback, and
     * dismisses a dialog that is still showing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "on Destory View");
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    /**
     * The toolbar belongs to the host activity, so this fragment overwrites its navigation and
     * menu listeners on every onCreateView and onResume. Configured hosts get a drawer icon; other
     * hosts get a transparent icon whose click does nothing.
     */
    private void setupToolbar() {
        if (toolbar != null) {
            if(AppState.isConfigured) {
                toolbar.setNavigationIcon(R.drawable.icon_navdrawer);
                toolbar.setNavigationOnClickListener(onClickListener);
            } else {
                toolbar.setNavigationIcon(R.drawable.transparent);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }


            // Any menu item opens the results history, but only while no step is running
            // (AppState.isFirstRun false). It first reloads every report from the database.
            // Returning false leaves the click unconsumed.
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (!AppState.isFirstRun) {
                        inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                        queryReports();
                        loadReportsFromCursor();
                        deviceProfileListener.showSpeedTestResults(speedTestReports);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Loads a walkthrough setting only to log it, then opens the drawer. Only configured hosts,
     * which are the ones that supply drawerLayout, get this listener.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DeviceSettings.getInstance(activity).loadNavigationGwWalkthrough();
            Log.d(TAG, "status = " + DeviceSettings.getInstance(activity).isNavigationGwWalkthrough());
            drawerLayout.openDrawer(Gravity.START);
        }
    };

    /**
     * Reads the WAN info off the main thread, then on the main thread either shows the server to
     * use, starts a server-list parse, or reports the WAN problem. The controls stay disabled from
     * onPreExecute until the chosen outcome re-enables them.
     */
    class WanCheckTask extends AsyncTask<String, String, Boolean> {
        private boolean busy = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppState.isFirstRun = true;
            // Keeps the screen on and shows the spinner for the whole WAN check and any server
            // parse it starts.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            loadingProgress.setVisibility(View.VISIBLE);
            disableControls();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Stored in the fragment field so onPostExecute can read it; the returned value is
            // always true.
            wanInfo = routerManager.getDeviceManager().getWanInfo2();
            return true;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(Boolean result) {
            // Exact match on "Enable" here, while the start ripple accepts any letter case.
            if (wanInfo.getWanStatus().equals("Enable")) {
                // Manual mode shows the entry at AppState.retryCount from the static list, so the
                // list must already hold that index.
                if (manualServerMode) {
                    Log.d(TAG, "user select mode");
                    loadingProgress.setVisibility(View.GONE);
                    serverCityView.setText(serverList.get(AppState.retryCount).city);
                    serverSponsorView.setText(serverList.get(AppState.retryCount).sponsor);
                    enableControls();
                } else {
                    Log.d(TAG, "return to auto test page");
                    // An empty list means no parse has finished in this process. The spinner and
                    // the locked controls are left as they are here; in this class only
                    // onServersLoaded or onError change them afterwards.
                    if (serverList.size() == 0) {
                        // trigger parsing
                        serverListReady = false;
                        speedTestEngine.startParse();
                        speedTestEngine.setUseAutoServer(true);
                    } else {
                        // A cached list shows its first server and unlocks the controls at once.
                        serverCityView.setText(serverList.get(0).city);
                        serverSponsorView.setText(serverList.get(0).sponsor);
                        speedTestEngine.setUseAutoServer(true);
                        loadingProgress.setVisibility(View.GONE);
                        enableControls();
                    }
                }

            } else if(wanInfo.getWanStatus().equals("Disable") || wanInfo.getWanStatus().equals("Down")) {
                // internet is not available dialog
                showErrorDialog(
                        activity.getResources().getString(R.string.internet_is_not_available));
            } else if (wanInfo.getWanStatus().equals("LinkDown")) {
                // wan cable is not connected dialog
                showErrorDialog(
                        activity.getResources().getString(R.string.wan_cable_is_disconnect));
            }
        }
    }

    /**
     * Saves the bandwidth plans, hands the chosen server to the controller in the background, then
     * posts the first leg. That is message 5 (client-to-gateway download) for feature 1203 and
     * message 0 (client-to-internet download) otherwise.
     */
    class SpeedTestTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppState.isFirstRun = true;
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Only non-empty plan fields are saved; Integer.valueOf parses the text as a decimal
            // int.
            if (dlPlanValue.getText().length() > 0) {
                DeviceSettings.getInstance(activity).setBandwidthPlanDl(Integer.valueOf(dlPlanValue.getText().toString()));
            }
            if (ulPlanValue.getText().length() > 0) {
                DeviceSettings.getInstance(activity).setBandwidthPlanUl(Integer.valueOf(ulPlanValue.getText().toString()));
            }
            loadingProgress.setVisibility(View.GONE);
            disableControls();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            Log.d(TAG, "speed test feature = " + AppState.featureInfo.getSpeedTest());
            // Logs bestServer's URL, so bestServer must be set before this task runs in either
            // mode.
            Log.d(TAG, "speed test server = " + bestServer.url);

            // When AppState.isRouterReady is set, the task cancels itself. A cancelled AsyncTask
            // calls onCancelled instead of onPostExecute, so no leg is posted.
            if(AppState.isRouterReady) {
                cancel(true);
                return false;
            } else {
                // Manual mode passes the entry at selectedServerIndex, which is set from
                // AppState.retryCount when manual mode is prepared.
                if(useAutoServer) {
                    speedTestEngine.setUseAutoServer(true);
                    speedTestEngine.setAutoServer(bestServer);
                } else {
                    speedTestEngine.setUseAutoServer(false);
                    speedTestEngine.setSelectedServer(serverList.get(selectedServerIndex));
                }

                return true;
            }
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(Boolean result) {

            // Features 1201, 1202 and unknown codes start with the client-to-internet download;
            // 1203 starts with the client-to-gateway download.
            if (AppState.featureInfo.getSpeedTest() == 1201) {
                Message msg = new Message();
                msg.what = 0;
                handler.sendMessage(msg);
            } else if (AppState.featureInfo.getSpeedTest() == 1202) {
                Message msg = new Message();
                msg.what = 0;
                handler.sendMessage(msg);
            } else if (AppState.featureInfo.getSpeedTest() == 1203) {
                Message msg = new Message();
                msg.what = 5;
                handler.sendMessage(msg);
            } else {
                Message msg = new Message();
                msg.what = 0;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Non-cancelable dialog shown when the manual server does not answer. Its OK button hides all
     * three result rows, shows the start ripple and unlocks the controls so the user can try
     * again.
     */
    private void showServerUnreachableDialog() {
        // Any exception while building or showing the dialog is caught and printed, which leaves
        // the screen as it was.
        try {
            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);
            LayoutInflater inflater = activity.getLayoutInflater();
            View view = inflater.inflate(R.layout.alertdialog_speedtest_no_internet, null);

            TextView descriptionView = (TextView) view.findViewById(R.id.description);
            TextView okView = (TextView) view.findViewById(R.id.ok);

            descriptionView.setText(R.string.speed_test_warning_reminder);

            okView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dialog refers to the instance created below; the click cannot arrive before
                    // that assignment.
                    dialog.dismiss();
                    loadingProgress.setVisibility(View.GONE);
                    startRipple.setVisibility(View.VISIBLE);
                    clientInternetLayout.setVisibility(View.GONE);
                    gatewayInternetLayout.setVisibility(View.GONE);
                    clientGatewayLayout.setVisibility(View.GONE);
                    AppState.isFirstRun = false;
                    enableControls();
                }
            });

            dialogBuilder.setView(view);
            // Overwrites the shared dialog field that onPause and onDestroy dismiss.
            dialog = dialogBuilder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks that the manually chosen server answers with HTTP 200 before a test uses it.
     */
    public class ServerCheckTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            Boolean isServerReachable = false;
            HttpURLConnection connection = null;
            // Requires selectedServerIndex to point into serverList, as set when manual mode was
            // prepared.
            Log.d(TAG, "server url = " + serverList.get(selectedServerIndex).url);
            try
            {
                // openConnection does not connect yet; getResponseCode below opens the connection
                // and sends the default GET request.
                connection = (HttpURLConnection) new URL(serverList.get(selectedServerIndex).url).openConnection();
                // The connect timeout is 100 ms; only an HTTP 200 response counts as reachable.
                connection.setConnectTimeout(100);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    isServerReachable = true;
                } else {
                    isServerReachable = false;
                }
            }
            catch (final MalformedURLException e){
                // A malformed URL, a timeout and any other I/O error all count as unreachable.
                isServerReachable = false;
            }
            catch (final SocketTimeoutException s){
                isServerReachable = false;
            }
            catch (final IOException e){
                isServerReachable = false;
            }
            finally {
                // The connection is disconnected whether or not the request succeeded.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return isServerReachable;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A reachable manual server becomes bestServer, which SpeedTestTask then logs.
            if (result) {
                bestServer = serverList.get(selectedServerIndex);
                new SpeedTestTask().execute();
            } else {
                showServerUnreachableDialog();
            }
        }
    }

    /**
     * Shows the given WAN error text in the shared dialog layout. Its OK button hides the whole
     * result area, shows the start ripple and unlocks the controls.
     */
    private void showErrorDialog(String dialogDescription) {
        try {
            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);
            LayoutInflater inflater = activity.getLayoutInflater();
            View view = inflater.inflate(R.layout.alertdialog_speedtest_no_internet, null);

            TextView descriptionView = (TextView) view.findViewById(R.id.description);
            TextView okView = (TextView) view.findViewById(R.id.ok);

            descriptionView.setText(dialogDescription);

            okView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismiss acts on the dialog built below, stored in the shared field.
                    dialog.dismiss();
                    loadingProgress.setVisibility(View.GONE);
                    resultLayout.setVisibility(View.GONE);
                    startRipple.setVisibility(View.VISIBLE);
                    AppState.isFirstRun = false;
                    enableControls();
                }
            });

            dialogBuilder.setView(view);
            dialog = dialogBuilder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown from onError with the generic warning text.
     */
    private void showErrorWarningDialog() {
        try {
            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);
            LayoutInflater inflater = activity.getLayoutInflater();
            View view = inflater.inflate(R.layout.alertdialog_speedtest_no_internet, null);

            TextView descriptionView = (TextView) view.findViewById(R.id.description);
            TextView okView = (TextView) view.findViewById(R.id.ok);

            descriptionView.setText(R.string.speed_test_warning_reminder);

            // Like showServerUnreachableDialog, OK re-enables the controls, and the menu item too.
            okView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    loadingProgress.setVisibility(View.GONE);
                    startRipple.setVisibility(View.VISIBLE);
                    clientInternetLayout.setVisibility(View.GONE);
                    gatewayInternetLayout.setVisibility(View.GONE);
                    clientGatewayLayout.setVisibility(View.GONE);
                    AppState.isFirstRun = false;
                    if (speedTestMenuItem != null) {
                        speedTestMenuItem.setEnabled(true);
                    }
                    enableControls();
                }
            });

            dialogBuilder.setView(view);
            dialog = dialogBuilder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reopens a cursor over every row of the reports table, with the 16 columns that
     * loadReportsFromCursor reads by index, so the projection order must match those indexes. The
     * old cursor is released from the activity's management and closed first. The new one is
     * handed to the activity, which manages it with its lifecycle.
     */
    private void queryReports() {
        SQLiteDatabase db = reportDb.getReadableDatabase();

        if (reportCursor != null) {
            activity.stopManagingCursor(reportCursor);
            reportCursor.close();
        }

        // Specify which columns we want
        String[] projection = {
                "_id",
                "date",
                "time",
                "c2idownload",
                "c2iupload",
                "c2gdownload",
                "c2gupload",
                "g2idownload",
                "g2iupload",
                "phase",
                "bandwidthdl",
                "bandwidthul",
                "server",
                "dlresult",
                "ulresult",
                "featurelist"
        };

        // No selection or ordering, so every report comes back in whatever order SQLite yields.
        reportCursor = db.query(
                "reports",                  // The table to query
                projection,                 // The columns to return
                null,                       // The columns for the WHERE clause
                null,                       // The values for the WHERE clause
                null,                       // don't group the rows
                null,                       // don't filter by row groups
                null                        // no sort order
        );

        activity.startManagingCursor(reportCursor);
    }

    /**
     * Rebuilds speedTestReports from the cursor, replacing anything addReportToList added; indexes
     * 0 to 15 follow the projection order in queryReports.
     */
    private void loadReportsFromCursor () {
        speedTestReports.clear();
        while(reportCursor.moveToNext()) {
            int id=reportCursor.getInt(0);
            String reportDate=reportCursor.getString(1);
            String reportTime=reportCursor.getString(2);
            String reportC2iDownload=reportCursor.getString(3);
            String reportC2iUpload=reportCursor.getString(4);
            String reportC2gDownload=reportCursor.getString(5);
            String reportC2gUpload=reportCursor.getString(6);
            String reportG2iDownload=reportCursor.getString(7);
            String reportG2iUpload=reportCursor.getString(8);
            String testType=reportCursor.getString(9);
            String reportDlPlan=reportCursor.getString(10);
            String reportUlPlan=reportCursor.getString(11);
            String reportServer=reportCursor.getString(12);
            String reportDlResult=reportCursor.getString(13);
            String reportUlResult=reportCursor.getString(14);
            String reportFeatureList=reportCursor.getString(15);

            SpeedTestReport entry = new SpeedTestReport();
            entry.setReportId(id);
            entry.setDate(reportDate);
            entry.setTime(reportTime);
            entry.setC2iUpload(reportC2iUpload);
            entry.setC2iDownload(reportC2iDownload);
            entry.setC2gUpload(reportC2gUpload);
            entry.setC2gDownload(reportC2gDownload);
            entry.setG2iUpload(reportG2iUpload);
            entry.setG2iDownload(reportG2iDownload);
            entry.setPhase(testType);
            entry.setBandwidthDl2(reportDlPlan);
            entry.setBandwidthUl2(reportUlPlan);
            entry.setServer(reportServer);
            entry.setDlResult2(reportDlResult);
            entry.setUlResult(reportUlResult);
            entry.setFeatureList(reportFeatureList);

            speedTestReports.add(entry);
        }
        // Reversing puts the rows the cursor returned last at the front of the list.
        Collections.reverse(speedTestReports);
    }

    /**
     * Adds the just-finished run to the in-memory list; the menu handler later rebuilds the list
     * from the database before showing it.
     */
    private void addReportToList() {
        // Formats the current time as "yyyy/MM/dd HH:mm"; splitting at the single space gives the
        // date part and the HH:mm time part.
        String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(
                new Date(System.currentTimeMillis()));

        // Only feature 1203 grades against the plan; it is the only one that fills both the
        // client-to-gateway and gateway-to-internet results.
        if (AppState.featureInfo.getSpeedTest() == 1203) {
            computeResultLevels();
        } else {
            downloadResultLevel = "none";
            uploadResultLevel = "none";
        }

        SpeedTestReport entry=new SpeedTestReport();
        entry.setDate(timeStamp.split(" ")[0]);
        entry.setTime(timeStamp.split(" ")[1]);
        entry.setC2iDownload(clientInternetDownload);
        entry.setC2iUpload(clientInternetUpload);
        entry.setC2gDownload(clientGatewayDownload);
        entry.setC2gUpload(clientGatewayUpload);
        entry.setG2iDownload(gatewayInternetDownload);
        entry.setG2iUpload(gatewayInternetUpload);
        // Phase stores the controller's current test type as a decimal string.
        entry.setPhase(Integer.toString(speedTestEngine.getTestType()));
        // The list entry appends "Mbps" to the raw plan text; an empty field gives just "Mbps".
        entry.setBandwidthDl2(dlPlanValue.getText().toString() + "Mbps");
        entry.setBandwidthUl2(ulPlanValue.getText().toString() + "Mbps");
        // The server column takes the sponsor text currently shown, whichever mode chose it.
        entry.setServer(serverSponsorView.getText().toString());
        entry.setDlResult2(downloadResultLevel);
        entry.setUlResult(uploadResultLevel);
        entry.setFeatureList(String.valueOf(AppState.featureInfo.getSpeedTest()));
        speedTestReports.add(entry);
        Log.d(TAG, "speed test report size = " + speedTestReports.size());

    }

    /**
     * Builds the same fields as addReportToList, with its own timestamp, and writes them as one
     * row of the reports table through the writable database.
     */
    private void insertReport() {
        String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(
                new Date(System.currentTimeMillis()));

        SpeedTestReport reportEntry = new SpeedTestReport();
        reportEntry.setDate(timeStamp.split(" ")[0]);
        reportEntry.setTime(timeStamp.split(" ")[1]);
        reportEntry.setC2iDownload(clientInternetDownload);
        reportEntry.setC2iUpload(clientInternetUpload);
        reportEntry.setC2gDownload(clientGatewayDownload);
        reportEntry.setC2gUpload(clientGatewayUpload);
        reportEntry.setG2iDownload(gatewayInternetDownload);
        reportEntry.setG2iUpload(gatewayInternetUpload);
        reportEntry.setPhase(Integer.toString(speedTestEngine.getTestType()));
        // The stored plan text gets "Mb" appended; an empty field stores just "Mb".
        reportEntry.setBandwidthDl2(dlPlanValue.getText().toString() + "Mb");
        reportEntry.setBandwidthUl2(ulPlanValue.getText().toString() + "Mb");
        reportEntry.setServer(serverSponsorView.getText().toString());
        reportEntry.setDlResult2(downloadResultLevel);
        reportEntry.setUlResult(uploadResultLevel);
        reportEntry.setFeatureList(String.valueOf(AppState.featureInfo.getSpeedTest()));

        SQLiteDatabase db = reportDb.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("date", reportEntry.getDate());
        values.put("time", reportEntry.getTime());
        values.put("c2iupload", reportEntry.getC2iUpload());
        values.put("c2idownload", reportEntry.getC2iDownload());
        values.put("c2gupload", reportEntry.getC2gUpload());
        values.put("c2gdownload", reportEntry.getC2gDownload());
        values.put("g2iupload", reportEntry.getG2iUpload());
        values.put("g2idownload", reportEntry.getG2iDownload());
        values.put("phase", reportEntry.getPhase());
        values.put("bandwidthdl", reportEntry.getBandwidthDl());
        values.put("bandwidthul", reportEntry.getBandwidthUl());
        values.put("server", reportEntry.getServer());
        values.put("dlresult", reportEntry.getDlResult());
        values.put("ulresult", reportEntry.getUlResult());
        values.put("featurelist", reportEntry.getFeatureList());


        // Insert the new row
        db.insert("reports", null, values);
    }

    /**
     * Needs activity, so it is called from onCreate, after onAttach has stored it.
     */
    private void initDatabase() {
        reportDb = new ReportDbHelper(activity);
    }

    /**
     * Removes the file at SpeedTestConfig.randomImagePath if it exists; the result of delete is
     * not checked.
     */
    private void deleteRandomImage() {
        File file = new File(SpeedTestConfig.randomImagePath);
        if(file.exists()) {
            file.delete();
        }
    }

    /**
     * Grades each direction by the slower of the client-to-gateway and gateway-to-internet
     * results, as a percentage of the plan. At least 97 percent is excellent, at least 90 is good,
     * and anything lower is fair. Example: results 45 and 48 against a plan of 50 give a minimum
     * of 45, which is 90 percent, so good. An empty plan or one of exactly "0" gives "none".
     */
    private void computeResultLevels() {
        // Parses the formatted result strings, so both legs must have finished in this instance;
        // otherwise these fields are still null.
        float c2gDownloadResult = Float.parseFloat(clientGatewayDownload);
        float c2gUploadResult = Float.parseFloat(clientGatewayUpload);
        float g2iDownloadResult = Float.parseFloat(gatewayInternetDownload);
        float g2iUploadResult = Float.parseFloat(gatewayInternetUpload);

        float minimumDownload = Math.min(c2gDownloadResult, g2iDownloadResult);
        float minimumUpload = Math.min(c2gUploadResult, g2iUploadResult);

        Log.d(TAG, "minute download speed = " + minimumDownload);
        Log.d(TAG, "minute upload speed = " + minimumUpload);

        boolean downloadPlanEntered = true;
        boolean uploadPlanEntered = true;

        // An empty field or the exact text "0" means no plan for that direction.
        if (dlPlanValue.getText().length() == 0) {
            downloadPlanEntered = false;
        } else if (dlPlanValue.getText().toString().equals("0")){
            downloadPlanEntered = false;
        } else {
            downloadPlanEntered = true;
        }

        if (ulPlanValue.getText().length() == 0) {
            uploadPlanEntered = false;
        } else if (ulPlanValue.getText().toString().equals("0")){
            uploadPlanEntered = false;
        } else {
            uploadPlanEntered = true;
        }

        if (downloadPlanEntered) {
            float downloadPlan = Float.parseFloat(dlPlanValue.getText().toString());
            if (((minimumDownload / downloadPlan) * 100) >= 97) {
                downloadResultLevel = getActivity().getString(R.string.speed_test_result_excellent);
            } else if (((minimumDownload / downloadPlan) * 100) >= 90) {
                downloadResultLevel = getActivity().getString(R.string.speed_test_result_good);
            } else {
                downloadResultLevel = getActivity().getString(R.string.speed_test_result_fair);
            }
        } else {
            downloadResultLevel = "none";
        }

        if (uploadPlanEntered) {
            float uploadPlan = Float.parseFloat(ulPlanValue.getText().toString());
            if (((minimumUpload / uploadPlan) * 100) >= 97) {
                uploadResultLevel = getActivity().getString(R.string.speed_test_result_excellent);
            } else if (((minimumUpload / uploadPlan) * 100) >= 90) {
                uploadResultLevel = getActivity().getString(R.string.speed_test_result_good);
            } else {
                uploadResultLevel = getActivity().getString(R.string.speed_test_result_fair);
            }
        } else {
            uploadResultLevel = "none";
        }
    }

    /**
     * Locks the start ripple, server selection, result area and plan fields for a running step. It
     * also keeps the screen on and sets AppState.isFirstRun, which the menu handler treats as
     * busy.
     */
    private void disableControls() {
        AppState.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppState.isFirstRun = true;
        startRipple.setEnabled(false);
        startRipple.setClickable(false);
        serverLayout.setClickable(false);
        serverLayout.setEnabled(false);
        serverChangeView.setEnabled(false);
        resultLayout.setClickable(false);
        resultLayout.setEnabled(false);
        dlPlanValue.setEnabled(false);
        ulPlanValue.setEnabled(false);
    }

    /**
     * Reverse of disableControls: it also lets the screen turn off again and clears the busy flag
     * that gates the history menu.
     */
    private void enableControls() {
        AppState.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppState.isFirstRun = false;
        startRipple.setEnabled(true);
        startRipple.setClickable(true);
        serverLayout.setClickable(true);
        serverLayout.setEnabled(true);
        serverChangeView.setEnabled(true);
        resultLayout.setClickable(true);
        resultLayout.setEnabled(true);
        dlPlanValue.setEnabled(true);
        ulPlanValue.setEnabled(true);
    }
}

/*
 * Shows the gateway's home network screen, with the WAN link state and rates and the list of
 * connected end devices split into home and guest tabs. onResume starts two timers. One runs
 * LoadWanInfoTask every 5 seconds and the other runs LoadDevicesTask every 60 seconds; onPause
 * cancels both timers and any task still running. Each device load then checks shared AppState
 * flags and feature values to choose what follows: a gateway setting dialog, or collecting new
 * devices and running ApplyWifiTask, which sends approvals and then opens a follow-up dialog. An
 * SQLite table named "unauthorized" keeps MACs that were already offered, so one approval path
 * counts only devices missing from it. Much of this state lives in AppState statics (isBusy,
 * isAirplaneMode, isLoggedOut, isUpgradeNeeded) that other screens also read and write.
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
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.IconPageIndicator;
import com.telvetor.android.jni.model.EndDeviceProfile;
import com.telvetor.android.jni.model.NewDeviceCheckedProfile;
import com.telvetor.android.jni.model.WanInfoProfile;
import com.telvetor.android.jni.model.WiFiAutoConfigApproveProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MyHomeNetworkFragment extends Fragment {

    public static final String TAG = MyHomeNetworkFragment.class.getSimpleName();

    private Context appContext;
    private Activity activity;

    /**
     * The host activity, cast in onAttach; every screen change here goes through its navigateTo.
     */
    private DeviceProfileListener navigator;

    /**
     * Comes from the host activity in onAttach: the data manager in configured mode, the gateway
     * manager otherwise. Each doInBackground below returns false when it is null.
     */
    private ControllerRegistry jniCall;

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private MenuItem refreshMenuItem;

    private LinearLayout tabLayout;
    private LinearLayout homeTab;
    private LinearLayout guestTab;
    private TextView homeTabTitle;
    private TextView guestTabTitle;
    private ImageView homeTabIcon;
    private ImageView guestTabIcon;
    private View homeTabLine;
    private View guestTabLine;

    /**
     * 0 selects the home tab and 1 the guest tab. Tab clicks set it, and each finished device load
     * reads it to redraw the same tab.
     */
    private int tabIndex;

    /**
     * The most recent WAN and device tasks. They are kept so onPause and onDestroy can cancel
     * them; each timer tick overwrites the reference with a new task.
     */
    private LoadWanInfoTask wanInfoTask;
    private LoadDevicesTask deviceListTask;

    private AlertDialog.Builder dialogBuilder;
    private AlertDialog actionDialog;

    private View rootView;
    private TextView downloadRate;
    private TextView uploadRate;
    private TextView downloadRateUnit;
    private TextView uploadRateUnit;
    private ProgressBar progressBar;

    private LinearLayout internetLayout;
    private ImageView internetImage;
    /**
     * While true, the next Disable, Down or LinkDown status opens the no-internet dialog. It is
     * set false once the dialog shows, so one outage gives one dialog, and set back to true on
     * resume or when the status returns to Enable.
     */
    private boolean wanAlertShown = true;
    private AlertDialog.Builder noInternetBuilder;
    private AlertDialog noInternetDialog;

    // The timers belong to each screen, not to the class: a new home screen resumes before the
    // one it replaces pauses, and that pause would otherwise cancel the new screen's timers.
    private Timer wanInfoTimer;
    private TimerTask wanInfoTimerTask;

    private ViewPager devicePager;
    IconPageIndicator pageIndicator;
    DeviceItemsAdapter deviceAdapter;

    private Timer deviceTimer;
    private TimerTask deviceTimerTask;

    /**
     * Read from the "device_name" argument and only logged.
     */
    private String deviceName;

    /**
     * Replaced by LoadDevicesTask on its background thread and read on the UI thread by the tab
     * builders, CheckL2DeviceTask and the post-execute logic.
     */
    private ArrayList<EndDeviceProfile> endDeviceList;
    /**
     * Set in LoadWanInfoTask's background step and read by refreshWanStatus once that task
     * completes.
     */
    private WanInfoProfile wanInfo;

    private PhoneMainActivity phoneActivity;
    private MainActivity mainActivity;

    /**
     * Number of devices in guest group 1 from the last load, reset to 0 at the start of each load.
     * The guest tab is shown only when it is above 0, and the home tab ignores clicks when it is
     * 0.
     */
    private int guestDeviceCount = 0;
    /**
     * The gateway's Wi-Fi auto-config enable state from the last load. ApplyWifiTask turns
     * auto-config on when this is false and picks its closing dialog from it.
     */
    boolean autoConfigEnabled = true;

    /**
     * L2 devices that at least one other device names as its neighbor, with their neighbor MACs.
     * The list is passed to DeviceItemsAdapter.
     */
    private ArrayList<FeatureInfo> l2Devices = new ArrayList<>();
    /**
     * L2 devices whose WiFiAutoConfigApprove value is 0 or 1, refilled on every load.
     */
    private ArrayList<EndDeviceProfile> unapprovedDevices = new ArrayList<>();
    /**
     * The devices chosen for approval after a load. ApplyWifiTask, CheckNewDeviceTask and
     * saveUnauthorizedDevices all read their MACs from here.
     */
    private ArrayList<EndDeviceProfile> newDevices = new ArrayList<>();
    /**
     * MACs read from the "unauthorized" table by loadUnauthorizedFromDb.
     */
    private ArrayList<LabelHolder> dbUnauthorized = new ArrayList<>();

    private UnauthorizedDbHelper dbHelper = null;

    private Cursor unauthorizedCursor;

    /**
     * Requires a host that implements DeviceProfileListener and is a PhoneMainActivity when
     * AppState.isConfigured is true, or a MainActivity otherwise; either cast throws
     * ClassCastException on the wrong host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        if (AppState.isConfigured) {

            phoneActivity = (PhoneMainActivity) activity;
            jniCall = phoneActivity.getDataManager();
            toolbar = phoneActivity.getToolbar();
            // Only configured mode sets drawerLayout, and only configured mode installs the
            // toolbar listener that opens the drawer.
            drawerLayout = phoneActivity.getDrawerLayout();

        } else {

            mainActivity = (MainActivity) activity;
            jniCall = mainActivity.getGatewayManager();
            toolbar = mainActivity.getToolbar();
        }

        navigator = (DeviceProfileListener) activity;
        appContext = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and refreshMenuItem stays null;
        // LoadDevicesTask checks it for null before toggling it.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_my_network, menu);
        // Holds the first menu item so LoadDevicesTask can disable it during a load and enable it
        // again afterwards.
        refreshMenuItem = menu.getItem(0);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_information, container, false);
        // Uses the toolbar taken in onAttach. Its refresh listener reads devicePager only when
        // clicked, after this method has assigned it.
        setupToolbar();

        internetLayout = (LinearLayout) rootView.findViewById(R.id.my_home_network_internet_layout);
        internetImage = (ImageView) rootView.findViewById(R.id.my_home_network_internet_image);

        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceName = bundle.getString("device_name");
            Log.d(TAG, "Model Name = " + deviceName);
        }

        // Tapping the internet image marks every walkthrough as seen and saves them, resets two
        // AppState flags, then sends one of two requests. When getNewDeviceChecked is 2201,
        // CheckL2DeviceTask reports the L2 devices. Otherwise the unauthorized table is emptied
        // and addAutoConfigApprove(0) is sent.
        internetImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DeviceSettings.getInstance(activity).setMyNetworkWalkthrough(true);
                DeviceSettings.getInstance(activity).saveMyNetworkWalkthrough(true);
                DeviceSettings.getInstance(activity).setAutoConfigWalkthrough(true);
                DeviceSettings.getInstance(activity).saveAutoConfigWalkthrough(true);
                DeviceSettings.getInstance(activity).setInternetBlockWalkthrough(true);
                DeviceSettings.getInstance(activity).saveInternetBlockWalkthrough(true);
                DeviceSettings.getInstance(activity).saveNavigationGwWalkthrough(true);

                AppState.isLoggedOut = false;
                AppState.isDualBand = false;

                if (AppState.featureInfo.getNewDeviceChecked() == 2201) {
                    new CheckL2DeviceTask().execute();
                } else {
                    // Does nothing if dbHelper has not been created yet (see clearUnauthorizedDb).
                    clearUnauthorizedDb();
                    jniCall.getDeviceManager().addAutoConfigApprove(0);
                    jniCall.sendData();
                }
            }
        });

        downloadRate = (TextView) rootView.findViewById(R.id.download_rate);
        uploadRate = (TextView) rootView.findViewById(R.id.upload_rate);
        downloadRateUnit = (TextView) rootView.findViewById(R.id.download_rate_unit);
        uploadRateUnit = (TextView) rootView.findViewById(R.id.upload_rate_unit);

        devicePager = (ViewPager) rootView.findViewById(R.id.device_pager);
        pageIndicator = (IconPageIndicator) rootView.findViewById(R.id.icon_indicator);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_progressbar);

        tabLayout = (LinearLayout) rootView.findViewById(R.id.my_network_tab_linearlayout);
        homeTab = (LinearLayout) rootView.findViewById(R.id.my_home_network_tab);
        homeTabTitle = (TextView) rootView.findViewById(R.id.my_home_network_tab_title);
        homeTabIcon = (ImageView) rootView.findViewById(R.id.my_home_network_tab_icon);
        homeTabLine = rootView.findViewById(R.id.my_home_network_tab_line);

        // The home tab starts in its selected colour, matching tabIndex 0 below.
        homeTabTitle.setTextColor(activity.getResources().getColor(R.color.color_17ffff));

        guestTab = (LinearLayout) rootView.findViewById(R.id.my_guest_network_tab);
        guestTabTitle = (TextView) rootView.findViewById(R.id.my_guest_network_tab_title);
        guestTabIcon = (ImageView) rootView.findViewById(R.id.my_guest_network_tab_icon);
        guestTabLine = rootView.findViewById(R.id.my_guest_network_tab_line);

        tabIndex = 0;

        homeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no guest devices the guest tab is hidden and the home tab is already drawn,
                // so the click changes nothing.
                if (guestDeviceCount > 0) {

                    homeTabTitle.setText(activity.getResources().getString(R.string.my_home_network_tab_home_network));
                    homeTabTitle.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
                    homeTabIcon.setImageResource(R.drawable.home_hometab_selected);
                    homeTabLine.setVisibility(View.VISIBLE);

                    guestTabTitle.setText(activity.getResources().getString(R.string.my_home_network_tab_guest_network));
                    guestTabTitle.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
                    guestTabIcon.setImageResource(R.drawable.home_guesttab_unselected);
                    guestTabLine.setVisibility(View.GONE);

                    tabIndex = 0;
                    // Rebuilds the pager from the current endDeviceList; no new load is started.
                    showHomeDevices(rootView);
                }
            }
        });

        guestTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                homeTabTitle.setText(activity.getResources().getString(R.string.my_home_network_tab_home_network));
                homeTabTitle.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
                homeTabIcon.setImageResource(R.drawable.home_hometab_unselected);
                homeTabLine.setVisibility(View.GONE);

                guestTabTitle.setText(activity.getResources().getString(R.string.my_home_network_tab_guest_network));
                guestTabTitle.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
                guestTabIcon.setImageResource(R.drawable.home_guesttab_selected);
                guestTabLine.setVisibility(View.VISIBLE);

                tabIndex = 1;
                // Draws guest devices from the list already loaded. The next timer load keeps this
                // tab because tabIndex is 1.
                showGuestDevices(rootView);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (deviceListTask != null) {
            // cancel(true) interrupts the background step, and AsyncTask then skips onPostExecute,
            // so a cancelled load makes no UI or navigation change.
            deviceListTask.cancel(true);
        }
        if (wanInfoTask != null) {
            wanInfoTask.cancel(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d(TAG, "on Destory View");
        if (noInternetDialog != null && noInternetDialog.isShowing()) {
            noInternetDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "on Pause");
        if (deviceListTask != null) {
            deviceListTask.cancel(true);
        }
        if (wanInfoTask != null) {
            wanInfoTask.cancel(true);
        }
        // A cancelled Timer cannot be scheduled again, so onResume and the no-internet OK button
        // each create new Timer objects.
        if (wanInfoTimer != null) {
            wanInfoTimer.cancel();
        }
        if (deviceTimer != null) {
            deviceTimer.cancel();
        }
        // The dialog holds the activity, so it is dismissed here rather than left open across the
        // pause.
        if (noInternetDialog != null && noInternetDialog.isShowing()) {
            noInternetDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Lets a link that is still down alert again after the user comes back to this screen.
        wanAlertShown = true;

        Log.d(TAG, "tab index = " + AppState.bandwidthLimit);

        AppState.wifiChannel = 0;

        // The device timer loads 1 second after this call. The WAN timer's first load comes about
        // 2 seconds after it, because of its extra handler delay.
        startDeviceListTimer();
        startWanInfoTimer();

        // Another screen sets isParentalOn; it is consumed here once, so the success toast shows a
        // single time.
        if (AppState.isParentalOn) {
            AppState.isParentalOn = false;
            Toast toast = Toast.makeText(getActivity(), activity.getResources().getString(R.string.add_device_successfully), Toast.LENGTH_LONG);
            View view = toast.getView();
            view.setBackgroundResource(R.color.popup_dialog_bg);
            toast.show();
        }
    }

    /**
     * onPreExecute runs on the UI thread. It sends an approve profile with action "1" for every
     * device in newDevices before the background step runs. The background step only turns on
     * Wi-Fi auto-config when it was off. onPostExecute then shows the auto-config dialog if it had
     * been off, or the apply dialog otherwise.
     */
    class ApplyWifiTask extends AsyncTask<Boolean, Void, Boolean> {

        /**
         * Filled once per task instance from newDevices as it is when the task starts.
         */
        ArrayList<WiFiAutoConfigApproveProfile> approveProfiles = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Boolean... params) {

            if (jniCall == null) {
                return false;
            }

            if (!autoConfigEnabled) {
                jniCall.getDeviceManager().addWiFiAutoConfigEnable(true);
                jniCall.sendData();
            }

            return true;
        }


        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
            // isBusy blocks the toolbar refresh until onPostExecute clears it.
            AppState.isBusy = true;

            for (int i = 0; i < newDevices.size(); i++) {

                WiFiAutoConfigApproveProfile profile = new WiFiAutoConfigApproveProfile();
                profile.setMac(newDevices.get(i).getMAC());
                profile.setAction("1");
                approveProfiles.add(profile);
            }

            Log.d(TAG, "Set WiFi Apply List Task ");

            jniCall.getDeviceManager().addAutoConfigApproveProfiles(approveProfiles);
            jniCall.sendData();
        }

        @Override
        protected void onPostExecute(Boolean status) {

            if (status) {

                progressBar.setVisibility(View.GONE);
                AppState.isBusy = false;

                Log.d(TAG, "my bundle package complete status = " + AppState.isUpgradeNeeded);

                // autoConfigEnabled still holds the value from the load, before the background
                // step turned auto-config on.
                if (!autoConfigEnabled) {
                    showAutoConfigDialog();
                } else {
                    showApplyDialog();
                }
            }
        }
    }

    /**
     * Reports as checked every device whose capability type equals "L2Device" exactly, with case
     * counted, and passes true with the list. LoadDevicesTask matches the same text without regard
     * to case. The background step only checks that jniCall exists.
     */
    class CheckL2DeviceTask extends AsyncTask<Boolean, Void, Boolean> {

        ArrayList<NewDeviceCheckedProfile> newDeviceProfiles = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Boolean... params) {

            if (jniCall == null) {
                return false;
            }

            return true;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
            AppState.isBusy = true;

            // Before the first device load endDeviceList is null, and nothing is sent.
            if (endDeviceList != null) {
                for (int i = 0; i < endDeviceList.size(); i++) {

                    if (endDeviceList.get(i).getCapabilityType().equals("L2Device")) {
                        NewDeviceCheckedProfile profile = new NewDeviceCheckedProfile();
                        profile.setMac(endDeviceList.get(i).getMAC());
                        newDeviceProfiles.add(profile);
                    }
                }

                jniCall.getDeviceManager().addNewDeviceCheckedProfiles(newDeviceProfiles, true);
                jniCall.sendData();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {

                progressBar.setVisibility(View.GONE);
                AppState.isBusy = false;
            }
        }
    }

    /**
     * Loads end devices in the background and tallies L2 devices, their neighbors, approval
     * candidates and guests into the shared lists. onPostExecute redraws the tabs and then chooses
     * one follow-up action. A result of false, which happens when jniCall is null,
     * AppState.isRouterReady is set, or the device list is null, navigates to flow selection
     * instead.
     */
    class LoadDevicesTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Timestamps for the elapsed-time print in onPostExecute only.
         */
        long startNanos;
        long endNanos;
        long elapsedNanos;

        /**
         * Ordinal given to each L2 device with neighbors, in list order, stored as its score.
         */
        int l2Count = 0;
        /**
         * Reset for each outer device, so it only records neighbors of the current one.
         */
        boolean hasNeighbor = false;
        int approvedCount = 0;
        boolean routerFlag = false;

        @Override
        protected Boolean doInBackground(String... params) {

            if (jniCall == null) {
                Log.d(TAG, "JNICall is null");
                return false;
            }

            AppState.isFirmwareUpdating = jniCall.getDeviceManager().isAutoConfigApproved();
            // While isRouterReady is true the load stops here with false, and onPostExecute
            // navigates to flow selection.
            if (AppState.isRouterReady) {
                return false;
            }

            endDeviceList = jniCall.getServerManager().getEndDevices();
            routerFlag = jniCall.getDeviceManager().isAutoConfigApproved();
            // Stored for ApplyWifiTask, which may start from onPostExecute.
            autoConfigEnabled = jniCall.getDeviceManager().isWiFiAutoConfigEnabled();

            if (endDeviceList != null) {
                for (int i = 0; i < endDeviceList.size(); i++) {

                    hasNeighbor = false;
                    // For each L2 device, the inner scan looks for devices whose neighbor MAC
                    // equals this device's MAC. Each match adds that device's MAC to the items and
                    // raises the rank, so the rank ends up as the neighbor count. Example: devices
                    // B and C both name L2 device A as neighbor, giving items [B, C] and rank 2.
                    // The scan is quadratic in the list size.
                    if (endDeviceList.get(i).getCapabilityType().equalsIgnoreCase("L2Device")) {

                        FeatureInfo l2Info = new FeatureInfo();
                        int l2Rank = 0;
                        for (int j = 0; j < endDeviceList.size(); j++) {

                            if (endDeviceList.get(i).getMAC().equals(endDeviceList.get(j).getNeighbor())) {

                                l2Rank++;
                                hasNeighbor = true;

                                l2Info.setLabel(endDeviceList.get(i).getUserDefineName());
                                l2Info.setTitle(endDeviceList.get(i).getMAC());
                                l2Info.getItems().add(endDeviceList.get(j).getMAC());
                                l2Info.setRank(l2Rank);
                            }
                        }

                        // Only approve values 0 and 1 make an L2 device a candidate; any other
                        // value leaves it out.
                        if (endDeviceList.get(i).getWiFiAutoConfigApprove() == 0 || endDeviceList.get(i).getWiFiAutoConfigApprove() == 1) {
                            approvedCount++;
                            unapprovedDevices.add(endDeviceList.get(i));
                        }

                        // The score counts from 1: the first L2 device with neighbors gets 1, the
                        // second gets 2, and so on.
                        if (hasNeighbor == true) {
                            l2Count++;
                            l2Info.setScore(l2Count);
                            l2Devices.add(l2Info);
                        }
                    }

                    // Guest membership is counted for every device, L2 or not.
                    if (endDeviceList.get(i).getGuestGroup() == 1) {
                        guestDeviceCount++;
                    }
                }

            } else {
                Log.d(TAG, "endDeviceList is null");
                return false;
            }

            return true;
        }

        /**
         * Runs on the UI thread before the background step. It clears the shared lists and
         * counters so a load never adds to the previous one's results.
         */
        protected void onPreExecute() {
            super.onPreExecute();

            AppState.isBusy = true;
            // Keeps the screen on until onPostExecute clears the flag, in both the success and the
            // failure case.
            AppState.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (refreshMenuItem != null) {
                refreshMenuItem.setEnabled(false);
            }

            l2Devices.clear();
            newDevices.clear();
            unapprovedDevices.clear();

            progressBar.setVisibility(View.VISIBLE);

            l2Count = 0;
            hasNeighbor = false;
            guestDeviceCount = 0;
            approvedCount = 0;
            // Hides the tabs during the load; onPostExecute shows them again in either outcome.
            tabLayout.setVisibility(View.GONE);

            startNanos = System.nanoTime();
        }

        protected void onPostExecute(Boolean result) {
            endNanos = System.nanoTime();
            elapsedNanos = endNanos - startNanos;
            System.out.println("Elapsed time in milliseconds: " + elapsedNanos / 1000000);

            if (result) {

                // An empty list leaves the pager as it was and only runs the cleanup at the end.
                if (endDeviceList != null && endDeviceList.size() > 0) {

                    if (guestDeviceCount > 0) {
                        if (tabIndex == 0) {
                            showHomeDevices(rootView);
                        } else {
                            showGuestDevices(rootView);
                        }

                        guestTab.setVisibility(View.VISIBLE);
                    } else {
                        // With no guests the view falls back to the home tab, hides the guest tab
                        // and gives the home tab its unselected look.
                        tabIndex = 0;
                        guestTab.setVisibility(View.GONE);

                        homeTabTitle.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
                        homeTabIcon.setImageResource(R.drawable.home_hometab_unselected);
                        homeTabLine.setVisibility(View.GONE);

                        if (tabIndex == 0) {
                            showHomeDevices(rootView);
                        } else {
                            showGuestDevices(rootView);
                        }
                    }

                    // The checks below are exclusive and run in this order. After a completed
                    // bundle (isUpgradeNeeded), the gateway dialog is shown once, guarded by
                    // isLoggedOut, and no device approval happens on that pass.
                    if (AppState.isUpgradeNeeded) {

                        if (!AppState.isLoggedOut) {
                            AppState.isLoggedOut = true;
                            showGatewaySettingDialog();
                        }

                    } else if (AppState.featureInfo.getNewDeviceChecked() == 2201) {

                        Log.d(TAG, "unauthorized device item array list size = " + unapprovedDevices.size());

                        for (int i = 0; i < unapprovedDevices.size(); i++) {

                            if (unapprovedDevices.get(i).getNewDeviceFlag() == 1) {
                                newDevices.add(unapprovedDevices.get(i));
                            }
                        }

                        if (newDevices.size() > 0) {
                            // isAirplaneMode is true while an approval dialog is open, set right
                            // after it shows and cleared by its buttons. This check stops the next
                            // 60-second load from opening a second dialog over it.
                            if (!AppState.isAirplaneMode) {
                                new ApplyWifiTask().execute();
                            }
                        }

                    } else if (AppState.featureInfo.getWiFiAutoCfgApprove() == 2101) {

                        Log.d(TAG, "Gateway Auto Config Enable = " + autoConfigEnabled);
                        // Order matters: queryUnauthorized needs dbHelper, and
                        // loadUnauthorizedFromDb reads the cursor that queryUnauthorized opens.
                        initDatabase();
                        queryUnauthorized();
                        loadUnauthorizedFromDb();

                        ArrayList<LabelHolder> newUnauthorized = new ArrayList<>();

                        // A MAC is new when no stored MAC matches it, ignoring case. Example:
                        // candidates [aa, bb, cc] and stored [AA, bb] give new [cc].
                        if (dbUnauthorized.size() > 0) {
                            Log.d(TAG, "fragment_nbg_start_installation compare db and un auth list");
                            ArrayList<LabelHolder> currentList = new ArrayList<>();

                            for (int i = 0; i < unapprovedDevices.size(); i++) {
                                LabelHolder profile = new LabelHolder();
                                profile.setLabel(unapprovedDevices.get(i).getMAC());
                                currentList.add(profile);
                            }

                            for (LabelHolder current : currentList) {
                                boolean isDuplicate = false;
                                for (LabelHolder target : dbUnauthorized) {

                                    if (current.getLabel().equalsIgnoreCase(target.getLabel())) {
                                        isDuplicate = true;
                                    }
                                }

                                if (!isDuplicate) {
                                    newUnauthorized.add(current);
                                }
                            }

                            Log.d(TAG, "found new unauthorized device size = " + newUnauthorized.size());

                            if (newUnauthorized.size() > 0) {

                                // These profiles carry only a MAC, which is all ApplyWifiTask and
                                // saveUnauthorizedDevices read.
                                for (int i = 0; i < newUnauthorized.size(); i++) {
                                    EndDeviceProfile profile = new EndDeviceProfile();
                                    profile.setMAC(newUnauthorized.get(i).getLabel());
                                    newDevices.add(profile);
                                }

                                ArrayList<NewDeviceCheckedProfile> newDeviceProfiles = new ArrayList<>();

                                for (int i = 0; i < newDevices.size(); i++) {

                                    NewDeviceCheckedProfile deviceProfile = new NewDeviceCheckedProfile();
                                    deviceProfile.setMac(newDevices.get(i).getMAC());
                                    newDeviceProfiles.add(deviceProfile);
                                }
                            }

                            if (newDevices.size() > 0) {
                                if (!AppState.isAirplaneMode) {
                                    new ApplyWifiTask().execute();
                                }
                            }

                        } else {

                            for (int i = 0; i < unapprovedDevices.size(); i++) {
                                newDevices.add(unapprovedDevices.get(i));
                            }

                            if (newDevices.size() > 0) {
                                if (!AppState.isAirplaneMode) {
                                    new ApplyWifiTask().execute();
                                }
                            }
                        }
                    }
                }

            } else {
                navigator.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
            }

            // Runs after either outcome, undoing the busy, progress, keep-screen-on and menu
            // changes from onPreExecute.
            tabLayout.setVisibility(View.VISIBLE);

            l2Count = 0;
            progressBar.setVisibility(View.GONE);
            AppState.isBusy = false;
            AppState.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (refreshMenuItem != null) {
                refreshMenuItem.setEnabled(true);
            }
        }
    }

    /**
     * Fetches WAN info in the background and redraws the internet area on the UI thread. A null
     * jniCall skips the redraw.
     */
    class LoadWanInfoTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            if (jniCall == null) {
                return false;
            }

            wanInfo = jniCall.getDeviceManager().getWanInfo2();
            return true;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(Boolean result) {
            if (result) {
                refreshWanStatus(rootView);
            }
        }
    }

    /**
     * Reports every MAC in newDevices as checked with the flag false. The apply dialog's buttons
     * start it when getNewDeviceChecked is 2201.
     */
    class CheckNewDeviceTask extends AsyncTask<Boolean, Void, Boolean> {

        ArrayList<NewDeviceCheckedProfile> newDeviceProfiles = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Boolean... params) {

            if (jniCall == null) {
                return false;
            }

            return true;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
            AppState.isBusy = true;

            for (int i = 0; i < newDevices.size(); i++) {

                NewDeviceCheckedProfile profile = new NewDeviceCheckedProfile();
                profile.setMac(newDevices.get(i).getMAC());
                newDeviceProfiles.add(profile);
            }

            // Sent from onPreExecute on the UI thread, before the background null check runs.
            jniCall.getDeviceManager().addNewDeviceCheckedProfiles(newDeviceProfiles, false);
            jniCall.sendData();
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {

                progressBar.setVisibility(View.GONE);
                AppState.isBusy = false;
            }
        }
    }

    private void setupToolbar() {

        if (toolbar != null) {

            // Only configured mode gets a working navigation icon; the other mode shows a
            // transparent one with no listener.
            if (AppState.isConfigured) {

                toolbar.setNavigationIcon(R.drawable.icon_navdrawer);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        DeviceSettings.getInstance(activity).loadNavigationGwWalkthrough();
                        Log.d(TAG, "status = " + DeviceSettings.getInstance(activity).isNavigationGwWalkthrough());

                        // The walkthrough flag sends the user to the drawer tutorial instead of
                        // opening the drawer.
                        if (DeviceSettings.getInstance(activity).isNavigationGwWalkthrough()) {
                            navigator.navigateTo(AppState.FragmentType.NAVIGATIONDRAWERTUTORIAL);
                        } else {
                            drawerLayout.openDrawer(Gravity.START);
                        }
                    }
                });

            } else {
                toolbar.setNavigationIcon(R.drawable.transparent);
            }

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    // Refresh is ignored while any task here has isBusy set, so refreshes can't
                    // overlap. The item is matched by the title text "Refresh".
                    if (!AppState.isBusy) {
                        if (menuItem.getTitle().equals("Refresh")) {

                            // Clearing the adapter blanks the pager until the new load redraws it.
                            devicePager.setAdapter(null);
                            deviceListTask = new LoadDevicesTask();
                            deviceListTask.execute();
                        }
                    }

                    return false;
                }
            });
        }
    }

    /**
     * The Handler is created on the calling thread, which is the UI thread from onResume or the
     * dialog button, so its runnables run on the main looper. The timer first fires after 1 second
     * and then every 5 seconds. Each tick posts a load after another 1 second, so loads land about
     * 2, 7, 12 seconds after the call.
     */
    private void startWanInfoTimer() {

        final Handler handler = new Handler();

        wanInfoTimerTask = new TimerTask() {

            public void run() {
                handler.postDelayed(new Runnable() {
                    public void run() {

                        // A load posted just before onPause cancelled the timer is dropped.
                        if (activity != null && isResumed()) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {

                                    try {
                                        wanInfoTask = new LoadWanInfoTask();
                                        wanInfoTask.execute();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }, 1000);

            }
        };

        wanInfoTimer = new Timer();
        wanInfoTimer.schedule(wanInfoTimerTask, 1000, 5000);
    }

    /**
     * Same pattern as the WAN timer, but posted without delay: the first load 1 second after the
     * call, then every 60 seconds. Unlike the WAN path it only checks that activity is set.
     */
    private void startDeviceListTimer() {

        final Handler handler = new Handler();

        deviceTimerTask = new TimerTask() {

            public void run() {
                handler.post(new Runnable() {
                    public void run() {

                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        deviceListTask = new LoadDevicesTask();
                                        deviceListTask.execute();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        };

        deviceTimer = new Timer();
        deviceTimer.schedule(deviceTimerTask, 1000, 60000);
    }

    /**
     * Expects wanInfo to be set, which LoadWanInfoTask does before calling this. The status text
     * sets the icon and whether the rate views show. Rates are RX and TX divided by 1024 twice and
     * multiplied by 8; that value picks the unit, and the text is then recomputed in that unit. A
     * status outside the four listed leaves the icon and visibility as they were.
     */
    private void refreshWanStatus(View rootView) {

        if (wanInfo.getWanStatus().equals("Enable")) {

            internetImage.setImageResource(R.drawable.home_speed);

            downloadRate.setVisibility(View.VISIBLE);
            downloadRateUnit.setVisibility(View.VISIBLE);
            uploadRate.setVisibility(View.VISIBLE);
            uploadRateUnit.setVisibility(View.VISIBLE);

            wanAlertShown = true;

        } else if (wanInfo.getWanStatus().equals("Disable") ||
                wanInfo.getWanStatus().equals("Down")) {

            internetImage.setImageResource(R.drawable.home_speed_disconnection);

            downloadRate.setVisibility(View.GONE);
            downloadRateUnit.setVisibility(View.GONE);
            uploadRate.setVisibility(View.GONE);
            uploadRateUnit.setVisibility(View.GONE);

            // Shows the dialog once per outage; the flag returns to true only on Enable or on
            // resume.
            if (wanAlertShown) {
                if (activity != null) {
                    showNoInternetDialog(activity.getResources().getString(R.string.internet_is_not_available));
                    wanAlertShown = false;
                }
            }

        } else if (wanInfo.getWanStatus().equals("LinkDown")) {

            internetImage.setImageResource(R.drawable.home_speed_disconnection);

            downloadRate.setVisibility(View.GONE);
            downloadRateUnit.setVisibility(View.GONE);
            uploadRate.setVisibility(View.GONE);
            uploadRateUnit.setVisibility(View.GONE);

            // This branch checks isAdded where the one above checks activity, before it reads
            // resources.
            if (isAdded()) {
                if (wanAlertShown) {
                    showNoInternetDialog(activity.getResources().getString(R.string.wan_cable_is_disconnect));
                    wanAlertShown = false;
                }
            }
        }

        // Example: a WanRX of 2,097,152 gives 2,097,152 / 1,048,576 × 8 = 16, which falls in the
        // Mbps range below.
        double dRate = wanInfo.getWanRX() / 1024.0 / 1024.0;
        dRate = dRate * 8;
        double uRate = wanInfo.getWanTX() / 1024.0 / 1024.0;
        uRate = uRate * 8;

        // US locale with at most three fraction digits, so 1.23456 shows as "1.235" and 1234.5 as
        // "1,234.5".
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        formatter.setMaximumFractionDigits(3);

        String dStr;
        String uStr;

        // If either rate is 10230 or more, both values and units keep their previous text.
        if (dRate >= 10230 || uRate >= 10230) {
            // Do nothing
        } else if (dRate >= 1023 || uRate >= 1023) {

            dRate = wanInfo.getWanRX() / 1024.0 / 1024.0 / 1024.0 * 8;
            uRate = wanInfo.getWanTX() / 1024.0 / 1024.0 / 1024.0 * 8;
            dStr = formatter.format(dRate);
            uStr = formatter.format(uRate);

            downloadRate.setText(dStr);
            uploadRate.setText(uStr);
            downloadRateUnit.setText("Gbps");
            uploadRateUnit.setText("Gbps");

        } else if ((dRate > 1 && dRate < 1024) || (uRate > 1 && uRate < 1024)) {

            downloadRateUnit.setText("Mbps");
            uploadRateUnit.setText("Mbps");

            dRate = wanInfo.getWanRX() / 1024.0 / 1024.0 * 8;
            uRate = wanInfo.getWanTX() / 1024.0 / 1024.0 * 8;
            dStr = formatter.format(dRate);
            uStr = formatter.format(uRate);

            downloadRate.setText(dStr);
            uploadRate.setText(uStr);

        } else if (dRate < 1 || uRate < 1) {
            dRate = wanInfo.getWanRX() / 1024.0 * 8;
            uRate = wanInfo.getWanTX() / 1024.0 * 8;
            dStr = formatter.format(dRate);
            uStr = formatter.format(uRate);

            downloadRate.setText(dStr);
            uploadRate.setText(uStr);
            downloadRateUnit.setText("Kbps");
            uploadRateUnit.setText("Kbps");
        }
    }

    /**
     * Cancels both timers so polling stops while the dialog is open; OK then starts new timers.
     * The dialog can't be cancelled, so OK is the only way to close it apart from onPause and
     * onDestroyView dismissing it.
     */
    private void showNoInternetDialog(String alert) {

        wanInfoTimer.cancel();

        if (deviceTimer != null) {
            deviceTimer.cancel();
        }

        try {
            noInternetBuilder = new AlertDialog.Builder(activity);
            noInternetBuilder.setCancelable(false);

            LayoutInflater inflater = activity.getLayoutInflater();
            View view = inflater.inflate(R.layout.alertdialog_my_network_no_internet, null);

            TextView description = (TextView) view.findViewById(R.id.description);
            TextView ok = (TextView) view.findViewById(R.id.ok);

            description.setText(alert);

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Keeps the same outage from alerting again when polling resumes; only an
                    // Enable status or a resume sets the flag back to true.
                    wanAlertShown = false;
                    noInternetDialog.dismiss();

                    startWanInfoTimer();
                    startDeviceListTimer();
                }
            });

            noInternetBuilder.setView(view);
            noInternetDialog = noInternetBuilder.create();
            noInternetDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the devices in guest group 0 into a local list and splits it into pages with subList
     * views of that list, which is not changed afterwards. Example: 15 devices give pages of 7, 7
     * and 1 on phone layouts, or 10 and 5 on tablet layouts. The adapter also receives the full
     * device list and l2Devices. The page indicator shows only when there is more than one page.
     */
    private void showHomeDevices(final View rootView) {
        ArrayList<List<EndDeviceProfile>> sections;
        List<EndDeviceProfile> endDeviceList2;
        endDeviceList2 = new ArrayList<EndDeviceProfile>();
        if (this.endDeviceList != null) {
            for (int i = 0; i < this.endDeviceList.size(); i++) {
                if (this.endDeviceList.get(i).getGuestGroup() == 0) {
                    endDeviceList2.add(this.endDeviceList.get(i));
                }
            }
        }

        // With no home devices, the pager loses its adapter and the indicator is hidden.
        if (endDeviceList2.size() > 0) {
            sections = new ArrayList<>();
            // Phone layouts show 7 devices per page, tablet layouts 10
            if (AppState.isConfigured) {
                for (int i = 0; i < endDeviceList2.size(); i += 7) {
                    sections.add(endDeviceList2.subList(i, Math.min(i + 7, endDeviceList2.size())));
                }
            } else {
                for (int i = 0; i < endDeviceList2.size(); i += 10) {
                    sections.add(endDeviceList2.subList(i, Math.min(i + 10, endDeviceList2.size())));
                }
            }

            if (AppState.isConfigured) {
                deviceAdapter = new DeviceItemsAdapter(this, phoneActivity, appContext, sections, this.endDeviceList, l2Devices);
            } else {
                deviceAdapter = new DeviceItemsAdapter(this, mainActivity, appContext, sections, this.endDeviceList, l2Devices);
            }
            if (deviceAdapter == null) {
                Log.d(TAG, "phone_adapter is null");
            } else {
                // The indicator is bound again on every redraw so it follows the new adapter's
                // page count.
                if (sections.size() > 0) {
                    devicePager.setAdapter(deviceAdapter);

                    if (sections.size() > 1) {
                        pageIndicator.setViewPager(devicePager);
                        pageIndicator.setVisibility(View.VISIBLE);
                        pageIndicator.notifyDataSetChanged();
                    } else if (sections.size() <= 1) {
                        pageIndicator.setViewPager(devicePager);
                        pageIndicator.setVisibility(View.GONE);
                        pageIndicator.notifyDataSetChanged();
                    }
                }
            }

        } else {

            devicePager.setAdapter(null);
            pageIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Same paging as showHomeDevices, applied to the devices in guest group 1. Each guest's name,
     * MAC and IP address is logged along the way.
     */
    private void showGuestDevices(final View rootView) {
        ArrayList<List<EndDeviceProfile>> sections;
        List<EndDeviceProfile> endDeviceList2;
        endDeviceList2 = new ArrayList<EndDeviceProfile>();
        if (this.endDeviceList != null) {
            for (int i = 0; i < this.endDeviceList.size(); i++) {
                if (this.endDeviceList.get(i).getGuestGroup() == 1) {
                    endDeviceList2.add(this.endDeviceList.get(i));
                    Log.d(TAG, "guest wifi group end device info = " + this.endDeviceList.get(i).getUserDefineName() + " --> " + this.endDeviceList.get(i).getMAC() + " --> " + this.endDeviceList.get(i).getIPAddress());
                }
            }
        }

        if (endDeviceList2.size() > 0) {
            sections = new ArrayList<>();
            // Phone layouts show 7 devices per page, tablet layouts 10
            if (AppState.isConfigured) {
                for (int i = 0; i < endDeviceList2.size(); i += 7) {
                    sections.add(endDeviceList2.subList(i, Math.min(i + 7, endDeviceList2.size())));
                }
            } else {
                for (int i = 0; i < endDeviceList2.size(); i += 10) {
                    sections.add(endDeviceList2.subList(i, Math.min(i + 10, endDeviceList2.size())));
                }
            }

            if (AppState.isConfigured) {
                deviceAdapter = new DeviceItemsAdapter(this, phoneActivity, appContext, sections, this.endDeviceList, l2Devices);
            } else {
                deviceAdapter = new DeviceItemsAdapter(this, mainActivity, appContext, sections, this.endDeviceList, l2Devices);
            }
            if (deviceAdapter == null) {
                Log.d(TAG, "phone_adapter is null");
            } else {
                if (sections.size() > 0) {
                    devicePager.setAdapter(deviceAdapter);

                    if (sections.size() > 1) {
                        pageIndicator.setViewPager(devicePager);
                        pageIndicator.setVisibility(View.VISIBLE);
                        pageIndicator.notifyDataSetChanged();
                    } else if (sections.size() <= 1) {
                        pageIndicator.setViewPager(devicePager);
                        pageIndicator.setVisibility(View.GONE);
                        pageIndicator.notifyDataSetChanged();
                    }
                }
            }

        } else {

            devicePager.setAdapter(null);
            pageIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Shown after ApplyWifiTask turned auto-config on. OK saves the offered MACs to the table, so
     * the 2101 path won't count them as new again, and then opens the add-device screen.
     */
    private void showAutoConfigDialog() {

        try {

            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);

            LayoutInflater inflater = activity.getLayoutInflater();
            View view = inflater.inflate(R.layout.alertdialog_auto_config_turn_on, null);

            TextView ok = (TextView) view.findViewById(R.id.ok);
            TextView description = (TextView) view.findViewById(R.id.description);

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    actionDialog.dismiss();

                    AppState.isAirplaneMode = false;
                    // ApplyWifiTask can also come from the 2201 path, which never creates
                    // dbHelper, so it is created here before saving.
                    initDatabase();
                    saveUnauthorizedDevices();
                    AppState.wifiChannel = 0;
                    navigator.navigateTo(AppState.FragmentType.ADDDEVICEFRAGMENT);
                }
            });

            dialogBuilder.setView(view);
            actionDialog = dialogBuilder.create();
            actionDialog.show();

            // Set after the dialog shows, so device loads skip ApplyWifiTask until a button clears
            // it.
            AppState.isAirplaneMode = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both buttons clear isAirplaneMode and then record the offered devices: CheckNewDeviceTask
     * under 2201, or the unauthorized table otherwise. Cancel then opens the add-device screen;
     * apply reloads this screen. The count shown is the size of unapprovedDevices, not newDevices.
     */
    private void showApplyDialog() {

        try {

            StringBuilder eMsg = new StringBuilder();

            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);

            LayoutInflater inflater = activity.getLayoutInflater();
            View view = inflater.inflate(R.layout.alertdialog_wifi_apply, null);

            TextView cancel = (TextView) view.findViewById(R.id.cancel);
            TextView apply = (TextView) view.findViewById(R.id.apply);

            TextView description = (TextView) view.findViewById(R.id.description);

            apply.setText(activity.getResources().getString(R.string.alertdialog_ok));
            cancel.setText(activity.getResources().getString(R.string.alertdialog_disable_apply_list));

            description.setText(String.format(activity.getResources().getString(R.string.number_of_apply_devices), unapprovedDevices.size()));

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    actionDialog.dismiss();

                    AppState.isAirplaneMode = false;

                    if (AppState.featureInfo.getNewDeviceChecked() == 2201) {
                        new CheckNewDeviceTask().execute();
                    } else {
                        // saveUnauthorizedDevices needs dbHelper, which the 2101 path of
                        // LoadDevicesTask creates before it starts ApplyWifiTask.
                        saveUnauthorizedDevices();
                    }

                    AppState.wifiChannel = 0;
                    navigator.navigateTo(AppState.FragmentType.ADDDEVICEFRAGMENT);
                }
            });

            apply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    actionDialog.dismiss();

                    AppState.isAirplaneMode = false;

                    if (AppState.featureInfo.getNewDeviceChecked() == 2201) {
                        new CheckNewDeviceTask().execute();
                    } else {
                        saveUnauthorizedDevices();
                    }
                    navigator.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
                }
            });

            dialogBuilder.setView(view);
            actionDialog = dialogBuilder.create();
            actionDialog.show();

            AppState.isAirplaneMode = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the helper once on first use and keeps it for later calls.
     */
    private void initDatabase() {
        if (dbHelper == null) {
            dbHelper = new UnauthorizedDbHelper(activity);
        }
    }

    /**
     * Must run before loadUnauthorizedFromDb. Each call closes the cursor before and opens a fresh
     * one positioned before the first row. startManagingCursor ties the cursor to the activity's
     * lifecycle.
     */
    private void queryUnauthorized() {
        if (unauthorizedCursor != null) {
            activity.stopManagingCursor(unauthorizedCursor);
            unauthorizedCursor.close();
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {"_id", "mac"};
        // Selects every row. loadUnauthorizedFromDb reads index 0 as _id and index 1 as mac, so it
        // depends on this column order.
        unauthorizedCursor = db.query("unauthorized", columns, null, null, null, null, null);
        activity.startManagingCursor(unauthorizedCursor);
    }

    /**
     * Inserts one row per entry in newDevices and does not check whether the MAC is already
     * stored.
     */
    private void saveUnauthorizedDevices() {

        for (int i = 0; i < newDevices.size(); i++) {
            LabelHolder labelHolder = new LabelHolder();
            labelHolder.setLabel(newDevices.get(i).getMAC());

            SQLiteDatabase sqL = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("mac", labelHolder.getLabel());
            sqL.insert("unauthorized", null, values);
        }
    }

    private void loadUnauthorizedFromDb() {

        dbUnauthorized.clear();

        // A fresh cursor starts before the first row, so this loop reads each row once. Calling it
        // again without a new query reads nothing more.
        while (unauthorizedCursor.moveToNext()) {
            int id = unauthorizedCursor.getInt(0);
            String label = unauthorizedCursor.getString(1);

            LabelHolder holder = new LabelHolder();
            holder.setLabel(label);
            dbUnauthorized.add(holder);
        }

        Log.d(TAG, "unauthorized flag list from db size = " + dbUnauthorized.size());

        for (int i = 0; i < dbUnauthorized.size(); i++) {
            Log.d(TAG, "db unauthorized device = " + dbUnauthorized.get(i).getLabel());
        }
    }

    /**
     * Does nothing until initDatabase has run. initDatabase runs in the auto-config approval
     * branch of LoadDevicesTask and before the auto-config dialog saves.
     */
    private void clearUnauthorizedDb() {
        if (dbHelper != null) {
            dbHelper.getWritableDatabase().delete("unauthorized", null, null);
        }
    }

    /**
     * LoadDevicesTask shows this once while isUpgradeNeeded is set, using isLoggedOut as the
     * guard. Both buttons set isLoggedOut back to false, so a later load can show it again while
     * isUpgradeNeeded stays true.
     */
    public void showGatewaySettingDialog() {

        try {

            View inflated = View.inflate(activity, R.layout.redirect_gateway_setting_dialog, null);

            TextView cancel = (TextView) inflated.findViewById(R.id.cancel);
            TextView ok = (TextView) inflated.findViewById(R.id.ok);

            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setView(inflated);

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    actionDialog.dismiss();
                    AppState.isLoggedOut = false;

                    // The configured mode clears the bundle flag and opens gateway settings. The
                    // other mode opens gateway info and leaves the flag for it to consume.
                    if (AppState.isConfigured) {
                        AppState.isUpgradeNeeded = false;
                        phoneActivity.highlightGatewayInfo();
                        navigator.navigateTo(AppState.FragmentType.GATEWAYSETTINGFRAGMENT);
                    } else {
                        mainActivity.highlightGatewayInfo();
                        navigator.navigateTo(AppState.FragmentType.GATEWAYINFOFRAGMENT);
                    }
                }
            });

            // Cancel clears the flag in both modes and reloads the home network screen.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AppState.isLoggedOut = false;
                    AppState.isUpgradeNeeded = false;

                    actionDialog.dismiss();
                    navigator.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
                }
            });

            actionDialog = dialogBuilder.create();
            actionDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

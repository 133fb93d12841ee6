/*
 * Shows the end devices whose capability type is "L2Device" in a checkbox list, and sends one
 * approve or reject entry per listed device to the controller. onAttach takes the controller,
 * toolbar and drawer from the host activity according to AppState.isConfigured. onCreateView reads
 * the caller's arguments, copies AppState.wifiChannel into calledStack and starts a SearchTask.
 * SearchTask fetches and filters devices off the UI thread under a 60-second CountDownTimer, then
 * installs a DeviceListAdapter whose getView records each row's holder in viewHolders. ApproveTask
 * reads those holders to build the approve entries, sends them and navigates home, while
 * AppState.isFirstRun marks either task as running and blocks the toolbar refresh.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.telvetor.android.jni.model.EndDeviceProfile;
import com.telvetor.android.jni.model.WiFiAutoConfigApproveProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.util.ArrayList;

public class AddDeviceFragment extends Fragment {

    public static final String TAG = AddDeviceFragment.class.getSimpleName();

    private Toolbar toolbar;
    private ListView devicesList;
    private ProgressBar progressBar;
    private ImageView loadingImage;
    private Button addButton, cancelButton;
    private TextView loadingText, waitText, loadingIndicator, notificationText, addRetry, refreshDescription;
    private ImageView detectIcon, notificationIcon;
    private RippleView addRipple, cancelRipple, retryRipple;

    /**
     * Created in onAttach with the chosen controller, started in onResume and stopped in onPause,
     * so it runs only while the fragment is resumed.
     */
    private QueryScheduler onboarding;
    private MenuItem refreshMenuItem;
    private CountDownTimer countDownTimer;

    /**
     * host and navigator are the same activity cast to two interfaces; navigator receives every
     * navigation request made in this class.
     */
    private ValueSelectListener host;
    private DeviceProfileListener navigator;

    /**
     * Filled by DeviceListAdapter.getView and searched by row position in ApproveTask.
     */
    private ArrayList<DeviceViewHolder> viewHolders = new ArrayList<DeviceViewHolder>();
    /**
     * Holder most recently built by getView; each one is also appended to viewHolders, which is
     * what ApproveTask reads.
     */
    private DeviceViewHolder viewHolder;
    private ControllerRegistry deviceManager;
    private DrawerLayout drawerLayout;
    private Activity activity;

    /**
     * Raw result of the last getEndDevices call, written on the SearchTask worker thread; null
     * until a search returns a list.
     */
    private ArrayList<EndDeviceProfile> foundDevices;
    /**
     * Replaced by the "device_profile" argument when entered with wifiChannel 2 and handed back
     * through navigator.updateDevice on leaving; otherwise it stays a new empty profile.
     */
    private EndDeviceProfile profile = new EndDeviceProfile();
    /**
     * Comes from the "device_list" argument and is not changed here, only logged and passed back
     * through updateDevice.
     */
    private ArrayList<EndDeviceProfile> allDevices = new ArrayList<EndDeviceProfile>();
    /**
     * Filtered devices from the last search; the same list object becomes the adapter's backing
     * data and the index space that isRowChecked works in.
     */
    private ArrayList<EndDeviceProfile> l2Devices = new ArrayList<EndDeviceProfile>();
    private SearchTask searchTask;
    /**
     * Which screen opened this one, copied from AppState.wifiChannel in onCreateView: 0 leads to
     * the home network screen or the drawer, 1 back to gateway info, and 2 back to the device
     * whose data came in the arguments.
     */
    private int calledStack = 0;
    private int devicePosition, deviceType;

    /**
     * Chooses the navigation icon and its click action from AppState.isConfigured and calledStack,
     * then installs the refresh menu handler; does nothing when onAttach got a null toolbar from
     * the activity.
     */
    private void setupToolbar() {

        if (toolbar==null) {
            return;
        }

        if (AppState.isConfigured) {

            // Configured mode: 0 opens the drawer taken from PhoneMainActivity, 1 returns to
            // gateway info, 2 returns the incoming device data; any other value leaves the current
            // icon and listener in place.
            switch (calledStack) {

                case 0:
                    toolbar.setNavigationIcon(R.drawable.icon_navdrawer);
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            drawerLayout.openDrawer(Gravity.START);
                        }
                    });
                    break;

                case 1:  // enter from gateway info
                    toolbar.setNavigationIcon(R.drawable.icon_back);
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            navigator.navigateTo(AppState.FragmentType.GATEWAYINFOFRAGMENT);
                        }
                    });
                    break;

                case 2:
                    toolbar.setNavigationIcon(R.drawable.icon_back);
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Reset before leaving so that the next onCreateView neither reads
                            // device arguments again nor sets calledStack to 2.
                            AppState.wifiChannel = 0;
                            navigator.updateDevice(profile, devicePosition, allDevices);
                        }
                    });
                    break;

                default:
                    break;

            }

        }

        else {

            // In unconfigured mode onAttach leaves drawerLayout null, so case 0 shows a
            // transparent icon whose click does nothing, and there is no case 2.
            switch (calledStack) {

                case 0:
                    toolbar.setNavigationIcon(R.drawable.transparent);
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                        }
                    });
                    break;

                case 1:  // enter from gateway info
                    toolbar.setNavigationIcon(R.drawable.icon_back);
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Navigate back to gateway info
                            navigator.navigateTo(AppState.FragmentType.GATEWAYINFOFRAGMENT);
                        }
                    });
                    break;

                default:
                    break;

            }

        }

        // Refresh is ignored while isFirstRun is set by a running search or approval; otherwise it
        // detaches the adapter, empties both device lists and starts a new SearchTask.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (AppState.isFirstRun) {
                    return false;
                }
                // The adapter shares l2Devices and sized its icon list when it was built, so it is
                // detached before that list is cleared and refilled.
                devicesList.setAdapter(null);
                if (foundDevices != null) {
                    foundDevices.clear();
                }
                if (l2Devices != null) {
                    l2Devices.clear();
                }
                if (!AppState.isFirstRun) {
                    searchTask = new SearchTask();
                    searchTask.execute();
                }
                return false;
            }
        });

    }

    /**
     * Same mapping as the cancel button, with any unknown calledStack falling back to the home
     * network screen; case 2 resets wifiChannel and returns the argument data through
     * updateDevice.
     */
    public void navigateBack() {
        Log.d(TAG, "mAddDeviceCalledStack = " + calledStack);
        switch (calledStack) {
            case 0:
                navigator.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
                break;

            case 1:  // enter from gateway info
                navigator.navigateTo(AppState.FragmentType.GATEWAYINFOFRAGMENT);
                break;

            case 2:
                AppState.wifiChannel = 0;
                navigator.updateDevice(profile, devicePosition, allDevices);
                break;

            default:
                navigator.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
                break;

        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
        // The host activity must implement both ValueSelectListener and DeviceProfileListener;
        // either cast throws ClassCastException otherwise.
        host = (ValueSelectListener) activity;
        navigator = (DeviceProfileListener) activity;

        // Configured mode takes the controller, toolbar and drawer from PhoneMainActivity;
        // otherwise they come from MainActivity and drawerLayout stays null.
        if (AppState.isConfigured) {
            deviceManager = PhoneMainActivity.getDataManager();
            toolbar = PhoneMainActivity.getToolbar();
            drawerLayout = PhoneMainActivity.getDrawerLayout();
        }
        else {
            deviceManager = MainActivity.getGatewayManager();
            toolbar = MainActivity.getToolbar();
        }

        // Built here because it needs both the activity and the controller chosen above; onResume
        // starts it later.
        onboarding = new QueryScheduler(activity, deviceManager);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add this line in order for this fragment to handle menu events.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_refresh, menu);
        // Takes the first item of menu_refresh as the refresh action. It starts disabled and is
        // enabled when a SearchTask finishes or times out.
        refreshMenuItem = menu.getItem(0);
        refreshMenuItem.setEnabled(false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_device, container, false);

        // calledStack still holds its earlier value here (0 on a new instance), because it is
        // assigned further down; onResume calls setupToolbar again once it is set.
        setupToolbar();

        Bundle bundle = getArguments();

        // Device arguments are read only when the caller set wifiChannel to 2, and the bundle must
        // then hold "device_profile", "device_position", "device_type" and "device_list", since
        // profile and allDevices are dereferenced right away.
        if (AppState.wifiChannel == 2) {
            profile = (EndDeviceProfile) bundle.getSerializable("device_profile");
            devicePosition = bundle.getInt("device_position");
            deviceType = bundle.getInt("device_type");
            allDevices = (ArrayList<EndDeviceProfile>) bundle.getSerializable("device_list");
            Log.d(TAG, "Device Profile = " + profile.getName());
            Log.d(TAG, "Device Position = " + devicePosition);
            Log.d(TAG, "Device Type = " + deviceType);
            Log.d(TAG, "All end device size = " + allDevices.size());
        }

        calledStack = AppState.wifiChannel;

        devicesList = (ListView) rootView.findViewById(R.id.add_devices_list);
        progressBar = (ProgressBar) rootView.findViewById(R.id.add_device_loading_progressbar);
        loadingText = (TextView) rootView.findViewById(R.id.add_device_loading_progressbar_text);
        loadingIndicator = (TextView) rootView.findViewById(R.id.add_device_loading_progressbar_indicator);
        notificationText = (TextView) rootView.findViewById(R.id.add_device_notification);
        notificationIcon = (ImageView) rootView.findViewById(R.id.add_device_notification_icon);
        retryRipple = (RippleView) rootView.findViewById(R.id.add_device_refresh_ripple);
        refreshDescription = (TextView) rootView.findViewById(R.id.add_device_refresh_description);
        addRetry = (TextView) rootView.findViewById(R.id.add_device_refresh_retry);
        detectIcon = (ImageView) rootView.findViewById(R.id.add_device_dectet_icon);
        loadingImage = (ImageView) rootView.findViewById(R.id.add_device_loading_image);
        waitText = (TextView) rootView.findViewById(R.id.add_device_wait_text);
        addButton = (Button) rootView.findViewById(R.id.add_device_add);
        cancelButton = (Button) rootView.findViewById(R.id.add_device_canecl);
        addRipple = (RippleView) rootView.findViewById(R.id.add_device_add_ripple);
        cancelRipple = (RippleView) rootView.findViewById(R.id.add_device_canecl_ripple);

        // Retry clears the old results and starts a new search; its ripple is shown only after a
        // search ends or times out, and is hidden again when the next one starts.
        retryRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                devicesList.setAdapter(null);
                if (foundDevices != null) {
                    foundDevices.clear();
                }
                l2Devices.clear();
                searchTask = new SearchTask();
                searchTask.execute();
            }
        });

        // Sends approvals for the listed devices; the sending itself happens in
        // ApproveTask.onPreExecute on the UI thread.
        addRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {  // Onboarding
                progressBar.setVisibility(View.VISIBLE);
                new ApproveTask().execute();
            }
        });

        // Leaves without sending anything, following the same calledStack mapping as navigateBack.
        cancelRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                Log.d(TAG, "mAddDeviceCalledStack = " + calledStack);
                switch (calledStack) {
                    case 0:
                        navigator.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
                        break;

                    case 1:  // enter from gateway info
                        navigator.navigateTo(AppState.FragmentType.GATEWAYINFOFRAGMENT);
                        break;

                    case 2:
                        AppState.wifiChannel = 0;
                        navigator.updateDevice(profile, devicePosition, allDevices);
                        break;

                    default:
                        navigator.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
                        break;
                }
            }
        });

        searchTask = new SearchTask();
        searchTask.execute();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView, so this call sees the calledStack set there and installs the
        // matching navigation icon.
        setupToolbar();
        onboarding.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the start in onResume.
        onboarding.stop();
    }

    /**
     * Loads the device list: onPreExecute switches the screen to its searching state and starts a
     * timeout, doInBackground fetches and filters, and onPostExecute shows either the list or the
     * retry state. Each run appends to l2Devices, so every caller empties it first.
     */
    class SearchTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Marks a run in progress; the refresh handler ignores clicks until onPostExecute or
            // the timer's onFinish clears it.
            AppState.isFirstRun = true;

            loadingImage.setImageResource(R.drawable.search_device);
            addButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            notificationText.setVisibility(View.GONE);
            notificationIcon.setVisibility(View.GONE);
            loadingText.setVisibility(View.VISIBLE);
            waitText.setVisibility(View.VISIBLE);
            detectIcon.setVisibility(View.VISIBLE);
            retryRipple.setVisibility(View.GONE);
            refreshDescription.setVisibility(View.GONE);
            addRetry.setVisibility(View.GONE);

            // Timeout of 60 seconds with a tick every second; the ticks animate loadingIndicator
            // and onFinish aborts a search that is still running.
            countDownTimer = new CountDownTimer(60000, 1000) {

                @Override
                public void onFinish() {
                    // cancel(true) interrupts the worker, so a pending sleep ends early and
                    // onPostExecute is not called; this callback therefore restores the retry
                    // state and the refresh item itself.
                    searchTask.cancel(true);
                    loadingText.setVisibility(View.GONE);
                    waitText.setVisibility(View.GONE);
                    detectIcon.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    loadingIndicator.setVisibility(View.GONE);
                    AppState.isFirstRun = false;
                    loadingImage.setImageResource(R.drawable.retry_device);
                    retryRipple.setVisibility(View.VISIBLE);
                    refreshDescription.setVisibility(View.VISIBLE);
                    addRetry.setVisibility(View.VISIBLE);
                    refreshMenuItem.setEnabled(true);
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    Log.d(TAG, "count down = " + millisUntilFinished / 1000);
                    // Cycles every four seconds as the whole seconds left count down: 59 % 4 = 3
                    // shows no dots, 58 shows one, 57 two and 56 three, and 55 starts over with
                    // none.
                    switch ((int) (millisUntilFinished / 1000) % 4) {
                        case 0:
                            loadingIndicator.setText("...");
                            break;

                        case 1:
                            loadingIndicator.setText("..");
                            break;

                        case 2:
                            loadingIndicator.setText(".");
                            break;

                        case 3:
                            loadingIndicator.setText("");
                            break;
                    }
                }
            }.start();

            progressBar.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.VISIBLE);

        }

        /**
         * Returns false only when there is no controller. A null device list still returns true
         * and leaves l2Devices empty, which onPostExecute shows as the retry state.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            if (deviceManager != null) {

                foundDevices = deviceManager.getServerManager().getEndDevices();
                if (foundDevices != null) {
                    for (int i=0; i<foundDevices.size(); i++) {
                        // Case-insensitive, so "l2device" matches too; devices with any other
                        // capability type stay out of the list.
                        if (foundDevices.get(i).getCapabilityType().equalsIgnoreCase("L2Device")) {
                            l2Devices.add(foundDevices.get(i));
                        }
                    }
                    try {
                        // Holds the search for three seconds after a non-null result; the timer's
                        // cancel(true) can cut this short, and the interruption is only printed.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                return true;
            }

            else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d(TAG, "SearchTask onPostExecute");
            if (result) {
                // Stops the timeout so that its onFinish cannot replace the finished result with
                // the retry state.
                countDownTimer.cancel();
                // With devices found, the notification and the add and cancel buttons appear; with
                // none, the retry controls and retry image appear. In both cases the list is
                // installed below, empty or not.
                if (l2Devices.size() > 0) {
                    String numberOfAppleDevices = activity.getResources().getString(R.string.add_device_number_of_apply_devices);
                    notificationText.setText(numberOfAppleDevices);
                    notificationText.setVisibility(View.VISIBLE);
                    notificationIcon.setVisibility(View.VISIBLE);
                    addButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    for (int i=0; i<l2Devices.size(); i++) {
                        Log.d(TAG, "device name = " + l2Devices.get(i).getUserDefineName()
                                + "-->" + l2Devices.get(i).getMAC()
                                + "-->" + l2Devices.get(i).getNeighbor() + "-->"
                                + l2Devices.get(i).getHostType() + "-->"
                                + l2Devices.get(i).getIPAddress() + "-->"
                                + l2Devices.get(i).getCapabilityType() + "-->"
                                + l2Devices.get(i).getConnectionType());
                    }
                }

                else {

                    loadingImage.setImageResource(R.drawable.retry_device);
                    retryRipple.setVisibility(View.VISIBLE);
                    refreshDescription.setVisibility(View.VISIBLE);
                    addRetry.setVisibility(View.VISIBLE);
                    notificationText.setVisibility(View.GONE);
                    notificationIcon.setVisibility(View.GONE);
                    addButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                }

                loadingText.setVisibility(View.GONE);
                waitText.setVisibility(View.GONE);
                detectIcon.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.GONE);
                // Holders from the previous adapter carry positions into the old list, so they are
                // dropped before the new adapter starts adding its own.
                viewHolders.clear();
                DeviceListAdapter devicesAdapter = new DeviceListAdapter(activity, l2Devices);
                devicesList.setAdapter(devicesAdapter);

                // Both branches show the add ripple; AppState.isDeviceFound only decides whether
                // the list view is enabled.
                if (AppState.isDeviceFound) {
                    devicesList.setEnabled(true);
                    addRipple.setVisibility(View.VISIBLE);
                }
                else {
                    devicesList.setEnabled(false);
                    addRipple.setVisibility(View.VISIBLE);
                }
            }
            else {
                Log.d(TAG, "JNICALL NULL");
                countDownTimer.cancel();
                retryRipple.setVisibility(View.VISIBLE);
                refreshDescription.setVisibility(View.VISIBLE);
                addRetry.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                waitText.setVisibility(View.GONE);
                detectIcon.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.GONE);
            }
            // Reached on both result branches: ends the busy state and re-enables refresh and the
            // add and cancel buttons, which ApproveTask disables.
            AppState.isFirstRun = false;
            refreshMenuItem.setEnabled(true);
            addButton.setEnabled(true);
            cancelButton.setEnabled(true);
        }
    }

    /**
     * Builds the approve list from the row checkboxes and sends it in onPreExecute; doInBackground
     * only reports whether a controller exists, and a true result navigates home.
     */
    class ApproveTask extends AsyncTask<Boolean, Integer, Boolean> {

        /**
         * Filled once per run with one entry per device in l2Devices, in list order.
         */
        ArrayList<WiFiAutoConfigApproveProfile> approveProfiles = new ArrayList<WiFiAutoConfigApproveProfile>();

        /**
         * Example: with holders for positions [0, 1, 0], position 0 reads the checkbox of the
         * third holder, while a never-drawn position 3 whose device has approve value 2 counts as
         * checked.
         */
        private boolean isRowChecked(int position) {
            for (int j = viewHolders.size() - 1; j >= 0; j--) {
                if (viewHolders.get(j).position == position) {
                    return viewHolders.get(j).itemCheckBox.isChecked();
                }
            }
            return l2Devices.get(position).getWiFiAutoConfigApprove() != 0;
        }

        /**
         * Runs on the UI thread before any background work, so the controller is filled and
         * sendData is called here; isFirstRun set below blocks the refresh menu until
         * onPostExecute clears it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            addButton.setEnabled(false);
            cancelButton.setEnabled(false);
            AppState.isFirstRun = true;
            for (int i = 0; i < l2Devices.size(); i++) {
                // The newest holder whose position is i is read as the row for l2Devices.get(i);
                // a row never drawn uses the device's approve value. viewHolders is cleared only
                // when a new adapter is set, and getView appends one holder per call.
                Log.d(TAG, "Check Box Status = " + isRowChecked(i));
                if (isRowChecked(i)) {
                    WiFiAutoConfigApproveProfile profile = new WiFiAutoConfigApproveProfile();
                    profile.setMac(l2Devices.get(i).getMAC());
                    // Checked rows get action "1" and unchecked rows get "0" below, so every
                    // device is reported either way.
                    profile.setAction("1");
                    approveProfiles.add(profile);
                } else {
                    WiFiAutoConfigApproveProfile profile = new WiFiAutoConfigApproveProfile();
                    profile.setMac(l2Devices.get(i).getMAC());
                    profile.setAction("0");
                    approveProfiles.add(profile);
                }
            }
            // Sent once, after the loop, with one entry per listed device and the approve state.
            deviceManager.getDeviceManager().addAutoConfigApproveProfiles(approveProfiles);
            deviceManager.getDeviceManager().addAutoConfigApprove(1);
            deviceManager.sendData();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            if (deviceManager != null) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On a false result nothing here runs, so the progress bar stays shown and isFirstRun
            // stays set; on true, isFirmwareUpdating is set before the home network screen opens.
            if (result) {
                AppState.isFirmwareUpdating = true;
                progressBar.setVisibility(View.GONE);
                AppState.isFirstRun = false;
                navigator.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
            }
        }

    }

    /**
     * Views of one list row, looked up once per inflated row; position is set by getView and
     * matched by isRowChecked.
     */
    public class DeviceViewHolder {

        int position;
        LinearLayout itemLayout;
        TextView modelText, macText;
        ImageView itemIcon, itemIconBackground;
        CheckBox itemCheckBox;

        public DeviceViewHolder(View rootView) {
            itemLayout = (LinearLayout) rootView.findViewById(R.id.add_device_item_layout);
            modelText = (TextView) rootView.findViewById(R.id.add_device_item_model);
            macText = (TextView) rootView.findViewById(R.id.add_device_item_mac);
            itemIcon = (ImageView) rootView.findViewById(R.id.add_device_item_image);
            itemIconBackground = (ImageView) rootView.findViewById(R.id.add_device_item_image_bg);
            itemCheckBox = (CheckBox) rootView.findViewById(R.id.add_device_item_checkbox);
        }

    }

    /**
     * Adapter over the shared l2Devices list. Icons are resolved per device in the constructor and
     * getView reads them by position, so the list must not grow while this adapter is attached.
     */
    public class DeviceListAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<Integer> iconIds = new ArrayList<Integer>();
        private ArrayList<Integer> statusIconIds = new ArrayList<Integer>();
        private ArrayList<EndDeviceProfile> devices = new ArrayList<EndDeviceProfile>();

        public DeviceListAdapter(Context context, ArrayList<EndDeviceProfile> devices) {

            this.context = context;
            this.devices = devices;

            iconIds.clear();

            for (int i=0; i<this.devices.size(); i++){
                int iconId;
                // Host types 1 to 12 each pick their own icon and any other value, such as 0 or
                // 13, gets the PC icon, so iconIds holds exactly one entry per device at the
                // device's index.
                switch (this.devices.get(i).getHostType()) {
                    case 1: // PC
                        iconId = R.drawable.home_device_pc;
                        iconIds.add(iconId);
                        break;

                    case 2: // Notebook
                        iconId = R.drawable.home_device_nb;
                        iconIds.add(iconId);
                        break;

                    case 3: // Access Point
                        iconId = R.drawable.home_device_ap;
                        iconIds.add(iconId);
                        break;

                    case 4: // Network Storage
                        iconId = R.drawable.home_device_nas;
                        iconIds.add(iconId);
                        break;

                    case 5:
                        iconId = R.drawable.home_device_pla;
                        iconIds.add(iconId);
                        break;

                    case 6: // Range Extender
                        iconId = R.drawable.home_device_repeater;
                        iconIds.add(iconId);
                        break;

                    case 7: // Smart Phone
                        iconId = R.drawable.home_device_smartphone;
                        iconIds.add(iconId);
                        break;

                    case 8: // Others
                        iconId = R.drawable.home_device_others;
                        iconIds.add(iconId);
                        break;

                    case 9: // Pad
                        iconId = R.drawable.home_device_pad;
                        iconIds.add(iconId);
                        break;

                    case 10: // Router - Gateway
                        iconId = R.drawable.home_device_router;
                        iconIds.add(iconId);
                        break;

                    case 11: // Watch
                        iconId = R.drawable.home_device_watch;
                        iconIds.add(iconId);
                        break;

                    case 12: // Game
                        iconId = R.drawable.home_device_game;
                        iconIds.add(iconId);
                        break;

                    default:
                        iconId = R.drawable.home_device_pc;
                        iconIds.add(iconId);
                        break;
                }

                statusIconIds.add(R.drawable.start);

            }

        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they carry no meaning across a rebuilt list.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call without reusing convertView, so each call also
            // creates a fresh holder.
            View rootView = inflater.inflate(R.layout.adapter_add_device_item, null);

            viewHolder = new DeviceViewHolder(rootView);

            viewHolder.itemLayout.setTag(Integer.valueOf(position));
            viewHolder.itemIcon.setImageResource(iconIds.get(position));
            viewHolder.modelText.setText(devices.get(position).getName());
            viewHolder.macText.setText("(" + devices.get(position).getMAC() + ")");

            // The box starts checked for any non-zero approve value; later changes live only in
            // the checkbox, which ApproveTask reads back through viewHolders.
            if (devices.get(position).getWiFiAutoConfigApprove() == 0){
                viewHolder.itemCheckBox.setChecked(false);
            }
            else {
                viewHolder.itemCheckBox.setChecked(true);
            }

            viewHolder.itemCheckBox.setTag(position);
            // Key that isRowChecked uses to tie this holder back to l2Devices.get(position).
            viewHolder.position = position;
            rootView.setTag(Integer.valueOf(position));
            // Appended on every call, including redraws of a row already shown, which is why
            // isRowChecked takes the newest match.
            viewHolders.add(viewHolder);

            return rootView;

        }

    }

}

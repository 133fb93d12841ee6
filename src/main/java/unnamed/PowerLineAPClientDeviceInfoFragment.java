/*
 * Shows details for one end device handed over by the previous screen. When the feature info
 * reports flow info 302, it also polls every five seconds to refresh that device's download and
 * upload rates. onAttach picks the data source and the activity's toolbar by AppState.isConfigured
 * and builds a QueryScheduler. onCreateView reads the device, its position and the full list from
 * the arguments, then fills in the name, image, link rate and MAC. onResume rebinds views,
 * reinstalls toolbar listeners and starts the timer and scheduler, and onPause stops both. Each
 * poll runs a RefreshDeviceTask that finds the device by MAC and reformats the rates, while
 * AppState.isFirstRun marks a refresh in progress and blocks toolbar back and Edit.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvetor.android.jni.model.EndDeviceProfile;
import com.telvetor.android.jni.model.ParentalControlProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class PowerLineAPClientDeviceInfoFragment extends Fragment {
    private static JoinPoint.StaticPart onResumeJoinPoint;

    static {
        // onResumeJoinPoint and the later join point fields have no initializers, so what
        // initJoinPoints assigns during class initialization stays in place.
        initJoinPoints();
    }

    private static JoinPoint.StaticPart onBackPressedJoinPoint;
    private static JoinPoint.StaticPart navigationClickJoinPoint;
    private static JoinPoint.StaticPart menuItemClickJoinPoint;


    /***********
     * private section
     ****************/
    public static final String TAG = PowerLineAPClientDeviceInfoFragment.class.getSimpleName();

    /**
     * Taken from PhoneMainActivity or MainActivity in onAttach. A null value makes each refresh
     * return false without touching the display.
     */
    private ControllerRegistry profileManager;
    private DeviceProfileListener listener;
    private QueryScheduler profileHelper;

    /**
     * Replaced in onCreateView by the profile from the arguments, then by the matching entry of
     * each successful refresh. The rate display and the Edit action read whichever instance is
     * current.
     */
    private EndDeviceProfile deviceProfile = new EndDeviceProfile();
    private ArrayList<EndDeviceProfile> deviceList = new ArrayList<EndDeviceProfile>();

    private Toolbar toolbar;
    private MenuItem menuItem;

    /**
     * fragment layout
     **/
    private View rootView;

    private LinearLayout allInfoLayout;
    private LinearLayout deviceInfoLayout;
    private LinearLayout deviceDetailLayout;
    private LinearLayout deviceNameLayout;
    private LinearLayout ipLayout;
    private LinearLayout macLayout;
    private LinearLayout linkRateLayout;
    private LinearLayout extraViewLayout;
    private LinearLayout downloadLayout;
    private LinearLayout uploadLayout;
    private RelativeLayout deviceImageLayout;

    private RelativeLayout allInfoRelativeLayout;

    private ImageView deviceImage;


    private TextView deviceNameText;
    private TextView macText;
    private TextView dlRateText;
    private TextView ulRateText;
    private TextView dlUnitText;
    private TextView ulUnitText;




    /**
     * Position and zero-based host type index, forwarded with the profile and list to removeDevice
     * when Edit is chosen.
     */
    private int devicePosition;
    private int hostTypeIndex;

    /**
     * ap info
     **/
    private TextView linkRateText;
    private Bundle arguments;

    private ProgressBar loadingBar;

    private RefreshDeviceTask refreshTask;

    /**
     * Created in startRefreshTimer, then cancelled and cleared in onPause, so a new timer is made
     * on every resume.
     */
    private Timer refreshTimer;
    private TimerTask refreshTimerTask;

    private Activity activity;
    ArrayList<ParentalControlProfile> parentalProfiles = new ArrayList<ParentalControlProfile>();
    ArrayList<ParentalControlProfile> parentalProfilesBackup = new ArrayList<ParentalControlProfile>();


    // Static join point descriptors passed to the tracing aspect.
    private static void initJoinPoints() {
        // One Factory, keyed by this file and class, builds each descriptor from the method kind,
        // signature and declaring type, naming anonymous listeners by a $n suffix.
        Factory jpFactory = new Factory("PowerLineAPClientDeviceInfoFragment.java",
                PowerLineAPClientDeviceInfoFragment.class);
        onResumeJoinPoint = jpFactory.makeSJP("method-execution",
                jpFactory.makeMethodSig("1", "onResume", "com.telvetor.fragment.PowerLineAPClientDeviceInfoFragment",
                        "", "", "", "void"), 147);
        onBackPressedJoinPoint = jpFactory.makeSJP("method-execution",
                jpFactory.makeMethodSig("1", "onBackPressed", "com.telvetor.fragment.PowerLineAPClientDeviceInfoFragment",
                        "", "", "", "void"), 308);
        navigationClickJoinPoint = jpFactory.makeSJP("method-execution",
                jpFactory.makeMethodSig("1", "onClick", "com.telvetor.fragment.PowerLineAPClientDeviceInfoFragment$1",
                        "android.view.View", "v", "", "void"), 326);
        menuItemClickJoinPoint = jpFactory.makeSJP("method-execution",
                jpFactory.makeMethodSig("1", "onMenuItemClick", "com.telvetor.fragment.PowerLineAPClientDeviceInfoFragment$2",
                        "android.view.MenuItem", "item", "", "boolean"), 335);
    }

    /**
     * Looks up every view from rootView, so it may only run after onCreateView has inflated it.
     * The call from onResume finds the same views in the same tree.
     */
    private void bindViews() {
        loadingBar = (ProgressBar) rootView.findViewById(R.id.client_info_loading_progressbar);

        allInfoLayout = (LinearLayout) rootView
                .findViewById(R.id.client_info_device_all_information_linearlayout);
        allInfoRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.client_info_device_all_information_relativelayout);
        deviceInfoLayout = (LinearLayout) rootView
                .findViewById(R.id.client_info_device_information_linearlayout);
        deviceDetailLayout = (LinearLayout) rootView
                .findViewById(R.id.client_info_device_information_detail_linearlayout);
        deviceImageLayout = (RelativeLayout) rootView
                .findViewById(R.id.client_info_device_image_relativelayout);
        deviceNameLayout = (LinearLayout) rootView
                .findViewById(R.id.client_info_device_name_linearlayout);
        ipLayout = (LinearLayout) rootView
                .findViewById(R.id.client_info_device_ip_linearlayout);
        macLayout = (LinearLayout) rootView
                .findViewById(R.id.client_info_device_mac_linearlayout);


        linkRateLayout = (LinearLayout) rootView
                .findViewById(R.id.client_info_device_link_rate_linearlayout);

        extraViewLayout = (LinearLayout) rootView
                .findViewById(R.id.client_info_device_extra_view_linearlayout);

        downloadLayout = (LinearLayout) rootView
                .findViewById(R.id.client_info_dl_layout);
        uploadLayout  = (LinearLayout) rootView
                .findViewById(R.id.client_info_ul_layout);

        dlRateText = (TextView) rootView
                .findViewById(R.id.client_info_device_dl_rate);
        ulRateText = (TextView) rootView
                .findViewById(R.id.client_info_device_ul_rate);
        dlUnitText = (TextView) rootView
                .findViewById(R.id.client_info_device_dl_unit);
        ulUnitText= (TextView) rootView
                .findViewById(R.id.client_info_device_ul_unit);


        deviceNameText = (TextView) rootView
                .findViewById(R.id.client_info_device_name);
        deviceImage = (ImageView) rootView
                .findViewById(R.id.client_info_device_image);

        linkRateText = (TextView) rootView
                .findViewById(R.id.client_info_link_rate);

        macText = (TextView) rootView
                .findViewById(R.id.client_info_mac_address);

    }

    /**
     * The toolbar comes from the activity rather than belonging to this fragment, so the back icon
     * and both listeners set here replace whatever was installed before. Without a toolbar nothing
     * is set.
     */
    private void setupListeners() {
        if (toolbar != null) {
            // set navigation to back icon
            toolbar.setNavigationIcon(R.drawable.icon_back);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JoinPoint jp = Factory.makeJP(navigationClickJoinPoint, this, this, v);
                    AspectTracer.getInstance().logCallWithArgs(jp);
                    // While a refresh is running isFirstRun is true, so back taps are ignored
                    // until RefreshDeviceTask finishes.
                    if (!AppState.isFirstRun) {
                        listener.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
                    }
                }
            });

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    JoinPoint jp = Factory.makeJP(menuItemClickJoinPoint, this, this, item);
                    AspectTracer.getInstance().logCallWithArgs(jp);
                    if (!AppState.isFirstRun) {
                        // The item is matched by comparing its title with the string Edit.
                        // Returning false leaves the click unconsumed.
                        if ("Edit".equals(item.getTitle())) {
                            listener.removeDevice(hostTypeIndex, deviceProfile, devicePosition, deviceList);
                        }

                    }
                    return false;
                }
            });
        }

    }

    /**
     * Divides each raw rate by 1024 per unit step and multiplies by 8, then picks one unit for
     * both lines. Gbps is used if either value is at least 1023 in Mbps, otherwise Mbps if either
     * lies strictly between 1 and 1024, otherwise Kbps if either is below 1. For example, a
     * download of 1,310,720 and an upload of 65,536 give 10 and 0.5, so the Mbps branch shows
     * both. If both come to exactly 1, no branch matches and the texts keep their previous values.
     */
    private void updateRateDisplay() {


        double rx = ((double)deviceProfile.getDLRate()/1024/1024)*8;
        double tx = ((double)deviceProfile.getULRate()/1024/1024)*8;
        NumberFormat nf_out = NumberFormat.getInstance();
        Log.d(TAG, "RX = " +deviceProfile.getDLRate());
        Log.d(TAG, "TX = " +deviceProfile.getULRate());
        // Allows at most three fraction digits and uses the default locale's separators, so 0.1234
        // shows as 0.123.
        nf_out.setMaximumFractionDigits(3);



        // A download of 134,217,728 gives 1024 in Mbps. Both values are then recomputed over 1024
        // cubed, and the download shows 1 Gbps.
        if ( rx >=1023 || tx>=1023) {
            rx = ((double)deviceProfile.getDLRate()/1024/1024/1024)*8;
            tx = ((double)deviceProfile.getULRate()/1024/1024/1024)*8;
            String rxs = nf_out.format(rx);
            String txs = nf_out.format(tx);
            dlRateText.setText(rxs);
            ulRateText.setText(txs);
            dlUnitText.setText("Gbps");
            ulUnitText.setText("Gbps");

        }else if       (rx >1 && rx<1024 || tx>1 && tx<1024)
        {
                dlUnitText.setText("Mbps");
                ulUnitText.setText("Mbps");

            rx = ((double)deviceProfile.getDLRate()/1024/1024)*8;
            tx = ((double)deviceProfile.getULRate()/1024/1024)*8;
            String rxs = nf_out.format(rx);
            String txs = nf_out.format(tx);
            dlRateText.setText(rxs);
            ulRateText.setText(txs);




        }   else if(rx<1 || tx<1)
            {
            // A download of 65,536 with an upload also under 1 in Mbps reaches this branch: 65,536
            // / 1024 * 8 gives 512 Kbps.
            rx = ((double)deviceProfile.getDLRate()/1024)*8;
            tx = ((double)deviceProfile.getULRate()/1024)*8;
            String rxs = nf_out.format(rx);
            String txs = nf_out.format(tx);
            dlRateText.setText(rxs);
            ulRateText.setText(txs);
            dlUnitText.setText("Kbps");
            ulUnitText.setText("Kbps");

        }

    }


    /**
     * The Handler is bound to the calling thread's looper, which is the main thread when called
     * from onResume. Each tick on the Timer thread posts there and, if the fragment still has an
     * activity, runs a new RefreshDeviceTask on the UI thread. An AsyncTask can execute only once,
     * so a fresh one is built per tick.
     */
    private void startRefreshTimer() {
        final Handler handler = new Handler();
        this.refreshTimerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        refreshTask = new RefreshDeviceTask();
                                        refreshTask.execute();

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

        this.refreshTimer = new Timer();
        // The first refresh comes after 1 second, then one every 5 seconds until onPause cancels
        // the timer.
        this.refreshTimer.schedule(refreshTimerTask, 1000, 5000);
    }

    public void onBackPressed() {
        JoinPoint jp = Factory.makeJP(onBackPressedJoinPoint, this, this);
        AspectTracer.getInstance().logCall(jp);
        listener.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);

    }


    /**
     * Runs one poll. The fetch and MAC search happen off the UI thread, while the progress bar,
     * isFirstRun and the rate views change on the UI thread before and after.
     */
    class RefreshDeviceTask extends AsyncTask<String, Void, Boolean> {

        private ArrayList<EndDeviceProfile> fetchedDevices;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean _isNeedReload = false;
            if (profileManager != null) {
                fetchedDevices = profileManager.getServerManager().getEndDevices();
                // Returns true for any non-empty list even when no MAC matches, so the rates are
                // redrawn from the unchanged profile. A null or empty list returns false.
                if (fetchedDevices != null && fetchedDevices.size() > 0) {
                    int i;
                    for (i = 0; i < fetchedDevices.size(); i++) {
                        // Comparison ignores case, and the loop does not stop at a match, so with
                        // duplicate MACs the last matching entry wins. A null MAC in the fetched
                        // list throws NullPointerException.
                        if (fetchedDevices.get(i).getMAC().equalsIgnoreCase(deviceProfile.getMAC())) {
                            deviceProfile = fetchedDevices.get(i);
                            Log.d(TAG, "find end device = " + deviceProfile.getUserDefineName());
                            Log.d(TAG,"find end device rx = "+ deviceProfile.getDLRate());
                            Log.d(TAG,"find end device tx = "+ deviceProfile.getULRate());

                        }
                    }
                    _isNeedReload = true;
                }
            }
            return _isNeedReload;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result == true) {
                updateRateDisplay();
            }

            // Cleared whether or not the fetch found anything, which lets toolbar back and Edit
            // work again.
            AppState.isFirstRun = false;
            loadingBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the background fetch starts, so toolbar back and Edit are ignored while
            // this task runs.
            AppState.isFirstRun = true;
            loadingBar.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
        // Throws ClassCastException if the host activity does not implement DeviceProfileListener.
        this.listener = (DeviceProfileListener) activity;
        // The data manager and toolbar both come from static getters of the activity matching
        // AppState.isConfigured. The manager must be chosen first because the QueryScheduler below
        // is built from it.
        if (AppState.isConfigured == true) {
            profileManager = PhoneMainActivity.getDataManager();
            toolbar = PhoneMainActivity.getToolbar();
        } else {
            profileManager = MainActivity.getGatewayManager();
            toolbar = MainActivity.getToolbar();
        }
        this.profileHelper = new QueryScheduler(activity, profileManager);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, which inflates the Edit menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_edit, menu);

        menuItem = menu.getItem(0);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_pla_ap_client_device_info,
                container, false);
        setupListeners();
        bindViews();


        // get arguments from last fragment
        arguments = this.getArguments();
        // The previous screen must pass arguments holding device_profile, device_position and
        // device_list. A missing bundle, profile or list makes the code below throw
        // NullPointerException.
        deviceProfile = (EndDeviceProfile) arguments
                .getSerializable("device_profile");
        devicePosition = arguments.getInt("device_position");
        deviceList = (ArrayList<EndDeviceProfile>) arguments
                .getSerializable("device_list");
        Log.d(TAG, "Device Profile = " + deviceProfile.getName());
        Log.d(TAG, "Device Position = " + devicePosition);
        Log.d(TAG, "Device Profile List = " + deviceList.size());
        //flowinfo
        if (AppState.featureInfo.getFlowInfo() == 302) {
            downloadLayout.setVisibility(View.VISIBLE);
            uploadLayout.setVisibility(View.VISIBLE);
            updateRateDisplay();

        } else {
            downloadLayout.setVisibility(View.GONE);
            uploadLayout.setVisibility(View.GONE);
        }
        //devicename
        if (deviceProfile.getUserDefineName() != null && !deviceProfile.getUserDefineName().isEmpty()){

            deviceNameText.setText(deviceProfile.getUserDefineName());
        }else
            deviceNameText.setText(deviceProfile.getName());
        Log.d(TAG, "End Device Type = " + deviceProfile.getHostType());
        // Host types start at 1, so this gives a zero-based index for removeDevice; type 5, for
        // example, becomes 4.
        hostTypeIndex = deviceProfile.getHostType() - 1;

        // Types 1 to 12 each choose a device image. Any other type leaves the image set by the
        // layout.
        switch (deviceProfile.getHostType()) {
            case 1:
                deviceImage.setImageResource(R.drawable.info_device_pc);
                break;
            case 2:
                deviceImage.setImageResource(R.drawable.info_device_nb);
                break;
            case 3:
                deviceImage.setImageResource(R.drawable.info_device_ap);
                break;
            case 4:
                deviceImage.setImageResource(R.drawable.info_device_nas);
                break;
            case 5:
                deviceImage.setImageResource(R.drawable.info_device_pla);
                break;
            case 6:
                deviceImage.setImageResource(R.drawable.info_device_repeater);
                break;
            case 7:
                deviceImage.setImageResource(R.drawable.info_device_smartphone);
                break;
            case 8:
                deviceImage.setImageResource(R.drawable.info_device_others);
                break;
            case 9:
                deviceImage.setImageResource(R.drawable.info_device_pad);
                break;
            case 10:
                deviceImage.setImageResource(R.drawable.info_device_router);
                break;
            case 11:
                deviceImage.setImageResource(R.drawable.info_device_watch);
                break;
            case 12:
                deviceImage.setImageResource(R.drawable.info_device_game);
                break;
            default:
                break;
        }

        // Link rate
        if ("WiFi".equals(deviceProfile.ConnectionType)) {
            linkRateLayout.setVisibility(View.VISIBLE);
            linkRateText.setText(String.valueOf(deviceProfile.getPhyRate()));
            Log.d(TAG, "endDevice.getPhyRate()=" + deviceProfile.getPhyRate());
        } else {
            linkRateLayout.setVisibility(View.GONE);
        }

        // mac address
        macText.setText(deviceProfile.getMAC());
        Log.d(TAG, "endDevice.getMAC()=" + deviceProfile.getMAC());

        Log.d(TAG, "endDevice.getBlocking()=" + deviceProfile.getBlocking());

        // Measures the tree with unspecified size constraints before it is returned.
        rootView.measure(0, 0);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the scheduler started in onResume, keeping the two calls paired across each pause
        // and resume.
        profileHelper.stop();
        // Polling restarts in onResume when flow info equals 302.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void onResume() {
        JoinPoint jp = Factory.makeJP(onResumeJoinPoint, this, this);
        AspectTracer.getInstance().logCall(jp);
        super.onResume();
        // Rebinding uses the rootView kept from onCreateView, which runs before onResume.
        setupListeners();
        bindViews();
        Log.d(TAG,"appFeatureInfoProfile getFlowInfo = " + AppState.featureInfo.getFlowInfo());
        //flowinfo
        if (AppState.featureInfo.getFlowInfo() == 302) {
            downloadLayout.setVisibility(View.VISIBLE);
            uploadLayout.setVisibility(View.VISIBLE);
            // A new timer is created on each resume, after onPause has cancelled and cleared the
            // previous one.
            startRefreshTimer();
        } else {
            downloadLayout.setVisibility(View.GONE);
            uploadLayout.setVisibility(View.GONE);
        }

        profileHelper.start();

    }
}

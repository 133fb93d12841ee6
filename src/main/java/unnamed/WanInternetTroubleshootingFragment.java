/*
 * Shows WAN internet troubleshooting instructions for the model selected by AppState.networkMode,
 * and lets the user either retry a connection check or skip ahead. The retry button starts
 * WanConnectionCheckTask, which reads the hardware state, internet state and WAN info from the
 * device manager on a worker thread. The task reduces these to a boolean, then navigates on the
 * main thread to a screen chosen from that result, AppState.isRouterReady and networkMode. The
 * skip button navigates by mode alone. dataManager, toolbar, navigator and activity are set in
 * onAttach and read later by onCreateView and the task.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.telvetor.android.jni.model.WanInfoProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import unnamed.AppState.FragmentType;

public class WanInternetTroubleshootingFragment extends Fragment {

    private static final String TAG = WanInternetTroubleshootingFragment.class.getSimpleName();

    /**
     * Read only by WanConnectionCheckTask on its worker thread; set in onAttach from the host that
     * matches AppState.isConfigured.
     */
    private ControllerRegistry dataManager;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private MenuItem menuItem;
    private DeviceProfileListener navigator;
    private View rootView;
    private TextView description;
    private ImageView modelImage;
    private RippleView actionButtonRipple;
    private RippleView skipRipple;
    private Activity activity;
    /**
     * The most recent check task, or null before the first tap; its status decides whether a new
     * tap may start another check.
     */
    private WanConnectionCheckTask wanCheckTask;

    /**
     * Must run after rootView is inflated in onCreateView, because every lookup goes through
     * rootView.
     */
    private void initViews(){
        description = (TextView)rootView.findViewById(R.id.description);
        modelImage = (ImageView)rootView.findViewById(R.id.model_image);
        actionButtonRipple = (RippleView)rootView.findViewById(R.id.action_button_ripple);
        skipRipple = (RippleView)rootView.findViewById(R.id.skip_ripple);
    }

    /**
     * Needs the toolbar from onAttach; the empty listener makes taps on the navigation area do
     * nothing here.
     */
    public void setupToolbar(){
        toolbar.setNavigationIcon(R.drawable.transparent);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            @MethodLog
            public void onClick(View v) {
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        // The flag selects which host activity's static getters supply the manager and toolbar;
        // drawerLayout stays null in the unconfigured branch.
        if (AppState.isConfigured) {
            dataManager = PhoneMainActivity.getDataManager();
            toolbar = PhoneMainActivity.getToolbar();
            drawerLayout = PhoneMainActivity.getDrawerLayout();
        }
        else {
            dataManager = MainActivity.getGatewayManager();
            toolbar = MainActivity.getToolbar();
        }

        // Throws ClassCastException if the host does not implement DeviceProfileListener.
        navigator = (DeviceProfileListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_transparent, menu);
        // Disables the first menu item so it cannot be selected on this screen.
        menuItem = menu.getItem(0);
        if (menuItem != null) menuItem.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the framework attaches the returned view to the container.
        rootView = inflater.inflate(R.layout.fragment_wan_internet_detection, container, false);
        setupToolbar();
        initViews();

        // show the instruction text and picture for the selected model
        switch (AppState.networkMode) {
            // Only one formatted template and one image are set per mode. Modes 1 and 4, 2 and 5,
            // and 3 and 6 look the same; any value outside 1 to 7 leaves the layout's defaults.
            case 1:
                String wanInstruction = String.format(activity.getResources().getString(R.string.internet_connection_failure_instruction), "NBG6815");
                description.setText(wanInstruction);
                modelImage.setImageResource(R.drawable.nbg_6815_internet_setup_03);
                break;
            case 2:
                wanInstruction = String.format(activity.getResources().getString(R.string.internet_connection_failure_instruction), "ARMOR Z2");
                description.setText(wanInstruction);
                modelImage.setImageResource(R.drawable.armor_z2_internet_setup_03);
                break;
            case 3:
                wanInstruction = String.format(activity.getResources().getString(R.string.internet_connection_failure_instruction), "NBG6617");
                description.setText(wanInstruction);
                modelImage.setImageResource(R.drawable.nbg_6617_internet_setup_03);
                break;
            case 4:
                wanInstruction = String.format(activity.getResources().getString(R.string.internet_connection_failure_instruction), "NBG6815");
                description.setText(wanInstruction);
                modelImage.setImageResource(R.drawable.nbg_6815_internet_setup_03);
                break;
            case 5:
                wanInstruction = String.format(activity.getResources().getString(R.string.internet_connection_failure_instruction), "ARMOR Z2");
                description.setText(wanInstruction);
                modelImage.setImageResource(R.drawable.armor_z2_internet_setup_03);
                break;
            case 6:
                wanInstruction = String.format(activity.getResources().getString(R.string.internet_connection_failure_instruction), "NBG6617");
                description.setText(wanInstruction);
                modelImage.setImageResource(R.drawable.nbg_6617_internet_setup_03);
                break;
            case 7:
                wanInstruction = String.format(activity.getResources().getString(R.string.internet_connection_failure_instruction), "NBG6604");
                description.setText(wanInstruction);
                modelImage.setImageResource(R.drawable.nbg_6604_internet_setup_03);
                break;
        }

        actionButtonRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            @MethodLog
            public void onComplete(RippleView rippleView) {
                // An AsyncTask instance can execute only once, so each check creates a new task.
                // A tap while a check is still running is ignored.
                if (wanCheckTask != null && wanCheckTask.getStatus() != AsyncTask.Status.FINISHED) {
                    return;
                }
                wanCheckTask = new WanConnectionCheckTask();
                wanCheckTask.execute();

            }
        });

        skipRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            @MethodLog
            public void onComplete(RippleView rippleView) {
                // Skip navigation depends only on networkMode: modes 1 and 3 go to repeater
                // installation, mode 2 to a hardware install screen, and modes 4 to 7 to the final
                // screen. Any other value leaves the user on this fragment.
                switch (AppState.networkMode) {
                    case 1:
                        navigator.navigateTo(FragmentType.REPEATERINSTALLATIONFRAGMENT);
                        break;
                    case 2:
                        navigator.navigateTo(FragmentType.PLASTARTHARDWAREINSTALLFRAGMENT);
                        break;
                    case 3:
                        navigator.navigateTo(FragmentType.REPEATERINSTALLATIONFRAGMENT);
                        break;
                    case 4:
                        navigator.navigateTo(FragmentType.WELLDONEFRAGMENT);
                        break;
                    case 5:
                        navigator.navigateTo(FragmentType.WELLDONEFRAGMENT);
                        break;
                    case 6:
                        navigator.navigateTo(FragmentType.WELLDONEFRAGMENT);
                        break;
                    case 7:
                        navigator.navigateTo(FragmentType.WELLDONEFRAGMENT);
                        break;
                }
            }
        });

        return rootView;
    }

    @MethodLog
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each instance runs the WAN check once: onPreExecute on the main thread, doInBackground on a
     * worker thread, then onPostExecute on the main thread with the boolean. As an inner class, it
     * reads the fragment's dataManager and navigator directly.
     */
    class WanConnectionCheckTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * The zero defaults are overwritten in doInBackground; only a value of 1 counts as
         * connected in the checks below.
         */
        private int hwConnectionState = 0;
        private int internetConnectionState = 0;
        private WanInfoProfile wanInfo;

        @Override
        protected Boolean doInBackground(String... params) {

            // The three results are kept in fields so the log lines and the checks that follow can
            // reuse them without calling the device manager again.
            hwConnectionState = dataManager.getDeviceManager().getWanHwConnection();
            internetConnectionState = dataManager.getDeviceManager().getWanInternetConnection2();
            wanInfo = dataManager.getDeviceManager().getWanInfo2();

            Log.d(TAG, "WAN HW CONNECTION = " + hwConnectionState);
            Log.d(TAG, "WAN INTERNET CONNECTION = " + internetConnectionState);
            Log.d(TAG, "WAN IP = " + wanInfo.getWanIP());

            // Modes 2 and 5 also require a WAN IP that is neither empty nor the literal "Port";
            // other modes only need both states to equal 1. For example, mode 5 with both states 1
            // and an IP of "" returns false, while mode 3 with the same values returns true.
            if (AppState.networkMode == 2 || AppState.networkMode == 5) {
                if (internetConnectionState == 1 && hwConnectionState == 1 && !wanInfo.getWanIP().equals("") && !wanInfo.getWanIP().equals("Port")) {
                    return true;
                } else {
                    return false;
                }
            }
            else {
                if (internetConnectionState == 1 && hwConnectionState == 1) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stays true for the whole check and is cleared at the end of onPostExecute, after
            // navigation has been requested.
            AppState.isFirstRun = true;
        }

        @Override
        protected void onPostExecute(Boolean state) {
            // AppState.isRouterReady takes priority over the check result, so the connection
            // screen is shown even when the check returned false.
            if (AppState.isRouterReady) {
                navigator.navigateTo(FragmentType.CONNECTIONFRAGMENT);
            }
            else if (state) {
                // On success, modes 1 to 3 go to the router-setup-done screen and modes 4 to 7 to
                // the final screen; any other mode navigates nowhere but still clears the flag
                // below.
                switch (AppState.networkMode) {
                    case 1:
                        navigator.navigateTo(FragmentType.ROUTERSETUPDONEFRAGMENT);
                        break;
                    case 2:
                        navigator.navigateTo(FragmentType.ROUTERSETUPDONEFRAGMENT);
                        break;
                    case 3:
                        navigator.navigateTo(FragmentType.ROUTERSETUPDONEFRAGMENT);
                        break;
                    case 4:
                        navigator.navigateTo(FragmentType.WELLDONEFRAGMENT);
                        break;
                    case 5:
                        navigator.navigateTo(FragmentType.WELLDONEFRAGMENT);
                        break;
                    case 6:
                        navigator.navigateTo(FragmentType.WELLDONEFRAGMENT);
                        break;
                    case 7:
                        navigator.navigateTo(FragmentType.WELLDONEFRAGMENT);
                        break;
                }

            }
            else {
                // A failed check without isRouterReady sends the user back to the WAN setup
                // screen.
                navigator.navigateTo(FragmentType.WANSETUPFRAGMENT);
            }

            // Runs after whichever branch was taken, including when no mode case matched.
            AppState.isFirstRun = false;

        }
    }
}

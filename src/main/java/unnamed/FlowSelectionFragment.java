/*
 * Decides, from a gateway search, whether to go straight to the device list or to offer install
 * and login choices. onAttach takes the toolbar and the gateway store from PhoneMainActivity or
 * MainActivity, depending on AppState.isConfigured. onCreateView hides both choice buttons and
 * starts GatewayProfileSearchTask. The task resets the shared flags and lists on the UI thread and
 * searches in the background. It then drops the profiles of some model families and publishes the
 * rest to AppState.gatewayProfiles. When it finishes, it either navigates or shows the buttons:
 * install leads to bundle selection and login to the device list.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.telvetor.android.jni.model.GatewayProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.util.ArrayList;

import unnamed.AppState.FragmentType;

public class FlowSelectionFragment extends Fragment {

    private static final String TAG = FlowSelectionFragment.class.getSimpleName();
    private View rootView;
    private Toolbar toolbar;
    private DeviceProfileListener navigator;
    private DrawerLayout drawerLayout;
    private MenuItem homeMenuItem;
    private RippleView loginRipple, installRipple;

    private LinearLayout loadingLayout;
    private ProgressBar progressBar;
    private TextView loadingText;
    private ImageView loadingImage;

    /**
     * Filled in the same order as gatewayProfiles before filtering. The filter reads names by
     * index while removing entries from the profile list.
     */
    private ArrayList<String> modelNames = new ArrayList<String>();

    /**
     * Replaced by the device manager's list during the search and then shared through
     * AppState.gatewayProfiles.
     */
    ArrayList<GatewayProfile> gatewayProfiles = new ArrayList<GatewayProfile>();
    private ControllerRegistry gatewayStore;
    /**
     * Set when any profile left after filtering has an init flag of 1. This flag alone chooses the
     * route in onSearchFinished.
     */
    private boolean hasUserFlag = false;

    private void initLoadingViews() {
        loadingText = (TextView) rootView.findViewById(R.id.flow_selection_loading_text);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.flow_selection_loading_progressbar_linearlayout);
        loadingImage = (ImageView) rootView.findViewById(R.id.flow_selection_loading_image);
        installRipple = (RippleView) rootView.findViewById(R.id.installation_button_ripple);
        loginRipple = (RippleView) rootView.findViewById(R.id.login_button_ripple);
        progressBar = (ProgressBar) rootView.findViewById(R.id.flow_selection_loading_progressbar);

        // Both choice buttons stay hidden until a search ends without an initialized gateway.
        // AppState.lastError is reset each time the view is built.
        installRipple.setVisibility(View.GONE);
        loginRipple.setVisibility(View.GONE);
        AppState.lastError = 0;
    }

    /**
     * Initializes the toolbar and assigns event listeners to it and its menu items.
     */
    public void setupToolbarListeners() {
        // When no toolbar was obtained, all setup is skipped. Otherwise the transparent icon and
        // the empty listener leave the navigation button without a visible action, and returning
        // false leaves menu clicks unhandled.
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.transparent);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No navigation from this screen.
                }
            });
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return false;
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // In the unconfigured case only the toolbar and the store are set, and drawerLayout stays
        // null. A null gatewayStore makes the search report no profiles, so the choice buttons are
        // shown.
        if (AppState.isConfigured) {
            toolbar = PhoneMainActivity.getToolbar();
            gatewayStore = PhoneMainActivity.getDataManager();
            drawerLayout = PhoneMainActivity.getDrawerLayout();
        }
        else {
            toolbar = MainActivity.getToolbar();
            gatewayStore = MainActivity.getGatewayManager();
        }
        // Throws ClassCastException if the host activity does not implement DeviceProfileListener.
        navigator = (DeviceProfileListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_transparent, menu);
        homeMenuItem = menu.getItem(0);
        if (homeMenuItem != null)
            homeMenuItem.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_flow_selection, container, false);
        setupToolbarListeners();

        // This must come before the task starts, because execute calls onPreExecute right away on
        // the UI thread and that method uses progressBar.
        initLoadingViews();
        installRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                navigator.navigateTo(FragmentType.BUNDLESELECTIONFRAGMENT);
            }
        });
        loginRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                navigator.navigateTo(FragmentType.DEVICELISTFRAGMENT);
            }
        });

        FlowSelectionFragment.GatewayProfileSearchTask searchTask = new FlowSelectionFragment.GatewayProfileSearchTask();
        // A new search starts every time the view is created.
        searchTask.execute(new String[0]);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    class GatewayProfileSearchTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resets the flags so that a previous search cannot decide the route.
            // AppState.isFirstRun stays true until onSearchFinished.
            AppState.isConnected = false;
            AppState.isFirstRun = true;
            progressBar.setVisibility(View.VISIBLE);
            hasUserFlag = false;
            if (gatewayProfiles != null) {
                gatewayProfiles.clear();
            }
            // The search appends to modelNames, so stale names left here would shift the indices
            // and remove the wrong profiles.
            modelNames.clear();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return searchGateways((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSearchFinished((Boolean) result);
        }

        /**
         * Runs on the background thread. Returns true whenever the store yields a list, even an
         * empty one, and false when gatewayStore or its list is null.
         */
        protected Boolean searchGateways(String... par) {
            Boolean hasProfiles = false;
            if (gatewayStore != null) {
                gatewayStore.getDeviceManager().searchGateways();
                gatewayProfiles = gatewayStore.getDeviceManager().getGatewayList();
                if (gatewayProfiles != null) {
                    Log.d(TAG, "Gateway profile size = " + gatewayProfiles.size());
                    for(int i = 0; i< gatewayProfiles.size() ; i ++) {
                        Log.d(TAG, "Gateway Profile Model Name = " + gatewayProfiles.get(i).getModelName());
                        Log.d(TAG, "Gateway Init Flag = " + gatewayProfiles.get(i).getInitFlag());
                    }

                    // Init flags are checked after filtering, so a removed model does not count.
                    for(int i = 0 ; i < gatewayProfiles.size() ; i ++){
                        modelNames.add(gatewayProfiles.get(i).getModelName());

                    }
                    // Remove profiles of the listed models from the results.
                    // Walk backwards so removals keep model names and profiles aligned.
                    for(int i = modelNames.size() - 1 ; i >= 0 ; i --) {
                        // The match is by substring anywhere in the name. Example: for the names
                        // [NBG6716-a, B, VMG-c], i runs 2, 1, 0 and removes indices 2 and 0,
                        // leaving only profile B. Names containing WRE6606 hit the last, empty
                        // branch and are kept, like names that match nothing.
                        if (modelNames.get(i).contains("NBG6716")) {
                            gatewayProfiles.remove(i);
                        } else if (modelNames.get(i).contains("NBG6616")) {
                            gatewayProfiles.remove(i);
                        } else if (modelNames.get(i).contains("EMG")) {
                            gatewayProfiles.remove(i);
                        } else if (modelNames.get(i).contains("XMG")) {
                            gatewayProfiles.remove(i);
                        } else if (modelNames.get(i).contains("VMG")) {
                            gatewayProfiles.remove(i);
                        } else if (modelNames.get(i).contains("WRE6606")) {
                        }
                    }
                    Log.d(TAG, "Filter Gateway profile size = " + gatewayProfiles.size());
                    for(int i = 0 ; i < gatewayProfiles.size() ; i ++){
                        if (gatewayProfiles.get(i).getInitFlag() == 1){
                            hasUserFlag = true;
                        }
                    }
                    Log.d(TAG, "User Flag Status = " + hasUserFlag);
                    // Published for later screens; Easy123Fragment takes the IP of the first
                    // entry.
                    AppState.gatewayProfiles = gatewayProfiles;
                    hasProfiles = true;
                }
            }
            return hasProfiles;
        }

        protected void onSearchFinished(Boolean hasProfiles) {
            Log.d(TAG, "SearchTask onPostExecute");
            // Runs on the UI thread. An initialized gateway goes straight to the device list;
            // otherwise the loading views are hidden and both choice buttons are shown.
            progressBar.setVisibility(View.GONE);

            if(hasUserFlag){
                navigator.navigateTo(FragmentType.DEVICELISTFRAGMENT);
            }else {
                loadingImage.setImageResource(R.drawable.login_or_install);
                loadingLayout.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                installRipple.setVisibility(View.VISIBLE);
                loginRipple.setVisibility(View.VISIBLE);
            }

            // The home item, disabled when the menu was created, becomes usable only after the
            // search has finished.
            if (homeMenuItem != null)
                homeMenuItem.setEnabled(true);

            AppState.isFirstRun = false;
        }

    }

}

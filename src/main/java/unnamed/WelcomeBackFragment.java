/*
 * Shows a welcome-back screen with one ripple button. When the button's animation finishes, the
 * screen checks the active network and either starts a gateway search or shows a blocking dialog.
 * onAttach takes the data manager and toolbar from PhoneMainActivity or MainActivity, depending on
 * AppState.isConfigured. It must run before onCreateView, because the click path uses what it
 * stores. SearchTask searches in the background, drops profiles whose model names match an
 * exclusion list, publishes the rest to AppState.gatewayProfiles, and then tells the host activity
 * through DeviceProfileListener which screen to show next.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.telvetor.android.jni.model.GatewayProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.util.ArrayList;

public class WelcomeBackFragment extends Fragment {
    private static final String TAG = WelcomeBackFragment.class.getSimpleName();
    private RippleView rippleView;
    private View rootView;
    private Button wifiSettingButton;
    /**
     * The host activity is cast to this type in onAttach, so a host that does not implement
     * DeviceProfileListener fails with ClassCastException when the fragment attaches.
     */
    private DeviceProfileListener navigator;
    private Activity activity;
    /**
     * This can be null if the static getter used in onAttach returns null; SearchTask then returns
     * false, which leads to the flow-selection screen.
     */
    private ControllerRegistry gatewayService;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private MenuItem menuItem;
    /**
     * Rebuilt on every search so that index i holds the model name of gatewayProfiles at index i,
     * which the removal loop depends on.
     */
    private ArrayList<String> modelNames = new ArrayList<>();
    /**
     * Starts as an empty list, but doInBackground replaces the reference with the list returned by
     * the device manager, so after a search it points at that list.
     */
    ArrayList<GatewayProfile> gatewayProfiles = new ArrayList<>();

    private AlertDialog.Builder dialogBuilder;
    /**
     * Holds the most recently created dialog; both OK handlers and onDestroy dismiss through this
     * field, so a newer dialog replaces the reference to an older one.
     */
    private AlertDialog dialog;

    private void bindViews() {
        rippleView = (RippleView) rootView.findViewById(R.id.connect_wifi_setting_ripple);
        wifiSettingButton = (Button) rootView.findViewById(R.id.connect_wifi_setting);
    }

    /**
     * Shown for any connected network that is not Wi-Fi; setCancelable(false) means only the OK
     * view closes it, and any exception while building or showing it is printed and no dialog
     * appears.
     */
    private void showLteDialog() {
        try {
            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflated with a null parent because the AlertDialog supplies the window it is placed
            // in.
            View dialogView = inflater.inflate(R.layout.alertdialog_lte_connection, null);
            dialogBuilder.setView(dialogView);
            TextView okButton = (TextView) dialogView.findViewById(R.id.ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field when tapped, by which point it has been assigned by create()
                    // below.
                    dialog.dismiss();
                }
            });

            dialog = dialogBuilder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same construction as showLteDialog but with the no-Wi-Fi layout; it is used when
     * getConnectionType returns 0.
     */
    private void showNoWifiDialog() {
        try {
            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.alertdialog_no_wifi_connection, null);
            dialogBuilder.setView(dialogView);
            TextView okButton = (TextView) dialogView.findViewById(R.id.ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog = dialogBuilder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the active network to a code: 0 means no connected network, 1 means Wi-Fi, 2 means a
     * mobile subtype from the listed set, and 3 means any other mobile subtype or any other
     * transport. For example, a connected Ethernet network is neither Wi-Fi nor mobile and gives
     * 3.
     */
    private int getConnectionType() {
        ConnectivityManager conMan = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
        // Stays 0 when there is no active network or it is not connected.
        int result = 0;
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                result = 1;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // All listed subtypes share one branch; a subtype not listed, such as
                // NETWORK_TYPE_UNKNOWN, falls to default and gives 3, which the caller treats the
                // same as 2.
                switch (networkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        result = 2;
                        break;
                    default:
                        result = 3;
                        break;
                }
            } else {
                result = 3;
            }
        }
        return result;
    }

    /**
     * Swaps the navigation icon for a transparent drawable and installs a listener that does
     * nothing, so taps in that area have no effect; toolbar must already have been set by
     * onAttach.
     */
    public void setupNavigation() {
        toolbar.setNavigationIcon(R.drawable.transparent);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        // Only the configured branch fills drawerLayout; otherwise it stays null.
        if (AppState.isConfigured) {
            gatewayService = PhoneMainActivity.getDataManager();
            toolbar = PhoneMainActivity.getToolbar();
            drawerLayout = PhoneMainActivity.getDrawerLayout();
        } else {
            gatewayService = MainActivity.getGatewayManager();
            toolbar = MainActivity.getToolbar();
        }
        navigator = (DeviceProfileListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never invokes onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_transparent, menu);
        // The first item of the inflated menu is disabled, so it cannot be used while this screen
        // is shown.
        menuItem = menu.getItem(0);
        if (menuItem != null) {
            menuItem.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_welcome_back, container, false);
        setupNavigation();
        bindViews();
        // The network is checked only after the ripple animation completes: code 1 starts a
        // search, 0 shows the no-Wi-Fi dialog, and 2 or 3 show the LTE dialog.
        rippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                Log.d(TAG, "connection type = " + getConnectionType());
                if (getConnectionType() == 1) {
                    new SearchTask().execute();
                } else if (getConnectionType() == 0) {
                    showNoWifiDialog();
                } else {
                    showLteDialog();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here avoids leaving a dialog window attached after the fragment is destroyed.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
     * thread; AppState.isFirstRun stays true from start to finish of a search.
     */
    class SearchTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hiding the ripple button keeps it from being tapped again while the search runs.
            rippleView.setVisibility(View.GONE);
            AppState.isFirstRun = true;
            // Old results are cleared so that modelNames starts empty and its indices line up with
            // the new profile list.
            if (gatewayProfiles != null) {
                gatewayProfiles.clear();
            }
            modelNames.clear();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (gatewayService != null) {
                // The search is triggered before the list is read, and both calls run off the UI
                // thread.
                gatewayService.getDeviceManager().searchGateways();
                gatewayProfiles = gatewayService.getDeviceManager().getGatewayList();
                if (gatewayProfiles != null) {
                    for (int i = 0; i < gatewayProfiles.size(); i++) {
                        Log.d(TAG, "Gateway Profile Model Name = " + gatewayProfiles.get(i).getModelName());
                        Log.d(TAG, "Gateway Profile IP = " + gatewayProfiles.get(i).getIP());
                        Log.d(TAG, "Gateway Profile FW = " + gatewayProfiles.get(i).getFirmwareVersion());
                        Log.d(TAG, "Gateway Profile Serial Number = " + gatewayProfiles.get(i).getSerial());
                        Log.d(TAG, "Gateway Profile Model Type = " + gatewayProfiles.get(i).getType());
                        Log.d(TAG, "Gateway Auto Config is On = " + gatewayProfiles.get(i).getAutoConfigEnable());
                        Log.d(TAG, "Gateway Init Flag = " + gatewayProfiles.get(i).getInitFlag());
                    }

                    // Copies model names in order, so modelNames.get(i) is the name of
                    // gatewayProfiles.get(i).
                    for (int i = 0; i < gatewayProfiles.size(); i++) {
                        modelNames.add(gatewayProfiles.get(i).getModelName());
                    }

                    // walk backwards so removals keep model names and profiles aligned
                    for (int j = modelNames.size() - 1; j >= 0; j--) {
                        // A profile is removed if its name contains any substring in this chain.
                        // Example: names [A, B-with-match, C] give j=2 kept, j=1 removed, and j=0
                        // kept, leaving [A, C].
                        if (modelNames.get(j).contains("NBG6716")) {                 // remove unsupported models
                            gatewayProfiles.remove(j);
                        } else if (modelNames.get(j).contains("NBG6616")) {
                            gatewayProfiles.remove(j);
                        } else if (modelNames.get(j).contains("EMG")) {
                            gatewayProfiles.remove(j);
                        } else if (modelNames.get(j).contains("XMG")) {
                            gatewayProfiles.remove(j);
                        } else if (modelNames.get(j).contains("VMG")) {
                            gatewayProfiles.remove(j);
                        } else if (modelNames.get(j).contains("WRE")) {
                            gatewayProfiles.remove(j);
                        }
                    }

                    Log.d(TAG, "Filter Gateway profile size = " + gatewayProfiles.size());
                    // onPostExecute reads the filtered list from AppState rather than from the
                    // field.
                    AppState.gatewayProfiles = gatewayProfiles;
                    return true;
                } else {
                    // A null list from the device manager counts as a failed search.
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d(TAG, "SearchTask onPostExecute");
            // A successful search with at least one gateway opens WAN setup. A successful but
            // empty search shows the welcome-back screen again. A failure, meaning no service or a
            // null list, goes to flow selection.
            if (result) {
                if (AppState.gatewayProfiles != null && AppState.gatewayProfiles.size() > 0) {
                    navigator.navigateTo(AppState.FragmentType.WANSETUPFRAGMENT);
                } else {
                    navigator.navigateTo(AppState.FragmentType.WELCOMEBACKFRAGMENT);
                }
            } else {
                navigator.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
                Log.d(TAG, "JNICALL NULL");
            }
            // Reset only after navigation has been requested.
            AppState.isFirstRun = false;
        }
    }
}

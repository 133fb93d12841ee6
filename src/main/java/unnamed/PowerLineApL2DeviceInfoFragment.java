/*
 * Shows one end device's details, read from the fragment arguments: its name, an icon chosen by
 * host type, its MAC, its link rate and its WiFi state. It also lets the user switch that device's
 * WiFi or send it a reboot. Each command is queued on the registry's server manager and then
 * flushed with sendData inside an AsyncTask, with the progress bar shown meanwhile. While a WiFi
 * toggle runs, AppState.isFirstRun is held true, which blocks back navigation and menu actions.
 * The reboot path runs from the dialog's OK button through a handler message with what 0 to
 * RemoveDeviceTask.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Switch;
import android.widget.TextView;

import com.telvetor.android.jni.model.EndDeviceProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.util.ArrayList;

public class PowerLineApL2DeviceInfoFragment extends Fragment {

    /**
     * Queues an L2 reboot command for this device's MAC, not a removal, and then flushes it to the
     * device.
     */
    class RemoveDeviceTask extends AsyncTask<Boolean, Boolean, Boolean> {
        protected Boolean removeDevice(Boolean... params) {
            // The command must be queued before sendData, because sendData sends only what is
            // already in the server manager's buffer.
            deviceManager.getServerManager().addL2ControlReboot(deviceProfile.getMAC());
            deviceManager.sendData();
            // Returns null, so onPostExecute receives null; hideProgress ignores its argument and
            // only hides the spinner.
            return null;
        }

        protected void hideProgress(Boolean bool) {
            progressBar.setVisibility(View.GONE);
        }

        protected Boolean doInBackground(Boolean... params) {
            return removeDevice(params);
        }

        protected void onPostExecute(Boolean result) {
            hideProgress(result);
        }

        /**
         * Runs on the UI thread before doInBackground, so the spinner is visible for the whole
         * send.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends WiFi on or off for this device, depending on the switch state captured just before the
     * task starts.
     */
    class ToggleWifiTask extends AsyncTask<Boolean, Integer, Boolean> {
        protected Boolean toggleWifi(Boolean... params) {
            // wifiEnabled was copied from wifiSwitch.isChecked() in onPreExecute, so it holds the
            // state the user just chose, not the state loaded from the profile.
            if (wifiEnabled) {
                deviceManager.getServerManager().addL2ControlWiFiOn(deviceProfile.getMAC());
                Log.d(LOG_TAG, "jnicall.addL2ControlWiFiOnToBuffer= " + deviceProfile.getMAC());
            } else {
                deviceManager.getServerManager().addL2ControlWiFiOff(deviceProfile.getMAC());
                Log.d(LOG_TAG, "jnicall.addL2ControlWiFiOffToBuffer= " + deviceProfile.getMAC());
            }
            deviceManager.sendData();
            // Called with no values, so onProgressUpdate gets an empty array and only passes it on
            // to the base no-op.
            publishProgress();

            return null;
        }

        protected void restoreControls(Boolean result) {
            progressBar.setVisibility(View.GONE);
            wifiSwitch.setEnabled(true);
            // The menu items exist only after onCreateOptionsMenu; both are assigned together
            // there, so checking one of them covers both.
            if (rebootMenuItem != null) {
                rebootMenuItem.setEnabled(true);
                editMenuItem.setEnabled(true);
            }
            // Clearing the flag re-enables the back button, goBackToHome and the toolbar menu
            // handlers, which all check it.
            AppState.isFirstRun = false;
        }

        protected void updateProgress(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected Boolean doInBackground(Boolean... params) {
            return toggleWifi(params);
        }

        protected void onPostExecute(Boolean result) {
            restoreControls(result);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Setting the flag before disabling the controls blocks navigation and menu actions
            // until restoreControls runs.
            AppState.isFirstRun = true;
            wifiSwitch.setEnabled(false);
            if (rebootMenuItem != null) {
                rebootMenuItem.setEnabled(false);
                editMenuItem.setEnabled(false);
            }
            wifiEnabled = wifiSwitch.isChecked();
            progressBar.setVisibility(View.VISIBLE);
        }

        protected void onProgressUpdate(Integer[] progress) {
            updateProgress(progress);
        }
    }

    /**
     * Starts from the profile's L2 WiFi status in onCreateView and is then overwritten from the
     * switch on each toggle.
     */
    private boolean wifiEnabled;

    /**
     * Placeholder values that onCreateView replaces with the objects taken from the arguments.
     */
    private EndDeviceProfile deviceProfile = new EndDeviceProfile();
    private int devicePosition;
    private ArrayList<EndDeviceProfile> deviceList = new ArrayList();

    private ImageView deviceImage;

    private LinearLayout linkRateLayout;

    private TextView deviceNameText;
    private TextView linkRateText;
    private TextView macAddressText;
    private Switch wifiSwitch;
    private ProgressBar progressBar;

    private Toolbar toolbar;
    private Menu menu;
    private MenuItem rebootMenuItem;
    private MenuItem editMenuItem;
    /**
     * The host type minus one, so host type 3 gives 2. It is passed to listener.removeDevice when
     * Edit is chosen.
     */
    private int deviceTypeIndex;
    private Bundle arguments;
    private ControllerRegistry deviceManager;
    private Activity activity;
    private DeviceProfileListener listener;
    private QueryScheduler deviceStatusUpdater;

    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder;

    public static final String LOG_TAG = PowerLineApL2DeviceInfoFragment.class.getSimpleName();

    private View rootView;

    /**
     * Bound to the looper of the thread that creates the fragment. It turns message 0 into a
     * RemoveDeviceTask run and ignores any other what value.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    new RemoveDeviceTask().execute();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void bindViews() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.l2_info_loading_progressbar);
        progressBar.setVisibility(View.GONE);

        deviceNameText = (TextView) rootView.findViewById(R.id.l2_info_device_name);
        deviceImage = (ImageView) rootView.findViewById(R.id.l2_info_device_image);
        macAddressText = (TextView) rootView.findViewById(R.id.l2_info_mac_address);
        linkRateText = (TextView) rootView.findViewById(R.id.l2_info_link_rate);
        wifiSwitch = (Switch) rootView.findViewById(R.id.l2_info_wifi_switch);
        linkRateLayout = (LinearLayout) rootView.findViewById(R.id.l2_info_link_rate_linearlayout);
    }

    /**
     * Builds a non-cancelable dialog from a custom layout, so only its OK and Cancel views can
     * close it. If any step throws, the stack trace is printed and no dialog appears.
     */
    private void showRebootDialog() {
        try {
            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);
            LayoutInflater li = activity.getLayoutInflater();
            View layout = li.inflate(R.layout.alertdialog_l2_reboot, null);
            TextView description = (TextView) layout.findViewById(R.id.description);
            TextView ok = (TextView) layout.findViewById(R.id.ok);
            TextView cancel = (TextView) layout.findViewById(R.id.cancel);
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // dialog is assigned below, before show(), so it is set by the time either
                    // button can be clicked.
                    dialog.dismiss();
                    Message msg = new Message();
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialogBuilder.setView(layout);
            dialog = dialogBuilder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onCreateView and again from onResume; each call replaces the previous listeners.
     * It does nothing when no toolbar was found in onAttach.
     */
    private void setupToolbar() {
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.icon_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!AppState.isFirstRun) {
                        listener.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
                    }
                }
            });
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    if (!AppState.isFirstRun) {
                        // Menu items are matched by title text, so they are found only when the
                        // menu titles read exactly "Edit" and "Reboot".
                        if (item.getTitle().equals("Edit")) {
                            listener.removeDevice(deviceTypeIndex, deviceProfile, devicePosition, deviceList);
                        } else if (item.getTitle().equals("Reboot")) {
                            showRebootDialog();
                        }
                    }
                    // Reports the item as not handled even after acting on it.
                    return false;
                }
            });
        }
    }

    public void goBackToHome() {
        if (!AppState.isFirstRun) {
            listener.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
        }
    }

    /**
     * The host activity must implement DeviceProfileListener, or the cast throws
     * ClassCastException.
     */
    public void onAttach(Activity ownerActivity) {
        super.onAttach(ownerActivity);
        activity = ownerActivity;
        listener = (DeviceProfileListener) ownerActivity;
        // AppState.isConfigured chooses whose static registry and toolbar to use,
        // PhoneMainActivity's or MainActivity's.
        if (AppState.isConfigured) {
            deviceManager = PhoneMainActivity.getDataManager();
            toolbar = PhoneMainActivity.getToolbar();
        } else {
            deviceManager = MainActivity.getGatewayManager();
            toolbar = MainActivity.getToolbar();
        }
        // The scheduler uses the same registry that the command tasks send through.
        deviceStatusUpdater = new QueryScheduler(ownerActivity, deviceManager);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_l2_device, menu);
        this.menu = menu;
        // Assumes menu_l2_device lists the edit item first and the reboot item second.
        editMenuItem = menu.getItem(0);
        rebootMenuItem = menu.getItem(1);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(R.layout.fragment_pla_ap_l2_device_info, viewGroup, false);
        setupToolbar();
        bindViews();
        // The arguments must hold "device_profile" and "device_list" as serializables, plus the
        // int "device_position". A null argument bundle or a missing profile or list throws later
        // in this method.
        arguments = this.getArguments();
        deviceProfile = (EndDeviceProfile) arguments.getSerializable("device_profile");
        devicePosition = arguments.getInt("device_position");
        deviceList = (ArrayList<EndDeviceProfile>) arguments.getSerializable("device_list");
        Log.d(LOG_TAG, "Device Profile = " + deviceProfile.getName());
        Log.d(LOG_TAG, "Device Position = " + devicePosition);
        Log.d(LOG_TAG, "Device Profile List = " + deviceList.size());
        // The user-defined name is shown unless it is null or empty; otherwise the device's own
        // name is used.
        if ((deviceProfile.getUserDefineName() == null) || deviceProfile.getUserDefineName().isEmpty()) {
            deviceNameText.setText(deviceProfile.getName());
        } else {
            deviceNameText.setText(deviceProfile.getUserDefineName());
        }
        Log.d(LOG_TAG, "End Device Type = " + deviceProfile.getHostType());
        deviceTypeIndex = deviceProfile.getHostType() - 1;
        // Host types 1 to 12 each select an icon. Any other value keeps whatever image the layout
        // defines.
        switch (deviceProfile.getHostType()) {
            default:
                break;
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
        }
        Log.d(LOG_TAG, "endDevice.getConnectionType()=" + deviceProfile.getConnectionType());
        // The link rate is shown only for "WiFi" or "PwrLine" connections with a non-negative phy
        // rate. A rate of 0 is shown as "0", while -1 hides the row.
        if (deviceProfile.ConnectionType.equals("WiFi")) {
            if (deviceProfile.getPhyRate() >= 0) {
                linkRateLayout.setVisibility(View.VISIBLE);
                linkRateText.setText(String.valueOf(deviceProfile.getPhyRate()));
            } else {
                linkRateLayout.setVisibility(View.GONE);
            }
            Log.d(LOG_TAG, "endDevice.getPhyRate()=" + deviceProfile.getPhyRate());
        } else if (deviceProfile.ConnectionType.equals("PwrLine")) {
            if (deviceProfile.getPhyRate() >= 0) {
                linkRateLayout.setVisibility(View.VISIBLE);
                linkRateText.setText(String.valueOf(deviceProfile.getPhyRate()));
            } else {
                linkRateLayout.setVisibility(View.GONE);
            }
            Log.d(LOG_TAG, "endDevice.getPhyRate()=" + deviceProfile.getPhyRate());
        } else {
            linkRateLayout.setVisibility(View.GONE);
        }
        // Host type 3 always hides the link-rate row, overriding the connection checks above.
        if (deviceProfile.getHostType() == 3) {
            linkRateLayout.setVisibility(View.GONE);
        }
        macAddressText.setText(deviceProfile.getMAC());
        Log.d(LOG_TAG, "endDevice.getMAC()=" + deviceProfile.getMAC());
        Log.d(LOG_TAG, "endDevice.getL2AutoConfigEnable()=" + deviceProfile.getL2AutoConfigEnable());
        // Any positive status counts as WiFi on; zero or a negative value counts as off.
        if (deviceProfile.getL2WifiStatus() > 0) {
            wifiEnabled = true;
        } else {
            wifiEnabled = false;
        }
        wifiSwitch.setChecked(wifiEnabled);
        if (wifiEnabled) {
            wifiSwitch.setBackgroundResource(R.drawable.switch_on);
        } else {
            wifiSwitch.setBackgroundResource(R.drawable.switch_off);
        }
        // The background is updated at once to match the new checked state, and then the task
        // sends the matching command.
        wifiSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (wifiSwitch.isChecked()) {
                    wifiSwitch.setBackgroundResource(R.drawable.switch_on);
                } else {
                    wifiSwitch.setBackgroundResource(R.drawable.switch_off);
                }
                new ToggleWifiTask().execute();
            }
        });
        Log.d(LOG_TAG, "endDevice.getL2WifiStatus()=" + deviceProfile.getL2WifiStatus());
        return rootView;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * setupToolbar runs again here because the toolbar is shared through a static accessor and may
     * have been given other listeners while this fragment was paused.
     */
    public void onResume() {
        super.onResume();
        setupToolbar();
        // Started here and stopped in onPause, so status queries run only while this screen is in
        // the foreground.
        deviceStatusUpdater.start();
    }

    public void onPause() {
        super.onPause();
        deviceStatusUpdater.stop();
    }
}

/*
 * Shows a gateway's model, LAN IP, WAN MAC, Wi-Fi names and passwords, admin password and
 * auto-configuration switch, and lets the user reboot it or open related screens. onAttach picks
 * the controller registry, toolbar and drawer from PhoneMainActivity or MainActivity, depending on
 * AppState.isConfigured. onCreateView binds the views and starts GatewayInfoLoadTask, which reads
 * every value in the background and fills the views afterwards. Toggling the switch runs
 * AutoConfigToggleTask to send the new setting. While either task runs, AppState.isFirstRun is
 * true and toolbar menu clicks are ignored. The Reboot menu item leads through a confirm dialog
 * and a handler message to a background reboot request and a 150-second countdown.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.telvetor.android.jni.model.EndDeviceProfile;
import com.telvetor.android.jni.model.WanInfoProfile;
import com.telvetor.android.jni.model.WiFiAutoConfigApproveProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;
import unnamed.AppState.FragmentType;

import java.util.ArrayList;

public class GatewayInfoFragment extends Fragment {
    /**
     * Log tag for this screen's messages.
     */
    public static final String TAG = GatewayInfoFragment.class.getSimpleName();

    /**
     * Set in onAttach from the host activity's static getter; every gateway read and write on this
     * screen goes through it, and sendData pushes queued changes.
     */
    private ControllerRegistry deviceManager;
    /**
     * The host activity cast to DeviceProfileListener, so onAttach fails with a ClassCastException
     * if the host does not implement it.
     */
    private DeviceProfileListener navigator;
    /**
     * Started in onResume and stopped in onPause, so it only polls while the screen is in the
     * foreground.
     */
    private QueryScheduler deviceStatusHelper;
    private Activity activity;
    /**
     * These values are written by GatewayInfoLoadTask on its background thread and read in its
     * onPostExecute. onCreateView also shows them before loading, when they are still null or hold
     * an earlier load's results.
     */
    private WanInfoProfile wanInfo;
    /**
     * Written both by the load task (from the gateway) and by AutoConfigToggleTask (from the
     * switch).
     */
    private boolean autoConfigEnabled;
    private String ipAddress, macAddress;
    private String wifi24Ssid, wifi24Password, wifi24SecurityMode;
    private String wifi5Ssid, wifi5Password, wifi5SecurityMode;
    private String adminPassword;
    private View rootView;
    private LinearLayout wifi24SsidLayout, wifi24PasswordLayout;
    private LinearLayout wifi5SsidLayout, wifi5PasswordLayout;
    private LinearLayout autoConfigLayout, wifiQrCodeLayout, applyListLayout, approveSection;
    private TextView modelText, ipAddressText, macAddressText;
    private TextView wifi24SsidText, wifi24PasswordText;
    private TextView wifi5SsidText, wifi5PasswordText;
    private TextView adminPasswordText, loadingText, countdownText;
    private ProgressBar loadingProgressBar;
    private Switch autoConfigSwitch;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private String modelName;
    /**
     * Captured in onCreateOptionsMenu; they stay null until the menu is built, which is why the
     * toggle task checks them before use.
     */
    private MenuItem firstMenuItem, secondMenuItem;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Shared by the reboot and countdown dialogs; each show overwrites it, so dismiss calls act on
     * whichever dialog was created last.
     */
    private AlertDialog dialog;
    /**
     * Kept so onDestroy can cancel it and onFinish does not run after the fragment is gone.
     */
    private CountDownTimer countDownTimer;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment;
     * message 0 comes only from the reboot dialog's restart button.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The reboot request and sendData run in the background, on AsyncTask's serial
                    // executor as this screen's other tasks do, not on the main thread.
                    AsyncTask.execute(new Runnable() {
                        public void run() {
                            deviceManager.getDeviceManager().addReboot();
                            deviceManager.sendData();
                        }
                    });
                    // showCountdownDialog must run before the next line because it is the only
                    // place countdownText is assigned.
                    showCountdownDialog();
                    countdownText.setVisibility(View.VISIBLE);
                    // 150000 ms in total, ticking every 1000 ms. The text shows whole seconds
                    // left, e.g. 149500 ms left / 1000 = 149 by integer division.
                    countDownTimer = new CountDownTimer(150000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            countdownText.setText(String.valueOf(millisUntilFinished / 1000));
                            Log.d(TAG, "count down = " + millisUntilFinished / 1000);
                        }

                        // When the countdown ends, the countdown view is hidden, the countdown
                        // dialog is dismissed and the user is sent to flow selection.
                        public void onFinish() {
                            countdownText.setVisibility(View.GONE);
                            if (!AppState.isLocked) {
                                dialog.dismiss();
                                navigator.navigateTo(FragmentType.FLOWSELECTIONFRAGMENT);
                            } else {
                                dialog.dismiss();
                                navigator.navigateTo(FragmentType.FLOWSELECTIONFRAGMENT);
                            }
                        }
                    }.start();
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Builds a non-cancelable confirm dialog. Any exception while inflating or wiring it is
     * printed and no dialog appears.
     */
    private void showRebootDialog() {
        try {
            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);
            LayoutInflater inflater = activity.getLayoutInflater();
            // This local name shadows the dialog field, which is why the listeners below qualify
            // it with GatewayInfoFragment.this.
            View dialog = inflater.inflate(R.layout.alertdialog_gateway_reboot, null);
            TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
            TextView restart = (TextView) dialog.findViewById(R.id.restart);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GatewayInfoFragment.this.dialog.dismiss();
                }
            });
            restart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirm dialog is dismissed before message 0 is sent, because the
                    // handler replaces the dialog field with the countdown dialog.
                    GatewayInfoFragment.this.dialog.dismiss();
                    Message msg = new Message();
                    msg.what = 0;
                    messageHandler.sendMessage(msg);
                }
            });

            dialogBuilder.setView(dialog);

            this.dialog = dialogBuilder.create();
            this.dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable dialog with no buttons; it goes away only when the countdown
     * finishes.
     */
    private void showCountdownDialog() {
        try {
            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the
            // dialog layout
            View dialog = inflater.inflate(R.layout.gateway_reboot_countdown_dialog, null);
            // Points the countdownText field at the view inside the dialog, so the handler and
            // onTick write into the dialog.
            countdownText = (TextView) dialog.findViewById(R.id.countdown_loading_text);

            dialogBuilder.setView(dialog);

            this.dialog = dialogBuilder.create();
            this.dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupToolbar() {
        // The toolbar comes from a static getter on the host activity, so it may be null and then
        // nothing is set up.
        if (toolbar != null) {
            if (AppState.isConfigured) {
                // Only the configured branch uses drawerLayout, the only case in which onAttach
                // assigns it.
                toolbar.setNavigationIcon(R.drawable.icon_navdrawer);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DeviceSettings.getInstance(activity).loadNavigationGwWalkthrough();
                        Log.d(TAG, "status = " + DeviceSettings.getInstance(activity).isNavigationGwWalkthrough());
                        drawerLayout.openDrawer(Gravity.START);
                    }
                });
            } else {
                toolbar.setNavigationIcon(R.drawable.transparent);
            }
            // Actions are matched by exact title text, so the titles in menu_gateway_info must
            // stay "Reboot" and "Edit". Returning false leaves the click unconsumed.
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // event call here only firstRun is finish
                    if (!AppState.isFirstRun) {
                        if (menuItem.getTitle().equals("Reboot")) {
                            showRebootDialog();
                        } else if (menuItem.getTitle().equals("Edit")) {
                            if (AppState.isConfigured) {
                                navigator.navigateTo(FragmentType.GATEWAYSETTINGFRAGMENT);
                            } else {
                                navigator.navigateTo(FragmentType.GATEWAYSETTINGDIALOGFRAGMENT);
                            }
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
        navigator = (DeviceProfileListener) activity;
        // The configured and unconfigured flows take their registry and toolbar from different
        // host activities. A drawer exists only in the configured one.
        if (AppState.isConfigured) {
            deviceManager = PhoneMainActivity.getDataManager();
            toolbar = PhoneMainActivity.getToolbar();
            drawerLayout = PhoneMainActivity.getDrawerLayout();
        } else {
            deviceManager = MainActivity.getGatewayManager();
            toolbar = MainActivity.getToolbar();
        }
        // The scheduler shares the same registry as the load and toggle tasks.
        deviceStatusHelper = new QueryScheduler(activity, deviceManager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu would never be called and the menu item fields would
        // stay null.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_gateway_info, menu);
        // Menu.getItem throws IndexOutOfBoundsException if the inflated menu has fewer than two
        // items.
        firstMenuItem = menu.getItem(0);
        secondMenuItem = menu.getItem(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gateway_info, container, false);

        // Also called from onResume, so the toolbar is set up again when returning to this screen.
        setupToolbar();
        Bundle args = getArguments();
        // The fragment must be created with arguments; the model name is read under
        // DeviceSettings' deviceNameKey.
        modelName = args.getString(DeviceSettings.getInstance(activity).deviceNameKey);
        modelText = (TextView) rootView.findViewById(R.id.gateway_information_model);
        modelText.setText(modelName);
        loadingProgressBar = (ProgressBar) rootView.findViewById(R.id.gateway_information_loading_progressbar);
        loadingText = (TextView) rootView.findViewById(R.id.gateway_information_loading_text);
        ipAddressText = (TextView) rootView.findViewById(R.id.gateway_information_ip_address);
        ipAddressText.setText(ipAddress);
        macAddressText = (TextView) rootView.findViewById(R.id.gateway_information_mac_address);
        macAddressText.setText(macAddress);
        wifi24SsidLayout = (LinearLayout) rootView.findViewById(R.id.gateway_information_24g_wifi_ssid_linearlayout);
        wifi24PasswordLayout = (LinearLayout) rootView.findViewById(R.id.gateway_information_24g_wifi_password_linearlayout);
        wifi5SsidLayout = (LinearLayout) rootView.findViewById(R.id.gateway_information_5g_wifi_ssid_linearlayout);
        wifi5PasswordLayout = (LinearLayout) rootView.findViewById(R.id.gateway_information_5g_wifi_password_linearlayout);
        wifi24SsidText = (TextView) rootView.findViewById(R.id.gateway_information_24g_wifi_ssid);
        wifi24SsidText.setText(wifi24Ssid);
        wifi24PasswordText = (TextView) rootView.findViewById(R.id.gateway_information_24g_wifi_password);
        wifi24PasswordText.setText(wifi24Password);
        wifi5SsidText = (TextView) rootView.findViewById(R.id.gateway_information_5g_wifi_ssid);
        wifi5SsidText.setText(wifi5Ssid);
        wifi5PasswordText = (TextView) rootView.findViewById(R.id.gateway_information_5g_wifi_password);
        wifi5PasswordText.setText(wifi5Password);
        // The 5 GHz rows are shown only when the feature info's app version equals "2.3", ignoring
        // case. The auto-configuration row below uses the opposite condition.
        if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")) {
            wifi5SsidLayout.setVisibility(View.VISIBLE);
            wifi5PasswordLayout.setVisibility(View.VISIBLE);
        } else {
            wifi5SsidLayout.setVisibility(View.GONE);
            wifi5PasswordLayout.setVisibility(View.GONE);
        }
        adminPasswordText = (TextView) rootView.findViewById(R.id.gateway_information_admin_password);
        adminPasswordText.setText(adminPassword);
        autoConfigLayout = (LinearLayout) rootView.findViewById(R.id.gateway_information_auto_configuration_linearlayout);
        if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")) {
            autoConfigLayout.setVisibility(View.GONE);
        } else {
            autoConfigLayout.setVisibility(View.VISIBLE);
        }
        autoConfigSwitch = (Switch) rootView.findViewById(R.id.gateway_information_auto_configuration_switch);
        // The switch stays disabled until GatewayInfoLoadTask finishes, so it cannot be toggled
        // before its real state is known.
        autoConfigSwitch.setEnabled(false);
        autoConfigSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A Switch toggles before its click listener runs, so isChecked already gives the
                // new state.
                if (autoConfigSwitch.isChecked()) {
                    applyListLayout.setVisibility(View.VISIBLE);
                    autoConfigSwitch.setBackgroundResource(R.drawable.switch_on);
                } else {
                    applyListLayout.setVisibility(View.VISIBLE);
                    autoConfigSwitch.setBackgroundResource(R.drawable.switch_off);
                }
                // An AsyncTask instance can execute only once, so each click creates a new task.
                new AutoConfigToggleTask().execute();
            }
        });
        wifiQrCodeLayout = (LinearLayout) rootView.findViewById(R.id.gateway_information_wifi_qrcode_linearlayout);
        wifiQrCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppState.isConfigured) {
                    navigator.navigateTo(FragmentType.GATEWAYWIFIQRCODEFRAGMENT);
                } else {
                    navigator.navigateTo(FragmentType.GATEWAYWIFIQRCODEDIALOGFRAGMENT);
                }
            }
        });
        approveSection = (LinearLayout) rootView.findViewById(R.id.gateway_information_approve_section);
        applyListLayout = (LinearLayout) rootView.findViewById(R.id.gateway_information_apply_list_linearlayout);
        // The approve section is shown only when getWiFiAutoCfgApprove() returns exactly 2101.
        if (AppState.featureInfo.getWiFiAutoCfgApprove() == 2101) {
            approveSection.setVisibility(View.VISIBLE);
        } else {
            approveSection.setVisibility(View.GONE);
        }
        applyListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the shared wifiChannel value before the add-device screen opens.
                AppState.wifiChannel = 1;
                navigator.navigateTo(FragmentType.ADDDEVICEFRAGMENT);
            }
        });
        // A fresh load starts every time the view is created, including when returning from
        // another screen.
        new GatewayInfoLoadTask().execute();

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        deviceStatusHelper.stop();
    }

    public void onBackPressed() {
        navigator.navigateTo(FragmentType.MYHOMENETWORKFRAGMENT);
    }

    @Override
    public void onResume() {
        super.onResume();

        setupToolbar();
        deviceStatusHelper.start();
    }

    /**
     * Reads all the displayed values off the main thread and applies them in onPostExecute, then
     * re-enables the controls.
     */
    class GatewayInfoLoadTask extends AsyncTask<String, Object, Boolean> {
        long startTime, endTime, elapsedTime;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before any gateway call so toolbar actions are blocked during the load;
            // onPostExecute clears it.
            AppState.isFirstRun = true;
            wifiQrCodeLayout.setEnabled(false);
            loadingProgressBar.setVisibility(View.VISIBLE);
            startTime = System.nanoTime();
        }

        @Override
        protected Boolean doInBackground(String... parms) {
            Boolean returnValue = false;
            // With no registry the task returns false. onPostExecute then skips filling the views
            // but still re-enables the controls.
            if (deviceManager != null) {
                wanInfo = deviceManager.getDeviceManager().getWanInfo2();
                ipAddress = deviceManager.getDeviceManager().getGatewayLanIp();
                macAddress = wanInfo.getWanMAC();
                if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")) {
                    // Band 1 fills the 2.4 GHz fields and band 2 fills the 5 GHz fields. In the
                    // other branch, only the 2.4 GHz fields get single-network values.
                    wifi24Ssid = deviceManager.getNetworkManager().getWiFiSsidByBand(1);
                    wifi24Password = deviceManager.getNetworkManager().getWiFiPasswordByBand2(1);
                    wifi24SecurityMode = deviceManager.getNetworkManager().getWiFiSecurityByBand2(1);
                    wifi5Ssid = deviceManager.getNetworkManager().getWiFiSsidByBand(2);
                    wifi5Password = deviceManager.getNetworkManager().getWiFiPasswordByBand2(2);
                    wifi5SecurityMode = deviceManager.getNetworkManager().getWiFiSecurityByBand2(2);
                } else {
                    wifi24Ssid = deviceManager.getNetworkManager().getWiFiSsid();
                    wifi24Password = deviceManager.getNetworkManager().getWiFiPassword2();
                    wifi24SecurityMode = deviceManager.getNetworkManager().getWiFiSecurity2();
                }
                adminPassword = deviceManager.getDeviceManager().getDevicePassword2();
                autoConfigEnabled = deviceManager.getDeviceManager().isWiFiAutoConfigEnabled();
                returnValue = true;
            }
            return returnValue;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            endTime = System.nanoTime();
            elapsedTime = endTime - startTime;
            // nanoTime difference divided by 1,000,000 gives milliseconds, e.g. 2,500,000,000 ns
            // gives 2500.
            System.out.println("Elapsed time in milliseconds: " + elapsedTime / 1000000);
            if (result) {
                String ipAddressUrl = "<a href='http://" + ipAddress + "'>" + ipAddress + "</a>";
                ipAddressText.setClickable(true);
                ipAddressText.setMovementMethod(LinkMovementMethod.getInstance());
                ipAddressText.setText(Html.fromHtml(ipAddressUrl));
                macAddressText.setText(macAddress);
                wifi24SsidText.setText(wifi24Ssid);
                wifi24PasswordText.setText(wifi24Password);
                Log.d(TAG, "2.4g security mode = " + wifi24SecurityMode);
                // With the security mode "none" in any case, a description hint is shown in the
                // password field instead of leaving it blank.
                if (wifi24SecurityMode.equalsIgnoreCase("none")) {
                    wifi24PasswordText.setHint(activity.getResources().getString(R.string.gateway_information_wifi_none_security_description));
                } else {
                    wifi24PasswordText.setHint("");
                }
                if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")) {
                    wifi5SsidText.setText(wifi5Ssid);
                    wifi5PasswordText.setText(wifi5Password);
                    Log.d(TAG, "5g security mode = " + wifi5SecurityMode);
                    if (wifi5SecurityMode.equalsIgnoreCase("none")) {
                        wifi5PasswordText.setHint(activity.getResources().getString(R.string.gateway_information_wifi_none_security_description));
                    } else {
                        wifi5PasswordText.setHint("");
                    }
                }
                adminPasswordText.setText(adminPassword);
                if (wifi24SecurityMode.equalsIgnoreCase("none")) {
                    wifi24PasswordText.setHint(activity.getResources().getString(R.string.gateway_information_wifi_none_security_description));
                } else {
                    wifi24PasswordText.setHint("");
                }
                autoConfigSwitch.setChecked(autoConfigEnabled);
                Log.i(TAG, "Gateway Auto Configuration Enable = " + autoConfigEnabled);
                if (autoConfigEnabled) {
                    autoConfigSwitch.setBackgroundResource(R.drawable.switch_on);
                } else {
                    autoConfigSwitch.setBackgroundResource(R.drawable.switch_off);
                }
            }
            // These run whatever the result was, so the screen never stays locked after a failed
            // load.
            autoConfigSwitch.setEnabled(true);
            wifiQrCodeLayout.setEnabled(true);
            loadingProgressBar.setVisibility(View.GONE);
            AppState.isFirstRun = false;
            // The upgrade flag is consumed here, so the redirect to the settings screen happens
            // only once.
            if (AppState.isUpgradeNeeded) {
                AppState.isUpgradeNeeded = false;
                AppState.isLoggedOut = false;
                navigator.navigateTo(AppState.isConfigured ? FragmentType.GATEWAYSETTINGFRAGMENT : FragmentType.GATEWAYSETTINGDIALOGFRAGMENT);
            }

        }
    }

    /**
     * Sends the switch's new auto-configuration state to the gateway, with the other controls
     * disabled until it finishes.
     */
    class AutoConfigToggleTask extends AsyncTask<String, Integer, Boolean> {
        ArrayList<EndDeviceProfile> endDevices = new ArrayList<>();
        ArrayList<WiFiAutoConfigApproveProfile> approveProfiles = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppState.isFirstRun = true;
            autoConfigSwitch.setEnabled(false);
            if (secondMenuItem != null) {
                secondMenuItem.setEnabled(false);
                firstMenuItem.setEnabled(false);
            }
            wifiQrCodeLayout.setEnabled(false);
            // The switch is read here on the main thread because doInBackground must not touch
            // views.
            autoConfigEnabled = autoConfigSwitch.isChecked();
            loadingProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... parms) {
            if (autoConfigEnabled) {
                // The setting is queued first; sendData then transmits it.
                deviceManager.getDeviceManager().addWiFiAutoConfigEnable(autoConfigEnabled);
                deviceManager.sendData();
            } else {
                deviceManager.getDeviceManager().addWiFiAutoConfigEnable(autoConfigEnabled);
                deviceManager.sendData();
            }
            // Triggers onProgressUpdate on the main thread to refresh the switch background after
            // the send.
            publishProgress();
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Re-enables everything that onPreExecute disabled and clears isFirstRun, so the
            // toolbar menu works again.
            autoConfigSwitch.setEnabled(true);
            if (secondMenuItem != null) {
                secondMenuItem.setEnabled(true);
                firstMenuItem.setEnabled(true);
            }
            wifiQrCodeLayout.setEnabled(true);
            loadingProgressBar.setVisibility(View.GONE);
            AppState.isFirstRun = false;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (autoConfigSwitch.isChecked()) {
                autoConfigSwitch.setBackgroundResource(R.drawable.switch_on);
            } else {
                autoConfigSwitch.setBackgroundResource(R.drawable.switch_off);
            }
        }
    }

}

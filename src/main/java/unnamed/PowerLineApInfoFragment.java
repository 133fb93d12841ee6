/*
 * Shows one powerline access point's details: name, LAN IP, WAN MAC, the 2.4 GHz and 5 GHz SSIDs
 * and passwords, and the admin password. It also lets the user switch its Wi-Fi, open a QR code
 * screen, edit settings or reboot it. onAttach takes the controller, toolbar and drawer from
 * PhoneMainActivity or MainActivity depending on AppState.isConfigured. onCreateView binds the
 * views and starts LoadGatewayInfoTask, which reads every value into fields on a background thread
 * and then fills the views on the UI thread. Both tasks raise and clear the shared AppState.isBusy
 * flag, which blocks toolbar navigation and menu actions while it is set. A reboot runs from the
 * confirm dialog to handler message 0, which sends the reboot request and shows a 150 second
 * countdown before moving to flow selection.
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

import com.telvetor.android.jni.model.WanInfoProfile;
import com.telvetor.android.jni.model.WiFiRadioProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Each click handler and lifecycle callback first hands a join point, built from the static parts
 * at the end of the class, to AspectTracer, then does its own work.
 */
public class PowerLineApInfoFragment extends Fragment {
    public final static String TAG = PowerLineApInfoFragment.class.getSimpleName();
    /**
     * Host activity captured in onAttach; dialog builders, the layout inflater and string
     * resources all come from it, so none of them work before attach.
     */
    private Activity activity;

    private android.support.v7.widget.Toolbar toolbar;
    private DrawerLayout drawerLayout;

    private MenuItem firstMenuItem;
    private MenuItem secondMenuItem;

    /**
     * The host activity cast to DeviceProfileListener; every screen change from this fragment goes
     * through its navigateTo.
     */
    private DeviceProfileListener navigator;

    private TextView deviceNameView;
    private TextView ipAddressView;
    private TextView macAddressView;
    private TextView wifi24gSsidView;
    private TextView wifi24gPasswordView;
    private TextView adminPasswordView;
    private TextView wifi5gSsidView;
    private TextView wifi5gPasswordView;
    private LinearLayout wifi24gSsidLayout;
    private LinearLayout wifi24gPasswordLayout;
    private LinearLayout wifi5gSsidLayout;
    private LinearLayout wifi5gPasswordLayout;
    private ProgressBar loadingProgressBar;
    private Switch wifiApSwitch;
    private TextView loadingText;
    private LinearLayout qrCodeLayout;

    /**
     * Values below are written by LoadGatewayInfoTask on a background thread and read by
     * updateViews on the UI thread. They outlive the view, so a recreated view shows the last
     * loaded values until the reload finishes.
     */
    private String deviceName;
    private View rootView;

    private ControllerRegistry deviceController;
    private QueryScheduler infoRefresher;
    private String ipAddress;
    private String macAddress;
    private String wifi24gSsid;
    private String wifi24gPassword;
    private String wifi24gSecurity;
    private String wifi5gSsid;
    private String wifi5gPassword;
    private String wifi5gSecurity;
    private String adminPassword;
    private boolean wifi24gEnabled;
    private boolean wifi5gEnabled;
    private WanInfoProfile wanInfo;

    /**
     * Shared by both dialogs: showCountdownDialog replaces the reboot dialog here, so the
     * countdown's onFinish dismisses the countdown dialog.
     */
    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder;
    private TextView countdownText;

    /**
     * Kept in a field so onDestroy can cancel it; otherwise ticks and the final navigation would
     * still fire after the fragment is gone.
     */
    private CountDownTimer countDownTimer;

    /**
     * Confirm dialog for a reboot: Cancel only closes it, while Restart closes it and posts
     * message 0 to the handler, which does the actual reboot work.
     */
    private void showRebootDialog() {

        try {
            dialogBuilder = new AlertDialog.Builder(activity);
            // Not cancelable, so back or an outside touch cannot close it and one of the two
            // buttons must be chosen.
            dialogBuilder.setCancelable(false);

            View dialogView = activity.getLayoutInflater().inflate(R.layout.alertdialog_gateway_reboot, null);
            TextView cancelButton = (TextView) dialogView.findViewById(R.id.cancel);
            TextView restartButton = (TextView) dialogView.findViewById(R.id.restart);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each handler reports to AspectTracer before doing its own work.
                    JoinPoint joinPoint = Factory.makeJP(cancelClickJoinPoint, this, this, v);
                    AspectTracer.getInstance().logCallWithArgs(joinPoint);
                    dialog.dismiss();
                }
            });

            restartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JoinPoint joinPoint = Factory.makeJP(restartClickJoinPoint, this, this, v);
                    AspectTracer.getInstance().logCallWithArgs(joinPoint);
                    // The confirm dialog is dismissed before message 0 is sent, because the
                    // handler reassigns the dialog field to the countdown dialog.
                    dialog.dismiss();
                    Message m = new Message();
                    m.what = 0;
                    // The Handler was created with the fragment, so message 0 runs on that
                    // thread's looper after this click returns, not inside it.
                    handler.sendMessage(m);
                }
            });

            dialogBuilder.setView(dialogView);
            dialog = dialogBuilder.create();
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Inflates the non-cancelable countdown dialog and stores its text view in countdownText,
     * which the handler shows and updates right after this call.
     */
    private void showCountdownDialog() {
        try {

            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);

            View dialogView = activity.getLayoutInflater().inflate(R.layout.gateway_reboot_countdown_dialog, null);
            countdownText = (TextView) dialogView.findViewById(R.id.countdown_loading_text);

            dialogBuilder.setView(dialogView);
            dialog = dialogBuilder.create();
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called from onCreateView and again from onResume, because the toolbar belongs to the host
     * activity and another screen may have replaced its icon and listeners meanwhile.
     */
    private void setupToolbar() {
        if (toolbar != null) {
            // Only the configured host supplies a drawer layout; the other host gets a transparent
            // icon and no navigation listener, so drawerLayout is never used while it is null.
            if (AppState.isConfigured) {

                toolbar.setNavigationIcon(R.drawable.icon_navdrawer);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JoinPoint joinPoint = Factory.makeJP(navigationClickJoinPoint, this, this, v);
                        AspectTracer.getInstance().logCallWithArgs(joinPoint);
                        // Taps are ignored while a load or toggle task has AppState.isBusy set.
                        if (!AppState.isBusy) {
                            drawerLayout.openDrawer(Gravity.START);

                        }

                    }
                });
            } else {
                toolbar.setNavigationIcon(R.drawable.transparent);
            }

            toolbar.setOnMenuItemClickListener(new android.support.v7.widget.Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    JoinPoint joinPoint = Factory.makeJP(menuItemClickJoinPoint, this, this, item);
                    AspectTracer.getInstance().logCallWithArgs(joinPoint);
                    if (!AppState.isBusy) {
                        // Branches on the literal menu titles, so renaming or translating the
                        // items in menu_gateway_info changes which branch, if any, runs.
                        if (item.getTitle().equals("Reboot")) {
                            showRebootDialog();
                        } else if (item.getTitle().equals("Edit")) {

                            // The configured host opens the full settings screen, the other host
                            // opens the dialog form of it.
                            if (AppState.isConfigured) {
                                navigator.navigateTo(AppState.FragmentType.PLAAPSETTINGFRAGMENT);
                            } else {
                                navigator.navigateTo(AppState.FragmentType.PLAAPSETTINGDILAOGFRAGMENT);
                            }

                        }
                    }
                    // Returns false for every item, so the click is reported as not consumed even
                    // when handled here.
                    return false;
                }
            });
        }

    }

    /**
     * Logs through the onBackPressed join point part, then moves to the home network screen.
     */
    public void openHomeNetwork() {
        JoinPoint joinPoint = Factory.makeJP(onBackPressedJoinPoint, this, this);
        AspectTracer.getInstance().logCall(joinPoint);
        navigator.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The host must implement DeviceProfileListener, otherwise this cast throws
        // ClassCastException during attach.
        this.navigator = (DeviceProfileListener) activity;
        // Picks the controller, toolbar and drawer from the host type; on the unconfigured path
        // drawerLayout stays unassigned.
        if (AppState.isConfigured) {
            deviceController = PhoneMainActivity.getDataManager();
            toolbar = PhoneMainActivity.getToolbar();
            drawerLayout = PhoneMainActivity.getDrawerLayout();
        } else {
            deviceController = MainActivity.getGatewayManager();
            toolbar = MainActivity.getToolbar();
        }

        // Built here with the controller chosen above; onResume starts it and onPause stops it.
        infoRefresher = new QueryScheduler(activity, deviceController);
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
        inflater.inflate(R.menu.menu_gateway_info, menu);

        // Assumes menu_gateway_info has at least two items. Until this runs both fields are null,
        // which ToggleWifiTask checks before disabling them.
        firstMenuItem = menu.getItem(0);
        secondMenuItem = menu.getItem(1);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pla_ap_info, container, false);

        setupToolbar();

        // A bundle with the device name must be set through setArguments before the fragment is
        // shown; a null bundle fails at the next read.
        Bundle arguments = getArguments();
        // getInstance runs before deviceNameKey is read, and this order must stay.
        DeviceSettings.getInstance(activity);
        deviceName = arguments.getString(DeviceSettings.deviceNameKey);

        deviceNameView = (TextView) rootView.findViewById(R.id.pla_ap_information_device_name);
        deviceNameView.setText(deviceName);

        loadingProgressBar = (ProgressBar) rootView.findViewById(R.id.pla_ap_information_loading_progressbar);
        loadingText = (TextView) rootView.findViewById(R.id.gateway_information_loading_text);
        ipAddressView = (TextView) rootView.findViewById(R.id.pla_ap_information_ip_address);
        // Text views are filled from the fields right away, which gives empty or previous values
        // until LoadGatewayInfoTask finishes.
        ipAddressView.setText(ipAddress);

        macAddressView = (TextView) rootView.findViewById(R.id.pla_ap_information_mac_address);
        macAddressView.setText(macAddress);

        wifi24gSsidLayout = (LinearLayout) rootView.findViewById(R.id.pla_ap_information_24g_wifi_ssid_linearlayout);
        wifi24gPasswordLayout = (LinearLayout) rootView.findViewById(R.id.pla_ap_information_24g_wifi_password_linearlayout);
        wifi5gSsidLayout = (LinearLayout) rootView.findViewById(R.id.pla_ap_information_wifi_5g_ssid_linearlayout);
        wifi5gPasswordLayout = (LinearLayout) rootView.findViewById(R.id.pla_ap_information_5g_wifi_password_linearlayout);

        wifi24gSsidView = (TextView) rootView.findViewById(R.id.pla_ap_information_24g_wifi_ssid);
        wifi24gSsidView.setText(wifi24gSsid);

        wifi24gPasswordView = (TextView) rootView.findViewById(R.id.pla_ap_information_24g_wifi_password);
        wifi24gPasswordView.setText(wifi24gPassword);

        wifi5gSsidView = (TextView) rootView.findViewById(R.id.pla_ap_information_5g_wifi_ssid);
        wifi5gSsidView.setText(wifi5gSsid);

        wifi5gPasswordView = (TextView) rootView.findViewById(R.id.pla_ap_information_5g_wifi_password);
        wifi5gPasswordView.setText(wifi5gPassword);


        adminPasswordView = (TextView) rootView.findViewById(R.id.pla_ap_information_admin_password);
        adminPasswordView.setText(adminPassword);


        wifiApSwitch = (Switch) rootView.findViewById(R.id.pla_ap_information_wifi_ap_switch);
        // Stays disabled until updateViews re-enables it, so the user cannot toggle before the
        // current state is known.
        wifiApSwitch.setEnabled(false);
        wifiApSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JoinPoint joinPoint = Factory.makeJP(switchClickJoinPoint, this, this, v);
                AspectTracer.getInstance().logCallWithArgs(joinPoint);

                // The background is swapped at once from the new checked state; ToggleWifiTask
                // reads the same isChecked value in onPreExecute.
                if (wifiApSwitch.isChecked()) {

                    wifiApSwitch.setBackgroundResource(R.drawable.switch_on);
                } else {
                    wifiApSwitch.setBackgroundResource(R.drawable.switch_off);
                }

                // The empty String array keeps doInBackground's cast to String[] valid; the task
                // reads none of the parameters.
                new ToggleWifiTask().execute(new String[0]);
            }
        });

        qrCodeLayout = (LinearLayout) rootView.findViewById(R.id.pla_ap_information_wifi_qrcode_linearlayout);
        qrCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JoinPoint joinPoint = Factory.makeJP(qrCodeClickJoinPoint, this, this, v);
                AspectTracer.getInstance().logCallWithArgs(joinPoint);
                // Chooses the full QR code screen for the configured host and the dialog form
                // otherwise.
                if (AppState.isConfigured) {
                    navigator.navigateTo(AppState.FragmentType.PLAAPWIFIQRCODEFRAGMENT);
                } else {
                    navigator.navigateTo(AppState.FragmentType.PLAAPWIFIQRCODEDIALOGFRAGMENT);
                }
            }
        });
        // A fresh load starts each time the view is created, not only on first attach.
        new LoadGatewayInfoTask().execute(new String[0]);

        return rootView;
    }


    /**
     * Cancelling the timer before super.onDestroy stops later ticks from writing to a dismissed
     * dialog and onFinish from navigating away.
     */
    @Override
    public void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        JoinPoint joinPoint = Factory.makeJP(onPauseJoinPoint, this, this);
        AspectTracer.getInstance().logCall(joinPoint);
        super.onPause();
        // The refresher is stopped on every pause and restarted in onResume, so it only runs while
        // this fragment is in the foreground.
        infoRefresher.stop();
    }

    @Override
    public void onResume() {
        JoinPoint joinPoint = Factory.makeJP(onResumeJoinPoint, this, this);
        AspectTracer.getInstance().logCall(joinPoint);

        super.onResume();
        // Listeners are attached again because the shared toolbar may have been set up by another
        // screen while this one was paused.
        setupToolbar();

        infoRefresher.start();
    }

    /**
     * Message what 0 is the only case handled: it sends the reboot request in the background, then
     * shows the countdown. Any other value only reaches super.handleMessage.
     */
    private Handler handler = new Handler() {



        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The reboot request is queued and then sent off the UI thread, since sendData
                    // may block; addReboot must come first or sendData has nothing to send.
                    AsyncTask.execute(new Runnable() {
                        public void run() {
                            deviceController.getDeviceManager().addReboot();
                            deviceController.sendData();
                        }
                    });

                    showCountdownDialog();
                    countdownText.setVisibility(View.VISIBLE);
                    // 150 × 1000 = 150000 ms in total, with a tick every 1000 ms; integer division
                    // drops the fraction, so 149700 ms left shows "149".
                    countDownTimer = new CountDownTimer(150 * 1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            countdownText.setText(String.valueOf(millisUntilFinished / 1000));
                            Log.d(TAG, "count down = " + millisUntilFinished / 1000);
                        }

                        @Override
                        public void onFinish() {
                            countdownText.setVisibility(View.GONE);
                            if (!AppState.isLocked) {
                                dialog.dismiss();
                            } else {
                                dialog.dismiss();
                            }

                            // After the full 150 s the app moves to flow selection, whether or not
                            // the device has come back.
                            navigator.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);

                        }
                    };
                    countDownTimer.start();
                    break;
            }
            // Every message, including 0, is also passed to the base handler.
            super.handleMessage(msg);
        }
    };


    /**
     * Raw AsyncTask: doInBackground casts its Object array to String[], which only holds because
     * execute is given a String[]. Any other array type would throw ClassCastException.
     */
    class LoadGatewayInfoTask extends AsyncTask {
        /**
         * Read in the background and kept for updateViews, which chooses the visible bands from
         * its two status values.
         */
        private WiFiRadioProfile radioProfile;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Busy is raised on the UI thread before the background work starts and is cleared
            // only at the end of updateViews.
            AppState.isBusy = true;

            qrCodeLayout.setEnabled(false);
            loadingProgressBar.setVisibility(View.VISIBLE);

        }

        protected Boolean loadInfo(String... params) {
            Boolean result = false;

            // With no controller the task returns false; updateViews then skips filling the views
            // but still re-enables the controls.
            if (deviceController != null) {
                wanInfo = deviceController.getDeviceManager().getWanInfo2();
                ipAddress = deviceController.getDeviceManager().getGatewayLanIp();
                // The MAC shown comes from the WAN profile, so a null wanInfo would stop the load
                // here.
                macAddress = wanInfo.getWanMAC();
                // Band argument 1 feeds every 2.4 GHz field and band 2 every 5 GHz field, for
                // SSID, password, security and enabled state.
                wifi24gSsid = deviceController.getNetworkManager().getWiFiSsidByBand(1);
                wifi24gPassword = deviceController.getNetworkManager().getWiFiPasswordByBand2(1);
                wifi24gSecurity = deviceController.getNetworkManager().getWiFiSecurityByBand2(1);
                wifi5gSsid = deviceController.getNetworkManager().getWiFiSsidByBand(2);
                wifi5gPassword = deviceController.getNetworkManager().getWiFiPasswordByBand2(2);
                wifi5gSecurity = deviceController.getNetworkManager().getWiFiSecurityByBand2(2);
                adminPassword = deviceController.getDeviceManager().getDevicePassword2();
                radioProfile = deviceController.getProfileManager().getWiFiRadioProfile2();
                wifi24gEnabled = deviceController.getNetworkManager().isWiFiEnabledByBand(1);
                wifi5gEnabled = deviceController.getNetworkManager().isWiFiEnabledByBand(2);

                result = true;
            }

            return result;
        }

        @Override
        protected Object doInBackground(Object[] params) {

            return loadInfo((String[]) params);

        }

        protected void updateViews(Boolean result) {

            if (result) {
                // Status pairs (24g, 5g): (0,1) shows only 5 GHz and the switch follows
                // wifi5gEnabled; (1,0) shows only 2.4 GHz; (1,1) shows both with the switch
                // following 2.4 GHz. Any other pair leaves visibility and the switch as they were.
                if ((radioProfile.get_24gStatus() == 0) && (radioProfile.get_5gStatus() == 1)) {

                    wifi24gSsidLayout.setVisibility(View.GONE);
                    wifi24gPasswordLayout.setVisibility(View.GONE);
                    wifi5gSsidLayout.setVisibility(View.VISIBLE);
                    wifi5gPasswordLayout.setVisibility(View.VISIBLE);
                    wifiApSwitch.setChecked(wifi5gEnabled);
                    if (wifi5gEnabled) {

                        wifiApSwitch.setBackgroundResource(R.drawable.switch_on);
                    } else {
                        wifiApSwitch.setBackgroundResource(R.drawable.switch_off);
                    }

                } else if ((radioProfile.get_24gStatus() == 1) && (radioProfile.get_5gStatus() == 0)) {

                    wifi24gSsidLayout.setVisibility(View.VISIBLE);
                    wifi24gPasswordLayout.setVisibility(View.VISIBLE);
                    wifi5gSsidLayout.setVisibility(View.GONE);
                    wifi5gPasswordLayout.setVisibility(View.GONE);
                    wifiApSwitch.setChecked(wifi24gEnabled);
                    if (wifi24gEnabled) {

                        wifiApSwitch.setBackgroundResource(R.drawable.switch_on);
                    } else {
                        wifiApSwitch.setBackgroundResource(R.drawable.switch_off);
                    }

                } else if ((radioProfile.get_24gStatus() == 1) && (radioProfile.get_5gStatus() == 1)) {

                    wifi24gSsidLayout.setVisibility(View.VISIBLE);
                    wifi24gPasswordLayout.setVisibility(View.VISIBLE);
                    wifi5gSsidLayout.setVisibility(View.VISIBLE);
                    wifi5gPasswordLayout.setVisibility(View.VISIBLE);
                    wifiApSwitch.setChecked(wifi24gEnabled);
                    if (wifi24gEnabled) {

                        wifiApSwitch.setBackgroundResource(R.drawable.switch_on);
                    } else {
                        wifiApSwitch.setBackgroundResource(R.drawable.switch_off);
                    }
                }
                String ipAddressTag = "<a href='" + "http://" + ipAddress + "'>" + ipAddress + "</a>";

                ipAddressView.setClickable(true);
                ipAddressView.setMovementMethod(LinkMovementMethod.getInstance());
                ipAddressView.setText(Html.fromHtml(ipAddressTag));
                macAddressView.setText(macAddress);

                wifi24gSsidView.setText(wifi24gSsid);
                wifi24gPasswordView.setText(wifi24gPassword);
                Log.d(TAG, "2.4g security mode = " + wifi24gSecurity);
                // Security "none", in any letter case, gives the password field a hint explaining
                // the network is open; any other value clears a hint left from an earlier load.
                if (wifi24gSecurity.equalsIgnoreCase("none")) {
                    wifi24gPasswordView.setHint(activity.getResources().getString(R.string.gateway_information_wifi_none_security_description));
                } else {
                    wifi24gPasswordView.setHint("");
                }

                wifi5gSsidView.setText(wifi5gSsid);
                wifi5gPasswordView.setText(wifi5gPassword);
                Log.d(TAG, "5g security mode = " + wifi5gSecurity);
                if (wifi5gSecurity.equalsIgnoreCase("none")) {
                    wifi5gPasswordView.setHint(activity.getResources().getString(R.string.gateway_information_wifi_none_security_description));
                } else {
                    wifi5gPasswordView.setHint("");
                }
                adminPasswordView.setText(adminPassword);
                Log.i(TAG, "Gateway WiFi AP Enable = " + wifi24gEnabled);
                Log.i(TAG, "Gateway WiFi AP 5g Enable = " + wifi5gEnabled);
            }

            // Runs whether or not the load succeeded, so a failed load still unlocks the controls
            // and clears busy.
            wifiApSwitch.setEnabled(true);
            qrCodeLayout.setEnabled(true);
            loadingProgressBar.setVisibility(View.GONE);

            AppState.isBusy = false;
        }

        @Override
        protected void onPostExecute(Object result) {
            updateViews((Boolean) result);
        }
    }

    /**
     * Sends the switch state to the device, then re-enables the controls and leaves for flow
     * selection.
     */
    class ToggleWifiTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppState.isBusy = true;
            wifiApSwitch.setEnabled(false);
            // The menu may not be created yet; both items are set together because
            // onCreateOptionsMenu assigns both at once.
            if (secondMenuItem != null) {
                secondMenuItem.setEnabled(false);
                firstMenuItem.setEnabled(false);
            }
            qrCodeLayout.setEnabled(false);

            // The switch state is read here on the UI thread, before doInBackground runs, and
            // stored in the shared field for the background step to use.
            wifi24gEnabled = wifiApSwitch.isChecked();

            loadingProgressBar.setVisibility(View.VISIBLE);
        }

        protected Boolean toggleWifi(String... params) {
            if (wifi24gEnabled) {
                // Queues the captured state for band 0 and then sends it; both branches make the
                // same two calls.
                deviceController.getNetworkManager().addWiFiEnableByBand(0, wifi24gEnabled);
                deviceController.sendData();
            } else {
                deviceController.getNetworkManager().addWiFiEnableByBand(0, wifi24gEnabled);
                deviceController.sendData();
            }
            // Publishes an empty progress update, which onProgressUpdate just passes to the base
            // class.
            publishProgress(new Integer[0]);
            // Returns null, so onToggleDone receives null and does not read its argument.
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return toggleWifi((String[]) params);
        }

        protected void onToggleDone(Boolean result) {
            super.onPostExecute(result);
            wifiApSwitch.setEnabled(true);
            if (secondMenuItem != null) {
                secondMenuItem.setEnabled(true);
                firstMenuItem.setEnabled(true);
            }
            qrCodeLayout.setEnabled(true);
            loadingProgressBar.setVisibility(View.GONE);
            AppState.isBusy = false;
            // After each toggle the app leaves this screen for flow selection rather than
            // reloading the values.
            navigator.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
        }

        @Override
        protected void onPostExecute(Object result) {
            onToggleDone((Boolean) result);

        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[]) values);
        }

        protected void updateProgress(Integer... integers) {
            super.onProgressUpdate(integers);
        }
    }

    /**
     * Static join point parts used by the handlers above; they stay null until the static
     * initializer below runs at class load.
     */
    private static JoinPoint.StaticPart onBackPressedJoinPoint = null;
    private static JoinPoint.StaticPart onPauseJoinPoint = null;
    private static JoinPoint.StaticPart onResumeJoinPoint = null;
    private static JoinPoint.StaticPart switchClickJoinPoint = null;
    private static JoinPoint.StaticPart qrCodeClickJoinPoint = null;
    private static JoinPoint.StaticPart cancelClickJoinPoint = null;
    private static JoinPoint.StaticPart restartClickJoinPoint = null;
    private static JoinPoint.StaticPart navigationClickJoinPoint = null;
    private static JoinPoint.StaticPart menuItemClickJoinPoint = null;

    static {
        // Runs once when the class loads, before any instance exists, so no handler sees a null
        // part.
        initJoinPoints();
    }

    /**
     * Builds the static join point parts handed to the method execution aspect.
     */
    private static void initJoinPoints() {
        // One factory per class builds every method signature and static part used in this class.
        Factory joinPointFactory = new Factory("PowerLineAPInfoFragment.java", PowerLineApInfoFragment.class);
        onBackPressedJoinPoint = joinPointFactory.makeSJP("method-execution", joinPointFactory.makeMethodSig("1", "onBackPressed", "com.telvetor.fragment.PowerLineAPInfoFragment", "", "", "", "void"), 233);
        onPauseJoinPoint = joinPointFactory.makeSJP("method-execution", joinPointFactory.makeMethodSig("1", "onPause", "com.telvetor.fragment.PowerLineAPInfoFragment", "", "", "", "void"), 238);
        onResumeJoinPoint = joinPointFactory.makeSJP("method-execution", joinPointFactory.makeMethodSig("1", "onResume", "com.telvetor.fragment.PowerLineAPInfoFragment", "", "", "", "void"), 243);
        switchClickJoinPoint = joinPointFactory.makeSJP("method-execution", joinPointFactory.makeMethodSig("1", "onClick", "com.telvetor.fragment.PowerLineAPInfoFragment$2", "android.view.View", "v", "", "void"), 207);
        qrCodeClickJoinPoint = joinPointFactory.makeSJP("method-execution", joinPointFactory.makeMethodSig("1", "onClick", "com.telvetor.fragment.PowerLineAPInfoFragment$3", "android.view.View", "v", "", "void"), 220);
        cancelClickJoinPoint = joinPointFactory.makeSJP("method-execution", joinPointFactory.makeMethodSig("1", "onClick", "com.telvetor.fragment.PowerLineAPInfoFragment$4", "android.view.View", "v", "", "void"), 265);
        restartClickJoinPoint = joinPointFactory.makeSJP("method-execution", joinPointFactory.makeMethodSig("1", "onClick", "com.telvetor.fragment.PowerLineAPInfoFragment$5", "android.view.View", "v", "", "void"), 272);
        navigationClickJoinPoint = joinPointFactory.makeSJP("method-execution", joinPointFactory.makeMethodSig("1", "onClick", "com.telvetor.fragment.PowerLineAPInfoFragment$6", "android.view.View", "v", "", "void"), 379);
        menuItemClickJoinPoint = joinPointFactory.makeSJP("method-execution", joinPointFactory.makeMethodSig("1", "onMenuItemClick", "com.telvetor.fragment.PowerLineAPInfoFragment$7", "android.view.MenuItem", "item", "", "boolean"), 392);
    }

}

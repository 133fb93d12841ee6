/*
 * Lets the user edit a gateway's WiFi network names and passwords and its admin password, and
 * writes back the groups whose values changed from what was read. onCreateView binds the views,
 * gives each editor focus, Done and text listeners, and starts LoadSettingsTask, which reads the
 * device off the UI thread and fills the editors. The save icon checks minimum lengths and starts
 * SaveSettingsTask, which compares the editors with the loaded values, sends the changes, and then
 * runs a 60-second countdown through messageHandler or returns to flow selection.
 * AppState.isFirstRun stays true while a task runs, which blocks both toolbar icons. App version
 * 2.3 selects the dual-band paths.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvetor.android.jni.model.WanInfoProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.R;
import com.telvetor.utils.ConnectivityMonitor;

/**
 * onAttach registers the fragment as an observer of the activity's walkthrough helper and error
 * handler and hands it to a ConnectivityMonitor. Three of its callbacks react the same way: they
 * cancel a pending save and close the dialog. onConnected does nothing.
 */
public class GatewaySettingDialogFragment extends BaseDialogFragment
        implements ChannelListener, DurationListener, ConnectivityMonitor.NetworkListener {
    public static final String TAG = GatewaySettingDialogFragment.class.getSimpleName();
    /**
     * The attached activity seen as a DeviceProfileListener. It is used only to navigate to the
     * flow selection screen from messageHandler, after the countdown or after a save with no WiFi
     * change.
     */
    private DeviceProfileListener host;
    /**
     * The same activity cast to MainActivity. It is kept to reach the walkthrough helper and error
     * handler, both for observer registration in onAttach and for removal in onDetach, and to
     * build the ConnectivityMonitor.
     */
    private MainActivity mainActivity;
    /**
     * Activity reference stored in onAttach. It supplies every color and string resource, the
     * countdown dialog's builder and inflater, and the DeviceSettings instance used after a
     * successful save.
     */
    private Activity activity;
    /**
     * Builder for the countdown alert, created anew on each showCountdownDialog call.
     */
    private AlertDialog.Builder dialogBuilder;
    /**
     * The countdown alert shown after a WiFi change. It is separate from the fragment's own dialog
     * returned by getDialog(). It is created in showCountdownDialog and dismissed when the
     * countdown finishes and in onPause.
     */
    private AlertDialog dialog;
    /**
     * loadingText starts as the view in the fragment layout. showCountdownDialog reassigns it to
     * the countdown alert's text view, so the countdown writes into whichever view was bound last.
     */
    private TextView titleText, loadingText;
    private ImageButton leftIcon, rightIcon;
    private ScrollView scrollView;
    private RelativeLayout descriptionLayout;
    /**
     * Extra area shown when any of the five editors gains focus. It is hidden on Done from the 5G
     * password or the admin password, when the 2.4G password's Done skips to the admin field, and
     * on every countdown tick.
     */
    private LinearLayout extraView;
    /**
     * Shows the model name read from the fragment arguments in onCreate.
     */
    private TextView modelText;
    /**
     * invisibleEditor is a focus sink. Requesting focus on it and then disabling it pulls focus
     * out of the real editors, and its focus listener resets every field to the neutral look. The
     * editors' focus listeners enable it again so it can take focus the next time.
     */
    private EditText ssidEditor, passwordEditor, ssid5gEditor, password5gEditor, adminPasswordEditor,
            invisibleEditor;
    /**
     * Title, hint and error views for each field. The hint shows a length counter while its field
     * has focus, and the error view shows the latest length or character message. set*Status and
     * the focus listeners recolor these views.
     */
    private TextView ssidTitle, passwordTitle, ssid5gTitle, password5gTitle, adminPasswordTitle;
    private TextView ssidHint, passwordHint, ssid5gHint, password5gHint, adminPasswordHint;
    private TextView ssidError, passwordError, ssid5gError, password5gError, adminPasswordError;
    /**
     * The visibility of these four rows decides which validation branch the save icon uses.
     * onCreateView shows or hides only the two 5G rows, depending on the app version.
     */
    private RelativeLayout ssid24Layout, password24Layout, ssid5gLayout, password5gLayout;

    /**
     * Inflated layout returned from onCreateView. Every view of the form is looked up in it.
     */
    private View rootView;
    /**
     * Visible from LoadSettingsTask.onPreExecute until onLoadDone.
     */
    private ProgressBar progressBar;
    /**
     * Per-field error flags read by updateDoneButton. Each text watcher assigns its flag in every
     * branch of its onTextChanged.
     */
    private boolean ssidError24, passwordError24, ssidError5g, password5gError24, adminPasswordError2;
    private String modelName;
    /**
     * Device access object taken from MainActivity in onAttach. When it is null, both tasks return
     * false without making any device call.
     */
    private ControllerRegistry gatewayService;
    /**
     * Holds the most recent countdown timer created by messageHandler.
     */
    private CountDownTimer countDownTimer;
    /**
     * Registered in onStart and unregistered in onStop, so network callbacks reach this fragment
     * only while it is started.
     */
    private ConnectivityMonitor connectivityMonitor;
    /**
     * Started once, at the end of onCreateView.
     */
    private LoadSettingsTask loadTask;
    /**
     * Holds the latest save so that the network and error callbacks can cancel it. Each press of
     * the save icon with valid lengths creates a new one.
     */
    private SaveSettingsTask saveTask;
    /**
     * Created in onAttach around the gateway service. It is started in onResume and stopped in
     * onPause, so it runs only while the fragment is resumed.
     */
    private QueryScheduler networkChecker;
    /**
     * Toolbar from MainActivity, used only for its window token when the keyboard is hidden.
     */
    private Toolbar toolbar;
    /**
     * Every keyboard-hiding call passes the toolbar's window token, not a view of this dialog.
     */
    private InputMethodManager inputMethodManager;
    /**
     * Filled by LoadSettingsTask's background step with the device manager's WAN info.
     */
    private WanInfoProfile wanProfile;
    /**
     * Receives the admin password after a successful save, alongside DeviceSettings.
     */
    private FirmwareProfileStore passwordStore;
    /**
     * Character filter whose pattern is set in onAttach. The watchers call findMatch,
     * containsControlOrWideChar and containsUnsafeChar on it, and findMatchIndex tests single
     * characters with it.
     */
    private RegexFilter inputValidator;

    /**
     * Values last read from the device by LoadSettingsTask. SaveSettingsTask compares the editors
     * with them to decide which settings changed. security only chooses the 2.4G password hint.
     */
    private String ssid, password, security;
    /**
     * The 5G values start as empty strings because the single-band load path never assigns them,
     * while SaveSettingsTask calls equals on both in every version. security5g is read only on the
     * 2.3 path, where it is loaded.
     */
    private String ssid5g = "", password5g = "", security5g;
    /**
     * Loaded admin password. A snapshot field with the same name in SaveSettingsTask shadows it
     * inside that class.
     */
    private String adminPassword;

    /**
     * Change flags. The focus listeners set them true, SaveSettingsTask.onPreExecute recomputes
     * the four WiFi flags by comparing text, and adminChanged keeps whatever the admin focus
     * listener set. doInBackground writes only the groups whose flags are true.
     */
    private boolean ssidChanged = false, passwordChanged = false, ssid5gChanged = false,
            password5gChanged = false, adminChanged = false;

    // 0 starts the reconnect countdown, 1 returns to the flow selection screen
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        // Messages come only from this class. What 0 is sent by showCountdownDialog after a WiFi
        // change; what 1 is sent by onSaveDone when no WiFi setting changed.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    loadingText.setVisibility(View.VISIBLE);
                    // A 60 000 ms timer that ticks every 1 000 ms. Each tick shows the whole
                    // seconds left using integer division, so 59 400 ms left displays 59. Every
                    // what-0 message creates a new timer, and the field keeps only the latest one.
                    countDownTimer = new CountDownTimer(60 * 1000, 1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                            // The extra area is hidden again on every tick, even if a focus
                            // listener has shown it in between.
                            extraView.setVisibility(View.GONE);
                            Log.d(TAG, "count down = " + millisUntilFinished / 1000);
                            loadingText.setText(String.valueOf(millisUntilFinished / 1000));
                        }

                        // After the full minute, this closes the countdown alert, then the
                        // fragment's dialog if it still exists. Only after both does it ask the
                        // host to show the flow selection screen.
                        @Override
                        public void onFinish() {
                            loadingText.setVisibility(View.GONE);
                            dialog.dismiss();
                            if (getDialog() != null) {
                                getDialog().dismiss();
                            }
                            host.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
                        }
                    }.start();
                    break;
                case 1:
                    // Path taken after a save with no WiFi change. onSaveDone has already
                    // dismissed the fragment's dialog before sending this message.
                    host.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Reads the current WiFi and admin settings from the gateway on a background thread and puts
     * them into the editors on the UI thread. It writes the outer fields, which then serve as the
     * baseline for SaveSettingsTask's change detection.
     */
    class LoadSettingsTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Only device reads happen here, and no view is touched, because this step runs off the UI
         * thread. The fields it fills are read by onLoadDone, which runs on the UI thread through
         * onPostExecute after this returns.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            boolean success;
            if (gatewayService != null) {
                wanProfile = gatewayService.getDeviceManager().getWanInfo2();
                // On app version 2.3 the settings are read per band: band 1 fills the 2.4G fields
                // and band 2 the 5G fields. Any other version uses the unbanded getters for the
                // 2.4G fields only. That leaves ssid5g and password5g at their empty defaults and
                // security5g unassigned.
                if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")) {
                    ssid = gatewayService.getNetworkManager().getWiFiSsidByBand(1);
                    password = gatewayService.getNetworkManager().getWiFiPasswordByBand2(1);
                    security = gatewayService.getNetworkManager().getWiFiSecurityByBand2(1);
                    ssid5g = gatewayService.getNetworkManager().getWiFiSsidByBand(2);
                    password5g = gatewayService.getNetworkManager().getWiFiPasswordByBand2(2);
                    security5g = gatewayService.getNetworkManager().getWiFiSecurityByBand2(2);
                } else {
                    ssid = gatewayService.getNetworkManager().getWiFiSsid();
                    password = gatewayService.getNetworkManager().getWiFiPassword2();
                    security = gatewayService.getNetworkManager().getWiFiSecurity2();
                }
                // The admin password is read in every version, after the WiFi values.
                adminPassword = gatewayService.getDeviceManager().getDevicePassword2();
                success = true;
            } else {
                // Without a gateway service the task reports failure, and the fields keep whatever
                // they held before.
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onLoadDone(result);
        }

        /**
         * Runs on the UI thread inside execute(), before the background step. It sets isFirstRun
         * so that both toolbar icons ignore clicks, and it makes the dialog non-cancelable until
         * onLoadDone.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppState.isFirstRun = true;
            getDialog().setCancelable(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Finishes loading for success and failure alike. The editors are filled only on success.
         * The neutral styling, hidden hints, focus move and re-enabled cancelling happen in both
         * cases.
         */
        protected void onLoadDone(Boolean result) {
            if (result) {
                // Order matters here. Setting the 2.4G texts fires their watchers, and their
                // afterTextChanged copies the SSID plus ".speed" and the password into the 5G
                // editors. The 5G setText calls below then overwrite those copies, so on the 2.3
                // path the 5G editors show what the device reported. On other versions they keep
                // the copies.
                ssidEditor.setText(ssid);
                passwordEditor.setText(password);
                // security must be non-null on success, because equalsIgnoreCase is called on it.
                // A security of "none", in any letter case, puts a description into the password
                // hint; any other value clears the hint.
                if (security.equalsIgnoreCase("none")) {
                    passwordEditor.setHint(activity.getResources().getString(
                            R.string.gateway_information_wifi_none_security_description));
                } else {
                    passwordEditor.setHint("");
                }
                // The 5G editors are filled only on the 2.3 path, the one path where security5g
                // was loaded.
                if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")) {
                    ssid5gEditor.setText(ssid5g);
                    password5gEditor.setText(password5g);
                    if (security5g.equalsIgnoreCase("none")) {
                        password5gEditor.setHint(activity.getResources().getString(
                                R.string.gateway_information_wifi_none_security_description));
                    } else {
                        password5gEditor.setHint("");
                    }
                }
                adminPasswordEditor.setText(adminPassword);
                // Only the SSIDs go to the log in clear; the password lines are fixed masked text.
                Log.i(TAG, "PLA AP 2.4G WiFi SSID = " + ssid);
                Log.i(TAG, "PLA AP 2.4G WiFi Password = ******");
                Log.i(TAG, "PLA AP 5G WiFi SSID = " + ssid5g);
                Log.i(TAG, "PLA AP 5G WiFi Password = ******");
                Log.i(TAG, "Gateway Admin Password = ******");
            }

            // The setText calls above ran every watcher, and their set*Status calls painted each
            // field as valid or as an error. This block sets all five fields back to the neutral
            // title color, hint color and background.
            ssidTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssidHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssidEditor.setBackgroundResource(R.drawable.shadow_normal);

            passwordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            passwordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            passwordEditor.setBackgroundResource(R.drawable.shadow_normal);

            ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid5gEditor.setBackgroundResource(R.drawable.shadow_normal);

            password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password5gEditor.setBackgroundResource(R.drawable.shadow_normal);

            adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            adminPasswordEditor.setBackgroundResource(R.drawable.shadow_normal);

            // Hints are hidden because no field has focus after loading. A field's focus listener
            // shows its own hint again.
            ssidHint.setVisibility(View.GONE);
            passwordHint.setVisibility(View.GONE);

            ssid5gHint.setVisibility(View.GONE);
            password5gHint.setVisibility(View.GONE);

            adminPasswordHint.setVisibility(View.GONE);

            // Focus goes to the sink before the sink is disabled, because a disabled view cannot
            // take focus. As a result, no real editor keeps focus when loading ends.
            invisibleEditor.requestFocus();
            invisibleEditor.setEnabled(false);
            progressBar.setVisibility(View.GONE);
            // Releases the toolbar icons and allows cancelling again. getDialog() is checked
            // because the dialog may already be gone by the time the background step ends.
            AppState.isFirstRun = false;
            if (getDialog() != null) {
                getDialog().setCancelable(true);
            }
        }
    }

    /**
     * Writes the edited settings to the gateway. The UI-thread steps take a snapshot of the
     * editors, lock the form and work out which values changed. The background step sends only
     * those values, and onSaveDone unlocks the form and then either starts the countdown or leaves
     * the screen.
     */
    class SaveSettingsTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Snapshot of the editors, taken in onPreExecute for use off the UI thread. ssid5g,
         * password5g and adminPassword shadow the outer fields of the same names, so inside this
         * class the loaded baselines are reached through GatewaySettingDialogFragment.this. Bare
         * ssid and password still refer to the outer loaded values.
         */
        private String ssid24;
        private String password24;
        private String ssid5g;
        private String password5g;
        private String adminPassword;

        /**
         * Both 2.4G values and the security "WPA2PSk" are written together when either the SSID or
         * the password changed, so changing only the password also resends the SSID. The 5G group
         * is written only on the 2.3 path, and the admin password only when adminChanged is set.
         * sendData is called whenever the service exists, even if no group was written.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            boolean success;
            if (gatewayService != null) {
                // These log lines show the loaded baselines, not the snapshot. ssid is the outer
                // field, and the 5G line names the outer field explicitly.
                Log.i(TAG, "PLA AP 2.4G WiFi SSID = " + ssid);
                Log.i(TAG, "PLA AP 2.4G WiFi Password = ******");
                Log.i(TAG, "PLA AP 5G WiFi SSID = " + GatewaySettingDialogFragment.this.ssid5g);
                Log.i(TAG, "PLA AP 5G WiFi Password = ******");
                Log.i(TAG, "Gateway Admin Password = ******");
                if (ssidChanged || passwordChanged) {
                    if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")) {
                        gatewayService.getNetworkManager().addWiFiSsidByBand(1, ssid24);
                        gatewayService.getNetworkManager().addWiFiPasswordByBand(1, password24);
                        gatewayService.getNetworkManager().addWiFiSecurityByBand(1, "WPA2PSk");
                    } else {
                        gatewayService.getNetworkManager().addWiFiSsid(ssid24);
                        gatewayService.getNetworkManager().addWiFiPassword(password24);
                        gatewayService.getNetworkManager().addWiFiSecurity("WPA2PSk");
                    }
                }
                if (ssid5gChanged || password5gChanged) {
                    if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")) {
                        gatewayService.getNetworkManager().addWiFiSsidByBand(2, ssid5g);
                        gatewayService.getNetworkManager().addWiFiPasswordByBand(2, password5g);
                        gatewayService.getNetworkManager().addWiFiSecurityByBand(2, "WPA2PSk");
                    }
                }

                if (adminChanged) {
                    gatewayService.getDeviceManager().addDevicePassword(adminPassword);
                }
                gatewayService.sendData();
                success = true;
            } else {
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSaveDone(result);
        }

        /**
         * Runs on the UI thread within execute(), before doInBackground. It locks the toolbar
         * icons, the dialog and all editors so that the values cannot change while the save runs,
         * then recomputes the WiFi change flags.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disable all button when gateway setting task is running
            invisibleEditor.requestFocus();
            invisibleEditor.setEnabled(false);
            // isFirstRun blocks both toolbar icons until onSaveDone clears it. The save icon is
            // also disabled and shown greyed out.
            AppState.isFirstRun = true;
            rightIcon.setEnabled(false);
            rightIcon.setImageResource(R.drawable.icon_done_disable);
            getDialog().setCancelable(false);

            // The editor texts are copied here because doInBackground runs off the UI thread and
            // must not read views.
            ssid24 = ssidEditor.getText().toString();
            password24 = passwordEditor.getText().toString();
            ssid5g = ssid5gEditor.getText().toString();
            password5g = password5gEditor.getText().toString();
            adminPassword = adminPasswordEditor.getText().toString();

            ssidEditor.setEnabled(false);
            passwordEditor.setEnabled(false);
            ssid5gEditor.setEnabled(false);
            password5gEditor.setEnabled(false);
            adminPasswordEditor.setEnabled(false);

            // Recomputes each WiFi flag by comparing the loaded baseline with the current text.
            // This replaces the true that the focus listeners set when a field was merely focused.
            // Example: loaded "Home" and typed "Home2" gives ssidChanged true, while focusing the
            // field and leaving "Home" gives false.
            if (ssid.equals(ssidEditor.getText().toString())) {
                ssidChanged = false;
            } else {
                ssidChanged = true;
            }

            if (password.equals(passwordEditor.getText().toString())) {
                passwordChanged = false;
            } else {
                passwordChanged = true;
            }

            // Compares against the outer ssid5g, the loaded 5G value, and not against this task's
            // snapshot field of the same name.
            if (GatewaySettingDialogFragment.this.ssid5g.equals(ssid5gEditor.getText().toString())) {
                ssid5gChanged = false;
            } else {
                ssid5gChanged = true;
            }

            if (GatewaySettingDialogFragment.this.password5g.equals(password5gEditor.getText().toString())) {
                password5gChanged = false;
            } else {
                password5gChanged = true;
            }

            Log.d(TAG, "is 2.4g ssid change = " + ssidChanged);
            Log.d(TAG, "is 2.4g pw change = " + passwordChanged);
            Log.d(TAG, "is 5g ssid change = " + ssid5gChanged);
            Log.d(TAG, "is 5g pw change = " + password5gChanged);
            Log.d(TAG, "is admin change = " + adminChanged);
        }

        /**
         * Runs on the UI thread after the background step and unlocks the form first. Only a true
         * result stores the admin password, both in the password store and in DeviceSettings
         * together with the stored device name. The WiFi-change decision below runs for both
         * results.
         */
        protected void onSaveDone(Boolean result) {
            rightIcon.setEnabled(true);
            rightIcon.setImageResource(R.drawable.icon_done);
            ssidEditor.setEnabled(true);
            passwordEditor.setEnabled(true);
            ssid5gEditor.setEnabled(true);
            password5gEditor.setEnabled(true);
            adminPasswordEditor.setEnabled(true);

            if (result) {
                passwordStore.savePassword(adminPasswordEditor.getText().toString());
                DeviceSettings.getInstance(activity).saveCredentials(
                        adminPasswordEditor.getText().toString(),
                        DeviceSettings.getInstance(activity).getDeviceName());
            }

            AppState.isFirstRun = false;
            getDialog().setCancelable(true);

            Log.d(TAG, "is 2.4g ssid change = " + ssidChanged);
            Log.d(TAG, "is 2.4g pw change = " + passwordChanged);
            Log.d(TAG, "is 5g ssid change = " + ssid5gChanged);
            Log.d(TAG, "is 5g pw change = " + password5gChanged);
            Log.d(TAG, "is admin change = " + adminChanged);

            // A flag is cleared again when the text still equals the loaded baseline. The editors
            // were disabled while the save ran, so these checks see the same text that
            // onPreExecute saw.
            if (ssid.equals(ssidEditor.getText().toString())) {
                ssidChanged = false;
            }

            if (password.equals(passwordEditor.getText().toString())) {
                passwordChanged = false;
            }

            if (GatewaySettingDialogFragment.this.ssid5g.equals(ssid5gEditor.getText().toString())) {
                ssid5gChanged = false;
            }

            if (GatewaySettingDialogFragment.this.password5g.equals(password5gEditor.getText().toString())) {
                password5gChanged = false;
            }

            Log.d(TAG, "is 2.4g ssid change = " + ssidChanged);
            Log.d(TAG, "is 2.4g pw change = " + passwordChanged);
            Log.d(TAG, "is 5g ssid change = " + ssid5gChanged);
            Log.d(TAG, "is 5g pw change = " + password5gChanged);
            Log.d(TAG, "is admin change = " + adminChanged);
            AppState.isFirstRun = false;
            // Any WiFi change leads to the 60-second countdown dialog. When only the admin
            // password changed, or nothing changed, the fragment's dialog closes and message 1
            // takes the host to the flow selection screen.
            if (ssidChanged || passwordChanged || ssid5gChanged || password5gChanged) {
                showCountdownDialog();
            } else {
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
                Message mag = new Message();
                mag.what = 1;
                messageHandler.sendMessage(mag);
            }

        }
    }

    /**
     * Builds the form: it binds the views, sets up the two toolbar icons, shows or hides the 5G
     * rows, prefills the editors, installs each editor's listeners and then starts
     * LoadSettingsTask. The task starts last because its onPreExecute runs immediately and touches
     * the dialog and the progress bar, and onLoadDone needs every view and watcher in place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.dialog_fragment_gateway_setting, container, false);

        titleText = (TextView) rootView.findViewById(R.id.gateway_setting_title);
        leftIcon = (ImageButton) rootView.findViewById(R.id.gateway_setting_left_icon);
        rightIcon = (ImageButton) rootView.findViewById(R.id.gateway_setting_right_icon);

        // Close button. It is ignored while a task runs, that is while isFirstRun is true.
        // Otherwise it hides the keyboard and dismisses the dialog without saving.
        leftIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppState.isFirstRun == false) {
                    inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                    if (getDialog() != null) {
                        getDialog().dismiss();
                    }
                }
            }
        });

        // Save button, also ignored while a task runs. It first drops focus and hides the
        // keyboard, then checks minimum lengths for the visible rows: at least 1 character for
        // SSIDs, 8 for WiFi passwords and 4 for the admin password. If all checks pass it starts
        // SaveSettingsTask. Otherwise it marks each short field with a length message and leaves
        // the passing fields unchanged.
        rightIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppState.isFirstRun == false) {
                    invisibleEditor.requestFocus();
                    invisibleEditor.setEnabled(false);
                    inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                    // Dual-band layout with five checks. The first branch is the all-pass case,
                    // and each of the other 31 branches matches one combination of failing checks
                    // and marks exactly those fields. Example: SSID "Home", password "abc", both
                    // 5G fields valid and admin "1234" match only the branch where the password
                    // alone is short, which puts the 8-character message under the 2.4G password.
                    if (ssid24Layout.getVisibility() == View.VISIBLE
                            && password24Layout.getVisibility() == View.VISIBLE
                            && ssid5gLayout.getVisibility() == View.VISIBLE
                            && password5gLayout.getVisibility() == View.VISIBLE) {
                        if ((ssidEditor.getText().toString().length() >= 1)
                                && (passwordEditor.getText().toString().length() >= 8)
                                && (ssid5gEditor.getText().toString().length() >= 1)
                                && (password5gEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                            saveTask = new SaveSettingsTask();
                            saveTask.execute();
                        } else if ((ssidEditor.getText().toString().length() < 1)
                                && (passwordEditor.getText().toString().length() < 8)
                                && (ssid5gEditor.getText().toString().length() < 1)
                                && (password5gEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            // All five checks failed, so every field gets its own minimum-length
                            // message.
                            setSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            setPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            set5gSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            set5gPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        } else if ((ssidEditor.getText().toString().length() < 1)
                                && (passwordEditor.getText().toString().length() < 8)
                                && (ssid5gEditor.getText().toString().length() < 1)
                                && (password5gEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            setSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            setPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            set5gSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            set5gPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                        } else if ((ssidEditor.getText().toString().length() < 1)
                                && (passwordEditor.getText().toString().length() < 8)
                                && (ssid5gEditor.getText().toString().length() < 1)
                                && (password5gEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            setSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            setPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            set5gSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        } else if ((ssidEditor.getText().toString().length() < 1)
                                && (passwordEditor.getText().toString().length() < 8)
                                && (ssid5gEditor.getText().toString().length() < 1)
                                && (password5gEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            setSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            setPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            set5gSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                        } else if ((ssidEditor.getText().toString().length() < 1)
                                && (passwordEditor.getText().toString().length() < 8)
                                && (ssid5gEditor.getText().toString().length() >= 1)
                                && (password5gEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            setSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            setPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            set5gPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        } else if ((ssidEditor.getText().toString().length() < 1)
                                && (passwordEditor.getText().toString().length() < 8)
                                && (ssid5gEditor.getText().toString().length() >= 1)
                                && (password5gEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            setSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            setPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            set5gPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                        } else if ((ssidEditor.getText().toString().length() < 1)
                                && (passwordEditor.getText().toString().length() < 8)
                                && (ssid5gEditor.getText().toString().length() >= 1)
                                && (password5gEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            setSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            setPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        } else if ((ssidEditor.getText().toString().length() < 1)
                                && (passwordEditor.getText().toString().length() < 8)
                                && (ssid5gEditor.getText().toString().length() >= 1)
                                && (password5gEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            setSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            setPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                        } else if ((ssidEditor.getText().toString().length() < 1)
                                && (passwordEditor.getText().toString().length() >= 8)
                                && (ssid5gEditor.getText().toString().length() < 1)
                                && (password5gEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            setSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            set5gSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            set5gPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        } else if ((ssidEditor.getText().toString().length() < 1)
                                && (passwordEditor.getText().toString().length() >= 8)
                                && (ssid5gEditor.getText().toString().length() < 1)
                                && (password5gEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            setSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            set5gSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            set5gPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                        } else if ((ssidEditor.getText().toString().length() < 1)
                                && (passwordEditor.getText().toString().length() >= 8)
                                && (ssid5gEditor.getText().toString().length() < 1)
                                && (password5gEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            setSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            set5gSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        } else if ((ssidEditor.getText().toString().length() < 1)
                                && (passwordEditor.getText().toString().length() >= 8)
                                && (ssid5gEditor.getText().toString().length() < 1)
                                && (password5gEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            setSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            set5gSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                        } else if ((ssidEditor.getText().toString().length() < 1)
                                && (passwordEditor.getText().toString().length() >= 8)
                                && (ssid5gEditor.getText().toString().length() >= 1)
                                && (password5gEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            setSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            set5gPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        } else if ((ssidEditor.getText().toString().length() < 1)
                                && (passwordEditor.getText().toString().length() >= 8)
                                && (ssid5gEditor.getText().toString().length() >= 1)
                                && (password5gEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            setSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            set5gPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                        } else if ((ssidEditor.getText().toString().length() < 1)
                                && (passwordEditor.getText().toString().length() >= 8)
                                && (ssid5gEditor.getText().toString().length() >= 1)
                                && (password5gEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            setSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        } else if ((ssidEditor.getText().toString().length() < 1)
                                && (passwordEditor.getText().toString().length() >= 8)
                                && (ssid5gEditor.getText().toString().length() >= 1)
                                && (password5gEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            setSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                        } else if ((ssidEditor.getText().toString().length() >= 1)
                                && (passwordEditor.getText().toString().length() < 8)
                                && (ssid5gEditor.getText().toString().length() < 1)
                                && (password5gEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            setPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            set5gSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            set5gPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        } else if ((ssidEditor.getText().toString().length() >= 1)
                                && (passwordEditor.getText().toString().length() < 8)
                                && (ssid5gEditor.getText().toString().length() < 1)
                                && (password5gEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            setPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            set5gSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            set5gPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                        } else if ((ssidEditor.getText().toString().length() >= 1)
                                && (passwordEditor.getText().toString().length() < 8)
                                && (ssid5gEditor.getText().toString().length() < 1)
                                && (password5gEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            setPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            set5gSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        } else if ((ssidEditor.getText().toString().length() >= 1)
                                && (passwordEditor.getText().toString().length() < 8)
                                && (ssid5gEditor.getText().toString().length() < 1)
                                && (password5gEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            setPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            set5gSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                        } else if ((ssidEditor.getText().toString().length() >= 1)
                                && (passwordEditor.getText().toString().length() < 8)
                                && (ssid5gEditor.getText().toString().length() >= 1)
                                && (password5gEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            setPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            set5gPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        } else if ((ssidEditor.getText().toString().length() >= 1)
                                && (passwordEditor.getText().toString().length() < 8)
                                && (ssid5gEditor.getText().toString().length() >= 1)
                                && (password5gEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            setPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            set5gPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                        } else if ((ssidEditor.getText().toString().length() >= 1)
                                && (passwordEditor.getText().toString().length() < 8)
                                && (ssid5gEditor.getText().toString().length() >= 1)
                                && (password5gEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            setPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        } else if ((ssidEditor.getText().toString().length() >= 1)
                                && (passwordEditor.getText().toString().length() < 8)
                                && (ssid5gEditor.getText().toString().length() >= 1)
                                && (password5gEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            setPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                        } else if ((ssidEditor.getText().toString().length() >= 1)
                                && (passwordEditor.getText().toString().length() >= 8)
                                && (ssid5gEditor.getText().toString().length() < 1)
                                && (password5gEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            set5gSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            set5gPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        } else if ((ssidEditor.getText().toString().length() >= 1)
                                && (passwordEditor.getText().toString().length() >= 8)
                                && (ssid5gEditor.getText().toString().length() < 1)
                                && (password5gEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            set5gSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            set5gPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                        } else if ((ssidEditor.getText().toString().length() >= 1)
                                && (passwordEditor.getText().toString().length() >= 8)
                                && (ssid5gEditor.getText().toString().length() < 1)
                                && (password5gEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            set5gSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        } else if ((ssidEditor.getText().toString().length() >= 1)
                                && (passwordEditor.getText().toString().length() >= 8)
                                && (ssid5gEditor.getText().toString().length() < 1)
                                && (password5gEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            set5gSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                        } else if ((ssidEditor.getText().toString().length() >= 1)
                                && (passwordEditor.getText().toString().length() >= 8)
                                && (ssid5gEditor.getText().toString().length() >= 1)
                                && (password5gEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            set5gPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        } else if ((ssidEditor.getText().toString().length() >= 1)
                                && (passwordEditor.getText().toString().length() >= 8)
                                && (ssid5gEditor.getText().toString().length() >= 1)
                                && (password5gEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            set5gPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                        } else if ((ssidEditor.getText().toString().length() >= 1)
                                && (passwordEditor.getText().toString().length() >= 8)
                                && (ssid5gEditor.getText().toString().length() >= 1)
                                && (password5gEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            // Only the admin password is short; the four WiFi fields keep their
                            // current look.
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        }
                    } else if (ssid24Layout.getVisibility() == View.VISIBLE
                            && password24Layout.getVisibility() == View.VISIBLE
                            && ssid5gLayout.getVisibility() == View.GONE
                            && password5gLayout.getVisibility() == View.GONE) {
                        // 2.4G-only layout. It uses the same scheme with three checks (SSID,
                        // password, admin password), covers all eight combinations, and starts the
                        // save only when all three pass.
                        if ((ssidEditor.getText().toString().length() >= 1)
                                && (passwordEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                            saveTask = new SaveSettingsTask();
                            saveTask.execute();
                        } else if ((ssidEditor.getText().toString().length() < 1)
                                && (passwordEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            setSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            setPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        } else if ((ssidEditor.getText().toString().length() < 1)
                                && (passwordEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            setSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            setPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                        } else if ((ssidEditor.getText().toString().length() < 1)
                                && (passwordEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            setSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        } else if ((ssidEditor.getText().toString().length() < 1)
                                && (passwordEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            setSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                        } else if ((ssidEditor.getText().toString().length() >= 1)
                                && (passwordEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            setPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        } else if ((ssidEditor.getText().toString().length() >= 1)
                                && (passwordEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            setPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                        } else if ((ssidEditor.getText().toString().length() >= 1)
                                && (passwordEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        }
                    } else if (ssid24Layout.getVisibility() == View.GONE
                            && password24Layout.getVisibility() == View.GONE
                            && ssid5gLayout.getVisibility() == View.VISIBLE
                            && password5gLayout.getVisibility() == View.VISIBLE) {
                        // 5G-only layout, with the same three-check scheme applied to the 5G SSID,
                        // the 5G password and the admin password. A row layout that matches none
                        // of the three branches does nothing on click.
                        if ((ssid5gEditor.getText().toString().length() >= 1)
                                && (password5gEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                            saveTask = new SaveSettingsTask();
                            saveTask.execute();
                        } else if ((ssid5gEditor.getText().toString().length() < 1)
                                && (password5gEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            set5gSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            set5gPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        } else if ((ssid5gEditor.getText().toString().length() < 1)
                                && (password5gEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            set5gSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            set5gPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                        } else if ((ssid5gEditor.getText().toString().length() < 1)
                                && (password5gEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            set5gSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        } else if ((ssid5gEditor.getText().toString().length() < 1)
                                && (password5gEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            set5gSsidStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_1));
                        } else if ((ssid5gEditor.getText().toString().length() >= 1)
                                && (password5gEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            set5gPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        } else if ((ssid5gEditor.getText().toString().length() >= 1)
                                && (password5gEditor.getText().toString().length() < 8)
                                && (adminPasswordEditor.getText().toString().length() >= 4)) {
                            set5gPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_8));
                        } else if ((ssid5gEditor.getText().toString().length() >= 1)
                                && (password5gEditor.getText().toString().length() >= 8)
                                && (adminPasswordEditor.getText().toString().length() < 4)) {
                            setAdminPasswordStatus(false, activity.getResources().getString(
                                    R.string.edittext_length_required_4));
                        }
                    }
                }
            }
        });

        scrollView = (ScrollView) rootView. findViewById(R.id.gateway_setting_scroll_view);
        extraView = (LinearLayout) rootView.findViewById(R.id.gateway_setting_extra_view);
        descriptionLayout = (RelativeLayout) rootView.findViewById(R.id.gateway_setting_description);

        modelText = (TextView) rootView.findViewById(R.id.gateway_information_model);
        // modelName was read from the arguments in onCreate, which runs before onCreateView.
        modelText.setText(modelName);
        invisibleEditor = (EditText) rootView.findViewById(R.id.invisible_edittext);
        progressBar = (ProgressBar) rootView.findViewById(R.id.gateway_setting_loading_progressbar);
        loadingText = (TextView) rootView.findViewById(R.id.gateway_setting_loading_text);

        ssid24Layout = (RelativeLayout) rootView
                .findViewById(R.id.gateway_setting_24g_ssid_relativelayout);
        ssid5gLayout = (RelativeLayout) rootView
                .findViewById(R.id.gateway_setting_5g_ssid_relativelayout);
        password24Layout = (RelativeLayout) rootView
                .findViewById(R.id.gateway_setting_24g_password_relativelayout);
        password5gLayout = (RelativeLayout) rootView
                .findViewById(R.id.gateway_setting_5g_password_relativelayout);

        // The 5G rows are shown only on app version 2.3. This choice also decides which validation
        // branch the save icon takes and where Done on the 2.4G password moves focus.
        if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")) {
            ssid5gLayout.setVisibility(View.VISIBLE);
            password5gLayout.setVisibility(View.VISIBLE);
        } else {
            ssid5gLayout.setVisibility(View.GONE);
            password5gLayout.setVisibility(View.GONE);
        }

        // These editors get their text before any watcher is attached, so these setText calls do
        // not copy anything into the 5G editors. LoadSettingsTask later sets the loaded values
        // with the watchers in place.
        ssidEditor = (EditText) rootView.findViewById(R.id.gateway_setting_wifi_ssid_editor);
        ssidEditor.setText(ssid);
        passwordEditor = (EditText) rootView.findViewById(R.id.gateway_setting_wifi_password_editor);
        passwordEditor.setText(password);
        adminPasswordEditor = (EditText) rootView.findViewById(R.id.gateway_setting_admin_password_editor);
        adminPasswordEditor.setText(adminPassword);

        ssidTitle = (TextView) rootView.findViewById(R.id.gateway_setting_wifi_ssid_editor_title);
        passwordTitle = (TextView) rootView.findViewById(R.id.gateway_setting_wifi_password_editor_title);
        adminPasswordTitle = (TextView) rootView.findViewById(R.id.gateway_setting_admin_password_editor_title);
        ssidHint = (TextView) rootView.findViewById(R.id.gateway_setting_wifi_ssid_editor_hint);
        passwordHint = (TextView) rootView.findViewById(R.id.gateway_setting_wifi_password_editor_hint);
        adminPasswordHint = (TextView) rootView.findViewById(R.id.gateway_setting_admin_password_editor_hint);

        ssidHint.setVisibility(View.GONE);
        passwordHint.setVisibility(View.GONE);
        adminPasswordHint.setVisibility(View.GONE);

        ssidError = (TextView) rootView.findViewById(R.id.gateway_setting_wifi_ssid_editor_error);
        passwordError = (TextView) rootView.findViewById(R.id.gateway_setting_wifi_password_editor_error);
        adminPasswordError = (TextView) rootView.findViewById(R.id.gateway_setting_admin_password_editor_error);

        // The 5G editors are prefilled from the 2.4G fields ssid and password. A successful load
        // replaces this text, either directly on the 2.3 path or through the 2.4G watchers' copies
        // on other versions.
        ssid5gEditor = (EditText) rootView.findViewById(R.id.gateway_setting_5g_wifi_ssid_editor);
        ssid5gEditor.setText(ssid);
        password5gEditor = (EditText) rootView.findViewById(R.id.gateway_setting_5g_wifi_password_editor);
        password5gEditor.setText(password);

        ssid5gTitle = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_ssid_editor_title);
        password5gTitle = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_password_editor_title);
        ssid5gHint = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_ssid_editor_hint);
        password5gHint = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_password_editor_hint);

        ssid5gHint.setVisibility(View.GONE);
        password5gHint.setVisibility(View.GONE);

        ssid5gError = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_ssid_editor_error);
        password5gError = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_password_editor_error);

        // 2.4G SSID listener
        ssidEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // hasFocus is not read, so this runs both when the SSID gains focus and when it loses it.
        // Either way it marks the SSID as touched, re-enables the focus sink, highlights this
        // field, and puts the four other fields in the neutral look with their error texts
        // cleared.
        ssidEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                ssidChanged = true;
                invisibleEditor.setEnabled(true);

                ssidHint.setVisibility(View.VISIBLE);
                passwordHint.setVisibility(View.GONE);
                adminPasswordHint.setVisibility(View.GONE);

                // The extra area is shown only if it is hidden, and the scroll view is measured
                // again right after.
                if (extraView.getVisibility() != View.VISIBLE) {
                    extraView.setVisibility(View.VISIBLE);
                    scrollView.measure(0, 0);
                }

                ssidTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                ssidHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                ssidEditor.setBackgroundResource(R.drawable.shadow_pass);
                ssidError.setText("");

                passwordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                passwordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                passwordEditor.setBackgroundResource(R.drawable.shadow_normal);
                passwordError.setText("");

                ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gEditor.setBackgroundResource(R.drawable.shadow_normal);
                ssid5gError.setText("");

                password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gEditor.setBackgroundResource(R.drawable.shadow_normal);
                password5gError.setText("");

                adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordEditor.setBackgroundResource(R.drawable.shadow_normal);
                adminPasswordError.setText("");
            }
        });

        // Done on the SSID moves focus to the 2.4G password with the cursor at its end. Returning
        // false leaves the key event to the default handling as well.
        ssidEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    passwordEditor.requestFocus();
                    passwordEditor.setSelection(passwordEditor.getText().length());
                    AppState.hideSystemUi();
                    updateDoneButton();
                }
                return false;
            }
        });

        // Filters each SSID edit. If the text contains a pattern character, or a control or wide
        // character, one offending character is removed and the unsupported-character error is
        // shown. Clean text marks the field valid. The setText calls inside onTextChanged run this
        // watcher again with the new text.
        ssidEditor.addTextChangedListener(new TextWatcher() {
            private boolean hasText, hasUnsafeChar, hasControlOrWideChar;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String ssidString = ssidEditor.getText().toString();
                // Both checks look at the whole text rather than only the inserted part, so an
                // offending character anywhere leads to a removal.
                hasUnsafeChar = inputValidator.findMatch(ssidString);
                hasControlOrWideChar = inputValidator
                        .containsControlOrWideChar(ssidString);
                if (ssidEditor.getText().length() >= 0) {
                    hasText = true;
                } else {
                    hasText = false;
                }

                if (hasUnsafeChar) {
                    // When the character pattern matches, the first matching character from the
                    // change position on is removed. At the end it is cut off: "ab'" with start 2
                    // becomes "ab". Elsewhere the text is spliced around it: "a'b" with start 1
                    // becomes "ab".
                    int at = findMatchIndex(ssidString, start);
                    // at is the index that findMatchIndex returned. In both branches the cursor
                    // ends up at the end of the text.
                    if (at == ssidString.length() - 1) {
                        ssidEditor.setText(ssidString.substring(0, at));
                        ssidEditor.setSelection(ssidEditor.getText().length());
                    } else {
                        ssidEditor.setText(ssidString.substring(0, at)
                                + ssidString.substring(at + 1, ssidString.length()));
                        ssidEditor.setSelection(ssidEditor.getText().length());
                    }
                    setSsidStatus(false, getActivity().getString(
                            R.string.edittext_no_support_character));
                    ssidError24 = false;
                } else if (hasControlOrWideChar) {
                    if (start == ssidString.length() - 1) {
                        ssidEditor.setText(ssidString.substring(0, start));
                        ssidEditor.setSelection(ssidEditor.getText().length());
                    } else {
                        // For a control or wide character, the character at start is dropped, both
                        // halves if it is a surrogate pair: "abXc" with start 2 becomes "abc". A
                        // character entered as the last one goes through the truncating branch.
                        ssidEditor.setText(ssidString.substring(0, start)
                                + ssidString.substring(start + Character.charCount(ssidString.codePointAt(start))));
                        ssidEditor.setSelection(ssidEditor.getText().length());
                    }
                    setSsidStatus(false, getActivity().getString(
                            R.string.edittext_no_support_character));
                    ssidError24 = false;
                } else {
                    // Clean text: the field is shown as valid, and the save icon is enabled with
                    // its normal image.
                    setSsidStatus(true, "");
                    ssidError24 = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Shows the length before the edit, out of 26. afterTextChanged then replaces it
                // with the new length, so typing a fifth character shows 4/26 and then 5/26.
                ssidHint.setText(String.valueOf(s.length()) + "/26");
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every 2.4G SSID edit overwrites the 5G SSID with the same text plus ".speed", so
                // "Home" gives "Home.speed". That setText also runs the 5G SSID watcher, and the
                // 5G SSID is marked as changed.
                ssid5gEditor.setText(ssidEditor.getText().toString() + ".speed");
                ssid5gChanged = true;
                ssidHint.setText(String.valueOf(ssidEditor.getText().length()) + "/26");
                // updateDoneButton runs after each edit, so the save icon follows whether any
                // checked field is empty.
                updateDoneButton();
            }
        });

        passwordEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Same scheme as the SSID focus listener, for the 2.4G password: it runs on gain and loss,
        // marks passwordChanged, and highlights this field alone.
        passwordEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                passwordChanged = true;
                invisibleEditor.setEnabled(true);

                ssidHint.setVisibility(View.GONE);
                passwordHint.setVisibility(View.VISIBLE);
                adminPasswordHint.setVisibility(View.GONE);

                if (extraView.getVisibility() != View.VISIBLE) {
                    extraView.setVisibility(View.VISIBLE);
                    scrollView.measure(0, 0);
                }

                ssidTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssidHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssidEditor.setBackgroundResource(R.drawable.shadow_normal);
                ssidError.setText("");

                passwordTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                passwordHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                passwordEditor.setBackgroundResource(R.drawable.shadow_pass);
                passwordError.setText("");

                ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gEditor.setBackgroundResource(R.drawable.shadow_normal);
                ssid5gError.setText("");

                password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gEditor.setBackgroundResource(R.drawable.shadow_normal);
                password5gError.setText("");

                adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordEditor.setBackgroundResource(R.drawable.shadow_normal);
                adminPasswordError.setText("");
            }
        });
        // Done moves to the 5G SSID when both 5G rows are visible. Otherwise it hides the extra
        // area and jumps to the admin password, with the cursor at the end in either case.
        passwordEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (ssid5gLayout.getVisibility() == View.VISIBLE
                            && password5gLayout.getVisibility() == View.VISIBLE) {
                        ssid5gEditor.requestFocus();
                        ssid5gEditor.setSelection(ssid5gEditor.getText().length());
                    } else {
                        extraView.setVisibility(View.GONE);
                        adminPasswordEditor.requestFocus();
                        adminPasswordEditor.setSelection(adminPasswordEditor.getText().length());
                    }
                    AppState.hideSystemUi();
                    updateDoneButton();
                }
                return false;
            }
        });

        // Unlike the SSID filter, passwords may contain the pattern characters, because
        // hasUnsafeChar is forced to false. Only control or wide characters are removed, at the
        // change position, and then the unsupported-character error is shown.
        passwordEditor.addTextChangedListener(new TextWatcher() {
            private boolean hasText, hasUnsafeChar, hasControlOrWideChar;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String passwordString = passwordEditor.getText().toString();

                hasUnsafeChar = false;
                hasControlOrWideChar = inputValidator.containsControlOrWideChar(passwordString);

                if (passwordEditor.getText().length() >= 0) {
                    hasText = true;
                } else {
                    hasText = false;
                }

                if (hasUnsafeChar) {
                    if (start == passwordString.length() - 1) {
                        passwordEditor.setText(passwordString.substring(0, start));
                        passwordEditor.setSelection(passwordEditor.getText().length());
                    } else {
                        passwordEditor.setText(passwordString.substring(0, start)
                                + passwordString.substring(start + 1, passwordString.length()));
                        passwordEditor.setSelection(passwordEditor.getText().length());
                    }
                    setPasswordStatus(false, getActivity().getString(
                            R.string.edittext_no_support_character));
                    passwordError24 = false;
                } else if (hasControlOrWideChar) {
                    // A control or wide character typed as the last character is cut off: text
                    // "abcd" plus one such character at start 4 becomes "abcd". Elsewhere, the
                    // code point at start is removed, including both halves of a surrogate pair.
                    if (start == passwordString.length() - 1) {
                        passwordEditor.setText(passwordString.substring(0, start));
                        passwordEditor.setSelection(passwordEditor.getText().length());
                    } else {
                        passwordEditor.setText(passwordString.substring(0, start)
                                + passwordString.substring(start + Character.charCount(passwordString.codePointAt(start))));
                        passwordEditor.setSelection(passwordEditor.getText().length());
                    }
                    setPasswordStatus(false, getActivity().getString(
                            R.string.edittext_no_support_character));
                    passwordError24 = false;
                } else {
                    setPasswordStatus(true, "");
                    passwordError24 = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Length before the edit, out of 63; afterTextChanged replaces it with the new
                // length.
                passwordHint.setText(String.valueOf(s.length()) + "/63");
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The 5G password copies every 2.4G password edit exactly, and that setText also
                // runs the 5G password watcher.
                password5gEditor.setText(passwordEditor.getText().toString());
                passwordHint.setText(String.valueOf(passwordEditor.getText().length()) + "/63");
                updateDoneButton();
            }
        });

        ssid5gEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Focus listener for the 5G SSID, with the same scheme. It shows the 5G SSID hint and
        // hides the 5G password hint and the admin hint, and it leaves the 2.4G hints as they are.
        ssid5gEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                ssid5gChanged = true;
                invisibleEditor.setEnabled(true);

                ssid5gHint.setVisibility(View.VISIBLE);
                password5gHint.setVisibility(View.GONE);
                adminPasswordHint.setVisibility(View.GONE);

                if (extraView.getVisibility() != View.VISIBLE) {
                    extraView.setVisibility(View.VISIBLE);
                    scrollView.measure(0, 0);
                }

                ssidTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssidHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssidEditor.setBackgroundResource(R.drawable.shadow_normal);
                ssidError.setText("");

                passwordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                passwordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                passwordEditor.setBackgroundResource(R.drawable.shadow_normal);
                passwordError.setText("");

                ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                ssid5gEditor.setBackgroundResource(R.drawable.shadow_pass);
                ssid5gError.setText("");

                password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gEditor.setBackgroundResource(R.drawable.shadow_normal);
                password5gError.setText("");

                adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordEditor.setBackgroundResource(R.drawable.shadow_normal);
                adminPasswordError.setText("");
            }
        });
        // Done on the 5G SSID moves to the 5G password, with the cursor at the end.
        ssid5gEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    password5gEditor.requestFocus();
                    password5gEditor.setSelection(password5gEditor.getText().length());
                    AppState.hideSystemUi();
                    updateDoneButton();
                }
                return false;
            }
        });

        // 5G SSID filter. The first check uses the pattern, as for the 2.4G SSID, and the second
        // uses the validator's containsUnsafeChar. The counter runs against 32.
        ssid5gEditor.addTextChangedListener(new TextWatcher() {
            private boolean hasText, hasUnsafeChar, hasControlOrWideChar;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String ssid5gString = ssid5gEditor.getText().toString();

                hasUnsafeChar = inputValidator.findMatch(ssid5gString);
                hasControlOrWideChar = inputValidator.containsUnsafeChar(ssid5gString);

                if (ssid5gEditor.getText().length() >= 0) {
                    hasText = true;
                } else {
                    hasText = false;
                }

                if (hasUnsafeChar) {
                    int at = findMatchIndex(ssid5gString, start);
                    if (at == ssid5gString.length() - 1) {
                        ssid5gEditor.setText(ssid5gString.substring(0, at));
                        ssid5gEditor.setSelection(ssid5gEditor.getText().length());
                    } else {
                        ssid5gEditor.setText(ssid5gString.substring(0, at) + ssid5gString.substring(
                                at + 1, ssid5gString.length()));
                        // After the splice, the cursor is moved only when the 5G text is longer
                        // than the 2.4G SSID, and then it goes to the 2.4G SSID's length. For
                        // "Home" and "Home.speed" it lands right after "Home", before the suffix.
                        if (ssid5gEditor.getText().length() > ssidEditor.getText().length()) {
                            ssid5gEditor.setSelection(ssidEditor.getText().length());
                        }
                    }
                    set5gSsidStatus(false,
                            getActivity().getString(R.string.edittext_no_support_character));
                    ssidError5g = false;
                } else if (hasControlOrWideChar) {
                    if (start == ssid5gString.length() - 1) {
                        ssid5gEditor.setText(ssid5gString.substring(0, start));
                        ssid5gEditor.setSelection(ssid5gEditor.getText().length());
                    } else {
                        ssid5gEditor.setText(ssid5gString.substring(0, start)
                                + ssid5gString.substring(start + Character.charCount(ssid5gString.codePointAt(start))));
                        ssid5gEditor.setSelection(ssid5gEditor.getText().length());
                    }
                    set5gSsidStatus(false,
                            getActivity().getString(R.string.edittext_no_support_character));
                    ssidError5g = false;
                } else {
                    set5gSsidStatus(true, "");
                    ssidError5g = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Length before the edit, out of 32.
                ssid5gHint.setText(String.valueOf(s.length()) + "/32");
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                ssid5gHint.setText(String.valueOf(ssid5gEditor.getText().length()) + "/32");
                updateDoneButton();
            }
        });

        password5gEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Focus listener for the 5G password, with the same scheme. It marks password5gChanged and
        // highlights only this field.
        password5gEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                password5gChanged = true;
                invisibleEditor.setEnabled(true);

                ssid5gHint.setVisibility(View.GONE);
                password5gHint.setVisibility(View.VISIBLE);
                adminPasswordHint.setVisibility(View.GONE);

                if (extraView.getVisibility() != View.VISIBLE) {
                    extraView.setVisibility(View.VISIBLE);
                    scrollView.measure(0, 0);
                }

                ssidTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssidHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssidEditor.setBackgroundResource(R.drawable.shadow_normal);
                ssidError.setText("");

                passwordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                passwordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                passwordEditor.setBackgroundResource(R.drawable.shadow_normal);
                passwordError.setText("");

                ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gEditor.setBackgroundResource(R.drawable.shadow_normal);
                ssid5gError.setText("");

                password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                password5gHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                password5gEditor.setBackgroundResource(R.drawable.shadow_pass);
                password5gError.setText("");

                adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordEditor.setBackgroundResource(R.drawable.shadow_normal);
                adminPasswordError.setText("");
            }
        });
        // Done on the 5G password hides the extra area and moves focus to the admin password.
        password5gEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    extraView.setVisibility(View.GONE);
                    adminPasswordEditor.requestFocus();
                    adminPasswordEditor.setSelection(adminPasswordEditor.getText().length());
                    AppState.hideSystemUi();
                    updateDoneButton();
                }
                return false;
            }
        });

        // Same filter as the 2.4G password: pattern characters are allowed, and control or wide
        // characters are removed at the change position. The counter runs against 63.
        password5gEditor.addTextChangedListener(new TextWatcher() {
            private boolean hasText, hasUnsafeChar, hasControlOrWideChar;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String password5gString = password5gEditor.getText().toString();

                hasUnsafeChar = false;
                hasControlOrWideChar = inputValidator.containsControlOrWideChar(password5gString);

                if (password5gEditor.getText().length() >= 0) {
                    hasText = true;
                } else {
                    hasText = false;
                }

                if (hasUnsafeChar) {
                    if (start == password5gString.length() - 1) {
                        password5gEditor.setText(password5gString.substring(0, start));
                        password5gEditor.setSelection(password5gEditor.getText().length());
                    } else {
                        password5gEditor.setText(password5gString.substring(0, start)
                                + password5gString.substring(start + 1, password5gString.length()));
                        password5gEditor.setSelection(password5gEditor.getText().length());
                    }
                    set5gPasswordStatus(false, getActivity().getString(
                            R.string.edittext_no_support_character));
                    password5gError24 = false;
                } else if (hasControlOrWideChar) {
                    if (start == password5gString.length() - 1) {
                        password5gEditor.setText(password5gString.substring(0, start));
                        password5gEditor.setSelection(password5gEditor.getText().length());
                    } else {
                        password5gEditor.setText(password5gString.substring(0, start)
                                + password5gString.substring(start + Character.charCount(password5gString.codePointAt(start))));
                        password5gEditor.setSelection(password5gEditor.getText().length());
                    }
                    set5gPasswordStatus(false, getActivity().getString(
                            R.string.edittext_no_support_character));
                    password5gError24 = false;
                } else {
                    set5gPasswordStatus(true, "");
                    password5gError24 = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                password5gHint.setText(String.valueOf(s.length()) + "/63");
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                password5gHint.setText(String.valueOf(password5gEditor.getText().length()) + "/63");
                updateDoneButton();
            }
        });

        adminPasswordEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Marks adminChanged, which SaveSettingsTask does not recompute. Focusing this field once
        // is therefore enough for the admin password to be written on the next save. It also shows
        // only the admin hint and highlights this field.
        adminPasswordEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                adminChanged = true;
                invisibleEditor.setEnabled(true);

                ssidHint.setVisibility(View.GONE);
                passwordHint.setVisibility(View.GONE);
                adminPasswordHint.setVisibility(View.VISIBLE);

                if (extraView.getVisibility() != View.VISIBLE) {
                    extraView.setVisibility(View.VISIBLE);
                    scrollView.measure(0, 0);
                }

                ssidTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssidHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssidEditor.setBackgroundResource(R.drawable.shadow_normal);
                passwordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                passwordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                passwordEditor.setBackgroundResource(R.drawable.shadow_normal);
                passwordError.setText("");

                ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gEditor.setBackgroundResource(R.drawable.shadow_normal);
                ssid5gError.setText("");

                password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gEditor.setBackgroundResource(R.drawable.shadow_normal);
                password5gError.setText("");

                adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                adminPasswordEditor.setBackgroundResource(R.drawable.shadow_pass);
                adminPasswordError.setText("");
            }
        });
        // Done on the admin field ends the chain. It refreshes the save icon, moves focus to the
        // sink and then disables the sink (in that order, because a disabled view cannot take
        // focus), hides the keyboard and hides the extra area.
        adminPasswordEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AppState.hideSystemUi();
                    updateDoneButton();
                    invisibleEditor.requestFocus();
                    invisibleEditor.setEnabled(false);
                    inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                    extraView.setVisibility(View.GONE);
                }
                return false;
            }
        });

        // Admin filter: the pattern check runs first and containsUnsafeChar second. Both remove
        // the character at the change position instead of searching for it, so "ab<" with start 2
        // becomes "ab". The counter runs against 30.
        adminPasswordEditor.addTextChangedListener(new TextWatcher() {
            private boolean hasText, hasUnsafeChar, hasControlOrWideChar;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String adminPasswordString = adminPasswordEditor.getText().toString();

                hasUnsafeChar = inputValidator.findMatch(adminPasswordString);
                hasControlOrWideChar = inputValidator.containsUnsafeChar(adminPasswordString);

                if (adminPasswordEditor.getText().length() >= 0) {
                    hasText = true;
                } else {
                    hasText = false;
                }

                if (hasUnsafeChar) {
                    if (start == adminPasswordString.length() - 1) {
                        adminPasswordEditor.setText(adminPasswordString.substring(0, start));
                        adminPasswordEditor.setSelection(adminPasswordEditor.getText().length());
                    } else {
                        adminPasswordEditor.setText(adminPasswordString.substring(0, start)
                                + adminPasswordString.substring(start + 1, adminPasswordString.length()));
                        adminPasswordEditor.setSelection(adminPasswordEditor.getText().length());
                    }
                    setAdminPasswordStatus(false, getActivity().getString(
                            R.string.edittext_no_support_character));
                    adminPasswordError2 = false;
                } else if (hasControlOrWideChar) {
                    if (start == adminPasswordString.length() - 1) {
                        adminPasswordEditor.setText(adminPasswordString.substring(0, start));
                        adminPasswordEditor.setSelection(adminPasswordEditor.getText().length());
                    } else {
                        adminPasswordEditor.setText(adminPasswordString.substring(0, start)
                                + adminPasswordString.substring(start + Character.charCount(adminPasswordString.codePointAt(start))));
                        adminPasswordEditor.setSelection(adminPasswordEditor.getText().length());
                    }
                    setAdminPasswordStatus(false, getActivity().getString(
                            R.string.edittext_no_support_character));
                    adminPasswordError2 = false;
                } else {
                    setAdminPasswordStatus(true, "");
                    adminPasswordError2 = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                adminPasswordHint.setText(String.valueOf(s.length()) + "/30");
            }

            @Override
            public void afterTextChanged(Editable s) {
                adminPasswordHint
                        .setText(String.valueOf(adminPasswordEditor.getText().length()) + "/30");
                updateDoneButton();
            }
        });

        // The sink's listener also runs on both gain and loss. It hides all five hints and puts
        // every field in the neutral look, but it leaves any error texts in place.
        invisibleEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                ssidHint.setVisibility(View.GONE);
                passwordHint.setVisibility(View.GONE);
                ssid5gHint.setVisibility(View.GONE);
                password5gHint.setVisibility(View.GONE);
                adminPasswordHint.setVisibility(View.GONE);

                ssidTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssidHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssidEditor.setBackgroundResource(R.drawable.shadow_normal);
                passwordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                passwordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                passwordEditor.setBackgroundResource(R.drawable.shadow_normal);

                ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gEditor.setBackgroundResource(R.drawable.shadow_normal);

                password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gEditor.setBackgroundResource(R.drawable.shadow_normal);

                adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordEditor.setBackgroundResource(R.drawable.shadow_normal);
            }
        });

        loadTask = new LoadSettingsTask();
        loadTask.execute();
        return rootView;
    }

    /**
     * Paints the 2.4G SSID as valid or invalid. True gives the highlight color and pass
     * background, hides and empties the error, and sets the normal save icon image. False shows
     * the error text in the warning color with the error background and a neutral title. The save
     * icon is enabled in both cases, and its image is left unchanged in the false case.
     */
    private void setSsidStatus(boolean trueOrFalse, String errorString) {

        if (trueOrFalse) {
            rightIcon.setEnabled(true);
            rightIcon.setImageResource(R.drawable.icon_done);
            ssidError.setVisibility(View.GONE);
            ssidError.setText("");
            ssidError.setTextColor(activity.getResources().getColor(R.color.color_19ffff));

            ssidTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            ssidHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            ssidEditor.setBackgroundResource(R.drawable.shadow_pass);
        } else {
            rightIcon.setEnabled(true);
            ssidError.setVisibility(View.VISIBLE);
            ssidError.setText(errorString);
            ssidError.setTextColor(activity.getResources().getColor(R.color.color_fc942c));

            ssidTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssidHint.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            ssidEditor.setBackgroundResource(R.drawable.shadow_error);
        }
    }

    /**
     * Same two looks as setSsidStatus, applied to the 2.4G password's title, hint, error and
     * editor.
     */
    private void setPasswordStatus(boolean trueOrFalseString, String errorString) {

        if (trueOrFalseString) {
            rightIcon.setEnabled(true);
            rightIcon.setImageResource(R.drawable.icon_done);
            passwordError.setVisibility(View.GONE);
            passwordError.setText("");
            passwordError.setTextColor(activity.getResources().getColor(R.color.color_19ffff));

            passwordTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            passwordHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            passwordEditor.setBackgroundResource(R.drawable.shadow_pass);
        } else {
            rightIcon.setEnabled(true);
            passwordError.setVisibility(View.VISIBLE);
            passwordError.setText(errorString);
            passwordError.setTextColor(activity.getResources().getColor(R.color.color_fc942c));

            passwordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            passwordHint.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            passwordEditor.setBackgroundResource(R.drawable.shadow_error);
        }
    }

    /**
     * Same two looks as setSsidStatus, applied to the 5G SSID's title, hint, error and editor.
     */
    private void set5gSsidStatus(boolean trueOrFalse, String errorString) {

        if (trueOrFalse) {
            rightIcon.setEnabled(true);
            rightIcon.setImageResource(R.drawable.icon_done);
            ssid5gError.setVisibility(View.GONE);
            ssid5gError.setText("");
            ssid5gError.setTextColor(activity.getResources().getColor(R.color.color_19ffff));

            ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            ssid5gEditor.setBackgroundResource(R.drawable.shadow_pass);
        } else {
            rightIcon.setEnabled(true);
            ssid5gError.setVisibility(View.VISIBLE);
            ssid5gError.setText(errorString);
            ssid5gError.setTextColor(activity.getResources().getColor(R.color.color_fc942c));

            ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            ssid5gEditor.setBackgroundResource(R.drawable.shadow_error);
        }
    }

    /**
     * Same two looks as setSsidStatus, applied to the 5G password's title, hint, error and editor.
     */
    private void set5gPasswordStatus(boolean trueOrFalse, String errorString) {

        if (trueOrFalse) {
            rightIcon.setEnabled(true);
            rightIcon.setImageResource(R.drawable.icon_done);
            password5gError.setVisibility(View.GONE);
            password5gError.setText("");
            password5gError.setTextColor(activity.getResources().getColor(R.color.color_19ffff));

            password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            password5gHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            password5gEditor.setBackgroundResource(R.drawable.shadow_pass);
        } else {
            rightIcon.setEnabled(true);
            password5gError.setVisibility(View.VISIBLE);
            password5gError.setText(errorString);
            password5gError.setTextColor(activity.getResources().getColor(R.color.color_fc942c));

            password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password5gHint.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            password5gEditor.setBackgroundResource(R.drawable.shadow_error);
        }
    }

    /**
     * Same two looks for the admin password, except that the valid case enables the save icon
     * without changing its image.
     */
    private void setAdminPasswordStatus(boolean trueOrFalse, String errorString) {

        if (trueOrFalse) {
            rightIcon.setEnabled(true);
            adminPasswordError.setVisibility(View.GONE);
            adminPasswordError.setTextColor(activity.getResources().getColor(R.color.color_19ffff));

            adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            adminPasswordError.setText("");
            adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            adminPasswordEditor.setBackgroundResource(R.drawable.shadow_pass);
        } else {
            rightIcon.setEnabled(true);
            adminPasswordError.setVisibility(View.VISIBLE);
            adminPasswordError.setTextColor(activity.getResources().getColor(R.color.color_fc942c));

            adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            adminPasswordError.setText(errorString);
            adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            adminPasswordEditor.setBackgroundResource(R.drawable.shadow_error);
        }
    }

    // index of the first character from start on that matches the input pattern
    private int findMatchIndex(String str, int start) {
        // Tests one character at a time with the validator. When nothing matches from start
        // onward, start itself is returned, and the caller then removes the character at start.
        // Example: "ab<c<" with start 0 returns 2, and with start 3 returns 4.
        for (int i = start; i < str.length(); i++) {
            if (inputValidator.findMatch(String.valueOf(str.charAt(i)))) {
                return i;
            }
        }
        return start;
    }

    /**
     * Sets the save icon first from the error flags and then from whether fields are empty. The
     * emptiness check runs last and sets the icon in both of its branches, so it alone decides the
     * final state: the icon is enabled when every checked field is non-empty and disabled when any
     * is empty. On 2.3 five editors are checked; otherwise three are.
     */
    private void updateDoneButton() {
        Log.d(TAG, "is 2.4g ssid error = " + ssidError24);
        Log.d(TAG, "is 2.4g password error = " + passwordError24);
        Log.d(TAG, "is 5g ssid error = " + ssidError5g);
        Log.d(TAG, "is 5g password error = " + password5gError24);

        if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")) {
            if (ssidError24 || passwordError24 || adminPasswordError2 || ssidError5g
                    || password5gError24) {
                rightIcon.setEnabled(false);
                rightIcon.setImageResource(R.drawable.icon_done_disable);
            } else if (!ssidError24 && !passwordError24 && !adminPasswordError2 && ssidError5g
                    && password5gError24) {
                rightIcon.setEnabled(true);
                rightIcon.setImageResource(R.drawable.icon_done);
            } else {
                rightIcon.setEnabled(false);
                rightIcon.setImageResource(R.drawable.icon_done_disable);
            }

            if ((ssidEditor.getText().toString().length() == 0)
                    || (passwordEditor.getText().toString().length() == 0)
                    || (adminPasswordEditor.getText().toString().length() == 0)
                    || (ssid5gEditor.getText().toString().length() == 0)
                    || (password5gEditor.getText().toString().length() == 0)) {
                rightIcon.setEnabled(false);
                rightIcon.setImageResource(R.drawable.icon_done_disable);
            } else {
                rightIcon.setEnabled(true);
                rightIcon.setImageResource(R.drawable.icon_done);
            }
        } else {
            if (ssidError24 || passwordError24 || adminPasswordError2) {
                rightIcon.setEnabled(false);
                rightIcon.setImageResource(R.drawable.icon_done_disable);
            } else if (!ssidError24 && !passwordError24 && !adminPasswordError2) {
                rightIcon.setEnabled(true);
                rightIcon.setImageResource(R.drawable.icon_done);
            } else {
                rightIcon.setEnabled(false);
                rightIcon.setImageResource(R.drawable.icon_done_disable);
            }

            if ((ssidEditor.getText().toString().length() == 0)
                    || (passwordEditor.getText().toString().length() == 0)
                    || (adminPasswordEditor.getText().toString().length() == 0)) {
                rightIcon.setEnabled(false);
                rightIcon.setImageResource(R.drawable.icon_done_disable);
            } else {
                rightIcon.setEnabled(true);
                rightIcon.setImageResource(R.drawable.icon_done);
            }
        }
    }

    /**
     * Builds the non-cancelable countdown alert from its own layout. loadingText is pointed at the
     * alert's text view before message 0 is sent. The message is only queued, so the handler
     * starts the timer after this method returns, with the alert already created and shown. Any
     * exception is printed and swallowed.
     */
    private void showCountdownDialog() {
        try {
            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.wifi_setting_countdown_dialog, null);

            loadingText = (TextView) dialogView.findViewById(R.id.countdown_loading_text);
            dialogBuilder.setView(dialogView);
            Message msg = new Message();
            msg.what = 0;
            messageHandler.sendMessage(msg);
            dialog = dialogBuilder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects everything the fragment needs from the host before any view exists. The activity
     * must be both a MainActivity and a DeviceProfileListener, or the casts throw. The gateway
     * service is fetched before QueryScheduler is built with it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        mainActivity = (MainActivity) activity;
        host = (DeviceProfileListener) activity;
        inputMethodManager = (InputMethodManager) getActivity().getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        gatewayService = MainActivity.getGatewayManager();
        toolbar = MainActivity.getToolbar();
        passwordStore = new FirmwareProfileStore(activity);
        mainActivity.getWalkthroughHelper().addObserver(this);
        mainActivity.getErrorHandler().addObserver(this);
        connectivityMonitor = new ConnectivityMonitor(mainActivity, this);
        inputValidator = new RegexFilter();
        // The pattern is set before onCreateView installs the watchers. It is a character class
        // that matches any single one of ' ` " < > ^ $ &.
        inputValidator.setPattern("['`\"<>^$&]");
        networkChecker = new QueryScheduler(activity, gatewayService);
    }

    /**
     * Removes the two observer registrations made in onAttach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity.getWalkthroughHelper().removeObserver(this);
        mainActivity.getErrorHandler().removeObserver(this);
    }

    /**
     * Reads the model name from the arguments under DeviceSettings' deviceNameKey. Without
     * arguments, modelName stays unset.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            DeviceSettings devSettings = DeviceSettings.getInstance(getActivity());
            modelName = data.getString(devSettings.deviceNameKey);
        }
    }

    /**
     * Cancels a save in progress and closes the dialog. A cancelled AsyncTask gets onCancelled
     * instead of onPostExecute, so onSaveDone, with its countdown or navigation, does not run.
     */
    @Override
    public void onNetworkChanged() {
        Log.d(TAG, "Network is not Available");
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    /**
     * Nothing happens when the monitor reports a connection.
     */
    @Override
    public void onConnected(NetworkInfo networkInfo) {
    }

    /**
     * Same reaction as onNetworkChanged; the reason code is only logged.
     */
    @Override
    public void onChannelChanged(int reason) {
        Log.d(TAG, "receive password changed error code " + reason);
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    /**
     * Same reaction as onNetworkChanged; the reason code is only logged.
     */
    @Override
    public void onDurationChanged(int reason) {
        Log.d(TAG, "receive socket changed error code " + reason);
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    /**
     * Registers the monitor and sizes the window to wrap its width and fill its height on every
     * start. It also makes the dialog non-cancelable. onLoadDone and onSaveDone set it back to
     * cancelable.
     */
    @Override
    public void onStart() {
        super.onStart();
        connectivityMonitor.register();
        Dialog dialog = getDialog();
        dialog.setCancelable(false);
        Window wind = dialog.getWindow();
        wind.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
        wind.setBackgroundDrawableResource(R.drawable.content_bg_dark);
    }

    /**
     * Pairs with the register call in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        connectivityMonitor.unregister();
    }

    /**
     * networkChecker runs only while the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        networkChecker.start();
    }

    /**
     * Stops the checker and closes the countdown alert if one was created; the fragment's own
     * dialog is left alone.
     */
    @Override
    public void onPause() {
        super.onPause();
        networkChecker.stop();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}

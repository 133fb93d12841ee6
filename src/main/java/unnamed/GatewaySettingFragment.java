/*
 * Lets the user view and edit a gateway's Wi-Fi SSID and password, plus its admin password, and
 * writes changed values back through the gateway manager. LoadSettingsTask reads the current
 * values on a background thread into fields that its main-thread completion copies into the edit
 * boxes; text watchers strip characters the validator rejects, and updateDoneButton gates the
 * toolbar's done item on every visible box being non-empty. The done action checks minimum
 * lengths, then SaveSettingsTask snapshots the boxes, compares them with the loaded fields and
 * queues only the changed groups before sending. When the app version string is 2.3, a second, 5G
 * SSID and password pair is shown, loaded and saved alongside the 2.4G one. The shared
 * AppState.settingsBusy flag is raised while either task runs and makes both toolbar handlers
 * ignore taps, and after a Wi-Fi change messageHandler runs a sixty-second countdown before moving
 * to flow selection.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvetor.android.jni.model.WanInfoProfile;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

/**
 * Lifecycle order is relied on: onAttach fills activity, navigator, gatewayManager, toolbar and
 * inputValidator; onCreate then reads arguments through activity; and onCreateView wires every
 * listener before it starts LoadSettingsTask, so loaded values pass through the same text watchers
 * as typed ones. Each call to onCreateView starts a fresh load from the gateway.
 */
public class GatewaySettingFragment extends Fragment {

    public static final String TAG = GatewaySettingFragment.class.getSimpleName();

    /**
     * Host activity saved in onAttach; resources, the layout inflater and the dialog builder all
     * come from it, so none of the methods below may run before attach.
     */
    private Activity activity;
    /**
     * The host activity cast to DeviceProfileListener in onAttach; a host that does not implement
     * it fails there with ClassCastException. Back, a finished save and the end of the countdown
     * all navigate through it.
     */
    private DeviceProfileListener navigator;
    private View rootView;
    private ProgressBar progressBar;
    private TextView loadingText;
    private ScrollView scrollView;
    /**
     * Extra area that each field's focus listener makes visible, re-measuring scrollView, and that
     * keyboard done on the 5G password or admin field hides again.
     */
    private LinearLayout extraView;
    private RelativeLayout descriptionView;
    private TextView modelText;
    private EditText ssid24gEdit;
    private EditText password24gEdit;
    private EditText adminPasswordEdit;
    /**
     * Values read from the gateway by LoadSettingsTask. SaveSettingsTask compares the edit boxes
     * against the SSID and password to decide what changed, while the security strings only choose
     * the password hint in handleLoadResult.
     */
    private String ssid24g, password24g, security24g;
    /**
     * Filled only when the app version is 2.3; otherwise they stay null, and SaveSettingsTask
     * treats a null loaded value as unchanged, so band 2 is not queued in single-band mode.
     */
    private String ssid5g, password5g, security5g;
    /**
     * Admin password as loaded; it seeds the admin box in onCreateView and its length feeds the
     * admin counter before each edit.
     */
    private String adminPassword;
    /**
     * Title labels recoloured by focus and validity: the pass colour when their field is focused
     * or valid, color_bdbdbd at rest and on error.
     */
    private TextView ssidTitle, password24gTitle, ssid5gTitle, password5gTitle, adminPasswordTitle;
    /**
     * Per-field counters shown as current length over a limit; a field's focus listener makes its
     * own counter visible and hides others.
     */
    private TextView ssidHint, passwordHint, ssid5gHint, password5gHint, adminPasswordHint;
    /**
     * Error labels that show the message passed to the updateXxxStatus methods; the focus
     * listeners empty them.
     */
    private TextView ssidError, passwordError, ssid5gError, password5gError, adminPasswordError;
    /**
     * Read by updateDoneButton next to its emptiness check; the text watchers reassign them after
     * every edit, to false in each branch.
     */
    private boolean ssidInvalid, passwordInvalid, ssid5gInvalid, password5gInvalid, adminPasswordInvalid;

    private EditText ssid5gEdit;
    private EditText password5gEdit;
    private InputMethodManager inputMethodManager;
    /**
     * Invisible edit box used as a focus sink: moving focus to it fires its focus listener, which
     * returns every field to the resting style and hides all counters. It is disabled after taking
     * focus and re-enabled by any field's focus listener.
     */
    private EditText hiddenFocusEdit;
    private RelativeLayout ssid24gLayout, password24gLayout;
    private RelativeLayout ssid5gLayout, password5gLayout;
    private Toolbar toolbar;
    private MenuItem doneItem;
    /**
     * Set in onAttach only when AppState.isConfigured; left null otherwise, in which case both
     * tasks skip the gateway and report false.
     */
    private ControllerRegistry gatewayManager;
    /**
     * Started in onResume and stopped in onPause; built in onAttach with gatewayManager as it
     * stood then, possibly null.
     */
    private QueryScheduler statusChecker;
    /**
     * Receives the admin box's text after a successful save.
     */
    private FirmwareProfileStore settingsStore;
    /**
     * Character filter configured in onAttach; findMatchIndex and the SSID and admin watchers use
     * findMatch, and the watchers also call containsUnsafeChar or containsControlOrWideChar.
     */
    private RegexFilter inputValidator;
    /**
     * Gateway model name taken from the fragment arguments and shown in modelText; stays null when
     * no arguments were supplied.
     */
    private String gatewayModel;
    /**
     * Which groups saveSettings queues. Each focus listener sets its flag on any focus change;
     * SaveSettingsTask.onPreExecute then recomputes the four Wi-Fi flags by comparing text, while
     * adminPasswordChanged keeps the focus-based value, so the admin password is queued whenever
     * its box ever gained or lost focus.
     */
    private boolean ssid24gChanged = false, ssid5gChanged = false, password24gChanged = false, password5gChanged = false, adminPasswordChanged = false;
    private WanInfoProfile wanProfile;
    /**
     * Non-cancelable dialog built by showCountdownDialog; dismissed when the timer finishes or the
     * fragment pauses.
     */
    private AlertDialog countdownDialog;
    /**
     * Sixty-second timer started by message 0; its onFinish navigates to flow selection.
     */
    private CountDownTimer countDownTimer;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Created with the no-argument Handler constructor, so it dispatches on the Looper of the
     * thread that constructs the fragment. Messages are queued, so their handling runs after the
     * current callback returns: showCountdownDialog has created and shown its dialog before the
     * timer starts.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 0 starts the countdown shown in the dialog and what 1 navigates at once; any
            // other value only reaches super.handleMessage.
            switch (msg.what){
                case 0:
                    // loadingText has just been pointed at the dialog's label by
                    // showCountdownDialog, so this and every tick write into the dialog rather
                    // than the fragment's own layout.
                    loadingText.setVisibility(View.VISIBLE);
                    // Sixty seconds in one-second steps; the object is kept in countDownTimer.
                    countDownTimer = new CountDownTimer(60000, 1000){
                        public void onTick(long millisUntilFinished){
                            Log.d(TAG, "count down = "+ millisUntilFinished / 1000);
                            // Integer division drops the fraction: 12750 ms remaining shows 12,
                            // and 999 ms would show 0.
                            loadingText.setText(String.valueOf(millisUntilFinished / 1000));
                        }
                        // Runs once after the sixty seconds; the dialog is dismissed only if it
                        // was created, then flow selection is requested.
                        public void onFinish(){
                            loadingText.setVisibility(View.VISIBLE);
                            if(countdownDialog!=null){
                                countdownDialog.dismiss();
                            }
                            navigator.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
                        }
                    }.start();
                    break;
                case 1:
                    // Sent by handleSaveResult when no Wi-Fi value changed, so an admin-only or
                    // unchanged save leaves without a countdown.
                    navigator.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    // countdown dialog
    private void showCountdownDialog() {
        // Any exception while building or showing the dialog is only printed; if it is thrown
        // before sendMessage, no countdown starts and nothing navigates away.
        try {
            // Built from the host activity, so this needs onAttach to have run and that activity
            // to still be alive.
            dialogBuilder = new AlertDialog.Builder(activity);
            // Non-cancelable, so back presses and outside taps do not close it; the timer's
            // onFinish and onPause are the paths that dismiss it.
            dialogBuilder.setCancelable(false);

            LayoutInflater hsLayout = activity.getLayoutInflater();
            View countdownLayout = hsLayout.inflate(R.layout.wifi_setting_countdown_dialog,
                    null);
            // Repoints the shared loadingText field at the dialog's label; the timer callbacks
            // read this field, so this assignment must happen before message 0 is handled.
            loadingText = (TextView) countdownLayout.findViewById(R.id.countdown_loading_text);
            dialogBuilder.setView(countdownLayout);

            // Queued rather than handled inline; the timer therefore starts only after create and
            // show below have finished.
            Message message = new Message();
            message.what = 0;
            messageHandler.sendMessage(message);

            countdownDialog = dialogBuilder.create();
            countdownDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides the done item's state in two passes per mode, and the second pass overwrites the
     * first because it runs last: the item ends enabled exactly when every visible box holds at
     * least one character. Lengths are not checked here, so a 3-character Wi-Fi password still
     * enables done and the click handler in setupToolbar then marks that field instead of saving.
     * Example in single-band mode: SSID home, password empty, admin 1234 leaves it disabled.
     */
    private void updateDoneButton(){
        // The 2.3 version string switches between the five-box layout with the 5G fields and the
        // three-box layout.
        if(AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")){
            if(!ssidInvalid && !passwordInvalid && !adminPasswordInvalid && !ssid5gInvalid && !password5gInvalid){
                if(!ssidInvalid && !passwordInvalid && !adminPasswordInvalid && ssid5gInvalid && password5gInvalid){
                    if(doneItem != null){
                        doneItem.setEnabled(true);
                        doneItem.setIcon(R.drawable.icon_done);
                    }
                } else {
                    if(doneItem != null){
                        doneItem.setEnabled(false);
                        doneItem.setIcon(R.drawable.icon_done_disable);
                    }
                }
            } else {
                // if any edittext content is invalid, disable the ic_done button
                if(doneItem != null){
                    doneItem.setEnabled(false);
                    doneItem.setIcon(R.drawable.icon_done_disable);
                }
            }
            // check whether each edittext's content is empty or not
            if(ssid24gEdit.getText().toString().length() != 0 && password24gEdit.getText().toString().length() != 0 && adminPasswordEdit.getText().toString().length() != 0 && ssid5gEdit.getText().toString().length() != 0 && password5gEdit.getText().toString().length() != 0){
                // if none edittext is empty, show ic_done button
                if(doneItem != null){
                    doneItem.setEnabled(true);
                    doneItem.setIcon(R.drawable.icon_done);
                }
            } else {
                // if any edittext is empty, disable ic_done button
                if(doneItem != null){
                    doneItem.setEnabled(false);
                    doneItem.setIcon(R.drawable.icon_done_disable);
                }
            }
        } else {
            if(!ssidInvalid && !passwordInvalid && !adminPasswordInvalid){
                // if every edittext content is valid, show the ic_done button
                if(!ssidInvalid && !passwordInvalid && !adminPasswordInvalid){
                    if(doneItem != null){
                        doneItem.setEnabled(true);
                        doneItem.setIcon(R.drawable.icon_done);
                    }
                } else {
                    if(doneItem != null){
                        doneItem.setEnabled(false);
                        doneItem.setIcon(R.drawable.icon_done_disable);
                    }
                }
            } else {
                // if any edittext content is invalid, disable the ic_done button
                if(doneItem != null){
                    doneItem.setEnabled(false);
                    doneItem.setIcon(R.drawable.icon_done_disable);
                }
            }
            // check whether each edittext's content is empty or not
            if(ssid24gEdit.getText().toString().length() != 0 && password24gEdit.getText().toString().length() != 0 && adminPasswordEdit.getText().toString().length() != 0){
                // if none edittext is empty, show ic_done button
                if(doneItem != null){
                    doneItem.setEnabled(true);
                    doneItem.setIcon(R.drawable.icon_done);
                }
            } else {
                // if any edittext is empty, disable ic_done button
                if(doneItem != null){
                    doneItem.setEnabled(false);
                    doneItem.setIcon(R.drawable.icon_done_disable);
                }
            }
        }
    }

    // update edittext's status
    private void updateSsidStatus(boolean valid, String msg) {
        // Applies the valid or error style to the 2.4G SSID field and sets the done item directly.
        // From the text watcher, afterTextChanged runs updateDoneButton next and its result
        // replaces this setting; from the done click handler it is only called with false, so the
        // item stays disabled until the next edit.
        if (valid) {
            if(doneItem != null){
                doneItem.setEnabled(true);
            }
            ssidError.setVisibility(View.GONE);
            ssidError.setText("");
            // Valid: error label hidden and emptied, title, counter and error label in the pass
            // colour, box on the pass background.
            ssidError.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            ssidTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            ssidHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            ssid24gEdit.setBackgroundResource(R.drawable.shadow_pass);
        } else {
            if(doneItem != null){
                doneItem.setEnabled(false);
            }
            // Invalid: the given message is shown in the error colour, the title goes back to the
            // resting colour and the box gets the error background.
            ssidError.setVisibility(View.VISIBLE);
            ssidError.setText(msg);
            ssidError.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            ssidTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssidHint.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            ssid24gEdit.setBackgroundResource(R.drawable.shadow_error);
        }
    }

    /**
     * Same pattern as updateSsidStatus for the 2.4G password field, recolouring passwordHint as
     * its counter.
     */
    private void updatePassword24gStatus(boolean valid, String msg) {
        if (valid) {
            if(doneItem != null){
                doneItem.setEnabled(true);
            }
            passwordError.setVisibility(View.GONE);
            passwordError.setText("");
            passwordError.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            passwordHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            password24gEdit.setBackgroundResource(R.drawable.shadow_pass);
        } else {
            if(doneItem != null){
                doneItem.setEnabled(false);
            }
            passwordError.setVisibility(View.VISIBLE);
            passwordError.setText(msg);
            passwordError.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            passwordHint.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            password24gEdit.setBackgroundResource(R.drawable.shadow_error);
        }
    }

    /**
     * Same pattern for the admin field; the error text is set after its colour rather than before,
     * with the same visible outcome.
     */
    private void updateAdminPasswordStatus(boolean valid, String msg) {
        if (valid) {
            if(doneItem != null){
                doneItem.setEnabled(true);
            }
            adminPasswordError.setVisibility(View.GONE);
            adminPasswordError.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            adminPasswordError.setText("");
            adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            adminPasswordEdit.setBackgroundResource(R.drawable.shadow_pass);
        } else {
            if(doneItem != null){
                doneItem.setEnabled(false);
            }
            adminPasswordError.setVisibility(View.VISIBLE);
            adminPasswordError.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            adminPasswordError.setText(msg);
            adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            adminPasswordEdit.setBackgroundResource(R.drawable.shadow_error);
        }
    }

    /**
     * Same pattern for the 5G SSID field; its watcher calls this in both modes because the 2.4G
     * SSID watcher rewrites the 5G text.
     */
    private void updateSsid5gStatus(boolean valid, String msg) {
        if (valid) {
            if(doneItem != null){
                doneItem.setEnabled(true);
            }
            ssid5gError.setVisibility(View.GONE);
            ssid5gError.setText("");
            ssid5gError.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            ssid5gEdit.setBackgroundResource(R.drawable.shadow_pass);
        } else {
            if(doneItem != null){
                doneItem.setEnabled(false);
            }
            ssid5gError.setVisibility(View.VISIBLE);
            ssid5gError.setText(msg);
            ssid5gError.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            ssid5gEdit.setBackgroundResource(R.drawable.shadow_error);
        }
    }

    /**
     * Same pattern for the 5G password field, which also receives the text copied by the 2.4G
     * password watcher.
     */
    private void updatePassword5gStatus(boolean valid, String msg) {
        if (valid) {
            if(doneItem != null){
                doneItem.setEnabled(true);
            }
            password5gError.setVisibility(View.GONE);
            password5gError.setText("");
            password5gError.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            password5gHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            password5gEdit.setBackgroundResource(R.drawable.shadow_pass);
        } else {
            if(doneItem != null){
                doneItem.setEnabled(false);
            }
            password5gError.setVisibility(View.VISIBLE);
            password5gError.setText(msg);
            password5gError.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password5gHint.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            password5gEdit.setBackgroundResource(R.drawable.shadow_error);
        }
    }

    // index of the first character from start on that matches the input pattern
    private int findMatchIndex(String str, int start) {
        // Tests single characters from start to the end and returns the first index whose
        // one-character string findMatch accepts. Example with str a<b and start 0: index 0 fails,
        // index 1 matches, so 1 is returned. If nothing at or after start matches, start itself
        // comes back, and the caller then removes the character at start.
        for (int i = start; i < str.length(); i++) {
            if (inputValidator.findMatch(String.valueOf(str.charAt(i)))) {
                return i;
            }
        }
        return start;
    }

    // navigate back to GATEWAYINFOFRAGMENT
    public void onBackPressed() {

        // Same destination as the toolbar back action, but without the settingsBusy check or
        // hiding the keyboard.
        navigator.navigateTo(AppState.FragmentType.GATEWAYINFOFRAGMENT);
    }

    // sets up the toolbar's back and done actions
    public void setupToolbar() {
        // Installs nothing when onAttach found AppState.isConfigured false, since toolbar is then
        // null.
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.icon_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back is ignored while either task holds settingsBusy; the keyboard is hidden
                    // before navigating.
                    if (!AppState.settingsBusy) {
                        inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                        navigator.navigateTo(AppState.FragmentType.GATEWAYINFOFRAGMENT);
                    }
                }
            });
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Taps during a load or save are ignored.
                    if (!AppState.settingsBusy) {
                        // Minimum lengths: 1 for each SSID, 8 for each Wi-Fi password and 4 for
                        // the admin password; in 2.3 mode both bands are checked.
                        if(AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")){
                            // All five minimums met: hide the keyboard and start the save. Lengths
                            // are UTF-16 char counts of the box text.
                            if (ssid24gEdit.getText().toString().length() >= 1 && password24gEdit.getText().toString().length() >= 8 && ssid5gEdit.getText().toString().length() >= 1 && password5gEdit.getText().toString().length() >= 8 && adminPasswordEdit.getText().toString().length() >= 4) {
                                inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                                new SaveSettingsTask().execute();
                            } else if (ssid24gEdit.getText().toString().length() < 1 && password24gEdit.getText().toString().length() < 8 && ssid5gEdit.getText().toString().length() < 1 && password5gEdit.getText().toString().length() < 8 && adminPasswordEdit.getText().toString().length() < 4) {
                                updateSsidStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updatePassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updateSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updatePassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updateAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                            } else if (ssid24gEdit.getText().toString().length() < 1 && password24gEdit.getText().toString().length() < 8 && ssid5gEdit.getText().toString().length() < 1 && password5gEdit.getText().toString().length() < 8 && adminPasswordEdit.getText().toString().length() >= 4) {
                                updateSsidStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updatePassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updateSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updatePassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            } else if (ssid24gEdit.getText().toString().length() < 1 && password24gEdit.getText().toString().length() < 8 && ssid5gEdit.getText().toString().length() < 1 && password5gEdit.getText().toString().length() >= 8 && adminPasswordEdit.getText().toString().length() < 4) {
                                updateSsidStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updatePassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updateSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updateAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                            } else if (ssid24gEdit.getText().toString().length() < 1 && password24gEdit.getText().toString().length() < 8 && ssid5gEdit.getText().toString().length() < 1 && password5gEdit.getText().toString().length() >= 8 && adminPasswordEdit.getText().toString().length() >= 4) {
                                updateSsidStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updatePassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updateSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            } else if (ssid24gEdit.getText().toString().length() < 1 && password24gEdit.getText().toString().length() < 8 && ssid5gEdit.getText().toString().length() >= 1 && password5gEdit.getText().toString().length() < 8 && adminPasswordEdit.getText().toString().length() < 4) {
                                updateSsidStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updatePassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updatePassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updateAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                            } else if (ssid24gEdit.getText().toString().length() < 1 && password24gEdit.getText().toString().length() < 8 && ssid5gEdit.getText().toString().length() >= 1 && password5gEdit.getText().toString().length() < 8 && adminPasswordEdit.getText().toString().length() >= 4) {
                                updateSsidStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updatePassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updatePassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            } else if (ssid24gEdit.getText().toString().length() < 1 && password24gEdit.getText().toString().length() < 8 && ssid5gEdit.getText().toString().length() >= 1 && password5gEdit.getText().toString().length() >= 8 && adminPasswordEdit.getText().toString().length() < 4) {
                                updateSsidStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updatePassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updateAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                            } else if (ssid24gEdit.getText().toString().length() < 1 && password24gEdit.getText().toString().length() < 8 && ssid5gEdit.getText().toString().length() >= 1 && password5gEdit.getText().toString().length() >= 8 && adminPasswordEdit.getText().toString().length() >= 4) {
                                updateSsidStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updatePassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            } else if (ssid24gEdit.getText().toString().length() < 1 && password24gEdit.getText().toString().length() >= 8 && ssid5gEdit.getText().toString().length() < 1 && password5gEdit.getText().toString().length() < 8 && adminPasswordEdit.getText().toString().length() < 4) {
                                updateSsidStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updateSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updatePassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updateAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                            } else if (ssid24gEdit.getText().toString().length() < 1 && password24gEdit.getText().toString().length() >= 8 && ssid5gEdit.getText().toString().length() < 1 && password5gEdit.getText().toString().length() < 8 && adminPasswordEdit.getText().toString().length() >= 4) {
                                updateSsidStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updateSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updatePassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            } else if (ssid24gEdit.getText().toString().length() < 1 && password24gEdit.getText().toString().length() >= 8 && ssid5gEdit.getText().toString().length() < 1 && password5gEdit.getText().toString().length() >= 8 && adminPasswordEdit.getText().toString().length() < 4) {
                                updateSsidStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updateSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updateAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                            } else if (ssid24gEdit.getText().toString().length() < 1 && password24gEdit.getText().toString().length() >= 8 && ssid5gEdit.getText().toString().length() < 1 && password5gEdit.getText().toString().length() >= 8 && adminPasswordEdit.getText().toString().length() >= 4) {
                                updateSsidStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updateSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            } else if (ssid24gEdit.getText().toString().length() < 1 && password24gEdit.getText().toString().length() >= 8 && ssid5gEdit.getText().toString().length() >= 1 && password5gEdit.getText().toString().length() < 8 && adminPasswordEdit.getText().toString().length() < 4) {
                                updateSsidStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updatePassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updateAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                            } else if (ssid24gEdit.getText().toString().length() < 1 && password24gEdit.getText().toString().length() >= 8 && ssid5gEdit.getText().toString().length() >= 1 && password5gEdit.getText().toString().length() < 8 && adminPasswordEdit.getText().toString().length() >= 4) {
                                updateSsidStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updatePassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            } else if (ssid24gEdit.getText().toString().length() < 1 && password24gEdit.getText().toString().length() >= 8 && ssid5gEdit.getText().toString().length() >= 1 && password5gEdit.getText().toString().length() >= 8 && adminPasswordEdit.getText().toString().length() < 4) {
                                updateSsidStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updateAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                            } else if (ssid24gEdit.getText().toString().length() < 1 && password24gEdit.getText().toString().length() >= 8 && ssid5gEdit.getText().toString().length() >= 1 && password5gEdit.getText().toString().length() >= 8 && adminPasswordEdit.getText().toString().length() >= 4) {
                                updateSsidStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            } else if (ssid24gEdit.getText().toString().length() >= 1 && password24gEdit.getText().toString().length() < 8 && ssid5gEdit.getText().toString().length() < 1 && password5gEdit.getText().toString().length() < 8 && adminPasswordEdit.getText().toString().length() < 4) {
                                updatePassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updateSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updatePassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updateAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                            } else if (ssid24gEdit.getText().toString().length() >= 1 && password24gEdit.getText().toString().length() < 8 && ssid5gEdit.getText().toString().length() < 1 && password5gEdit.getText().toString().length() < 8 && adminPasswordEdit.getText().toString().length() >= 4) {
                                updatePassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updateSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updatePassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            } else if (ssid24gEdit.getText().toString().length() >= 1 && password24gEdit.getText().toString().length() < 8 && ssid5gEdit.getText().toString().length() < 1 && password5gEdit.getText().toString().length() >= 8 && adminPasswordEdit.getText().toString().length() < 4) {
                                updatePassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updateSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updateAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                            } else if (ssid24gEdit.getText().toString().length() >= 1 && password24gEdit.getText().toString().length() < 8 && ssid5gEdit.getText().toString().length() < 1 && password5gEdit.getText().toString().length() >= 8 && adminPasswordEdit.getText().toString().length() >= 4) {
                                updatePassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updateSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            } else if (ssid24gEdit.getText().toString().length() >= 1 && password24gEdit.getText().toString().length() < 8 && ssid5gEdit.getText().toString().length() >= 1 && password5gEdit.getText().toString().length() < 8 && adminPasswordEdit.getText().toString().length() < 4) {
                                updatePassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updatePassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updateAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                            } else if (ssid24gEdit.getText().toString().length() >= 1 && password24gEdit.getText().toString().length() < 8 && ssid5gEdit.getText().toString().length() >= 1 && password5gEdit.getText().toString().length() < 8 && adminPasswordEdit.getText().toString().length() >= 4) {
                                updatePassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updatePassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            } else if (ssid24gEdit.getText().toString().length() >= 1 && password24gEdit.getText().toString().length() < 8 && ssid5gEdit.getText().toString().length() >= 1 && password5gEdit.getText().toString().length() >= 8 && adminPasswordEdit.getText().toString().length() < 4) {
                                updatePassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updateAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                            } else if (ssid24gEdit.getText().toString().length() >= 1 && password24gEdit.getText().toString().length() < 8 && ssid5gEdit.getText().toString().length() >= 1 && password5gEdit.getText().toString().length() >= 8 && adminPasswordEdit.getText().toString().length() >= 4) {
                                updatePassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            } else if (ssid24gEdit.getText().toString().length() >= 1 && password24gEdit.getText().toString().length() >= 8 && ssid5gEdit.getText().toString().length() < 1 && password5gEdit.getText().toString().length() < 8 && adminPasswordEdit.getText().toString().length() < 4) {
                                updateSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updatePassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updateAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                            } else if (ssid24gEdit.getText().toString().length() >= 1 && password24gEdit.getText().toString().length() >= 8 && ssid5gEdit.getText().toString().length() < 1 && password5gEdit.getText().toString().length() < 8 && adminPasswordEdit.getText().toString().length() >= 4) {
                                updateSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updatePassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            } else if (ssid24gEdit.getText().toString().length() >= 1 && password24gEdit.getText().toString().length() >= 8 && ssid5gEdit.getText().toString().length() < 1 && password5gEdit.getText().toString().length() >= 8 && adminPasswordEdit.getText().toString().length() < 4) {
                                updateSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updateAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                            } else if (ssid24gEdit.getText().toString().length() >= 1 && password24gEdit.getText().toString().length() >= 8 && ssid5gEdit.getText().toString().length() < 1 && password5gEdit.getText().toString().length() >= 8 && adminPasswordEdit.getText().toString().length() >= 4) {
                                updateSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            } else if (ssid24gEdit.getText().toString().length() >= 1 && password24gEdit.getText().toString().length() >= 8 && ssid5gEdit.getText().toString().length() >= 1 && password5gEdit.getText().toString().length() < 8 && adminPasswordEdit.getText().toString().length() < 4) {
                                updatePassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updateAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                            } else if (ssid24gEdit.getText().toString().length() >= 1 && password24gEdit.getText().toString().length() >= 8 && ssid5gEdit.getText().toString().length() >= 1 && password5gEdit.getText().toString().length() < 8 && adminPasswordEdit.getText().toString().length() >= 4) {
                                updatePassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            } else if (ssid24gEdit.getText().toString().length() >= 1 && password24gEdit.getText().toString().length() >= 8 && ssid5gEdit.getText().toString().length() >= 1 && password5gEdit.getText().toString().length() >= 8 && adminPasswordEdit.getText().toString().length() < 4) {
                                updateAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                            }
                        } else {
                            // Single-band mode applies the same rules to three boxes; the hidden
                            // 5G boxes are neither checked nor needed to save.
                            if (ssid24gEdit.getText().toString().length() >= 1 && password24gEdit.getText().toString().length() >= 8 && adminPasswordEdit.getText().toString().length() >= 4) {
                                inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                                new SaveSettingsTask().execute();
                            } else if (ssid24gEdit.getText().toString().length() < 1 && password24gEdit.getText().toString().length() < 8 && adminPasswordEdit.getText().toString().length() < 4) {
                                updateSsidStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updatePassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updateAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                            } else if (ssid24gEdit.getText().toString().length() < 1 && password24gEdit.getText().toString().length() < 8 && adminPasswordEdit.getText().toString().length() >= 4) {
                                updateSsidStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updatePassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            } else if (ssid24gEdit.getText().toString().length() < 1 && password24gEdit.getText().toString().length() >= 8 && adminPasswordEdit.getText().toString().length() < 4) {
                                updateSsidStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                                updateAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                            } else if (ssid24gEdit.getText().toString().length() < 1 && password24gEdit.getText().toString().length() >= 8 && adminPasswordEdit.getText().toString().length() >= 4) {
                                updateSsidStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            } else if (ssid24gEdit.getText().toString().length() >= 1 && password24gEdit.getText().toString().length() < 8 && adminPasswordEdit.getText().toString().length() < 4) {
                                updatePassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                                updateAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                            } else if (ssid24gEdit.getText().toString().length() >= 1 && password24gEdit.getText().toString().length() < 8 && adminPasswordEdit.getText().toString().length() >= 4) {
                                updatePassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            } else if (ssid24gEdit.getText().toString().length() >= 1 && password24gEdit.getText().toString().length() >= 8 && adminPasswordEdit.getText().toString().length() < 4) {
                                updateAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                            }
                        }
                    }
                    // Returning false reports the click as not consumed, whichever branch ran.
                    return false;
                }
            });
        }
    }

    /**
     * Reads the gateway's current settings off the main thread, then fills the boxes and resets
     * their styles on the main thread. settingsBusy stays raised from onPreExecute until
     * handleLoadResult clears it, so the toolbar ignores taps during the load.
     */
    class LoadSettingsTask extends AsyncTask<String, Boolean, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            return loadSettings();
        }

        protected void onPostExecute(Boolean result) {
            // Runs on the main thread after doInBackground, which is why handleLoadResult may
            // touch views.
            handleLoadResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Raised on the main thread before the background work starts; cleared at the end of
            // handleLoadResult whatever the result.
            AppState.settingsBusy = true;
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Each getter goes through gatewayManager's network or device manager; band 1 fills the
         * 2.4G fields and band 2 the 5G ones. Results land in the outer fragment fields, which the
         * main thread reads after completion. With no manager it returns false and leaves every
         * field unchanged; otherwise it returns true once the getters return, whatever they
         * returned.
         */
        private boolean loadSettings() {
            boolean resultValue = false;
            if (gatewayManager!= null) {
                wanProfile = gatewayManager.getDeviceManager().getWanInfo2();
                // In 2.3 mode both bands are read by band number; otherwise the single-band
                // getters fill only the 2.4G fields and the 5G fields keep their earlier values,
                // null on a first load.
                if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")) {
                    ssid24g = gatewayManager.getNetworkManager().getWiFiSsidByBand(1);
                    password24g = gatewayManager.getNetworkManager().getWiFiPasswordByBand2(1);
                    security24g = gatewayManager.getNetworkManager().getWiFiSecurityByBand2(1);
                    ssid5g = gatewayManager.getNetworkManager().getWiFiSsidByBand(2);
                    password5g = gatewayManager.getNetworkManager().getWiFiPasswordByBand2(2);
                    security5g = gatewayManager.getNetworkManager().getWiFiSecurityByBand2(2);
                } else {
                    ssid24g = gatewayManager.getNetworkManager().getWiFiSsid();
                    password24g = gatewayManager.getNetworkManager().getWiFiPassword2();
                    security24g = gatewayManager.getNetworkManager().getWiFiSecurity2();
                }
                // The admin password is read in both modes.
                adminPassword = gatewayManager.getDeviceManager().getDevicePassword2();
                resultValue = true;
            }
            return resultValue;
        }

        protected void handleLoadResult(Boolean result) {
            // false leaves the boxes' current text in place but still runs the style reset below
            // and clears settingsBusy.
            if (result) {
                // Each setText here fires that box's text watcher, which filters the text, marks
                // it valid and, for the 2.4G boxes, copies it into the 5G boxes, the SSID with
                // .speed appended.
                ssid24gEdit.setText(ssid24g);
                password24gEdit.setText(password24g);
                // A security value of none, in any case, shows the open-network description as the
                // password hint; any other value clears the hint.
                if (security24g.equalsIgnoreCase("none")) {
                    password24gEdit.setHint(activity.getResources().getString(R.string.gateway_information_wifi_none_security_description));
                } else {
                    password24gEdit.setHint("");
                }
                if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")) {
                    // Must follow the 2.4G setText calls above, whose watchers overwrite the 5G
                    // boxes; in the reverse order the copied values would replace the gateway's 5G
                    // values.
                    ssid5gEdit.setText(ssid5g);
                    password5gEdit.setText(password5g);
                    if(security5g.equalsIgnoreCase("none")){
                        password5gEdit.setHint(activity.getResources().getString(R.string.gateway_information_wifi_none_security_description));
                    } else {
                        password5gEdit.setHint("");
                    }
                }

                adminPasswordEdit.setText(adminPassword);
                // Only SSIDs and security types are logged, not passwords. In single-band mode the
                // 5G lines log whatever the 5G fields hold, null on a first load.
                Log.i(TAG, "Gateway 2.4G WiFi SSID = " + ssid24g);
                Log.i(TAG, "Gateway 2.4G WiFi Security = " + security24g);
                Log.i(TAG, "Gateway 5G WiFi SSID = " + ssid5g);
                Log.i(TAG, "Gateway 5G WiFi Security = " + security5g);
            }
            // This reset must come after the setText calls, because their watchers just applied
            // the pass style through the updateXxxStatus methods; every box returns to the resting
            // look whether or not loading succeeded.
            ssidTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssidHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid24gEdit.setBackgroundResource(R.drawable.shadow_normal);

            password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            passwordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password24gEdit.setBackgroundResource(R.drawable.shadow_normal);

            ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid5gEdit.setBackgroundResource(R.drawable.shadow_normal);

            password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password5gEdit.setBackgroundResource(R.drawable.shadow_normal);

            adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            adminPasswordEdit.setBackgroundResource(R.drawable.shadow_normal);

            // All counters hidden; each reappears only when its field's focus listener shows it.
            ssidHint.setVisibility(View.GONE);
            passwordHint.setVisibility(View.GONE);
            ssid5gHint.setVisibility(View.GONE);
            password5gHint.setVisibility(View.GONE);
            adminPasswordHint.setVisibility(View.GONE);
            // Focus moves to the hidden sink, whose listener repeats the resting style, and the
            // sink is then disabled until a field's focus listener enables it again.
            hiddenFocusEdit.requestFocus();
            hiddenFocusEdit.setEnabled(false);

            // Progress hidden and busy flag cleared last, once the boxes are ready.
            progressBar.setVisibility(View.GONE);
            AppState.settingsBusy = false;
        }
    }

    /**
     * Snapshots the edit boxes on the main thread, queues only the changed groups and sends them
     * from a background thread, then restores the form and picks the exit path. Its own fields
     * shadow the fragment's loaded values of the same names: inside this class a plain ssid24g is
     * the snapshot, while GatewaySettingFragment.this.ssid24g is the loaded value.
     */
    class SaveSettingsTask extends AsyncTask<String, Boolean, Boolean> {
        /**
         * Snapshot of the box contents taken in onPreExecute; doInBackground reads these strings
         * because Android views may only be touched on the main thread.
         */
        private String ssid24g;
        private String password24g;
        private String ssid5g;
        private String password5g;
        private String adminPassword;

        @Override
        protected Boolean doInBackground(String... params) {
            return saveSettings();
        }

        protected void onPostExecute(Boolean result) {
            // Runs on the main thread after the save finishes.
            handleSaveResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Moving focus to the sink resets every box to the resting style before the form is
            // locked.
            hiddenFocusEdit.requestFocus();
            hiddenFocusEdit.setEnabled(false);
            // Blocks the toolbar's back and done handlers until handleSaveResult clears it.
            AppState.settingsBusy = true;
            if(doneItem != null){
                doneItem.setEnabled(false);
                doneItem.setIcon(R.drawable.icon_done_disable);
            }

            // Read before the boxes are disabled; these strings are exactly what saveSettings
            // queues.
            ssid24g = ssid24gEdit.getText().toString();
            password24g = password24gEdit.getText().toString();
            ssid5g = ssid5gEdit.getText().toString();
            password5g = password5gEdit.getText().toString();
            adminPassword = adminPasswordEdit.getText().toString();

            // Locked so the text cannot change while the save runs; handleSaveResult re-enables
            // all five.
            ssid24gEdit.setEnabled(false);
            password24gEdit.setEnabled(false);
            ssid5gEdit.setEnabled(false);
            password5gEdit.setEnabled(false);
            adminPasswordEdit.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);

            // compare against the values loaded from the gateway
            if(GatewaySettingFragment.this.ssid24g.equals(ssid24gEdit.getText().toString())){
                ssid24gChanged = false;
            } else {
                ssid24gChanged = true;
            }

            if(GatewaySettingFragment.this.password24g.equals(password24gEdit.getText().toString())){
                password24gChanged = false;
            } else {
                password24gChanged = true;
            }

            // A null loaded 5G value, as in single-band mode or before any load, counts as
            // unchanged, so band 2 is skipped even though its hidden box holds the copied text.
            if(GatewaySettingFragment.this.ssid5g == null || GatewaySettingFragment.this.ssid5g.equals(ssid5gEdit.getText().toString())){
                ssid5gChanged = false;
            } else {
                ssid5gChanged = true;
            }

            if(GatewaySettingFragment.this.password5g == null || GatewaySettingFragment.this.password5g.equals(password5gEdit.getText().toString())){
                password5gChanged = false;
            } else {
                password5gChanged = true;
            }

            // adminPasswordChanged is logged but not recomputed; it keeps whatever the admin focus
            // listener set.
            Log.d(TAG, "is 2.4g ssid change = " + ssid24gChanged);
            Log.d(TAG, "is 2.4g pw change = " + password24gChanged);
            Log.d(TAG, "is 5g ssid change = " + ssid5gChanged);
            Log.d(TAG, "is 5g pw change = " + password5gChanged);
            Log.d(TAG, "is admin change = " + adminPasswordChanged);
        }

        /**
         * Queues per band: if either the SSID or the password of a band changed, both of that
         * band's values are queued with the security string, so editing only the 5G password still
         * re-sends the 5G SSID. The admin password is queued only when its flag is set. sendData
         * is called even when nothing was queued, and the result is true whenever a manager
         * exists, independent of anything sendData reports.
         */
        private boolean saveSettings() {
            Boolean resultVal = false;
            if (gatewayManager != null) {
                Log.d(TAG, "2.4g Wifi SSID = " + ssid24g);
                Log.d(TAG, "5g Wifi SSID = " + ssid5g);

                if(ssid24gChanged || password24gChanged) {
                    gatewayManager.getNetworkManager().addWiFiSsidByBand(1, ssid24g);
                    gatewayManager.getNetworkManager().addWiFiPasswordByBand(1, password24g);
                    // The same security string is queued for whichever band changed; this call
                    // takes no band argument.
                    gatewayManager.getNetworkManager().addWiFiSecurity("WPA2PSk");
                }
                if(ssid5gChanged || password5gChanged) {
                    gatewayManager.getNetworkManager().addWiFiSsidByBand(2, ssid5g);
                    gatewayManager.getNetworkManager().addWiFiPasswordByBand(2, password5g);
                    gatewayManager.getNetworkManager().addWiFiSecurity("WPA2PSk");
                }
                if(adminPasswordChanged){
                    gatewayManager.getDeviceManager().addDevicePassword(adminPassword);
                }
                // Sends everything queued above in one call.
                gatewayManager.sendData();

                resultVal = true;
            }
            return resultVal;
        }

        /**
         * Re-enables the done item and all five boxes whatever the result, stores the admin
         * password locally only on success, then clears settingsBusy before choosing how to leave.
         */
        protected void handleSaveResult(Boolean result){
            if(doneItem != null) {
                doneItem.setEnabled(true);
                doneItem.setIcon(R.drawable.icon_done);
            }
            ssid24gEdit.setEnabled(true);
            password24gEdit.setEnabled(true);
            adminPasswordEdit.setEnabled(true);
            ssid5gEdit.setEnabled(true);
            password5gEdit.setEnabled(true);
            if(result){
                // Stores whatever the admin box holds, changed or not, both in settingsStore and
                // in DeviceSettings next to the device name DeviceSettings already has.
                settingsStore.savePassword(adminPasswordEdit.getText().toString());
                DeviceSettings.getInstance(activity).saveCredentials(adminPasswordEdit.getText().toString(), DeviceSettings.getInstance(activity).getDeviceName());
            }
            progressBar.setVisibility(View.GONE);
            Log.d(TAG, "is 2.4g ssid change = " + ssid24gChanged);
            Log.d(TAG, "is 2.4g pw change = " + password24gChanged);
            Log.d(TAG, "is 5g ssid change = " + ssid5gChanged);
            Log.d(TAG, "is 5g pw change = " + password5gChanged);
            Log.d(TAG, "is admin change = " + adminPasswordChanged);

            AppState.settingsBusy = false;
            // Any Wi-Fi change gets the sixty-second countdown before flow selection; otherwise
            // message 1 leaves at once. Example: editing only the admin password leaves all four
            // Wi-Fi flags false, so message 1 is sent.
            if(ssid24gChanged||password24gChanged||ssid5gChanged||password5gChanged) {
                // show countdown
                showCountdownDialog();
            } else {
                Message message = new Message();
                message.what = 1;
                messageHandler.sendMessage(message);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        navigator = (DeviceProfileListener) activity;
        // Taken from the application context; used to hide the soft keyboard on back, on save and
        // on the admin field's keyboard done.
        inputMethodManager = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // When not configured, gatewayManager and toolbar stay null: both tasks then return false
        // and setupToolbar installs nothing.
        if (AppState.isConfigured) {
            gatewayManager = PhoneMainActivity.getDataManager();
            toolbar = PhoneMainActivity.getToolbar();
        }
        settingsStore = new FirmwareProfileStore(activity);
        inputValidator = new RegexFilter();
        // The character class the SSID and admin watchers reject through findMatch; the password
        // watchers never consult it.
        inputValidator.setPattern("['`\"<>^$]");
        // Constructed with gatewayManager as it stands now, possibly null.
        statusChecker = new QueryScheduler(activity, gatewayManager);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the framework call onCreateOptionsMenu, which is where doneItem is obtained.
        setHasOptionsMenu(true);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // The key comes from DeviceSettings through activity, which onAttach has already set.
            gatewayModel = bundle.getString(DeviceSettings.getInstance(activity).deviceNameKey);
        }
    }

    /**
     * Inflates the done menu; its first item becomes doneItem and starts disabled until
     * updateDoneButton or a status method enables it. Every other use of doneItem checks it for
     * null first.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_done, menu);
        doneItem = menu.getItem(0);
        doneItem.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Finds every view, seeds the 2.4G and admin boxes with any previously loaded values,
        // shows the 5G rows only in 2.3 mode, attaches focus, keyboard and text listeners to each
        // box, and finally starts LoadSettingsTask.
        rootView = inflater.inflate(R.layout.fragment_gateway_setting, container, false);
        // Called before the views are looked up; its listeners only reach the boxes when tapped,
        // by which time they are set.
        setupToolbar();
        scrollView = (ScrollView) rootView.findViewById(R.id.gateway_setting_scroll_view);
        extraView = (LinearLayout) rootView.findViewById(R.id.gateway_setting_extra_view);
        descriptionView = (RelativeLayout) rootView.findViewById(R.id.gateway_setting_description);
        modelText = (TextView) rootView.findViewById(R.id.gateway_information_model);
        modelText.setText(gatewayModel);
        hiddenFocusEdit = (EditText) rootView.findViewById(R.id.invisible_edittext);
        progressBar = (ProgressBar) rootView.findViewById(R.id.gateway_setting_loading_progressbar);
        loadingText = (TextView) rootView.findViewById(R.id.gateway_setting_loading_text);
        ssid24gLayout = (RelativeLayout) rootView.findViewById(R.id.gateway_setting_24g_ssid_relativelayout);
        password24gLayout = (RelativeLayout) rootView.findViewById(R.id.gateway_setting_24g_password_relativelayout);
        ssid5gLayout = (RelativeLayout) rootView.findViewById(R.id.gateway_setting_5g_ssid_relativelayout);
        password5gLayout = (RelativeLayout) rootView.findViewById(R.id.gateway_setting_5g_password_relativelayout);
        ssid24gEdit = (EditText) rootView.findViewById(R.id.gateway_setting_wifi_ssid_editor);
        // These setText calls run before any watcher is attached, so they neither filter nor copy;
        // on a first view the fields are still null and the real values arrive from
        // LoadSettingsTask.
        ssid24gEdit.setText(ssid24g);
        password24gEdit = (EditText) rootView.findViewById(R.id.gateway_setting_wifi_password_editor);
        password24gEdit.setText(password24g);
        adminPasswordEdit = (EditText) rootView.findViewById(R.id.gateway_setting_admin_password_editor);
        adminPasswordEdit.setText(adminPassword);
        ssidTitle = (TextView) rootView.findViewById(R.id.gateway_setting_wifi_ssid_editor_title);
        password24gTitle = (TextView) rootView.findViewById(R.id.gateway_setting_wifi_password_editor_title);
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

        ssid5gEdit = (EditText) rootView.findViewById(R.id.gateway_setting_5g_wifi_ssid_editor);
        // Seeded from the 2.4G values; in 2.3 mode handleLoadResult later replaces them with the
        // loaded 5G values.
        ssid5gEdit.setText(ssid24g);
        password5gEdit = (EditText) rootView.findViewById(R.id.gateway_setting_5g_wifi_password_editor);
        password5gEdit.setText(password24g);
        ssid5gTitle = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_ssid_editor_title);
        password5gTitle = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_password_editor_title);
        ssid5gHint = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_ssid_editor_hint);
        password5gHint = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_password_editor_hint);
        ssid5gHint.setVisibility(View.GONE);
        password5gHint.setVisibility(View.GONE);
        ssid5gError = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_ssid_editor_error);
        password5gError = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_password_editor_error);

        // In other modes the 5G boxes still exist and receive copied text, but their rows are
        // hidden.
        if(AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")){
            ssid5gLayout.setVisibility(View.VISIBLE);
            password5gLayout.setVisibility(View.VISIBLE);
        } else {
            ssid5gLayout.setVisibility(View.GONE);
            password5gLayout.setVisibility(View.GONE);
        }

        // IME_ACTION_DONE makes the keyboard's action key fire the editor action listener below.
        ssid24gEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Runs on both gaining and losing focus, since hasFocus is not read. It marks the SSID as
        // touched, re-enables the focus sink, shows only this field's counter, reveals extraView
        // if needed, highlights this box and returns the others to the resting style with empty
        // error text.
        ssid24gEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                ssid24gChanged = true;

                hiddenFocusEdit.setEnabled(true);
                ssidHint.setVisibility(View.VISIBLE);
                passwordHint.setVisibility(View.GONE);
                adminPasswordHint.setVisibility(View.GONE);
                // extraView is made visible once, and scrollView is re-measured with unconstrained
                // specs to take the added content into account.
                if(extraView.getVisibility()!=View.VISIBLE){
                    extraView.setVisibility(View.VISIBLE);
                    int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    scrollView.measure(w,h);
                }
                ssidTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                ssidHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                ssid24gEdit.setBackgroundResource(R.drawable.shadow_pass);
                ssidError.setText("");

                password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                passwordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password24gEdit.setBackgroundResource(R.drawable.shadow_normal);
                passwordError.setText("");

                ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gEdit.setBackgroundResource(R.drawable.shadow_normal);
                ssid5gError.setText("");

                password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gEdit.setBackgroundResource(R.drawable.shadow_normal);
                password5gError.setText("");

                adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordEdit.setBackgroundResource(R.drawable.shadow_normal);
                adminPasswordError.setText("");
            }
        });

        // Keyboard done moves to the 2.4G password with the cursor at its end and refreshes the
        // done item; returning false leaves the action unconsumed.
        ssid24gEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    password24gEdit.requestFocus();
                    password24gEdit.setSelection(password24gEdit.getText().length());
                    AppState.hideSystemUi();
                    updateDoneButton();
                }
                return false;
            }
        });

        // Filters the 2.4G SSID as it changes and copies it into the 5G SSID box. Replacing the
        // text with setText re-enters this watcher, so each removal is rechecked: the nested call
        // sees the cleaned text and marks it valid, then the outer call resumes and marks the
        // field with the unsupported-character message, which is what stays visible.
        ssid24gEdit.addTextChangedListener(new TextWatcher() {
            boolean hasPatternMatch;
            boolean hasText;
            boolean hasRestrictedChar;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String str = ssid24gEdit.getText().toString();

                // findMatch tests the character class set in onAttach; containsUnsafeChar is
                // consulted only when that finds nothing.
                hasPatternMatch = inputValidator.findMatch(str);
                hasRestrictedChar = inputValidator.containsUnsafeChar(str);
                if (ssid24gEdit.getText().length() >= 0) {
                    hasText = true;
                } else {
                    hasText = false;
                }

                if (hasPatternMatch) {
                    // Removes one matching character, searched from the edit position onward.
                    // Example: typing < at the end of home gives str home< and start 4;
                    // findMatchIndex returns 4, equal to length minus 1, so the text becomes home.
                    // For a pasted x<y the first match at or after the paste start goes; the
                    // re-entrant call made by setText reports start 0, so it rescans the whole
                    // text for further matches.
                    int at = findMatchIndex(str, start);
                    if (at == str.length() - 1) {
                        ssid24gEdit.setText(str.substring(0, at));
                        // The cursor is moved to the end after a removal, whatever the edit
                        // position was.
                        ssid24gEdit.setSelection(ssid24gEdit.getText().length());
                    } else {
                        ssid24gEdit.setText(str.substring(0, at) + str.substring(at + 1, str.length()));
                        ssid24gEdit.setSelection(ssid24gEdit.getText().length());
                    }
                    updateSsidStatus(false, getResources().getString(R.string.edittext_no_support_character));
                    ssidInvalid = false;
                } else if (hasRestrictedChar) {
                    // Example: typing a restricted character at the end of abc gives start 3 and
                    // length 4, so the text is cut back to abc.
                    if (start == str.length() - 1) {
                        ssid24gEdit.setText(str.substring(0, start));
                        ssid24gEdit.setSelection(ssid24gEdit.getText().length());
                    } else {
                        // This branch drops the char at start, both halves if it is a surrogate
                        // pair: "aXb" with start 1 becomes "ab".
                        ssid24gEdit.setText(str.substring(0, start) + str.substring(start + Character.charCount(str.codePointAt(start))));
                        ssid24gEdit.setSelection(ssid24gEdit.getText().length());
                    }
                    updateSsidStatus(false, getResources().getString(R.string.edittext_no_support_character));
                    ssidInvalid = false;
                } else {
                    // Clean text clears the error style; this is also what the re-entrant call
                    // after a removal does before the outer call reapplies the error.
                    updateSsidStatus(true, "");
                    ssidInvalid = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Briefly shows the loaded SSID's length; afterTextChanged replaces it with the
                // current length, so 4/26 is what appears after typing home.
                ssidHint.setText(String.valueOf(ssid24g == null ? 0 : ssid24g.length()) + "/26");
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rewrites the 5G SSID on every 2.4G change, home becoming home.speed; this fires
                // the 5G watcher too, and also runs for loaded text, which is why handleLoadResult
                // sets the 5G boxes afterwards.
                ssid5gEdit.setText(ssid24gEdit.getText().toString()+".speed");
                ssidHint.setText(String.valueOf(ssid24gEdit.getText().length()) + "/26");
                // The done state is recomputed after every change, replacing whatever
                // updateSsidStatus just set.
                updateDoneButton();
            }
        });

        password24gEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Same focus handling as the SSID box, for the 2.4G password; any focus change sets
        // password24gChanged, which SaveSettingsTask later recomputes.
        password24gEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                password24gChanged = true;

                hiddenFocusEdit.setEnabled(true);
                ssidHint.setVisibility(View.GONE);
                passwordHint.setVisibility(View.VISIBLE);
                adminPasswordHint.setVisibility(View.GONE);
                if(extraView.getVisibility()!=View.VISIBLE){
                    extraView.setVisibility(View.VISIBLE);
                    int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    scrollView.measure(w,h);
                }
                ssidTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssidHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid24gEdit.setBackgroundResource(R.drawable.shadow_normal);
                ssidError.setText("");

                password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                passwordHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                password24gEdit.setBackgroundResource(R.drawable.shadow_pass);
                passwordError.setText("");

                ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gEdit.setBackgroundResource(R.drawable.shadow_normal);
                ssid5gError.setText("");

                password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gEdit.setBackgroundResource(R.drawable.shadow_normal);
                password5gError.setText("");

                adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordEdit.setBackgroundResource(R.drawable.shadow_normal);
                adminPasswordError.setText("");
            }
        });

        password24gEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // In 2.3 mode the keyboard chain continues to the 5G SSID; otherwise it skips the
                // hidden 5G boxes and goes to the admin password.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if(AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")){
                        ssid5gEdit.requestFocus();
                        ssid5gEdit.setSelection(ssid5gEdit.getText().length());
                    } else {
                        adminPasswordEdit.requestFocus();
                        adminPasswordEdit.setSelection(adminPasswordEdit.getText().length());
                    }
                    AppState.hideSystemUi();
                    updateDoneButton();
                }
                return false;
            }
        });

        // Password filter: hasPatternMatch is fixed to false, so the character class from onAttach
        // is accepted in passwords and only containsControlOrWideChar can trigger a removal, made
        // at the edit start as in the SSID watcher's second branch.
        password24gEdit.addTextChangedListener(new TextWatcher() {
            boolean hasPatternMatch;
            boolean hasText;
            boolean hasRestrictedChar;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String str = password24gEdit.getText().toString();

                hasPatternMatch = false;
                hasRestrictedChar = inputValidator.containsControlOrWideChar(str);
                if (password24gEdit.getText().length() >= 0) {
                    hasText = true;
                } else {
                    hasText = false;
                }

                if (hasPatternMatch) {
                    if (start == str.length() - 1) {
                        password24gEdit.setText(str.substring(0, start));
                        password24gEdit.setSelection(password24gEdit.getText().length());
                    } else {
                        password24gEdit.setText(str.substring(0, start) + str.substring(start + 1, str.length()));
                        password24gEdit.setSelection(password24gEdit.getText().length());
                    }
                    updatePassword24gStatus(false, getResources().getString(R.string.edittext_no_support_character));
                    passwordInvalid = false;
                } else if (hasRestrictedChar) {
                    // Example: a restricted character typed at the end of pass1 gives start 5 and
                    // length 6, so the text is cut back to pass1; in the middle, the character at
                    // start is dropped, both halves if it is a surrogate pair.
                    if (start == str.length() - 1) {
                        password24gEdit.setText(str.substring(0, start));
                        password24gEdit.setSelection(password24gEdit.getText().length());
                    } else {
                        password24gEdit.setText(str.substring(0, start) + str.substring(start + Character.charCount(str.codePointAt(start))));
                        password24gEdit.setSelection(password24gEdit.getText().length());
                    }
                    updatePassword24gStatus(false, getResources().getString(R.string.edittext_no_support_character));
                    passwordInvalid = false;
                } else {
                    updatePassword24gStatus(true, "");
                    passwordInvalid = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // As with the SSID counter, the loaded length shown here is replaced by the
                // current length over 63 in afterTextChanged.
                passwordHint.setText(String.valueOf(password24g == null ? 0 : password24g.length()) + "/63");
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Copies the 2.4G password verbatim into the 5G box on every change, including the
                // loaded value, which handleLoadResult then replaces in 2.3 mode.
                password5gEdit.setText(password24gEdit.getText().toString());
                passwordHint.setText(String.valueOf(password24gEdit.getText().length()) + "/63");
                updateDoneButton();
            }
        });

        ssid5gEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Same focus handling for the 5G SSID; ssid5gChanged set here is later replaced by
        // SaveSettingsTask's comparison.
        ssid5gEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                ssid5gChanged = true;

                hiddenFocusEdit.setEnabled(true);
                ssid5gHint.setVisibility(View.VISIBLE);
                password5gHint.setVisibility(View.GONE);
                adminPasswordHint.setVisibility(View.GONE);
                if(extraView.getVisibility()!=View.VISIBLE){
                    extraView.setVisibility(View.VISIBLE);
                    int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    scrollView.measure(w,h);
                }
                ssidTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssidHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid24gEdit.setBackgroundResource(R.drawable.shadow_normal);
                ssidError.setText("");

                password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                passwordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password24gEdit.setBackgroundResource(R.drawable.shadow_normal);
                passwordError.setText("");

                ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                ssid5gEdit.setBackgroundResource(R.drawable.shadow_pass);
                ssid5gError.setText("");

                password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gEdit.setBackgroundResource(R.drawable.shadow_normal);
                password5gError.setText("");

                adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordEdit.setBackgroundResource(R.drawable.shadow_normal);
                adminPasswordError.setText("");
            }
        });

        ssid5gEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Keyboard done on the 5G SSID continues the chain to the 5G password.
                    password5gEdit.requestFocus();
                    password5gEdit.setSelection(password5gEdit.getText().length());
                    AppState.hideSystemUi();
                    updateDoneButton();
                }
                return false;
            }
        });

        // Same filtering as the 2.4G SSID watcher, with different cursor placement: after a
        // removal in the middle, the cursor goes to the 2.4G SSID's length when the 5G text is
        // longer, which for copied text such as home.speed lands right after home, before the
        // suffix.
        ssid5gEdit.addTextChangedListener(new TextWatcher() {
            boolean hasPatternMatch;
            boolean hasText;
            boolean hasRestrictedChar;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String str = ssid5gEdit.getText().toString();

                hasPatternMatch = inputValidator.findMatch(str);
                hasRestrictedChar = inputValidator.containsUnsafeChar(str);
                if (ssid5gEdit.getText().length() >= 0) {
                    hasText = true;
                } else {
                    hasText = false;
                }

                if (hasPatternMatch) {
                    int at = findMatchIndex(str, start);
                    if (at == str.length() - 1) {
                        ssid5gEdit.setText(str.substring(0, at));
                        ssid5gEdit.setSelection(ssid5gEdit.getText().length());
                    } else {
                        ssid5gEdit.setText(str.substring(0, at) + str.substring(at + 1, str.length()));
                        // Only moves the cursor when the 5G text is longer than the 2.4G text;
                        // otherwise it stays where setText left it.
                        if(ssid5gEdit.getText().length()>ssid24gEdit.getText().length()) {
                            ssid5gEdit.setSelection(ssid24gEdit.getText().length());
                        }
                    }
                    updateSsid5gStatus(false, getResources().getString(R.string.edittext_no_support_character));
                    ssid5gInvalid = false;
                } else if (hasRestrictedChar) {
                    if (start == str.length() - 1) {
                        ssid5gEdit.setText(str.substring(0, start));
                        // Math.min keeps the index inside the shortened text: with 2.4G SSID home
                        // and 5G text ho the cursor goes to 2, not to 4, which setSelection would
                        // reject as out of range.
                        ssid5gEdit.setSelection(Math.min(ssid24gEdit.getText().length(), ssid5gEdit.getText().length()));
                    } else {
                        ssid5gEdit.setText(str.substring(0, start) + str.substring(start + Character.charCount(str.codePointAt(start))));
                        ssid5gEdit.setSelection(Math.min(ssid24gEdit.getText().length(), ssid5gEdit.getText().length()));
                    }
                    updateSsid5gStatus(false, getResources().getString(R.string.edittext_no_support_character));
                    ssid5gInvalid = false;
                } else {
                    updateSsid5gStatus(true, "");
                    ssid5gInvalid = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Before a change the counter uses the loaded 2.4G SSID length; afterTextChanged
                // then shows the 5G box's own length over 32.
                ssid5gHint.setText(String.valueOf(ssid24g == null ? 0 : ssid24g.length()) + "/32");
            }

            @Override
            public void afterTextChanged(Editable s) {
                ssid5gHint.setText(String.valueOf(ssid5gEdit.getText().length()) + "/32");
                updateDoneButton();
            }
        });

        password5gEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        password5gEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Same focus handling for the 5G password; password5gChanged set here is later
                // replaced by SaveSettingsTask's comparison.
                password5gChanged = true;

                hiddenFocusEdit.setEnabled(true);
                ssid5gHint.setVisibility(View.GONE);
                password5gHint.setVisibility(View.VISIBLE);
                adminPasswordHint.setVisibility(View.GONE);
                if(extraView.getVisibility()!=View.VISIBLE){
                    extraView.setVisibility(View.VISIBLE);
                    int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    scrollView.measure(w,h);
                }
                ssidTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssidHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid24gEdit.setBackgroundResource(R.drawable.shadow_normal);
                ssidError.setText("");

                password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                passwordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password24gEdit.setBackgroundResource(R.drawable.shadow_normal);
                passwordError.setText("");

                ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gEdit.setBackgroundResource(R.drawable.shadow_normal);
                ssid5gError.setText("");

                password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                password5gHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                password5gEdit.setBackgroundResource(R.drawable.shadow_pass);
                password5gError.setText("");

                adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordEdit.setBackgroundResource(R.drawable.shadow_normal);
                adminPasswordError.setText("");
            }
        });

        password5gEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // extraView is hidden before focus moves to the admin box; the admin focus
                    // listener that this requestFocus triggers makes it visible again.
                    extraView.setVisibility(View.GONE);
                    adminPasswordEdit.requestFocus();
                    adminPasswordEdit.setSelection(adminPasswordEdit.getText().length());
                    AppState.hideSystemUi();
                    updateDoneButton();
                }
                return false;
            }
        });

        // Same as the 2.4G password watcher but without copying anywhere: only control or wide
        // characters are removed, at the edit start, and the cursor goes to the end.
        password5gEdit.addTextChangedListener(new TextWatcher() {
            boolean hasPatternMatch;
            boolean hasText;
            boolean hasRestrictedChar;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String str = password5gEdit.getText().toString();

                hasPatternMatch = false;
                hasRestrictedChar = inputValidator.containsControlOrWideChar(str);
                if (password5gEdit.getText().length() >= 0) {
                    hasText = true;
                } else {
                    hasText = false;
                }

                if (hasPatternMatch) {
                    if (start == str.length() - 1) {
                        password5gEdit.setText(str.substring(0, start));
                        password5gEdit.setSelection(password5gEdit.getText().length());
                    } else {
                        password5gEdit.setText(str.substring(0, start) + str.substring(start + 1, str.length()));
                        password5gEdit.setSelection(password5gEdit.getText().length());
                    }
                    updatePassword5gStatus(false, getResources().getString(R.string.edittext_no_support_character));
                    password5gInvalid = false;
                } else if (hasRestrictedChar) {
                    if (start == str.length() - 1) {
                        password5gEdit.setText(str.substring(0, start));
                        password5gEdit.setSelection(password5gEdit.getText().length());
                    } else {
                        password5gEdit.setText(str.substring(0, start) + str.substring(start + Character.charCount(str.codePointAt(start))));
                        password5gEdit.setSelection(password5gEdit.getText().length());
                    }
                    updatePassword5gStatus(false, getResources().getString(R.string.edittext_no_support_character));
                    password5gInvalid = false;
                } else {
                    updatePassword5gStatus(true, "");
                    password5gInvalid = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Before a change the counter uses the loaded 2.4G password length;
                // afterTextChanged replaces it with the 5G box's own length over 63.
                password5gHint.setText(String.valueOf(password24g == null ? 0 : password24g.length()) + "/63");
            }

            @Override
            public void afterTextChanged(Editable s) {
                password5gHint.setText(String.valueOf(password5gEdit.getText().length()) + "/63");
                updateDoneButton();
            }
        });

        adminPasswordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        adminPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // SaveSettingsTask never recomputes this flag, so merely focusing or leaving the
                // admin box, without typing, queues the admin password on the next save.
                adminPasswordChanged = true;
                hiddenFocusEdit.setEnabled(true);
                ssidHint.setVisibility(View.GONE);
                passwordHint.setVisibility(View.GONE);
                adminPasswordHint.setVisibility(View.VISIBLE);
                if(extraView.getVisibility()!=View.VISIBLE){
                    extraView.setVisibility(View.VISIBLE);
                    int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    scrollView.measure(w,h);
                }
                ssidTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssidHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid24gEdit.setBackgroundResource(R.drawable.shadow_normal);

                password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                passwordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password24gEdit.setBackgroundResource(R.drawable.shadow_normal);
                passwordError.setText("");

                ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gEdit.setBackgroundResource(R.drawable.shadow_normal);
                ssid5gError.setText("");

                password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gEdit.setBackgroundResource(R.drawable.shadow_normal);
                password5gError.setText("");

                adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                adminPasswordEdit.setBackgroundResource(R.drawable.shadow_pass);
                adminPasswordError.setText("");
            }
        });

        adminPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Last field of the keyboard chain: refresh the done item, park focus in the sink
                // before disabling it, hide the keyboard and collapse extraView.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AppState.hideSystemUi();
                    updateDoneButton();
                    hiddenFocusEdit.requestFocus();
                    hiddenFocusEdit.setEnabled(false);
                    inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    extraView.setVisibility(View.GONE);
                }
                return false;
            }
        });

        // Applies both the character-class and the unsafe-character checks like the SSID watcher,
        // but removes the character at the edit start in both branches instead of searching with
        // findMatchIndex. Example: typing < at the end of admin gives start 5 and length 6, so the
        // text becomes admin again.
        adminPasswordEdit.addTextChangedListener(new TextWatcher() {
            boolean hasPatternMatch;
            boolean hasText;
            boolean hasRestrictedChar;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String str = adminPasswordEdit.getText().toString();

                hasPatternMatch = inputValidator.findMatch(str);
                hasRestrictedChar = inputValidator.containsUnsafeChar(str);
                if (adminPasswordEdit.getText().length() >= 0) {
                    hasText = true;
                } else {
                    hasText = false;
                }

                if (hasPatternMatch) {
                    if (start == str.length() - 1) {
                        adminPasswordEdit.setText(str.substring(0, start));
                        adminPasswordEdit.setSelection(adminPasswordEdit.getText().length());
                    } else {
                        adminPasswordEdit.setText(str.substring(0, start) + str.substring(start + 1, str.length()));
                        adminPasswordEdit.setSelection(adminPasswordEdit.getText().length());
                    }
                    updateAdminPasswordStatus(false, getResources().getString(R.string.edittext_no_support_character));
                    adminPasswordInvalid = false;
                } else if (hasRestrictedChar) {
                    if (start == str.length() - 1) {
                        adminPasswordEdit.setText(str.substring(0, start));
                        adminPasswordEdit.setSelection(adminPasswordEdit.getText().length());
                    } else {
                        adminPasswordEdit.setText(str.substring(0, start) + str.substring(start + Character.charCount(str.codePointAt(start))));
                        adminPasswordEdit.setSelection(adminPasswordEdit.getText().length());
                    }
                    updateAdminPasswordStatus(false, getResources().getString(R.string.edittext_no_support_character));
                    adminPasswordInvalid = false;
                } else {
                    updateAdminPasswordStatus(true, "");
                    adminPasswordInvalid = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Shows the loaded admin password's length until afterTextChanged replaces it with
                // the current length over 30.
                adminPasswordHint.setText(String.valueOf(adminPassword == null ? 0 : adminPassword.length()) + "/30");
            }

            @Override
            public void afterTextChanged(Editable s) {
                adminPasswordHint.setText(String.valueOf(adminPasswordEdit.getText().length()) + "/30");
                updateDoneButton();
            }
        });

        // Runs whenever the sink gains or loses focus: hides every counter and returns all five
        // boxes to the resting colours and background, leaving error texts as they are.
        hiddenFocusEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                ssidHint.setVisibility(View.GONE);
                passwordHint.setVisibility(View.GONE);
                ssid5gHint.setVisibility(View.GONE);
                password5gHint.setVisibility(View.GONE);
                adminPasswordHint.setVisibility(View.GONE);

                ssidTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssidHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid24gEdit.setBackgroundResource(R.drawable.shadow_normal);

                password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                passwordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password24gEdit.setBackgroundResource(R.drawable.shadow_normal);

                ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gEdit.setBackgroundResource(R.drawable.shadow_normal);

                password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gEdit.setBackgroundResource(R.drawable.shadow_normal);

                adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordEdit.setBackgroundResource(R.drawable.shadow_normal);
            }
        });

        // load stored data
        new LoadSettingsTask().execute();
        // The view is returned while the load is still running; progressBar stays visible until
        // handleLoadResult hides it.
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with start in onResume, so the checker runs only while the fragment is resumed.
        statusChecker.stop();
        // Of the countdown, only the dialog is dismissed here. countDownTimer keeps running, so
        // its onFinish still fires and navigates to flow selection.
        if (countdownDialog != null) {
            countdownDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        statusChecker.start();
    }
}

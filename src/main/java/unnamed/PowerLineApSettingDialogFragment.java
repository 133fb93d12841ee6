/*
 * Dialog fragment for editing a gateway's 2.4g and 5g Wi-Fi SSIDs and passwords plus an admin
 * password, read from and written back through controllerRegistry. LoadSettingsTask reads the
 * current values in the background, and applyLoadedSettings fills the editors and picks which band
 * rows show from the radio profile. Text watchers filter each editor, copy 2.4g edits into the 5g
 * editors and refresh the done button. The done button checks minimum lengths for the visible rows
 * and starts SaveSettingsTask, which writes only the bands whose values differ from the loaded
 * ones and then either runs a 60 second countdown or goes straight to the flow selection screen.
 * AppState.settingsBusy is shared state: each task sets it while running and both toolbar buttons
 * ignore taps while it is set, while network, channel and duration callbacks cancel a running save
 * and close the dialog.
 */
package unnamed;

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
import android.view.WindowManager;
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
import com.telvetor.android.jni.model.WiFiRadioProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.R;
import com.telvetor.utils.ConnectivityMonitor;

import java.util.regex.Pattern;

/**
 * The three callback interfaces all lead to the same teardown: cancel any save in flight and close
 * the dialog. The host activity must be a MainActivity that also implements DeviceProfileListener,
 * because onAttach casts it to both types and a host that is neither fails there with a
 * ClassCastException.
 */
public class PowerLineApSettingDialogFragment extends BaseDialogFragment implements ChannelListener, DurationListener, ConnectivityMonitor.NetworkListener {
    public static final String TAG = PowerLineApSettingDialogFragment.class.getSimpleName();

    /**
     * Host activity kept from onAttach. Every listener and validity setter looks up colors and
     * strings through it, so they rely on the fragment being attached when they run.
     */
    private Activity activity;
    private InputMethodManager inputMethodManager;
    /**
     * The host seen as DeviceProfileListener. It is used only to navigate to
     * FLOWSELECTIONFRAGMENT, either from handler message 1 or when the countdown finishes.
     */
    private DeviceProfileListener profileListener;
    /**
     * Built in onAttach from the activity. After a save reports success it receives the admin
     * password taken from the editor.
     */
    private FirmwareProfileStore firmwareProfileStore;
    /**
     * Toolbar from MainActivity. Its application window token is what each keyboard-hiding call
     * passes to the input method manager.
     */
    private Toolbar toolbar;
    private LoadSettingsTask loadTask;
    /**
     * Holds the latest save so the network, channel and duration callbacks can cancel it. It stays
     * null until a done tap passes the length checks, and each such tap replaces it with a fresh
     * task, since an AsyncTask runs only once.
     */
    private SaveSettingsTask saveTask;

    /**
     * Built in onAttach with this fragment as listener. It is registered in onStart and
     * unregistered in onStop, so onNetworkChanged can only arrive while the fragment is started.
     */
    private ConnectivityMonitor connectivityMonitor;
    /**
     * Started in onResume and stopped in onPause, so it runs only while the fragment is resumed.
     */
    private QueryScheduler queryScheduler;

    /**
     * Handler built in the constructor. Message 0 starts the countdown and message 1 navigates
     * away; both are sent only from this fragment.
     */
    private Handler handler;
    /**
     * Created only by handler message 0, each time a save that changed a Wi-Fi value finishes.
     */
    private CountDownTimer countDownTimer;
    private MainActivity mainActivity;
    /**
     * Gateway manager from MainActivity. Both tasks read and write through it, and a null value
     * makes each task return false without touching the device.
     */
    private ControllerRegistry controllerRegistry;
    /**
     * Read from the fragment arguments in onCreate and shown in modelText.
     */
    private String modelName;
    
    private View rootView;
    private TextView titleText;
    private ImageButton leftIcon;
    private ImageButton doneButton;
    /**
     * Shown whenever an editor takes focus. It is hidden by the done action on the admin and 5g
     * password fields, by the 2.4g password's done action when the 5g rows are hidden, and on
     * every countdown tick.
     */
    private LinearLayout extraLayout;
    private RelativeLayout descriptionLayout;
    private TextView modelText;
    /**
     * Re-measured each time extraLayout is made visible, so the scroll range takes the new area
     * into account.
     */
    private ScrollView scrollView;

    /**
     * Change flags, one per field. The focus listeners set each to true.
     * SaveSettingsTask.onPreExecute recomputes the four Wi-Fi flags by comparing editor text with
     * the loaded values, and saveSettings writes a band only when one of its two flags is set.
     */
    private boolean ssid24gChanged = false;
    private boolean password24gChanged = false;
    private boolean ssid5gChanged = false;
    private boolean password5gChanged = false;
    /**
     * Set only by the admin editor's focus listener and never recomputed. Once that field has
     * gained or lost focus, every later save writes the admin password, whether or not its text
     * differs from the loaded one.
     */
    private boolean adminPasswordChanged = false;

    /**
     * Focus sink. Done actions and the done button move focus here and then disable it so it takes
     * no typing. Each real editor's focus listener enables it again, so it can take focus the next
     * time.
     */
    private EditText invisibleEditText;
    /**
     * Visible from LoadSettingsTask.onPreExecute until applyLoadedSettings hides it.
     */
    private ProgressBar loadingProgress;
    /**
     * Starts as the text view in the main layout. showCountdownDialog replaces it with the
     * countdown dialog's text view, so the handler's countdown writes into whichever view was
     * assigned last.
     */
    private TextView countdownText;
    /**
     * Row containers. Their visibility, set from the radio profile, picks which of three modes the
     * done button and updateDoneButton check: both bands, 2.4g only or 5g only.
     */
    private RelativeLayout ssid24gLayout;
    private RelativeLayout ssid5gLayout;
    private RelativeLayout password24gLayout;
    private RelativeLayout password5gLayout;
    /**
     * Each field has four views: the editor, its title, a length counter hint shown only while the
     * field has focus, and an error text filled by that field's validity setter.
     */
    private EditText ssid24gEditor;
    private TextView ssid24gTitle;
    private TextView ssid24gHint;
    private TextView ssid24gErrorText;
    private EditText password24gEditor;
    private TextView password24gTitle;
    private TextView password24gHint;
    private TextView password24gErrorText;
    private EditText adminPasswordEditor;
    private TextView adminPasswordTitle;
    private TextView adminPasswordHint;
    private TextView adminPasswordErrorText;
    private EditText ssid5gEditor;
    private TextView ssid5gTitle;
    private TextView ssid5gHint;
    private TextView ssid5gErrorText;
    private EditText password5gEditor;
    private TextView password5gTitle;
    private TextView password5gHint;
    private TextView password5gErrorText;

    private AlertDialog.Builder dialogBuilder;
    /**
     * Countdown dialog. It is dismissed by the timer's onFinish and by onPause, and stays null
     * until the first save that changes a Wi-Fi value.
     */
    private AlertDialog countdownDialog;

    /**
     * Values read by LoadSettingsTask on its background thread and then used on the UI thread to
     * fill the editors. The SSIDs and passwords are also the baseline SaveSettingsTask compares
     * against, and that comparison calls equals on them, so they must be non-null by the time a
     * save starts.
     */
    private String ssid24g;
    private String password24g;
    /**
     * Security mode strings as read. A value equal to none, ignoring case, puts the none-security
     * hint on the matching password editor.
     */
    private String security24g;
    private String ssid5g;
    private String password5g;
    private String security5g;
    /**
     * Loaded admin password. It seeds the admin editor and gives the counter length shown before
     * an edit lands.
     */
    private String adminPassword;
    
    /**
     * Read by the first pass of updateDoneButton. The text watchers assign these flags after each
     * edit.
     */
    private boolean ssid24gInvalid;
    private boolean password24gInvalid;
    private boolean ssid5gInvalid;
    private boolean password5gInvalid;
    private boolean adminPasswordInvalid;

    /**
     * Filled by LoadSettingsTask together with the Wi-Fi values.
     */
    private WanInfoProfile wanInfo;

    /**
     * Only builds the handler. No view exists yet, so the handler reaches views and listeners only
     * when messages arrive, which happens after onCreateView.
     */
    public PowerLineApSettingDialogFragment() {
        // The no-argument Handler binds to the Looper of the thread that constructs the fragment,
        // and its messages run on that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // countdownText already points at the countdown dialog's text view here,
                        // because showCountdownDialog reassigns it before sending this message.
                        countdownText.setVisibility(View.VISIBLE);
                        // Runs for 60 seconds and ticks once a second. The timer starts only when
                        // this queued message is handled, which is after showCountdownDialog has
                        // created and shown countdownDialog.
                        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                // Hides the extra area on every tick, so if a focus change shows
                                // it during the countdown it is hidden again within a second.
                                extraLayout.setVisibility(View.GONE);
                                Log.d(TAG, "count down = " + millisUntilFinished / 1000);
                                // Integer division shows whole seconds. For example 59400 ms left
                                // prints 59, and anything under 1000 ms prints 0.
                                countdownText.setText(String.valueOf(millisUntilFinished / 1000));
                            }

                            @Override
                            public void onFinish() {
                                // Closes the countdown dialog first, then the fragment's own
                                // dialog if it still exists, then navigates. countdownDialog is
                                // non-null here because it was assigned before the message that
                                // started this timer was handled.
                                countdownText.setVisibility(View.GONE);
                                countdownDialog.dismiss();
                                if (getDialog() != null) {
                                    getDialog().dismiss();
                                }
                                profileListener.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);

                            }
                        }.start();
                        break;
                    case 1:
                        // Sent by onSaveFinished when no SSID or Wi-Fi password changed, just
                        // after the dialog was dismissed.
                        profileListener.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };

    }

    /**
     * Collects everything the fragment needs from the host before any view exists. The observer
     * registrations made here are undone in onDetach. connectivityMonitor and queryScheduler are
     * only built here and are started later, in onStart and onResume.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.mainActivity = (MainActivity) activity;
        profileListener = (DeviceProfileListener) activity;
        // Uses the application context to get the input method manager that all the
        // keyboard-hiding calls share.
        inputMethodManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both queryScheduler and the two tasks use this registry, so it is taken before the
        // scheduler is built below.
        controllerRegistry = mainActivity.getGatewayManager();
        toolbar = mainActivity.getToolbar();

        firmwareProfileStore = new FirmwareProfileStore(activity);
        // Registers this fragment with the walkthrough helper and error handler. onDetach removes
        // it from both, so neither keeps a reference after the fragment leaves.
        mainActivity.getWalkthroughHelper().addObserver(this);
        mainActivity.getErrorHandler().addObserver(this);
        connectivityMonitor = new ConnectivityMonitor(mainActivity, this);
        // Built with the same registry the tasks use. It is started in onResume, after the views
        // and loadTask exist.
        queryScheduler = new QueryScheduler(activity, controllerRegistry);
    }

    @Override
    public void onDetach() {
        // Mirrors the two addObserver calls in onAttach. If the fragment is attached again,
        // onAttach registers it again.
        super.onDetach();
        mainActivity.getWalkthroughHelper().removeObserver(this);
        mainActivity.getErrorHandler().removeObserver(this);
    }

    /**
     * modelName comes from the arguments under DeviceSettings.deviceNameKey. Without arguments it
     * stays null, and the model text view is then given null, which TextView shows as empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            DeviceSettings.getInstance(getActivity());
            modelName = bundle.getString(DeviceSettings.deviceNameKey);
        }
    }

    /**
     * Called by connectivityMonitor. It cancels a save in flight with interruption allowed and
     * closes the dialog. The log message is fixed and does not depend on the network state.
     */
    @Override
    public void onNetworkChanged() {
        Log.d(TAG, "Network is not Available");
        // saveTask is null until the first save, so this check covers a dialog closed before any
        // save. Cancelling a task that has already finished has no effect.
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        // getDialog can be null if the dialog is already gone, so the dismiss is guarded.
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    @Override
    public void onConnected(NetworkInfo info) {
        // Not used
    }

    /**
     * Same teardown as onNetworkChanged. changedFlags is only logged.
     */
    @Override
    public void onChannelChanged(int changedFlags) {
        Log.d(TAG, "receive password changed error code " + changedFlags);
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }

    }

    /**
     * Same teardown again. changedFlags is only logged.
     */
    @Override
    public void onDurationChanged(int changedFlags) {
        Log.d(TAG, "receive socket changed error code " + changedFlags);
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    /**
     * Registers the connectivity monitor for the visible lifetime, paired with unregister in
     * onStop. After setCancelable(false) here the dialog cannot be cancelled until a task's
     * finishing code allows it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        connectivityMonitor.register();
        // Resize the dialog
        Dialog dialog = getDialog();
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        // Width wraps the content and height fills the window.
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawableResource(R.drawable.content_bg_dark);
    }

    @Override
    public void onStop() {
        super.onStop();
        connectivityMonitor.unregister();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with stop in onPause, so polling stops whenever the fragment leaves the
        // foreground.
        queryScheduler.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        queryScheduler.stop();
        // countdownDialog is null until the first countdown, hence the check.
        if (countdownDialog != null) {
            countdownDialog.dismiss();
        }
    }

    /**
     * Binds the views, attaches the listeners and then starts LoadSettingsTask. The editors are
     * seeded before their listeners are attached, so those first setText calls trigger no watcher.
     * The real values arrive later through applyLoadedSettings, after the watchers exist, and do
     * go through them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hide the dialog title and inflate the layout
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated with attachToRoot false, because the dialog adds the returned view itself.
        rootView = inflater.inflate(R.layout.dialog_fragment_powerline_ap_setting, container, false);
        titleText = (TextView) rootView.findViewById(R.id.gateway_setting_title);
        leftIcon = (ImageButton) rootView.findViewById(R.id.gateway_setting_left_icon);
        doneButton = (ImageButton) rootView.findViewById(R.id.gateway_setting_right_icon);

        // Close button. It is ignored while a task has settingsBusy set. Otherwise it hides the
        // keyboard and dismisses without saving, so any edits are dropped.
        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppState.settingsBusy) {
                    inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                    if (getDialog() != null) {
                        getDialog().dismiss();
                    }
                }
            }
        });
        // Checks the fields that belong to the visible mode and starts SaveSettingsTask only if
        // each meets its minimum length: SSIDs at least 1 character, Wi-Fi passwords at least 8
        // and the admin password at least 4. Otherwise it marks each field that falls short with
        // the matching length message. Taps while settingsBusy is set do nothing.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppState.settingsBusy) {
                    // Focus moves to the sink first, so its focus listener resets all fields to
                    // neutral before the validity setters below apply error styling. In the
                    // opposite order the reset would repaint the marked fields neutral.
                    invisibleEditText.requestFocus();
                    invisibleEditText.setEnabled(false);
                    inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                    // Both-bands mode. Five checks give 32 outcomes: one saves, and each of the
                    // other 31 has its own branch that marks the fields that fail. Example: every
                    // field long enough except a 7-character 2.4g password reaches the branch that
                    // marks only the 2.4g password with the 8-character message.
                    if (ssid24gLayout.getVisibility() == View.VISIBLE && password24gLayout.getVisibility() == View.VISIBLE &&
                            ssid5gLayout.getVisibility() == View.VISIBLE && password5gLayout.getVisibility() == View.VISIBLE) {
                        if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                            // A fresh task for each passing tap. Its onPreExecute runs at once and
                            // disables the done button and the editors until the save finishes.
                            saveTask = new SaveSettingsTask();
                            saveTask.execute();
                        } else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setSsid24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setPassword24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setSsid5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setPassword5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        } else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            setSsid24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setPassword24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setSsid5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setPassword5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        } else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setSsid24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setPassword24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setSsid5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        } else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            setSsid24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setPassword24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setSsid5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        } else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setSsid24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setPassword24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setPassword5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        } else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            setSsid24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setPassword24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setPassword5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        } else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setSsid24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setPassword24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        } else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            setSsid24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setPassword24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        } else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setSsid24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setSsid5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setPassword5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        } else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            setSsid24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setSsid5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setPassword5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        } else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setSsid24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setSsid5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        } else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            setSsid24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setSsid5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        } else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setSsid24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setPassword5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        } else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            setSsid24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setPassword5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        } else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setSsid24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        } else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            setSsid24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        } else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setPassword24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setSsid5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setPassword5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        } else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            setPassword24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setSsid5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setPassword5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        } else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setPassword24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setSsid5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        } else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            setPassword24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setSsid5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        } else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setPassword24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setPassword5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        } else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            setPassword24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setPassword5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        } else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setPassword24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        } else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            setPassword24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        } else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setSsid5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setPassword5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        } else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            setSsid5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setPassword5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        } else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setSsid5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        } else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            setSsid5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        } else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setPassword5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        } else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            setPassword5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        } else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        }
                    } else if (ssid24gLayout.getVisibility() == View.VISIBLE && password24gLayout.getVisibility() == View.VISIBLE &&
                            ssid5gLayout.getVisibility() == View.GONE && password5gLayout.getVisibility() == View.GONE) {
                        if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                            saveTask = new SaveSettingsTask();
                            saveTask.execute();
                        } else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setSsid24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setPassword24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        } else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            setSsid24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setPassword24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        } else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setSsid24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        } else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            setSsid24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        } else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setPassword24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        } else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            setPassword24gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        } else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        }
                    } else if (ssid24gLayout.getVisibility() == View.GONE && password24gLayout.getVisibility() == View.GONE &&
                            ssid5gLayout.getVisibility() == View.VISIBLE && password5gLayout.getVisibility() == View.VISIBLE) {
                        if (ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                            saveTask = new SaveSettingsTask();
                            saveTask.execute();
                        } else if (ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setSsid5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setPassword5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        } else if (ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            setSsid5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setPassword5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        } else if (ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setSsid5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        } else if (ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            setSsid5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        } else if (ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setPassword5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        } else if (ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() >= 4) {
                            setPassword5gValidity(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        } else if (ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() < 4) {
                            setAdminPasswordValidity(false, activity.getResources().getString(R.string.edittext_length_required_4));
                        }
                    }
                }
            }
        });

        scrollView = (ScrollView) rootView.findViewById(R.id.gateway_setting_scroll_view);
        extraLayout = (LinearLayout) rootView.findViewById(R.id.gateway_setting_extra_view);
        descriptionLayout = (RelativeLayout) rootView.findViewById(R.id.gateway_setting_description);
        modelText = (TextView) rootView.findViewById(R.id.gateway_information_model);
        // modelName may be null when there were no arguments, in which case the view shows empty.
        modelText.setText(modelName);

        invisibleEditText = (EditText) rootView.findViewById(R.id.invisible_edittext);
        loadingProgress = (ProgressBar) rootView.findViewById(R.id.gateway_setting_loading_progressbar);
        countdownText = (TextView) rootView.findViewById(R.id.gateway_setting_loading_text);
        ssid24gLayout = (RelativeLayout) rootView.findViewById(R.id.gateway_setting_24g_ssid_relativelayout);
        ssid5gLayout = (RelativeLayout) rootView.findViewById(R.id.gateway_setting_5g_ssid_relativelayout);
        password24gLayout = (RelativeLayout) rootView.findViewById(R.id.gateway_setting_24g_password_relativelayout);
        password5gLayout = (RelativeLayout) rootView.findViewById(R.id.gateway_setting_5g_password_relativelayout);
        ssid24gEditor = (EditText) rootView.findViewById(R.id.gateway_setting_wifi_ssid_editor);
        // Seed values. On first creation these loaded fields are still null, and no watcher is
        // attached yet, so no filtering or mirroring runs here.
        ssid24gEditor.setText(ssid24g);
        password24gEditor = (EditText) rootView.findViewById(R.id.gateway_setting_wifi_password_editor);
        password24gEditor.setText(password24g);
        adminPasswordEditor = (EditText) rootView.findViewById(R.id.gateway_setting_admin_password_editor);
        adminPasswordEditor.setText(adminPassword);
        ssid24gTitle = (TextView) rootView.findViewById(R.id.gateway_setting_wifi_ssid_editor_title);
        password24gTitle = (TextView) rootView.findViewById(R.id.gateway_setting_wifi_password_editor_title);
        adminPasswordTitle = (TextView) rootView.findViewById(R.id.gateway_setting_admin_password_editor_title);
        ssid24gHint = (TextView) rootView.findViewById(R.id.gateway_setting_wifi_ssid_editor_hint);
        password24gHint = (TextView) rootView.findViewById(R.id.gateway_setting_wifi_password_editor_hint);
        adminPasswordHint = (TextView) rootView.findViewById(R.id.gateway_setting_admin_password_editor_hint);
        // Counters stay hidden until their field takes focus.
        ssid24gHint.setVisibility(View.GONE);
        password24gHint.setVisibility(View.GONE);
        adminPasswordHint.setVisibility(View.GONE);
        ssid24gErrorText = (TextView) rootView.findViewById(R.id.gateway_setting_wifi_ssid_editor_error);
        password24gErrorText = (TextView) rootView.findViewById(R.id.gateway_setting_wifi_password_editor_error);
        adminPasswordErrorText = (TextView) rootView.findViewById(R.id.gateway_setting_admin_password_editor_error);
        ssid5gEditor = (EditText) rootView.findViewById(R.id.gateway_setting_5g_wifi_ssid_editor);
        // The 5g editors are seeded from the 2.4g values, as the 2.4g watchers would do later.
        // applyLoadedSettings replaces them with the loaded 5g values.
        ssid5gEditor.setText(ssid24g);
        password5gEditor = (EditText) rootView.findViewById(R.id.gateway_setting_5g_wifi_password_editor);
        password5gEditor.setText(password24g);
        ssid5gTitle = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_ssid_editor_title);
        password5gTitle = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_password_editor_title);
        ssid5gHint = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_ssid_editor_hint);
        password5gHint = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_password_editor_hint);
        ssid5gHint.setVisibility(View.GONE);
        password5gHint.setVisibility(View.GONE);
        ssid5gErrorText = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_ssid_editor_error);
        password5gErrorText = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_password_editor_error);

        // Each editor uses the done action, so its action listener can move focus to the next
        // field in the chain.
        ssid24gEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Runs both when the field gains and when it loses focus, since hasFocus is not read. It
        // marks the field changed, enables the focus sink again, shows only this field's counter,
        // shows the extra area and highlights this field, while resetting the others and clearing
        // every error text.
        ssid24gEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ssid24gChanged = true;
                invisibleEditText.setEnabled(true);
                ssid24gHint.setVisibility(View.VISIBLE);
                password24gHint.setVisibility(View.GONE);
                adminPasswordHint.setVisibility(View.GONE);
                if (extraLayout.getVisibility() != View.VISIBLE) {
                    extraLayout.setVisibility(View.VISIBLE);
                    // MeasureSpec value 0 means UNSPECIFIED with size 0, so the scroll view
                    // measures its content at its natural size now that the extra area is visible.
                    scrollView.measure(0, 0);
                }
                ssid24gTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                ssid24gHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                ssid24gEditor.setBackgroundResource(R.drawable.shadow_pass);
                ssid24gErrorText.setText("");
                password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password24gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password24gEditor.setBackgroundResource(R.drawable.shadow_normal);
                password24gErrorText.setText("");
                ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gEditor.setBackgroundResource(R.drawable.shadow_normal);
                ssid5gErrorText.setText("");
                password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gEditor.setBackgroundResource(R.drawable.shadow_normal);
                password5gErrorText.setText("");
                adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordEditor.setBackgroundResource(R.drawable.shadow_normal);
                adminPasswordErrorText.setText("");
            }
        });
        // Done moves focus to the 2.4g password with the cursor at the end. Returning false leaves
        // the action unconsumed, so the input method's own handling also runs.
        ssid24gEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    password24gEditor.requestFocus();
                    password24gEditor.setSelection(password24gEditor.getText().length());
                    AppState.hideSystemUi();
                    updateDoneButton();
                }
                return false;
            }
        });
        // Keeps the 5g SSID derived from the 2.4g one and updates the counter. Example: typing net
        // makes the 5g SSID net.speed. Setting the 5g text fires the 5g watcher, which filters
        // that text and refreshes the done button too.
        ssid24gEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                ssid5gEditor.setText(ssid24gEditor.getText().toString() + ".speed");
                // The counter shows the current length out of 26; nothing in this code cuts the
                // text at 26.
                ssid24gHint.setText(String.valueOf(ssid24gEditor.getText().length()) + "/26");
                updateDoneButton();
            }

            private boolean hasInvalidChars, hasSpecialChars, lengthValid;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Shows the loaded SSID's length, or 0 before loading. afterTextChanged replaces
                // it with the current length once the edit lands.
                ssid24gHint.setText((ssid24g == null ? 0 : ssid24g.length()) + "/26");
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Checks the whole text after each edit. The characters ' ` " < > ^ $ count as
                // special, and code units outside isValidChar's ranges count as invalid. A
                // correcting setText re-enters this watcher; that nested pass finds clean text and
                // marks the field valid, and then this outer pass marks it with the
                // unsupported-character message, so the error is what stays shown.
                String wpsMsg0 = ssid24gEditor.getText().toString();
                hasSpecialChars = containsSpecialChars(wpsMsg0);
                hasInvalidChars = containsInvalidChars(wpsMsg0);
                if (ssid24gEditor.getText().length() >= 0) {
                    lengthValid = true;
                } else {
                    lengthValid = false;
                }
                if (hasSpecialChars) {
                    // Example: with ab in the field, typing < at the end gives ab< with start 2,
                    // equal to length minus 1, and substring(0, 2) restores ab. Any other
                    // position, such as a paste in the middle, goes to replaceAll, which strips
                    // every special character in the text.
                    if (start == wpsMsg0.length() - 1) {
                        ssid24gEditor.setText(wpsMsg0.substring(0, start));
                        ssid24gEditor.setSelection(ssid24gEditor.getText().length());
                    } else {
                        // Uses the same character set as containsSpecialChars. Example: a<b$c
                        // becomes abc, and the cursor then moves to the end.
                        ssid24gEditor.setText(wpsMsg0.replaceAll("['`\"<>^$]", ""));
                        ssid24gEditor.setSelection(ssid24gEditor.getText()
                                .length());
                    }
                    setSsid24gValidity(false, getResources().getString(R.string.edittext_no_support_character));
                    ssid24gInvalid = false;
                } else if (hasInvalidChars) {
                    // Removes the one character at start, both halves of a surrogate pair (which
                    // isValidChar rejects separately) or a single char. Example: typing an emoji
                    // after "ab" gives length 4 with start 2, and 0..2 plus 4..end leaves "ab".
                    if (start == wpsMsg0.length() - 1) {
                        ssid24gEditor.setText(wpsMsg0.substring(0, start));
                        ssid24gEditor.setSelection(ssid24gEditor.getText().length());
                    } else {
                        // Both removal paths assume the offending character is the one just
                        // inserted at start.
                        ssid24gEditor.setText(wpsMsg0.substring(0, start)
                                + wpsMsg0.substring(start + Character.charCount(wpsMsg0.codePointAt(start)), wpsMsg0.length()));
                        ssid24gEditor.setSelection(ssid24gEditor.getText().length());
                    }
                    setSsid24gValidity(false, getResources().getString(R.string.edittext_no_support_character));
                    ssid24gInvalid = false;
                } else {
                    // No bad characters: clears the error text and styles the field as valid.
                    setSsid24gValidity(true, "");
                    ssid24gInvalid = false;
                }
            }
        });
        password24gEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Same pattern as the 2.4g SSID focus listener, but highlighting the 2.4g password and
        // marking it changed.
        password24gEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                password24gChanged = true;
                invisibleEditText.setEnabled(true);
                ssid24gHint.setVisibility(View.GONE);
                password24gHint.setVisibility(View.VISIBLE);
                adminPasswordHint.setVisibility(View.GONE);
                if (extraLayout.getVisibility() != View.VISIBLE) {
                    extraLayout.setVisibility(View.VISIBLE);
                    scrollView.measure(0, 0);
                }
                ssid24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid24gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid24gEditor.setBackgroundResource(R.drawable.shadow_normal);
                ssid24gErrorText.setText("");
                password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                password24gHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                password24gEditor.setBackgroundResource(R.drawable.shadow_pass);
                password24gErrorText.setText("");
                ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gEditor.setBackgroundResource(R.drawable.shadow_normal);
                ssid5gErrorText.setText("");
                password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gEditor.setBackgroundResource(R.drawable.shadow_normal);
                password5gErrorText.setText("");
                adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordEditor.setBackgroundResource(R.drawable.shadow_normal);
                adminPasswordErrorText.setText("");
            }
        });
        // Done goes to the 5g SSID when both 5g rows show. Otherwise it hides the extra area and
        // jumps to the admin password, skipping the hidden 5g rows.
        password24gEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (ssid5gLayout.getVisibility() == View.VISIBLE && password5gLayout.getVisibility() == View.VISIBLE) {
                        ssid5gEditor.requestFocus();
                        ssid5gEditor.setSelection(ssid5gEditor.getText().length());
                    } else {
                        extraLayout.setVisibility(View.GONE);
                        adminPasswordEditor.requestFocus();
                        adminPasswordEditor.setSelection(adminPasswordEditor.getText().length());
                    }
                    AppState.hideSystemUi();
                    updateDoneButton();
                }
                return false;
            }
        });
        // Copies the 2.4g password into the 5g password unchanged, so both bands end up with the
        // same password unless the 5g field is edited afterwards. The counter shows length out of
        // 63.
        password24gEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                password5gEditor.setText(password24gEditor.getText().toString());
                password24gHint.setText(String.valueOf(password24gEditor.getText().length()) + "/63");
                updateDoneButton();
            }

            private boolean hasInvalidChars, hasSpecialChars, lengthValid;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Loaded 2.4g password length, or 0, until afterTextChanged shows the current
                // length.
                password24gHint.setText((password24g == null ? 0 : password24g.length()) + "/63");
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Same filtering as the 2.4g SSID watcher. A correcting setText also goes through
                // afterTextChanged, so the cleaned password is what gets copied into the 5g field.
                String wpsMsg0 = password24gEditor.getText().toString();
                hasSpecialChars = containsSpecialChars(wpsMsg0);
                hasInvalidChars = containsInvalidChars(wpsMsg0);
                if (password24gEditor.getText().length() >= 0) {
                    lengthValid = true;
                } else {
                    lengthValid = false;
                }
                if (hasSpecialChars) {
                    if (start == wpsMsg0.length() - 1) {
                        password24gEditor.setText(wpsMsg0.substring(0, start));
                        password24gEditor.setSelection(password24gEditor.getText().length());
                    } else {
                        password24gEditor.setText(wpsMsg0.replaceAll("['`\"<>^$]", ""));
                        password24gEditor.setSelection(password24gEditor.getText()
                                .length());
                    }
                    setPassword24gValidity(false, getResources().getString(R.string.edittext_no_support_character));
                    password24gInvalid = false;
                } else if (hasInvalidChars) {
                    if (start == wpsMsg0.length() - 1) {
                        password24gEditor.setText(wpsMsg0.substring(0, start));
                        password24gEditor.setSelection(password24gEditor.getText().length());
                    } else {
                        password24gEditor.setText(wpsMsg0.substring(0, start)
                                + wpsMsg0.substring(start + Character.charCount(wpsMsg0.codePointAt(start)), wpsMsg0.length()));
                        password24gEditor.setSelection(password24gEditor.getText().length());
                    }
                    setPassword24gValidity(false, getResources().getString(R.string.edittext_no_support_character));
                    password24gInvalid = false;
                } else {
                    setPassword24gValidity(true, "");
                    password24gInvalid = false;
                }
            }
        });
        ssid5gEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Same pattern, highlighting the 5g SSID. This listener changes only the 5g and admin
        // counter visibility and leaves the 2.4g counters as they were.
        ssid5gEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ssid5gChanged = true;
                invisibleEditText.setEnabled(true);
                ssid5gHint.setVisibility(View.VISIBLE);
                password5gHint.setVisibility(View.GONE);
                adminPasswordHint.setVisibility(View.GONE);
                if (extraLayout.getVisibility() != View.VISIBLE) {
                    extraLayout.setVisibility(View.VISIBLE);
                    scrollView.measure(0, 0);
                }
                ssid24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid24gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid24gEditor.setBackgroundResource(R.drawable.shadow_normal);
                ssid24gErrorText.setText("");
                password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password24gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password24gEditor.setBackgroundResource(R.drawable.shadow_normal);
                password24gErrorText.setText("");
                ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                ssid5gEditor.setBackgroundResource(R.drawable.shadow_pass);
                ssid5gErrorText.setText("");
                password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gEditor.setBackgroundResource(R.drawable.shadow_normal);
                password5gErrorText.setText("");
                adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordEditor.setBackgroundResource(R.drawable.shadow_normal);
                adminPasswordErrorText.setText("");
            }
        });
        // Done moves from the 5g SSID to the 5g password with the cursor at its end.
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
        // Only updates its counter and the done button; it copies nothing. Hand edits here hold
        // only until the 2.4g SSID is edited again, which overwrites this field.
        ssid5gEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                ssid5gHint.setText(String.valueOf(ssid5gEditor.getText().length()) + "/26");
                updateDoneButton();
            }

            private boolean hasInvalidChars, hasSpecialChars, lengthValid;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Uses the loaded 2.4g SSID's length, or 0, until afterTextChanged shows this
                // field's current length.
                ssid5gHint.setText((ssid24g == null ? 0 : ssid24g.length()) + "/26");
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Same checks as the 2.4g SSID watcher. These also run on text copied in from the
                // 2.4g watcher, so the copy is filtered here as well.
                String wpsMsg0 = ssid5gEditor.getText().toString();
                hasSpecialChars = containsSpecialChars(wpsMsg0);
                hasInvalidChars = containsInvalidChars(wpsMsg0);
                if (ssid5gEditor.getText().length() >= 0) {
                    lengthValid = true;
                } else {
                    lengthValid = false;
                }
                if (hasSpecialChars) {
                    if (start == wpsMsg0.length() - 1) {
                        ssid5gEditor.setText(wpsMsg0.substring(0, start));
                        ssid5gEditor.setSelection(ssid5gEditor.getText().length());
                    } else {
                        ssid5gEditor.setText(wpsMsg0.replaceAll("['`\"<>^$]", ""));
                        // After stripping special characters from the middle, the cursor moves to
                        // the 2.4g SSID's length only when the 5g text is longer. Example: 2.4g
                        // net and 5g net.speed put the cursor at 3, just after the copied part.
                        // Otherwise no selection is set here.
                        if (ssid5gEditor.getText().length() > ssid24gEditor.getText().length()) {
                            ssid5gEditor.setSelection(ssid24gEditor.getText().length());
                        }
                    }
                    setSsid5gValidity(false, getResources().getString(R.string.edittext_no_support_character));
                    ssid5gInvalid = false;
                } else if (hasInvalidChars) {
                    if (start == wpsMsg0.length() - 1) {
                        ssid5gEditor.setText(wpsMsg0.substring(0, start));
                        ssid5gEditor.setSelection(ssid5gEditor.getText().length());
                    } else {
                        ssid5gEditor.setText(wpsMsg0.substring(0, start)
                                + wpsMsg0.substring(start + Character.charCount(wpsMsg0.codePointAt(start)), wpsMsg0.length()));
                        ssid5gEditor.setSelection(ssid5gEditor.getText().length());
                    }
                    setSsid5gValidity(false, getResources().getString(R.string.edittext_no_support_character));
                    ssid5gInvalid = false;
                } else {
                    setSsid5gValidity(true, "");
                    ssid5gInvalid = false;
                }
            }
        });
        password5gEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Same pattern, highlighting the 5g password. As with the 5g SSID, the 2.4g counters are
        // left untouched.
        password5gEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                password5gChanged = true;
                invisibleEditText.setEnabled(true);
                ssid5gHint.setVisibility(View.GONE);
                password5gHint.setVisibility(View.VISIBLE);
                adminPasswordHint.setVisibility(View.GONE);
                if (extraLayout.getVisibility() != View.VISIBLE) {
                    extraLayout.setVisibility(View.VISIBLE);
                    scrollView.measure(0, 0);
                }
                ssid24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid24gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid24gEditor.setBackgroundResource(R.drawable.shadow_normal);
                ssid24gErrorText.setText("");
                password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password24gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password24gEditor.setBackgroundResource(R.drawable.shadow_normal);
                password24gErrorText.setText("");
                ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gEditor.setBackgroundResource(R.drawable.shadow_normal);
                ssid5gErrorText.setText("");
                password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                password5gHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                password5gEditor.setBackgroundResource(R.drawable.shadow_pass);
                password5gErrorText.setText("");
                adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                adminPasswordEditor.setBackgroundResource(R.drawable.shadow_normal);
                adminPasswordErrorText.setText("");
            }
        });
        // Last Wi-Fi field in the chain: it hides the extra area and moves on to the admin
        // password.
        password5gEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    extraLayout.setVisibility(View.GONE);
                    adminPasswordEditor.requestFocus();
                    adminPasswordEditor.setSelection(adminPasswordEditor.getText().length());
                    AppState.hideSystemUi();
                    updateDoneButton();
                }
                return false;
            }
        });
        // Updates only the counter, out of 63, and the done button; unlike the 2.4g watcher it
        // copies nothing.
        password5gEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                password5gHint.setText(String.valueOf(password5gEditor.getText().length()) + "/63");
                updateDoneButton();
            }

            private boolean hasInvalidChars, hasSpecialChars, lengthValid;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Uses the loaded 2.4g password's length, or 0, until afterTextChanged shows the
                // current length.
                password5gHint.setText((password24g == null ? 0 : password24g.length()) + "/63");
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Same checks as the other watchers, including on passwords copied in from the
                // 2.4g watcher.
                String wpsMsg0 = password5gEditor.getText().toString();
                hasSpecialChars = containsSpecialChars(wpsMsg0);
                hasInvalidChars = containsInvalidChars(wpsMsg0);
                if (password5gEditor.getText().length() >= 0) {
                    lengthValid = true;
                } else {
                    lengthValid = false;
                }
                if (hasSpecialChars) {
                    if (start == wpsMsg0.length() - 1) {
                        password5gEditor.setText(wpsMsg0.substring(0, start));
                        password5gEditor.setSelection(password5gEditor.getText().length());
                    } else {
                        password5gEditor.setText(wpsMsg0.replaceAll("['`\"<>^$]", ""));
                        password5gEditor.setSelection(password5gEditor.getText()
                                .length());
                    }
                    setPassword5gValidity(false, getResources().getString(R.string.edittext_no_support_character));
                    password5gInvalid = false;
                } else if (hasInvalidChars) {
                    if (start == wpsMsg0.length() - 1) {
                        password5gEditor.setText(wpsMsg0.substring(0, start));
                        password5gEditor.setSelection(password5gEditor.getText().length());
                    } else {
                        password5gEditor.setText(wpsMsg0.substring(0, start)
                                + wpsMsg0.substring(start + Character.charCount(wpsMsg0.codePointAt(start)), wpsMsg0.length()));
                        password5gEditor.setSelection(password5gEditor.getText()
                                .length());
                    }
                    setPassword5gValidity(false, getResources().getString(R.string.edittext_no_support_character));
                    password5gInvalid = false;
                } else {
                    setPassword5gValidity(true, "");
                    password5gInvalid = false;
                }
            }
        });
        adminPasswordEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Highlights the admin password, sets adminPasswordChanged and resets the styling on the
        // other fields.
        adminPasswordEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                adminPasswordChanged = true;
                invisibleEditText.setEnabled(true);
                ssid24gHint.setVisibility(View.GONE);
                password24gHint.setVisibility(View.GONE);
                adminPasswordHint.setVisibility(View.VISIBLE);
                if (extraLayout.getVisibility() != View.VISIBLE) {
                    extraLayout.setVisibility(View.VISIBLE);
                    scrollView.measure(0, 0);
                }
                ssid24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid24gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid24gEditor.setBackgroundResource(R.drawable.shadow_normal);
                password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password24gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password24gEditor.setBackgroundResource(R.drawable.shadow_normal);
                password24gErrorText.setText("");
                ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid5gEditor.setBackgroundResource(R.drawable.shadow_normal);
                ssid5gErrorText.setText("");
                password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password5gEditor.setBackgroundResource(R.drawable.shadow_normal);
                password5gErrorText.setText("");
                adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                adminPasswordEditor.setBackgroundResource(R.drawable.shadow_pass);
                adminPasswordErrorText.setText("");
            }
        });
        // Done on the last field. It refreshes the done button, moves focus to the disabled sink
        // and hides the keyboard and the extra area; it does not start a save.
        adminPasswordEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AppState.hideSystemUi();
                    updateDoneButton();
                    invisibleEditText.requestFocus();
                    invisibleEditText.setEnabled(false);
                    inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                    extraLayout.setVisibility(View.GONE);
                }
                return false;
            }
        });
        // Counter out of 30; nothing in this code limits the length to 30.
        adminPasswordEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                adminPasswordHint.setText(String.valueOf(adminPasswordEditor.getText().length()) + "/30");
                updateDoneButton();
            }

            private boolean hasInvalidChars, hasSpecialChars, lengthValid;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Loaded admin password length, or 0, until afterTextChanged shows the current
                // length.
                adminPasswordHint.setText((adminPassword == null ? 0 : adminPassword.length()) + "/30");
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Same filtering as the Wi-Fi editors. The admin password is not copied anywhere.
                String wpsMsg0 = adminPasswordEditor.getText().toString();
                hasSpecialChars = containsSpecialChars(wpsMsg0);
                hasInvalidChars = containsInvalidChars(wpsMsg0);
                if (adminPasswordEditor.getText().length() >= 0) {
                    lengthValid = true;
                } else {
                    lengthValid = false;
                }
                if (hasSpecialChars) {
                    if (start == wpsMsg0.length() - 1) {
                        adminPasswordEditor.setText(wpsMsg0.substring(0, start));
                        adminPasswordEditor.setSelection(adminPasswordEditor.getText().length());
                    } else {
                        adminPasswordEditor.setText(wpsMsg0.replaceAll("['`\"<>^$]", ""));
                        adminPasswordEditor.setSelection(adminPasswordEditor.getText()
                                .length());
                    }
                    setAdminPasswordValidity(false, getResources().getString(R.string.edittext_no_support_character));
                    adminPasswordInvalid = false;
                } else if (hasInvalidChars) {
                    if (start == wpsMsg0.length() - 1) {
                        adminPasswordEditor.setText(wpsMsg0.substring(0, start));
                        adminPasswordEditor.setSelection(adminPasswordEditor.getText().length());
                    } else {
                        adminPasswordEditor.setText(wpsMsg0.substring(0, start)
                                + wpsMsg0.substring(start + Character.charCount(wpsMsg0.codePointAt(start)), wpsMsg0.length()));
                        adminPasswordEditor.setSelection(adminPasswordEditor.getText()
                                .length());
                    }
                    setAdminPasswordValidity(false, getResources().getString(R.string.edittext_no_support_character));
                    adminPasswordInvalid = false;
                } else {
                    setAdminPasswordValidity(true, "");
                    adminPasswordInvalid = false;
                }
            }
        });
        // Whenever the sink gains or loses focus, resets every field to neutral styling and hides
        // every counter. Error texts are left alone, so the length messages from the done button
        // stay visible.
        invisibleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ssid24gHint.setVisibility(View.GONE);
                password24gHint.setVisibility(View.GONE);
                ssid5gHint.setVisibility(View.GONE);
                password5gHint.setVisibility(View.GONE);
                adminPasswordHint.setVisibility(View.GONE);
                ssid24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid24gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                ssid24gEditor.setBackgroundResource(R.drawable.shadow_normal);
                password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password24gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
                password24gEditor.setBackgroundResource(R.drawable.shadow_normal);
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
        // Start loading current settings from gateway
        loadTask = new LoadSettingsTask();
        // execute calls onPreExecute at once on this thread, so the spinner and settingsBusy are
        // set before this method returns the view.
        loadTask.execute();

        return rootView;
    }

    /**
     * Scans UTF-16 code units and stops at the first one isValidChar rejects. Empty text returns
     * false. Example: abc returns false, while abc followed by the control code 0x8 returns true
     * at index 3.
     */
    public static boolean containsInvalidChars(String text) {
        boolean hasInvalidChars = false;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (!isValidChar(ch)) {
                hasInvalidChars = true;
                break;
            }
        }
        return hasInvalidChars;
    }

    /**
     * True if any of ' ` " < > ^ $ appears anywhere. The watchers strip the same set with
     * replaceAll. The pattern is compiled again on every call.
     */
    public static boolean containsSpecialChars(String s) {
        return Pattern.compile("['`\"<>^$]").matcher(s).find();
    }

    /**
     * Accepts 0, tab, line feed, carriage return, 0x20 through 0xD7FF and 0xE000 through 0xFFFD.
     * Other control codes, the surrogate range and 0xFFFE and 0xFFFF return false. Example: A
     * (0x41) passes and 0x1F fails, and each half of an emoji's surrogate pair fails, which the
     * watchers' removal relies on.
     */
    private static boolean isValidChar(char ch) {
        if ((ch == 0) || (ch == 0x9) || (ch == 0xA) || (ch == 0xD)) {
            return true;
        } else if ((ch >= 0x20) && (ch <= 0xD7FF)) {
            return true;
        } else if ((ch >= 0xE000) && (ch <= 0xFFFD)) {
            return true;
        } else if ((ch >= 0x10000) && (ch <= 0x10FFFF)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a non-cancelable dialog from the countdown layout, points countdownText at its text
     * view, queues message 0 and shows the dialog. Called from onSaveFinished on the main thread,
     * so the queued message is handled after this method returns, when countdownDialog has been
     * assigned. Exceptions are caught and printed.
     */
    private void showCountdownDialog() {
        try {
            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);
            LayoutInflater dialogLayoutInflater = activity
                    .getLayoutInflater();
            View dialogLayout = dialogLayoutInflater.inflate(R.layout.wifi_setting_countdown_dialog, null);
            // Reassigning the field here is what makes the handler's countdown write into this
            // dialog rather than into the main layout.
            countdownText = (TextView) dialogLayout.findViewById(R.id.countdown_loading_text);
            dialogBuilder.setView(dialogLayout);
            Message message = new Message();
            message.what = 0;
            // Queued rather than run at once; the timer starts when the handler reaches this
            // message.
            handler.sendMessage(message);
            countdownDialog = dialogBuilder.create();
            countdownDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two passes. The first sets the button from the five invalid flags: disabled if any is true,
     * enabled when the 2.4g and admin flags are false and both 5g flags are true, and disabled
     * otherwise. The second pass can only enable: in each visible mode it turns the button on when
     * every visible field and the admin password are non-empty. Non-empty is looser than the
     * length minimums, which the done button checks on tap.
     */
    private void updateDoneButton() {
        Log.d(TAG, "is 2.4g ssid error = " + ssid24gInvalid);
        Log.d(TAG, "is 2.4g password error = " + password24gInvalid);
        Log.d(TAG, "is 5g ssid error = " + ssid5gInvalid);
        Log.d(TAG, "is 5g password error = " + password5gInvalid);
        if (ssid24gInvalid == true || password24gInvalid == true || adminPasswordInvalid == true || ssid5gInvalid == true || password5gInvalid == true) {
            doneButton.setEnabled(false);
            doneButton.setImageResource(R.drawable.icon_done_disable);
        } else if (ssid24gInvalid == false && password24gInvalid == false && adminPasswordInvalid == false && ssid5gInvalid == true && password5gInvalid == true) {
            doneButton.setEnabled(true);
            doneButton.setImageResource(R.drawable.icon_done);

        } else {
            doneButton.setEnabled(false);
            doneButton.setImageResource(R.drawable.icon_done_disable);
        }
        // Both-bands mode needs all five editors non-empty. Example: an SSID of one letter with a
        // one-character password already enables the button here.
        if (ssid24gLayout.getVisibility() == View.VISIBLE && password24gLayout.getVisibility() == View.VISIBLE &&
                ssid5gLayout.getVisibility() == View.VISIBLE && password5gLayout.getVisibility() == View.VISIBLE) {
            if (ssid24gEditor.getText().toString().length() != 0 && password24gEditor.getText().toString().length() != 0
                    && adminPasswordEditor.getText().toString().length() != 0 && ssid5gEditor.getText().toString().length() != 0
                    && password5gEditor.getText().toString().length() != 0) {
                doneButton.setEnabled(true);
                doneButton.setImageResource(R.drawable.icon_done);
            }
        } else if (ssid24gLayout.getVisibility() == View.VISIBLE && password24gLayout.getVisibility() == View.VISIBLE &&
                ssid5gLayout.getVisibility() == View.GONE && password5gLayout.getVisibility() == View.GONE) {
            // The log calls the 2.4g-only case Range Mode. The 5g editors are not checked here.
            Log.d(TAG, "Range Mode");
            if (ssid24gEditor.getText().toString().length() != 0
                    && password24gEditor.getText().toString().length() != 0 && adminPasswordEditor.getText().toString().length() != 0) {
                doneButton.setEnabled(true);
                doneButton.setImageResource(R.drawable.icon_done);

            }
        } else if (ssid24gLayout.getVisibility() == View.GONE && password24gLayout.getVisibility() == View.GONE &&
                ssid5gLayout.getVisibility() == View.VISIBLE && password5gLayout.getVisibility() == View.VISIBLE) {
            // The log calls the 5g-only case Performance Mode. The 2.4g editors are not checked
            // here.
            Log.d(TAG, "Performance Mode");
            if (adminPasswordEditor.getText().toString().length() != 0 && ssid5gEditor.getText().toString().length() != 0
                    && password5gEditor.getText().toString().length() != 0) {
                doneButton.setEnabled(true);
                doneButton.setImageResource(R.drawable.icon_done);

            }
        }
    }

    /**
     * Valid: hides and clears the error text, uses the highlight color color_19ffff with
     * shadow_pass, and enables the done button with its normal icon. Invalid: shows the message in
     * color_fc942c with shadow_error and a neutral title. Both branches leave the done button
     * enabled, so a marked field does not by itself block another tap.
     */
    private void setSsid24gValidity(boolean isValid, String message) {
        if (isValid) {
            doneButton.setEnabled(true);
            doneButton.setImageResource(R.drawable.icon_done);
            ssid24gErrorText.setVisibility(View.GONE);
            ssid24gErrorText.setText("");
            ssid24gErrorText.setTextColor(activity
                    .getResources()
                    .getColor(R.color.color_19ffff));
            ssid24gTitle.setTextColor(activity
                    .getResources()
                    .getColor(R.color.color_19ffff));
            ssid24gHint.setTextColor(activity.getResources()
                    .getColor(R.color.color_19ffff));
            ssid24gEditor.setBackgroundResource(R.drawable.shadow_pass);
        } else {
            doneButton.setEnabled(true);
            ssid24gErrorText.setVisibility(View.VISIBLE);
            ssid24gErrorText.setText(message);
            ssid24gErrorText.setTextColor(activity
                    .getResources().getColor(R.color.color_fc942c));
            ssid24gTitle.setTextColor(activity
                    .getResources().getColor(R.color.color_bdbdbd));
            ssid24gHint.setTextColor(activity
                    .getResources().getColor(R.color.color_fc942c));
            ssid24gEditor.setBackgroundResource(R.drawable.shadow_error);
        }
    }

    /**
     * Same styling rules as setSsid24gValidity, applied to the 2.4g password views.
     */
    private void setPassword24gValidity(boolean isValid, String message) {
        if (isValid == true) {
            doneButton.setEnabled(true);
            doneButton.setImageResource(R.drawable.icon_done);
            password24gErrorText.setVisibility(View.GONE);
            password24gErrorText.setText("");
            password24gErrorText.setTextColor(activity
                    .getResources()
                    .getColor(R.color.color_19ffff));
            password24gTitle.setTextColor(activity
                    .getResources()
                    .getColor(R.color.color_19ffff));
            password24gHint.setTextColor(activity.getResources()
                    .getColor(R.color.color_19ffff));
            password24gEditor.setBackgroundResource(R.drawable.shadow_pass);
        } else {
            doneButton.setEnabled(true);
            password24gErrorText.setVisibility(View.VISIBLE);
            password24gErrorText.setText(message);
            password24gErrorText.setTextColor(activity
                    .getResources().getColor(R.color.color_fc942c));
            password24gTitle.setTextColor(activity
                    .getResources().getColor(R.color.color_bdbdbd));
            password24gHint.setTextColor(activity
                    .getResources().getColor(R.color.color_fc942c));
            password24gEditor.setBackgroundResource(R.drawable.shadow_error);

        }
    }

    /**
     * Same styling rules as setSsid24gValidity, applied to the 5g SSID views.
     */
    private void setSsid5gValidity(boolean isValid, String message) {
        if (isValid) {
            doneButton.setEnabled(true);
            doneButton.setImageResource(R.drawable.icon_done);
            ssid5gErrorText.setVisibility(View.GONE);
            ssid5gErrorText.setText("");
            ssid5gErrorText.setTextColor(activity
                    .getResources()
                    .getColor(R.color.color_19ffff));
            ssid5gTitle.setTextColor(activity
                    .getResources()
                    .getColor(R.color.color_19ffff));
            ssid5gHint.setTextColor(activity.getResources()
                    .getColor(R.color.color_19ffff));
            ssid5gEditor.setBackgroundResource(R.drawable.shadow_pass);
        } else {
            doneButton.setEnabled(true);
            ssid5gErrorText.setVisibility(View.VISIBLE);
            ssid5gErrorText.setText(message);
            ssid5gErrorText.setTextColor(activity
                    .getResources().getColor(R.color.color_fc942c));
            ssid5gTitle.setTextColor(activity
                    .getResources().getColor(R.color.color_bdbdbd));
            ssid5gHint.setTextColor(activity
                    .getResources().getColor(R.color.color_fc942c));
            ssid5gEditor.setBackgroundResource(R.drawable.shadow_error);
        }
    }

    /**
     * Same styling rules as setSsid24gValidity, applied to the 5g password views.
     */
    private void setPassword5gValidity(boolean isValid, String message) {
        if (isValid) {
            doneButton.setEnabled(true);
            doneButton.setImageResource(R.drawable.icon_done);
            password5gErrorText.setVisibility(View.GONE);
            password5gErrorText.setText("");
            password5gErrorText.setTextColor(activity
                    .getResources()
                    .getColor(R.color.color_19ffff));
            password5gTitle.setTextColor(activity
                    .getResources()
                    .getColor(R.color.color_19ffff));
            password5gHint.setTextColor(activity.getResources()
                    .getColor(R.color.color_19ffff));
            password5gEditor.setBackgroundResource(R.drawable.shadow_pass);
        } else {
            doneButton.setEnabled(true);
            password5gErrorText.setVisibility(View.VISIBLE);
            password5gErrorText.setText(message);
            password5gErrorText.setTextColor(activity
                    .getResources().getColor(R.color.color_fc942c));
            password5gTitle.setTextColor(activity
                    .getResources().getColor(R.color.color_bdbdbd));
            password5gHint.setTextColor(activity
                    .getResources().getColor(R.color.color_fc942c));
            password5gEditor.setBackgroundResource(R.drawable.shadow_error);

        }
    }

    /**
     * Same styling rules, except that the valid branch enables the done button without setting its
     * icon.
     */
    private void setAdminPasswordValidity(boolean isValid, String message) {
        if (isValid) {
            doneButton.setEnabled(true);
            adminPasswordErrorText.setVisibility(View.GONE);
            adminPasswordErrorText.setTextColor(activity
                    .getResources()
                    .getColor(R.color.color_19ffff));
            adminPasswordTitle.setTextColor(activity
                    .getResources()
                    .getColor(R.color.color_19ffff));
            adminPasswordErrorText.setText("");
            adminPasswordHint.setTextColor(activity.getResources()
                    .getColor(R.color.color_19ffff));
            adminPasswordEditor.setBackgroundResource(R.drawable.shadow_pass);
        } else {
            doneButton.setEnabled(true);
            adminPasswordErrorText.setVisibility(View.VISIBLE);
            adminPasswordErrorText.setText(message);
            adminPasswordErrorText.setTextColor(activity
                    .getResources().getColor(R.color.color_fc942c));
            adminPasswordTitle.setTextColor(activity
                    .getResources().getColor(R.color.color_bdbdbd));
            adminPasswordHint.setTextColor(activity
                    .getResources().getColor(R.color.color_fc942c));
            adminPasswordEditor.setBackgroundResource(R.drawable.shadow_error);
        }
    }

    /**
     * Reads the current settings off the UI thread into the fragment's fields, then fills the
     * editors on the UI thread. radioProfile lives in the task because only applyLoadedSettings
     * reads it.
     */
    class LoadSettingsTask extends AsyncTask<String, Void, Boolean> {
        private WiFiRadioProfile radioProfile;

        @Override
        protected Boolean doInBackground(String... params) {
            // A null registry returns false and leaves every field as it was. Otherwise band 1
            // values go into the 24g fields and band 2 values into the 5g fields.
            if (controllerRegistry != null) {
                wanInfo = controllerRegistry.getDeviceManager().getWanInfo2();
                ssid24g = controllerRegistry.getNetworkManager().getWiFiSsidByBand(1);
                password24g = controllerRegistry.getNetworkManager().getWiFiPasswordByBand2(1);
                security24g = controllerRegistry.getNetworkManager().getWiFiSecurityByBand2(1);
                ssid5g = controllerRegistry.getNetworkManager().getWiFiSsidByBand(2);
                password5g = controllerRegistry.getNetworkManager().getWiFiPasswordByBand2(2);
                security5g = controllerRegistry.getNetworkManager().getWiFiSecurityByBand2(2);
                adminPassword = controllerRegistry.getDeviceManager().getDevicePassword2();
                radioProfile = controllerRegistry.getProfileManager().getWiFiRadioProfile2();
                return true;
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Sets settingsBusy so both toolbar buttons ignore taps, blocks cancelling the dialog
            // and shows the spinner; applyLoadedSettings undoes all three.
            AppState.settingsBusy = true;
            getDialog().setCancelable(false);
            loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            applyLoadedSettings(result);
        }

        /**
         * On success, sets row visibility from the radio statuses and fills the editors; on
         * failure the editors keep their seeded text. Either way it resets all styling, hides the
         * counters, moves focus to the disabled sink, hides the spinner, clears settingsBusy and
         * allows cancelling again.
         */
        protected void applyLoadedSettings(Boolean success) {
            if (success) {

                // get_24gStatus 0 with get_5gStatus 1 shows only the 5g rows, 1 with 0 shows only
                // the 2.4g rows, and 1 with 1 shows both. Any other pair leaves the rows as the
                // layout set them.
                if (radioProfile.get_24gStatus() == 0 && radioProfile.get_5gStatus() == 1) {
                    ssid24gLayout.setVisibility(View.GONE);
                    password24gLayout.setVisibility(View.GONE);
                    ssid5gLayout.setVisibility(View.VISIBLE);
                    password5gLayout.setVisibility(View.VISIBLE);
                } else if (radioProfile.get_24gStatus() == 1 && radioProfile.get_5gStatus() == 0) {
                    ssid24gLayout.setVisibility(View.VISIBLE);
                    password24gLayout.setVisibility(View.VISIBLE);
                    ssid5gLayout.setVisibility(View.GONE);
                    password5gLayout.setVisibility(View.GONE);
                } else if (radioProfile.get_24gStatus() == 1 && radioProfile.get_5gStatus() == 1) {
                    ssid24gLayout.setVisibility(View.VISIBLE);
                    password24gLayout.setVisibility(View.VISIBLE);
                    ssid5gLayout.setVisibility(View.VISIBLE);
                    password5gLayout.setVisibility(View.VISIBLE);
                }
                // The 2.4g values go in before the 5g ones because setting the 2.4g editors fires
                // the copying watchers, which overwrite the 5g editors. Setting the 5g editors
                // afterwards lets the loaded 5g values win. Example: loaded SSIDs home and home5
                // end up as home and home5, not home.speed.
                ssid24gEditor.setText(ssid24g);
                password24gEditor.setText(password24g);

                Log.d(TAG, "2.4g security mode = " + security24g);
                // security24g must be non-null here, since equalsIgnoreCase is called on it. Only
                // none, in any letter case, gets the hint; any other mode clears it.
                if (security24g.equalsIgnoreCase("none")) {
                    password24gEditor.setHint(activity
                            .getResources()
                            .getString(R.string.gateway_information_wifi_none_security_description));
                } else {
                    password24gEditor.setHint("");
                }

                ssid5gEditor.setText(ssid5g);
                password5gEditor.setText(password5g);
                Log.d(TAG, "5g security mode = " + security5g);
                // Same rule for the 5g band, which needs security5g to be non-null.
                if (security5g.equalsIgnoreCase("none")) {
                    password5gEditor.setHint(activity
                            .getResources()
                            .getString(R.string.gateway_information_wifi_none_security_description));
                } else {
                    password5gEditor.setHint("");
                }
                adminPasswordEditor.setText(adminPassword);
                Log.i(TAG, "PLA AP 2.4G WiFi SSID = " + ssid24g);
                Log.i(TAG, "PLA AP 5G WiFi SSID = " + ssid5g);
            } 
            // This styling reset runs after the setText calls above and overrides the valid
            // highlight their watchers applied, so every field starts out neutral.
            ssid24gTitle.setTextColor(activity
                    .getResources()
                    .getColor(R.color.color_bdbdbd));
            ssid24gHint.setTextColor(activity.getResources()
                    .getColor(R.color.color_bdbdbd));
            ssid24gEditor.setBackgroundResource(R.drawable.shadow_normal);
            password24gTitle.setTextColor(activity
                    .getResources()
                    .getColor(R.color.color_bdbdbd));
            password24gHint.setTextColor(activity.getResources()
                    .getColor(R.color.color_bdbdbd));
            password24gEditor.setBackgroundResource(R.drawable.shadow_normal);
            ssid5gTitle.setTextColor(activity
                    .getResources()
                    .getColor(R.color.color_bdbdbd));
            ssid5gHint.setTextColor(activity.getResources()
                    .getColor(R.color.color_bdbdbd));
            ssid5gEditor.setBackgroundResource(R.drawable.shadow_normal);
            password5gTitle.setTextColor(activity
                    .getResources()
                    .getColor(R.color.color_bdbdbd));
            password5gHint.setTextColor(activity.getResources()
                    .getColor(R.color.color_bdbdbd));
            password5gEditor.setBackgroundResource(R.drawable.shadow_normal);
            adminPasswordTitle.setTextColor(activity
                    .getResources()
                    .getColor(R.color.color_bdbdbd));
            adminPasswordHint.setTextColor(activity.getResources()
                    .getColor(R.color.color_bdbdbd));
            adminPasswordEditor.setBackgroundResource(R.drawable.shadow_normal);
            ssid24gHint.setVisibility(View.GONE);
            password24gHint.setVisibility(View.GONE);
            ssid5gHint.setVisibility(View.GONE);
            password5gHint.setVisibility(View.GONE);
            adminPasswordHint.setVisibility(View.GONE);
            // Moving focus to the sink keeps the keyboard from opening on the first editor; the
            // sink is then disabled so it takes no typing.
            invisibleEditText.requestFocus();
            invisibleEditText.setEnabled(false);
            loadingProgress.setVisibility(View.GONE);
            AppState.settingsBusy = false;
            // Guarded because the dialog may already have been dismissed while the load ran.
            if (getDialog() != null) {
                getDialog().setCancelable(true);
            }
        }
    }

    /**
     * Snapshots the edits, writes only the bands that changed, applies the settings, then either
     * counts down or navigates away. Callbacks that cancel it with cancel(true) get onCancelled,
     * which only clears settingsBusy, instead of onPostExecute.
     */
    class SaveSettingsTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Snapshot of the five editors taken on the UI thread in onPreExecute. saveSettings reads
         * only these strings and never the views from its background thread.
         */
        private String newSsid24g;
        private String newPassword24g;
        private String newSsid5g;
        private String newPassword5g;
        private String newAdminPassword;

        @Override
        protected Boolean doInBackground(String... params) {
            return saveSettings(params);
        }

        /**
         * Locks the UI, snapshots the editors and disables them so their text cannot change during
         * the save. It then recomputes the four Wi-Fi change flags from text equality with the
         * loaded values. Example: loaded 2.4g SSID home with editor text home2 sets
         * ssid24gChanged, while a field that only had focus and still reads home is set back to
         * false.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            invisibleEditText.requestFocus();
            invisibleEditText.setEnabled(false);
            AppState.settingsBusy = true;
            doneButton.setEnabled(false);
            doneButton.setImageResource(R.drawable.icon_done_disable);
            // getDialog is not null-checked here, so the task is expected to start while the
            // dialog is showing.
            getDialog().setCancelable(false);

            newSsid24g = ssid24gEditor.getText().toString();
            newPassword24g = password24gEditor.getText().toString();
            newSsid5g = ssid5gEditor.getText().toString();
            newPassword5g = password5gEditor.getText().toString();
            newAdminPassword = adminPasswordEditor.getText().toString();
            ssid24gEditor.setEnabled(false);
            password24gEditor.setEnabled(false);
            ssid5gEditor.setEnabled(false);
            password5gEditor.setEnabled(false);
            adminPasswordEditor.setEnabled(false);

            // Calls equals on the loaded value, so ssid24g and the other three loaded strings must
            // be non-null, which a successful LoadSettingsTask ensures.
            if (ssid24g.equals(ssid24gEditor.getText().toString())) {
                ssid24gChanged = false;
            } else {
                ssid24gChanged = true;
            }
            if (password24g.equals(password24gEditor.getText().toString())) {
                password24gChanged = false;
            } else {
                password24gChanged = true;
            }
            if (ssid5g.equals(ssid5gEditor.getText().toString())) {
                ssid5gChanged = false;
            } else {
                ssid5gChanged = true;
            }
            if (password5g.equals(password5gEditor.getText().toString())) {
                password5gChanged = false;
            } else {
                password5gChanged = true;
            }
            Log.d(TAG, "is 2.4g ssid change = " + ssid24gChanged);
            Log.d(TAG, "is 2.4g pw change = " + password24gChanged);
            Log.d(TAG, "is 5g ssid change = " + ssid5gChanged);
            Log.d(TAG, "is 5g pw change = " + password5gChanged);
            Log.d(TAG, "is admin change = " + adminPasswordChanged);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSaveFinished(result);
        }

        @Override
        protected void onCancelled() {
            AppState.settingsBusy = false;
        }

        /**
         * When either flag of a band is set, writes that band's SSID, password and security
         * together, so changing only the password also rewrites the SSID with its current text.
         * The admin password is written when adminPasswordChanged is set. sendData runs once after
         * the add calls, even if nothing was added. A null registry returns false without sending
         * anything.
         */
        protected Boolean saveSettings(String... params) {
            if (controllerRegistry != null) {

                Log.i(TAG, "PLA AP 2.4G WiFi SSID = " + ssid24g);
                Log.i(TAG, "PLA AP 5G WiFi SSID = " + ssid5g);
                if (ssid24gChanged || password24gChanged) {
                    controllerRegistry.getNetworkManager().addWiFiSsidByBand(1, newSsid24g);
                    controllerRegistry.getNetworkManager().addWiFiPasswordByBand(1, newPassword24g);
                    // The security mode written for a changed band is the fixed string WPA2PSk,
                    // whatever mode the band had when it was loaded.
                    controllerRegistry.getNetworkManager().addWiFiSecurityByBand(1, "WPA2PSk");
                }
                if (ssid5gChanged || password5gChanged) {
                    controllerRegistry.getNetworkManager().addWiFiSsidByBand(2, newSsid5g);
                    controllerRegistry.getNetworkManager().addWiFiPasswordByBand(2, newPassword5g);
                    controllerRegistry.getNetworkManager().addWiFiSecurityByBand(2, "WPA2PSk");
                }
                if (adminPasswordChanged) {
                    controllerRegistry.getDeviceManager().addDevicePassword(newAdminPassword);
                } 

                controllerRegistry.sendData();
                return true;
            }
            return false;
        }

        /**
         * Enables the editors and the done button again. On success it stores the admin password
         * from the editor in firmwareProfileStore and DeviceSettings, keeping the stored device
         * name. It then clears settingsBusy and either shows the countdown or dismisses and
         * navigates. A failed save takes the same branch choice, based on the flags alone.
         */
        protected void onSaveFinished(Boolean success) {
            doneButton.setEnabled(true);
            doneButton.setImageResource(R.drawable.icon_done);
            ssid24gEditor.setEnabled(true);
            password24gEditor.setEnabled(true);
            ssid5gEditor.setEnabled(true);
            password5gEditor.setEnabled(true);
            adminPasswordEditor.setEnabled(true);

            if (success) {
                // Apply the new credentials to the saved device settings
                firmwareProfileStore.savePassword(adminPasswordEditor.getText().toString());
                // Keeps the device name already stored in DeviceSettings and replaces only the
                // password.
                DeviceSettings.getInstance(activity).saveCredentials(adminPasswordEditor.getText().toString(),
                        DeviceSettings.getInstance(activity).getDeviceName());

            } 
            AppState.settingsBusy = false;
            // Allows cancelling again; getDialog is assumed non-null here, as in onPreExecute.
            getDialog().setCancelable(true);
            Log.d(TAG, "is 2.4g ssid change = " + ssid24gChanged);
            Log.d(TAG, "is 2.4g pw change = " + password24gChanged);
            Log.d(TAG, "is 5g ssid change = " + ssid5gChanged);
            Log.d(TAG, "is 5g pw change = " + password5gChanged);
            Log.d(TAG, "is admin change = " + adminPasswordChanged);
            // This second comparison can only clear flags. The editors were disabled during the
            // save and nothing changes the loaded values, so the result matches the flags
            // onPreExecute set.
            if (ssid24g.equals(ssid24gEditor.getText().toString())) {
                ssid24gChanged = false;
            }
            if (password24g.equals(password24gEditor.getText().toString())) {
                password24gChanged = false;
            }
            if (ssid5g.equals(ssid5gEditor.getText().toString())) {
                ssid5gChanged = false;
            }
            if (password5g.equals(password5gEditor.getText().toString())) {
                password5gChanged = false;
            }

            Log.d(TAG, "is 2.4g ssid change = " + ssid24gChanged);
            Log.d(TAG, "is 2.4g pw change = " + password24gChanged);
            Log.d(TAG, "is 5g ssid change = " + ssid5gChanged);
            Log.d(TAG, "is 5g pw change = " + password5gChanged);
            Log.d(TAG, "is admin change = " + adminPasswordChanged);

            AppState.settingsBusy = false;
            // A changed SSID or Wi-Fi password leads to the 60 second countdown, which closes the
            // dialog and navigates when it finishes. A save that changed only the admin password
            // dismisses and navigates at once through message 1.
            if (ssid24gChanged || password24gChanged || ssid5gChanged || password5gChanged) {
                showCountdownDialog();
            } else {
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
                // Navigation goes through the handler, so it runs after this callback returns and
                // after the dismiss above.
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        }
    }
}

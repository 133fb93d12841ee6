/*
 * Runs a dialog where the user builds one schedule rule for an end device and sends it through the
 * registry obtained in onAttach. The rule has a name, an on/off switch, a start and end time in
 * half-hour steps, and a set of repeat days. onAttach wires the shared services before
 * onCreateView builds the form and starts a background load of existing profiles. The done button
 * starts ProfileSaveTask, which snapshots the form on the UI thread, saves on a worker thread,
 * then dismisses the dialog and reports back to the host activity. The flags hasNameError and
 * invalidSchedule decide together whether the done button is enabled. The static
 * AppState.settingsBusy flag is raised while either task runs and makes both icon buttons ignore
 * clicks.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telvetor.android.jni.model.EndDeviceProfile;
import com.telvetor.android.jni.model.ParentalControlProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.R;
import com.telvetor.utils.ConnectivityMonitor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the listener interfaces so the hosting activity's walkthrough helper, error handler
 * and the ConnectivityMonitor can call back into this dialog; every one of those callbacks except
 * onConnected closes it.
 */
public class ScheduleCreatingDialogFragment extends BaseDialogFragment
        implements ChannelListener, DurationListener, ConnectivityMonitor.NetworkListener {

    private static final String logTag = ScheduleCreatingDialogFragment.class.getSimpleName();

    private MainActivity mainActivity;
    /**
     * Holds the most recent save task so the network and listener callbacks can cancel it; stays
     * null until the done button is first pressed with a non-empty name.
     */
    private ProfileSaveTask saveTask;
    /**
     * Taken from MainActivity in onAttach; both tasks check it for null and report false instead
     * of loading or saving when it is missing.
     */
    private ControllerRegistry profileManager;
    private InputMethodManager inputMethodManager;
    private ConnectivityMonitor connectivityMonitor;
    /**
     * Started in onResume and stopped in onPause, so it only runs while this dialog is in the
     * foreground.
     */
    private QueryScheduler profileSync;
    /**
     * Rebuilt each time showInvalidScheduleDialog runs; onBackPressed and the dialog's own OK
     * button dismiss the latest one.
     */
    private AlertDialog invalidDialog;
    private AlertDialog.Builder invalidDialogBuilder;
    private DeviceProfileListener scheduleListener;

    /**
     * Replaced in onCreateView by the "device_profile" argument; its MAC is copied into the saved
     * rule, and the same object is handed back to the listener after saving.
     */
    private EndDeviceProfile deviceProfile = new EndDeviceProfile();
    /**
     * Replaced from the "device_list" argument and passed unchanged, together with devicePosition,
     * to DeviceProfileListener.updateDevice once a save finishes.
     */
    private ArrayList<EndDeviceProfile> deviceList = new ArrayList<EndDeviceProfile>();
    private Bundle arguments;
    private View rootView;
    private Toolbar toolbar;
    private TextView titleText;
    private TextView nameTitleText;
    private TextView nameHintText;
    private TextView nameErrorText;
    private TextView repeatDaysText;
    private TextView startHourText;
    private TextView startMinuteText;
    private TextView endHourText;
    private TextView endMinuteText;
    private EditText nameEditor;
    /**
     * Hidden field used as a focus sink. Moving focus onto it takes focus away from the name
     * editor and fires its own focus listener, which resets the name field's styling.
     */
    private EditText invisibleEditText;
    private Switch enableSwitch;
    private LinearLayout startTimeLayout;
    private LinearLayout endTimeLayout;
    private ImageView sunSelection;
    private ImageView monSelection;
    private ImageView tueSelection;
    private ImageView wedSelection;
    private ImageView thuSelection;
    private ImageView friSelection;
    private ImageView satSelection;
    private ImageButton leftIconButton;
    private ImageButton rightIconButton;
    private Button deleteButton;
    private ProgressBar loadingBar;

    // Pop up dialog
    CustomTimePickerDialog startPickerDialog;
    CustomTimePickerDialog endPickerDialog;

    /**
     * Hour and minute last confirmed in the time pickers; validateTimes compares these, while the
     * save reads the formatted text views instead. Start defaults to 0:00 and end is set to 24:00
     * in onCreateView.
     */
    private int selectedStartHour;
    private int selectedStartMinute;
    private int selectedEndHour;
    private int selectedEndMinute;
    private int devicePosition;
    private int deviceType;

    /**
     * Set true only by the OK button of the invalid-schedule dialog and cleared when validateTimes
     * accepts the times; while true, a valid name still cannot enable the done button.
     */
    private boolean invalidSchedule;
    /**
     * Mirrors the last call to setNameValidity; validateTimes will not enable the done button
     * while it is true.
     */
    private boolean hasNameError = false;
    /**
     * True only when setupTimePicker finished its reflective setup, meaning the minute picker
     * returns an index (0 or 1) rather than real minutes.
     */
    private boolean minutePickerStepped;
    private StringBuilder repeatBuilder;
    /**
     * The seven initial entries are discarded: updateRepeatDays clears the list and refills it
     * with localized names or empty strings, one slot per weekday from Sunday to Saturday.
     */
    private ArrayList<String> dayNames = new ArrayList<String>() {{
        add("Sun");
        add("Mon");
        add("Tue");
        add("Wed");
        add("Thu");
        add("Fri");
        add("Sat");
    }};

    /**
     * Built in onAttach with a character-class pattern; the name watcher uses it to reject
     * characters matching that pattern.
     */
    private RegexFilter inputValidator;
    /**
     * Static, so the latest name text is shared by every instance of this class and outlives the
     * dialog.
     */
    private static String currentName;
    /**
     * Number of weekday icons tagged 1. It starts at 7 to match the all-selected defaults, and the
     * day handlers never let it fall below 1.
     */
    private int repeatDayCount = 7;
    /**
     * Minute granularity of the pickers. With 30, the loops below produce the labels "00" and
     * "30", and index 1 maps back to 30 minutes.
     */
    final int minuteStep = 30;

    public ScheduleCreatingDialogFragment() {
    }

    /**
     * Builds the form from the arguments Bundle, sets defaults (all days, enabled, 00:00 to
     * 24:00), attaches every listener and starts ProfileLoadTask. It depends on onAttach having
     * already set inputValidator, inputMethodManager and toolbar, which the listeners use.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                                   ViewGroup container, Bundle savedInstanceState) {
        // Must run before the dialog's content is shown; requesting a window feature later fails.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        rootView = inflater.inflate(R.layout.dialog_fragment_schedule_creating,
                container, false);

        titleText = (TextView) rootView.findViewById(R.id.schedule_creating_title);
        leftIconButton = (ImageButton) rootView.findViewById(R.id.schedule_creating_left_icon);
        rightIconButton = (ImageButton) rootView.findViewById(R.id.schedule_creating_right_icon);
        // Close button: does nothing while a load or save is running, so the dialog cannot be
        // dismissed mid-task this way.
        leftIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppState.settingsBusy && getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        });

        rightIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a task is running, which also stops a second ProfileSaveTask from
                // being started on top of the first.
                if (!AppState.settingsBusy) {
                    // A non-empty name starts a fresh save task, since an AsyncTask instance can
                    // execute only once; an empty name shows the required-length error and
                    // disables the button.
                    if (nameEditor.getText().toString().length() >= 1) {
                        saveTask = new ProfileSaveTask();
                        saveTask.execute();
                    } else {
                        setNameValidity(false, getResources().getString(R.string.edittext_length_required_1));
                    }
                }
            }
        });

        // Get device profile from Bundle
        arguments = getArguments();
        // Reads the arguments Bundle without a null check, so the caller must supply it with the
        // keys "device_profile", "device_position", "device_type" and "device_list".
        deviceProfile = (EndDeviceProfile) arguments.getSerializable("device_profile");
        devicePosition = arguments.getInt("device_position");
        deviceType = arguments.getInt("device_type");
        deviceList = (ArrayList<EndDeviceProfile>) arguments.getSerializable("device_list");

        // Kept disabled so it can never be typed into; code elsewhere enables it only briefly
        // around requestFocus.
        invisibleEditText = (EditText) rootView.findViewById(R.id.invisible_edittext);
        invisibleEditText.setEnabled(false);

        loadingBar = (ProgressBar) rootView.findViewById(R.id.schedule_creating_loading_progressbar);
        loadingBar.setVisibility(View.GONE);

        nameTitleText = (TextView) rootView.findViewById(R.id.schedule_name_title);
        nameEditor = (EditText) rootView.findViewById(R.id.schedule_name_editor);
        nameErrorText = (TextView) rootView.findViewById(R.id.schedule_name_editor_error);
        nameHintText = (TextView) rootView.findViewById(R.id.schedule_name_editor_hint);
        enableSwitch = (Switch) rootView.findViewById(R.id.schedule_enable_switch);
        startTimeLayout = (LinearLayout) rootView.findViewById(R.id.schedule_start_time_layout);
        endTimeLayout = (LinearLayout) rootView.findViewById(R.id.schedule_end_time_layout);

        startHourText = (TextView) rootView.findViewById(R.id.schedule_start_time_hour);
        startMinuteText = (TextView) rootView.findViewById(R.id.schedule_start_time_minute);
        endHourText = (TextView) rootView.findViewById(R.id.schedule_end_time_hour);
        endMinuteText = (TextView) rootView.findViewById(R.id.schedule_end_time_minute);
        repeatDaysText = (TextView) rootView.findViewById(R.id.schedule_repeat);
        sunSelection = (ImageView) rootView.findViewById(R.id.schedule_sun_selection);
        monSelection = (ImageView) rootView.findViewById(R.id.schedule_mon_selection);
        tueSelection = (ImageView) rootView.findViewById(R.id.schedule_tue_selection);
        wedSelection = (ImageView) rootView.findViewById(R.id.schedule_wed_selection);
        thuSelection = (ImageView) rootView.findViewById(R.id.schedule_thu_selection);
        friSelection = (ImageView) rootView.findViewById(R.id.schedule_fri_selection);
        satSelection = (ImageView) rootView.findViewById(R.id.schedule_sat_selection);
        deleteButton = (Button) rootView.findViewById(R.id.schedule_delete);

        // default all selected
        sunSelection.setTag(1);
        monSelection.setTag(1);
        tueSelection.setTag(1);
        wedSelection.setTag(1);
        thuSelection.setTag(1);
        friSelection.setTag(1);
        satSelection.setTag(1);
        // Switch starts checked, so an untouched form saves status "1".
        enableSwitch.setChecked(true);

        // Prefills the name with a resource string; the counter below shows that string's length
        // out of 20 but stays hidden until the field is focused or edited.
        nameEditor.setText(getResources().getString(R.string.schedule_name_required));
        nameHintText.setText(nameEditor.getText().length() + "/20");
        nameHintText.setVisibility(View.GONE);
        // Puts initial focus on the hidden field so the name editor does not start focused with
        // the keyboard up.
        invisibleEditText.requestFocus();
        invisibleEditText.setEnabled(false);
        nameEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Any focus change on the name editor, gained or lost, applies the highlighted style and
        // shows the counter; the hidden field's listener is what restores the normal style.
        nameEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                nameHintText.setVisibility(View.VISIBLE);
                nameTitleText.setTextColor(getResources().getColor(R.color.color_19ffff));
                nameHintText.setTextColor(getResources().getColor(R.color.color_19ffff));
                nameEditor.setBackgroundResource(R.drawable.shadow_pass);
            }
        });

        nameEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done, hides the system UI, moves focus to the hidden field and closes the
                // keyboard using the toolbar's window token. Returning false leaves the default
                // handling of the action in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AppState.hideSystemUi();
                    invisibleEditText.setEnabled(true);
                    invisibleEditText.requestFocus();
                    invisibleEditText.setEnabled(false);
                    inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);

                }
                return false;
            }
        });

        // Sets the same text again before the watcher is attached, so neither assignment triggers
        // the validation below.
        nameEditor.setText(getResources().getString(R.string.schedule_name_required));
        // Validates the name on every edit, removes a rejected character, and keeps the length
        // counter and the done button in step with the text.
        nameEditor.addTextChangedListener(new TextWatcher() {
            boolean hasUnsafeChar;
            boolean hasWideChar;
            boolean hasText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs before the edit is applied, so the counter briefly shows the old length;
                // afterTextChanged writes the new one.
                nameHintText.setText(nameEditor.getText().length() + "/20");
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                nameHintText.setVisibility(View.VISIBLE);
                // Reads the whole current text rather than just the inserted part, so each check
                // covers the full name.
                currentName = nameEditor.getText().toString();
                hasUnsafeChar = inputValidator.findMatch(currentName);
                hasWideChar = inputValidator.containsUnsafeChar(currentName);

                if (nameEditor.getText().length() >= 0) {
                    hasText = true;
                } else {
                    hasText = false;
                }

                // Removes the character at the edit's start offset. For example, typing "<" after
                // "ab" gives "ab<" with start 2, equal to length minus 1, so the text becomes
                // "ab".
                if (hasUnsafeChar) {
                    if (start == (currentName.length() - 1)) {
                        // setText re-enters this watcher with the shortened text, which passes and
                        // marks the name valid; the setNameValidity(false) call after it runs
                        // last, so the error message is what remains.
                        nameEditor.setText(currentName.substring(0, start));
                        nameEditor.setSelection(nameEditor.getText().length());
                    } else {
                        // For an insertion in the middle, the text is rebuilt from both sides of
                        // start, dropping one char. For "a<b" with start 1 this gives "ab".
                        nameEditor.setText(currentName.substring(0, start) +
                                currentName.substring(start + 1, currentName.length()));
                        nameEditor.setSelection(nameEditor.getText().length());
                    }
                    // The cursor was already moved to the end by setSelection above, because
                    // setText would otherwise leave it at the start.
                    setNameValidity(false, getResources().getString(R.string.edittext_no_support_character));
                } else if (hasWideChar) {
                    // Same removal as above, but for text flagged by containsUnsafeChar.
                    if (start == (currentName.length() - 1)) {
                        nameEditor.setText(currentName.substring(0, start));
                        nameEditor.setSelection(nameEditor.getText().length());
                    } else {
                        // This branch removes the whole code point at start, two chars for a
                        // surrogate pair.
                        nameEditor.setText(currentName.substring(0, start) +
                                currentName.substring(start + Character.charCount(currentName.codePointAt(start))));
                        nameEditor.setSelection(nameEditor.getText().length());
                    }
                    setNameValidity(false, getResources().getString(R.string.edittext_no_support_character));
                } else {
                    // Valid text clears the error and re-enables the done button unless the times
                    // were marked invalid.
                    setNameValidity(true, "");
                }
            }

            public void afterTextChanged(Editable s) {
                nameHintText.setText(String.valueOf(nameEditor.getText().length()) + "/20");
                // Runs after onTextChanged, so when the field becomes empty this disable overrides
                // the enable done by setNameValidity(true).
                if (nameEditor.getText().toString().length() != 0) {
                    // do nothing
                } else {
                    rightIconButton.setEnabled(false);
                    rightIconButton.setImageResource(R.drawable.icon_done_disable);
                }
            }
        });

        // Only swaps the switch background to match its checked state; the value itself is read
        // when saving.
        enableSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enableSwitch.isChecked()) {
                    enableSwitch.setBackgroundResource(R.drawable.switch_on);
                } else {
                    enableSwitch.setBackgroundResource(R.drawable.switch_off);
                }
            }
        });

        // Start and end defaults form the 00:00 to 24:00 whole-day case, which validateTimes
        // accepts before comparing numbers.
        startHourText.setText("00");
        startMinuteText.setText("00");

        startTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(0);
            }
        });

        endHourText.setText("24");
        endMinuteText.setText("00");
        // Sets the numeric end fields to match the text, since validateTimes compares these and
        // not the text.
        selectedEndHour = 24;
        selectedEndMinute = 0;

        endTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(1);
            }
        });

        // Each day icon stores 1 (selected) or 0 in its tag. Deselecting is refused when it is the
        // only selected day. For example, with only Sunday left, repeatDayCount is 1, the first
        // branch fails, the tag stays 1, and the comma list can never become empty.
        sunSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sunSelection.getTag().equals(1) && repeatDayCount > 1) {
                    sunSelection.setBackgroundResource(R.drawable.circle_unselected);
                    sunSelection.setTag(0);
                    repeatDayCount--;
                } else if (sunSelection.getTag().equals(0)) {
                    sunSelection.setBackgroundResource(R.drawable.circle_selected);
                    sunSelection.setTag(1);
                    repeatDayCount++;
                }
                // Rebuilds the repeat text after every tap, including a refused deselect, so the
                // label always matches the tags.
                updateRepeatDays();
            }
        });

        // Same toggle rule as Sunday, applied to Monday's icon; Tuesday through Saturday below
        // repeat it with their own icons.
        monSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (monSelection.getTag().equals(1) && repeatDayCount > 1) {
                    monSelection.setBackgroundResource(R.drawable.circle_unselected);
                    monSelection.setTag(0);
                    repeatDayCount--;
                } else if (monSelection.getTag().equals(0)) {
                    monSelection.setBackgroundResource(R.drawable.circle_selected);
                    monSelection.setTag(1);
                    repeatDayCount++;
                }
                updateRepeatDays();
            }
        });

        tueSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tueSelection.getTag().equals(1) && repeatDayCount > 1) {
                    tueSelection.setBackgroundResource(R.drawable.circle_unselected);
                    tueSelection.setTag(0);
                    repeatDayCount--;
                } else if (tueSelection.getTag().equals(0)) {
                    tueSelection.setBackgroundResource(R.drawable.circle_selected);
                    tueSelection.setTag(1);
                    repeatDayCount++;
                }
                updateRepeatDays();
            }
        });

        wedSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wedSelection.getTag().equals(1) && repeatDayCount > 1) {
                    wedSelection.setBackgroundResource(R.drawable.circle_unselected);
                    wedSelection.setTag(0);
                    repeatDayCount--;
                } else if (wedSelection.getTag().equals(0)) {
                    wedSelection.setBackgroundResource(R.drawable.circle_selected);
                    wedSelection.setTag(1);
                    repeatDayCount++;
                }
                updateRepeatDays();
            }
        });

        thuSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thuSelection.getTag().equals(1) && repeatDayCount > 1) {
                    thuSelection.setBackgroundResource(R.drawable.circle_unselected);
                    thuSelection.setTag(0);
                    repeatDayCount--;
                } else if (thuSelection.getTag().equals(0)) {
                    thuSelection.setBackgroundResource(R.drawable.circle_selected);
                    thuSelection.setTag(1);
                    repeatDayCount++;
                }
                updateRepeatDays();
            }
        });

        friSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (friSelection.getTag().equals(1) && repeatDayCount > 1) {
                    friSelection.setBackgroundResource(R.drawable.circle_unselected);
                    friSelection.setTag(0);
                    repeatDayCount--;
                } else if (friSelection.getTag().equals(0)) {
                    friSelection.setBackgroundResource(R.drawable.circle_selected);
                    friSelection.setTag(1);
                    repeatDayCount++;
                }
                updateRepeatDays();
            }
        });

        satSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (satSelection.getTag().equals(1) && repeatDayCount > 1) {
                    satSelection.setBackgroundResource(R.drawable.circle_unselected);
                    satSelection.setTag(0);
                    repeatDayCount--;
                } else if (satSelection.getTag().equals(0)) {
                    satSelection.setBackgroundResource(R.drawable.circle_selected);
                    satSelection.setTag(1);
                    repeatDayCount++;
                }
                updateRepeatDays();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Fills the repeat text once from the all-selected tags before any tap.
        updateRepeatDays();

        // Any focus change on the hidden field clears the error text and restores the name field's
        // normal colors and background.
        invisibleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                nameErrorText.setText("");
                nameHintText.setVisibility(View.GONE);
                nameTitleText.setTextColor(getResources().getColor(R.color.color_bdbdbd));
                nameHintText.setTextColor(getResources().getColor(R.color.color_bdbdbd));
                nameEditor.setBackgroundResource(R.drawable.shadow_normal);
            }
        });

        // Loads existing profiles in the background; only the load's busy flag and its log output
        // are visible here.
        new ProfileLoadTask().execute();
        return rootView;
    }

    /**
     * Runs before onCreateView, so every dependency the view listeners use is set up here. The
     * activity must be a MainActivity that also implements DeviceProfileListener, or the casts
     * throw ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
        profileManager = MainActivity.getGatewayManager();
        toolbar = MainActivity.getToolbar();
        scheduleListener = (DeviceProfileListener) activity;
        inputMethodManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mainActivity.getWalkthroughHelper().addObserver(this);
        mainActivity.getErrorHandler().addObserver(this);
        // Created here but registered only in onStart and unregistered in onStop.
        connectivityMonitor = new ConnectivityMonitor(mainActivity, this);

        inputValidator = new RegexFilter();
        // Any one of the listed characters counts as a match, so a name containing a quote,
        // backtick, angle bracket, caret, dollar or ampersand is rejected.
        inputValidator.setPattern("['`\"<>^$&]");
        profileSync = new QueryScheduler(activity, profileManager);
    }

    /**
     * Removes the two observers added in onAttach so the activity's helpers stop calling a
     * detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity.getWalkthroughHelper().removeObserver(this);
        mainActivity.getErrorHandler().removeObserver(this);
    }

    @Override
    public void onConnected(NetworkInfo network) {
        Log.d(logTag, "Network is Available");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Cancels any running save before dismissing; cancel(true) may interrupt the worker, and
     * onPostExecute then does not run, so onSaveFinished is skipped.
     */
    @Override
    public void onNetworkChanged() {
        Log.d(logTag, "Network is not Available");
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    /**
     * Handled exactly like onNetworkChanged: cancel the save, then close the dialog if one is
     * showing.
     */
    @Override
    public void onChannelChanged(int errorCode) {
        Log.d(logTag, "receive password changed error code " + errorCode);
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }

    }

    /**
     * Same cancel-and-dismiss as the other callbacks, then asks the host activity to switch to the
     * flow selection screen.
     */
    @Override
    public void onDurationChanged(int errorCode) {
        Log.d(logTag, "receive socket changed error code " + errorCode);
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        // Runs even when no dialog was showing, so navigation happens whatever the dialog's state.
        scheduleListener.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);

    }

    /**
     * Makes the dialog full height and content width with a dark background each time it becomes
     * visible; getDialog() is assumed non-null here.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop.
        connectivityMonitor.register();
        Dialog dialog = getDialog();
        // The dialog is cancelable here; ProfileSaveTask turns this off while a save runs and
        // turns it back on afterwards.
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.content_bg_dark);
    }

    @Override
    public void onStop() {
        super.onStop();
        connectivityMonitor.unregister();
    }

    /**
     * Paired with onPause so profileSync runs only while this dialog is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        profileSync.start();
    }

    /**
     * Stops the sync, closes any picker dialogs held in the fields, and hides the keyboard so
     * nothing remains on screen while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        profileSync.stop();

        if (startPickerDialog != null) {
            startPickerDialog.dismiss();
        }

        if (endPickerDialog != null) {
            endPickerDialog.dismiss();
        }
        // Uses the toolbar's application window token, since the keyboard may be attached to a
        // window other than the dialog's own.
        inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);

    }

    /**
     * Dismisses the latest invalid-schedule dialog, which is not cancelable by itself, when back
     * is pressed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (invalidDialog != null) {
            invalidDialog.dismiss();
        }
    }

    /**
     * Background fetch of the existing parental control profiles. Its results are only written to
     * the log; the form is not filled from them.
     */
    class ProfileLoadTask extends AsyncTask<String, Object, Boolean> {
        ArrayList<ParentalControlProfile> profiles = new ArrayList<ParentalControlProfile>();

        @Override
        protected Boolean doInBackground(String... params) {
            return loadProfiles(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showProfiles(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Raised on the UI thread before the work starts, which makes both icon buttons ignore
            // clicks until showProfiles clears it.
            AppState.settingsBusy = true;
        }

        /**
         * Runs on the worker thread and returns true only when a registry was available to ask.
         */
        protected Boolean loadProfiles(String... params) {
            boolean done = false;
            if (profileManager != null) {
                profiles = profileManager.getSpeedTestManager().getParentalControlProfiles();
                done = true;
            }
            return done;
        }

        /**
         * Called from onPostExecute on the UI thread; logs every field of each profile and then
         * always clears the busy flag, even when nothing was loaded.
         */
        protected void showProfiles(Boolean result) {
            super.onPostExecute(result);
            if (result == true && profiles != null) {
                Log.d(logTag, "all pcp size = " + profiles.size());
                for (int i = 0; i < profiles.size(); i++) {
                    Log.d(logTag, "pcp name = " + profiles.get(i).getProfileName());
                    Log.d(logTag, "pcp mac = " + profiles.get(i).getMAC());
                    Log.d(logTag, "pcp fragment_nbg_start_installation time hour = " + profiles.get(i).getSchedulingTimeStartHour());
                    Log.d(logTag, "pcp fragment_nbg_start_installation time min = " + profiles.get(i).getSchedulingTimeStartMin());
                    Log.d(logTag, "pcp end time hour = " + profiles.get(i).getSchedulingTimeStopHour());
                    Log.d(logTag, "pcp end time min = " + profiles.get(i).getSchedulingTimeStopMin());
                    Log.d(logTag, "pcp day = " + profiles.get(i).getSchedulingDays());
                    Log.d(logTag, "pcp status = " + profiles.get(i).getStatus());
                }
            }
            // Cleared regardless of the result, so a failed load does not leave the buttons
            // blocked.
            AppState.settingsBusy = false;
        }
    }

    /**
     * Saves the form as one rule. onPreExecute locks the form and copies its values on the UI
     * thread, saveProfile sends them on the worker thread, and onSaveFinished unlocks the form,
     * closes the dialog and notifies the host.
     */
    class ProfileSaveTask extends AsyncTask<String, Object, Boolean> {

        String profileName;
        String startHour;
        String startMinute;
        String stopHour;
        String stopMinute;
        String scheduleDays;
        String status;

        /**
         * Fresh per task, so each save sends a list containing exactly the one profile built
         * below.
         */
        ArrayList<ParentalControlProfile> profileList = new ArrayList<ParentalControlProfile>();
        ParentalControlProfile profile = new ParentalControlProfile();

        @Override
        protected Boolean doInBackground(String... params) {
            return saveProfile(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSaveFinished(result);
        }

        /**
         * Everything the worker needs is copied from the views here, on the UI thread, because
         * doInBackground must not touch views.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Moves focus off the name editor and closes the keyboard before the form is locked.
            invisibleEditText.setEnabled(true);
            invisibleEditText.requestFocus();
            invisibleEditText.setEnabled(false);
            inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
            AppState.settingsBusy = true;
            // Blocks back and outside-touch dismissal until onSaveFinished restores it; the done
            // button and inputs are disabled to prevent edits during the save.
            getDialog().setCancelable(false);
            rightIconButton.setEnabled(false);
            rightIconButton.setImageResource(R.drawable.icon_done_disable);
            nameEditor.setEnabled(false);
            enableSwitch.setEnabled(false);
            startTimeLayout.setEnabled(false);
            endTimeLayout.setEnabled(false);
            loadingBar.setVisibility(View.VISIBLE);
            // Times are taken from the zero-padded text views, so a start of 7:30 is sent as "07"
            // and "30".
            profileName = nameEditor.getText().toString();
            startHour = startHourText.getText().toString();
            startMinute = startMinuteText.getText().toString();
            stopHour = endHourText.getText().toString();
            stopMinute = endMinuteText.getText().toString();
            // The repeat text is built from localized day names. Each chain below handles one
            // weekday, and only the first form found in a chain is rewritten. For example,
            // "Dim,Lun" becomes "Sun,Mon".
            scheduleDays = repeatDaysText.getText().toString();
            // Map localized day abbreviations back to English ones
            if (scheduleDays.contains("Dim")) {
                scheduleDays = scheduleDays.replace("Dim", "Sun");
            } else if (scheduleDays.contains("週日")) {
                scheduleDays = scheduleDays.replace("週日", "Sun");
            } else if (scheduleDays.contains("So")) {
                scheduleDays = scheduleDays.replace("So", "Sun");
            } else if (scheduleDays.contains("dom")) {
                scheduleDays = scheduleDays.replace("dom", "Sun");
            } else if (scheduleDays.contains("dom")) {
                scheduleDays = scheduleDays.replace("dom", "Sun");
            }
            // The Monday chain runs after the Sunday chain, so names already rewritten to Sun are
            // not matched again here.
            if (scheduleDays.contains("Lun")) {
                scheduleDays = scheduleDays.replace("Lun", "Mon");
            } else if (scheduleDays.contains("週一")) {
                scheduleDays = scheduleDays.replace("週一", "Mon");
            } else if (scheduleDays.matches(".*\\bMo\\b.*")) {
                // The whole-word forms are rewritten only when AppState.serverAddress equals
                // "Deutsch", ignoring case. Otherwise the text stays as it is and the chain still
                // ends here.
                if (AppState.serverAddress.equalsIgnoreCase("Deutsch")) {
                    scheduleDays = scheduleDays.replaceAll("\\bMo\\b", "Mon");
                }
            } else if (scheduleDays.contains("Mon")) {
                scheduleDays = scheduleDays.replace("Mon", "Mon");
            } else if (scheduleDays.contains("lun")) {
                scheduleDays = scheduleDays.replace("lun", "Mon");
            } else if (scheduleDays.contains("lun")) {
                scheduleDays = scheduleDays.replace("lun", "Mon");
            }
            // Tuesday, Wednesday and Thursday chains follow the same first-match rule, each
            // testing its own localized forms before the next chain runs.
            if (scheduleDays.contains("Mar")) {
                scheduleDays = scheduleDays.replace("Mar", "Tue");
            } else if (scheduleDays.contains("週二")) {
                scheduleDays = scheduleDays.replace("週二", "Tue");
            } else if (scheduleDays.contains("Di")) {
                scheduleDays = scheduleDays.replace("Di", "Tue");
            } else if (scheduleDays.contains("mar")) {
                scheduleDays = scheduleDays.replace("mar", "Tue");
            } else if (scheduleDays.contains("mar")) {
                scheduleDays = scheduleDays.replace("mar", "Tue");
            }
            if (scheduleDays.contains("Mer")) {
                scheduleDays = scheduleDays.replace("Mer", "Wed");
            } else if (scheduleDays.contains("週三")) {
                scheduleDays = scheduleDays.replace("週三", "Wed");
            } else if (scheduleDays.contains("Mi")) {
                scheduleDays = scheduleDays.replace("Mi", "Wed");
            } else if (scheduleDays.contains("mié")) {
                scheduleDays = scheduleDays.replace("mié", "Wed");
            } else if (scheduleDays.contains("mer")) {
                scheduleDays = scheduleDays.replace("mer", "Wed");
            }
            if (scheduleDays.contains("Jeu")) {
                scheduleDays = scheduleDays.replace("Jeu", "Thu");
            } else if (scheduleDays.contains("週四")) {
                scheduleDays = scheduleDays.replace("週四", "Thu");
            } else if (scheduleDays.contains("Do")) {
                scheduleDays = scheduleDays.replace("Do", "Thu");
            } else if (scheduleDays.contains("jue")) {
                scheduleDays = scheduleDays.replace("jue", "Thu");
            } else if (scheduleDays.contains("gio")) {
                scheduleDays = scheduleDays.replace("gio", "Thu");
            }
            if (scheduleDays.contains("Ven")) {
                scheduleDays = scheduleDays.replace("Ven", "Fri");
            } else if (scheduleDays.contains("週五")) {
                scheduleDays = scheduleDays.replace("週五", "Fri");
            } else if (scheduleDays.matches(".*\\bFr\\b.*")) {
                if (AppState.serverAddress.equalsIgnoreCase("Deutsch")) {
                    scheduleDays = scheduleDays.replaceAll("\\bFr\\b", "Fri");
                }
            } else if (scheduleDays.contains("Fri")) {
                scheduleDays = scheduleDays.replace("Fri", "Fri");
            } else if (scheduleDays.contains("vie")) {
                scheduleDays = scheduleDays.replace("vie", "Fri");
            } else if (scheduleDays.contains("ven")) {
                scheduleDays = scheduleDays.replace("ven", "Fri");
            }
            if (scheduleDays.contains("Sam")) {
                scheduleDays = scheduleDays.replace("Sam", "Sat");
            } else if (scheduleDays.contains("週六")) {
                scheduleDays = scheduleDays.replace("週六", "Sat");
            } else if (scheduleDays.matches(".*\\bSa\\b.*")) {
                if (AppState.serverAddress.equalsIgnoreCase("Deutsch")) {
                    scheduleDays = scheduleDays.replaceAll("\\bSa\\b", "Sat");
                }
            } else if (scheduleDays.contains("Sat")) {
                scheduleDays = scheduleDays.replace("Sat", "Sat");
            } else if (scheduleDays.contains("sáb")) {
                scheduleDays = scheduleDays.replace("sáb", "Sat");
            } else if (scheduleDays.contains("sab")) {
                scheduleDays = scheduleDays.replace("sab", "Sat");
            }
            // The switch is encoded as the string "1" when checked and "0" otherwise.
            if (enableSwitch.isChecked()) {
                status = "1";
            } else {
                status = "0";
            }
        }

        /**
         * Runs on the worker thread using only the fields copied in onPreExecute and the device
         * profile from the arguments. Returns false without sending anything when no registry is
         * available.
         */
        protected Boolean saveProfile(String... params) {
            boolean done = false;
            if (profileManager != null) {
                profile.setProfileName(profileName);
                profile.setSchedulingTimeStartHour(startHour);
                profile.setSchedulingTimeStartMin(startMinute);
                profile.setSchedulingTimeStopHour(stopHour);
                profile.setSchedulingTimeStopMin(stopMinute);
                profile.setSchedulingDays(scheduleDays);
                // Ties the rule to the device passed in the "device_profile" argument.
                profile.setMAC(deviceProfile.getMAC());
                profile.setStatus(status);
                // Every rule sent from this dialog carries the ID "1".
                profile.setID("1");
                profileList.add(profile);
                // Queues the single-entry list and then sends it; both calls must finish before
                // true is returned.
                profileManager.getSpeedTestManager().addNewParentalControlRule(profileList);
                profileManager.sendData();
                done = true;
            }
            return done;
        }

        /**
         * Runs on the UI thread after the save, whatever the result: it unlocks the form, closes
         * the dialog and reports to the host.
         */
        protected void onSaveFinished(Boolean result) {
            super.onPostExecute(result);
            loadingBar.setVisibility(View.GONE);
            AppState.settingsBusy = false;
            rightIconButton.setEnabled(true);
            rightIconButton.setImageResource(R.drawable.icon_done);
            nameEditor.setEnabled(true);
            enableSwitch.setEnabled(true);
            startTimeLayout.setEnabled(true);
            endTimeLayout.setEnabled(true);
            // The dialog is made cancelable again before it is dismissed.
            getDialog().setCancelable(true);
            if (getDialog() != null) {
                getDialog().dismiss();
            }
            // Hands back the same device objects received in the arguments, so the host can
            // refresh the row at devicePosition.
            scheduleListener.updateDevice(deviceProfile, devicePosition, deviceList);
        }
    }


    /**
     * Uses reflection on the platform's internal id class to find the TimePicker's hour and minute
     * NumberPickers. Hours become 0 to 24 and the minute picker becomes two steps.
     * minutePickerStepped is set only when every step succeeds, and callers use it to know how to
     * read the minute.
     */
    private void setupTimePicker(TimePicker startTimePicker) {
        // Reset first, so a failure partway through leaves the flag false and callers treat the
        // minute as real minutes.
        minutePickerStepped = false;
        try {
            Class<?> internalResourcesClazz = Class.forName("com.android.internal.R$id");
            Field timePickerField = internalResourcesClazz.getField("timePicker");
            Field hourField = internalResourcesClazz.getField("hour");
            Field minuteField = internalResourcesClazz.getField("minute");

            // Allows hour 24 so an end time of 24:00, the end of the day, can be chosen.
            NumberPicker hourNumberPicker = (NumberPicker) startTimePicker.findViewById(hourField.getInt(null));
            hourNumberPicker.setMinValue(0);
            hourNumberPicker.setMaxValue(24);

            // The minute picker now yields an index, not minutes: 0 means 00 and 1 means 30.
            NumberPicker minuteNumberPicker = (NumberPicker) startTimePicker.findViewById(minuteField.getInt(null));
            minuteNumberPicker.setMinValue(0);
            minuteNumberPicker.setMaxValue(1);
            List<String> minuteList = new ArrayList<>();
            // With minuteStep 30, the loop runs for i = 0 and 30, giving exactly the two labels
            // that match the range 0 to 1.
            for (int i = 0; i < 60; i += minuteStep) {
                minuteList.add(String.format("%02d", i));
            }
            minuteNumberPicker.setDisplayedValues(minuteList.toArray(new String[0]));

            minuteNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                    // Keeps 24:30 unreachable: choosing the 30 step while the hour is 24 snaps the
                    // minute back to index 0.
                    if (newVal == 1 && startTimePicker.getCurrentHour().intValue() == 24) {
                        startTimePicker.setCurrentMinute(0);
                    }
                }
            });

            hourNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                    // The same rule from the other side: moving to hour 24 while the 30 step is
                    // selected resets the minute to index 0.
                    if (newVal == 24 && startTimePicker.getCurrentMinute().intValue() == 1) {
                        startTimePicker.setCurrentMinute(0);
                    }
                }
            });
            // Reached only after both pickers and listeners are configured.
            minutePickerStepped = true;
        } catch (Exception e) {
            // Any reflection or cast failure is only printed; the picker then keeps its normal 0
            // to 59 minutes.
            e.printStackTrace();
        }

    }

    // Updates the name field's styling and the done button for a valid or invalid name
    private void setNameValidity(boolean validity, String errorMessage) {
        // Enabling the done button depends on invalidSchedule as well, so a valid name alone
        // cannot override a rejected time range.
        if (validity) {
            hasNameError = false;
            if (invalidSchedule) {
                rightIconButton.setEnabled(false);
                rightIconButton.setImageResource(R.drawable.icon_done_disable);
            } else {
                rightIconButton.setEnabled(true);
                rightIconButton.setImageResource(R.drawable.icon_done);
            }
            nameTitleText.setTextColor(getResources().getColor(R.color.color_19ffff));
            nameHintText.setTextColor(getResources().getColor(R.color.color_19ffff));
            nameErrorText.setTextColor(getResources().getColor(R.color.color_19ffff));
            nameErrorText.setText("");
            nameEditor.setBackgroundResource(R.drawable.shadow_pass);
        } else {
            // Any invalid name disables the done button and shows the given message in the error
            // color.
            rightIconButton.setEnabled(false);
            rightIconButton.setImageResource(R.drawable.icon_done_disable);
            hasNameError = true;
            nameTitleText.setTextColor(getResources().getColor(R.color.color_bdbdbd));
            nameHintText.setTextColor(getResources().getColor(R.color.color_fc942c));
            nameErrorText.setTextColor(getResources().getColor(R.color.color_fc942c));
            nameErrorText.setText(errorMessage);
            nameEditor.setBackgroundResource(R.drawable.shadow_error);
        }
    }

    /**
     * TimePickerDialog variant whose minute wheel has two half-hour steps, and whose OK button
     * reports real minutes to the listener.
     */
    class CustomTimePickerDialog extends TimePickerDialog {

        private TimePicker picker;
        private TimePickerDialog.OnTimeSetListener timeSetListener;
        private String dialogTitle;

        protected CustomTimePickerDialog() {
            super(null, null, 0, 0, false);
        }

        /**
         * Runs the same reflective lookup as setupTimePicker once the dialog is attached, when its
         * views exist; failures are only printed.
         */
        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            try {
                // Find a TimePicker using reflection
                Class<?> internalResourcesClazz = Class.forName("com.android.internal.R$id");
                Field timePickerField = internalResourcesClazz.getField("timePicker");

                // Keeps the found TimePicker, and onClick reports nothing while this is still
                // null.
                picker = (TimePicker) findViewById(timePickerField.getInt(null));
                Field minuteField = internalResourcesClazz.getField("minute");
                NumberPicker minuteNumberPicker = (NumberPicker) picker.findViewById(minuteField.getInt(null));
                minuteNumberPicker.setMinValue(0);
                // The same two-entry minute setup as setupTimePicker, without the hour limits;
                // changes are only logged.
                minuteNumberPicker.setMaxValue(1);
                List<String> minuteList = new ArrayList<>();
                for (int i = 0; i < 60; i += minuteStep) {
                    minuteList.add(String.format("%02d", i));
                }
                minuteNumberPicker.setDisplayedValues(minuteList.toArray(new String[0]));
                minuteNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                        Log.d(logTag, "minute value change = " + oldVal + "<-->" + newVal);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == BUTTON_POSITIVE) {
                if (timeSetListener != null && picker != null) {
                    picker.clearFocus();
                    // Reports the picker's minute index times minuteStep, so index 1 becomes 30
                    // minutes. Any button other than positive does nothing.
                    timeSetListener.onTimeSet(picker, picker.getCurrentHour(), picker.getCurrentMinute() * minuteStep);
                }
            }
        }

        /**
         * Sets the fixed title back after each time change.
         */
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            super.onTimeChanged(view, hourOfDay, minute);
            setTitle(dialogTitle);
        }

        @Override
        protected void onStop() {
            // Intentionally does nothing; the superclass behaviour is skipped
        }
    }

    /**
     * Builds the comma-separated list of selected days from the icon tags, in order Sunday to
     * Saturday, and writes it to repeatDaysText, which ProfileSaveTask later reads.
     */
    private void updateRepeatDays() {
        repeatBuilder = new StringBuilder();
        // Clearing first lets each add(index, …) below append in order, since the list size equals
        // the index every time.
        dayNames.clear();

        // Selected days add their localized name and unselected days add an empty string, so each
        // weekday keeps its own slot.
        if (sunSelection.getTag().equals(1)) {
            dayNames.add(0, getResources().getString(R.string.schedule_sun_low));
        } else if (sunSelection.getTag().equals(0)) {
            dayNames.add(0, "");
        }
        if (monSelection.getTag().equals(1)) {
            dayNames.add(1, getResources().getString(R.string.schedule_mon_low));
        } else if (monSelection.getTag().equals(0)) {
            dayNames.add(1, "");
        }
        if (tueSelection.getTag().equals(1)) {
            dayNames.add(2, getResources().getString(R.string.schedule_tue_low));
        } else if (tueSelection.getTag().equals(0)) {
            dayNames.add(2, "");
        }
        if (wedSelection.getTag().equals(1)) {
            dayNames.add(3, getResources().getString(R.string.schedule_wed_low));
        } else if (wedSelection.getTag().equals(0)) {
            dayNames.add(3, "");
        }
        if (thuSelection.getTag().equals(1)) {
            dayNames.add(4, getResources().getString(R.string.schedule_thu_low));
        } else if (thuSelection.getTag().equals(0)) {
            dayNames.add(4, "");
        }
        if (friSelection.getTag().equals(1)) {
            dayNames.add(5, getResources().getString(R.string.schedule_fri_low));
        } else if (friSelection.getTag().equals(0)) {
            dayNames.add(5, "");
        }
        if (satSelection.getTag().equals(1)) {
            dayNames.add(6, getResources().getString(R.string.schedule_sat_low));
        } else if (satSelection.getTag().equals(0)) {
            dayNames.add(6, "");
        }

        Log.d(logTag, "mSchedule Repeat Day Count  = " + repeatDayCount);

        // Empty slots are skipped and every kept name gets a trailing comma. With Sunday and
        // Tuesday selected, this gives the two names joined by a comma, plus a trailing comma.
        for (int i = 0; i < dayNames.size(); i++) {
            if (dayNames.get(i).length() > 0) {
                repeatBuilder.append(dayNames.get(i)).append(",");
            }
        }
        // Drops the trailing comma. At least one day is always selected, so the builder is never
        // empty here.
        String repeatSubString = repeatBuilder.substring(0, repeatBuilder.length() - 1);
        Log.d(logTag, "mSchedule Repeat Day Sub String =  " + repeatSubString);
        Log.d(logTag, "mSchedule Repeat Day Count  = " + repeatDayCount);

        repeatDaysText.setText(repeatSubString);

    }

    // Shows the invalid-schedule dialog when the end time does not come after the start time
    private void validateTimes() {
        // The default whole-day range, 00:00 to 24:00, is recognized from the text views and is
        // always accepted.
        if (startHourText.getText().toString().equals("00") &&
                startMinuteText.getText().toString().equals("00") &&
                endHourText.getText().toString().equals("24") &&
                endMinuteText.getText().toString().equals("00")) {
            invalidSchedule = false;
            Log.d(logTag, "incorrect schedule time = " + invalidSchedule);
            // In this case the done button needs a name longer than one character.
            if (nameEditor.getText().length() > 1) {
                rightIconButton.setEnabled(true);
                rightIconButton.setImageResource(R.drawable.icon_done);
            } else {
                rightIconButton.setEnabled(false);
                rightIconButton.setImageResource(R.drawable.icon_done_disable);
            }
        } else {

            // The checks run in order and the first match rejects. Example: start 10:30, end 10:00
            // fails the first check because 10 >= 10 and 30 >= 0. Start 10:00, end 10:30 passes
            // all four.
            if (Integer.valueOf(selectedStartHour) >= Integer.valueOf(selectedEndHour) && Integer.valueOf(selectedStartMinute) >= Integer.valueOf(selectedEndMinute)) {
                showInvalidScheduleDialog();
            } else if (Integer.valueOf(selectedStartHour) == Integer.valueOf(selectedEndHour) && Integer.valueOf(selectedStartMinute) == Integer.valueOf(selectedEndMinute)) {
                showInvalidScheduleDialog();
            } else if (Integer.valueOf(selectedStartHour) >= Integer.valueOf(selectedEndHour)
                    && Integer.valueOf(selectedEndHour) == Integer.valueOf("0") && Integer.valueOf(selectedStartHour) != Integer.valueOf("0")) {
                // Rejects an end hour of 0 after a nonzero start hour. For example, start 12:00
                // and end 00:30 passes the first two checks but is caught here.
                showInvalidScheduleDialog();
            } else if (Integer.valueOf(selectedStartHour) > Integer.valueOf(selectedEndHour)) {
                // Any start hour later than the end hour is rejected, whatever the minutes.
                showInvalidScheduleDialog();
            } else {
                // An accepted range clears invalidSchedule, but the done button is enabled only if
                // the name has no error.
                invalidSchedule = false;
                if (!hasNameError) {
                    rightIconButton.setEnabled(true);
                    rightIconButton.setImageResource(R.drawable.icon_done);
                }
            }
        }
    }

    /**
     * Builds a new AlertDialog with a TimePicker for the start time (position 0) or the end time
     * (any other value). On OK it stores and formats the choice, then runs validateTimes.
     */
    private void showTimePicker(final int position) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View timerPickerView = inflater.inflate(R.layout.dialog_schedule_timer, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(timerPickerView);
        if (position == 0) {
            alertDialogBuilder.setTitle(getActivity().getResources().getString(R.string.schedule_set_start_time));
        } else {
            alertDialogBuilder.setTitle(getActivity().getResources().getString(R.string.schedule_set_end_time));
        }

        final TimePicker timePicker = (TimePicker) timerPickerView.findViewById(R.id.schedule_time_picker);
        // Blocks focus inside the picker so its number fields do not bring up the keyboard.
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        // Uses 24-hour mode, which fits the 0 to 24 hour range set in setupTimePicker.
        timePicker.setIs24HourView(true);
        // Must run before the dialog is shown so the minute wheel is already in half-hour steps
        // when the user sees it.
        setupTimePicker(timePicker);
        alertDialogBuilder.setPositiveButton(getActivity().getResources().getString(R.string.alertdialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String hour = "";
                        String minute = "";

                        // Position 0 updates the start fields and position 1 the end fields; any
                        // other value changes nothing.
                        switch (position) {
                            case 0:
                                selectedStartHour = timePicker.getCurrentHour();
                                // When set up, the minute picker holds an index, so multiplying by
                                // minuteStep turns index 0 into 0 minutes and index 1 into 30;
                                // otherwise its real minutes are rounded down to a step.
                                selectedStartMinute = minutePickerStepped ? timePicker.getCurrentMinute() * minuteStep : timePicker.getCurrentMinute() / minuteStep * minuteStep;
                                Log.d(logTag, "picker hour = " + selectedStartHour);
                                Log.d(logTag, "picker minute = " + selectedStartMinute);
                                // Pads to two digits. For example, hour 7 with minute index 1 is
                                // shown as "07" and "30", and these texts are what the save sends.
                                if (selectedStartHour < 10) {
                                    hour = "0" + String.valueOf(selectedStartHour);
                                    startHourText.setText(hour);
                                } else {
                                    hour = String.valueOf(selectedStartHour);
                                    startHourText.setText(hour);
                                }
                                if (selectedStartMinute < 10) {
                                    minute = "0" + String.valueOf(selectedStartMinute);
                                    startMinuteText.setText(minute);
                                } else {
                                    minute = String.valueOf(selectedStartMinute);
                                    startMinuteText.setText(minute);
                                }
                                // Validates after both text views are updated, because the
                                // whole-day check reads them.
                                validateTimes();

                                break;

                            case 1:
                                // The same read and format as the start case, written to the end
                                // fields.
                                selectedEndHour = timePicker.getCurrentHour();
                                selectedEndMinute = minutePickerStepped ? timePicker.getCurrentMinute() * minuteStep : timePicker.getCurrentMinute() / minuteStep * minuteStep;
                                Log.d(logTag, "picker hour = " + selectedEndHour);
                                Log.d(logTag, "picker minute = " + selectedEndMinute);
                                if (selectedEndHour < 10) {
                                    hour = "0" + String.valueOf(selectedEndHour);
                                    endHourText.setText(hour);
                                } else {
                                    hour = String.valueOf(selectedEndHour);
                                    endHourText.setText(hour);
                                }
                                if (selectedEndMinute < 10) {
                                    minute = "0" + String.valueOf(selectedEndMinute);
                                    endMinuteText.setText(minute);
                                } else {
                                    minute = String.valueOf(selectedEndMinute);
                                    endMinuteText.setText(minute);
                                }
                                validateTimes();

                                break;
                            default:
                                break;

                        }
                    }
                });
        // Cancel only closes the picker and leaves the previous time in place.
        alertDialogBuilder.setNegativeButton(getActivity().getResources().getString(R.string.alertdialog_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        // show() creates and displays the dialog; this code keeps no reference to it.
        alertDialogBuilder.show();

    }

    /**
     * Shows a non-cancelable notice for a rejected time range. Only its OK button closes it and
     * marks the schedule invalid.
     */
    private void showInvalidScheduleDialog() {
        try {
            invalidDialogBuilder = new AlertDialog.Builder(mainActivity);
            // Not cancelable, so back or an outside tap cannot close it without the OK button;
            // onBackPressed in the fragment still dismisses it.
            invalidDialogBuilder.setCancelable(false);

            LayoutInflater inflater = mainActivity.getLayoutInflater();

            View invalidDialogView = inflater.inflate(R.layout.alertdialog_schedule_invalid, null);
            TextView descriptionTextView = (TextView) invalidDialogView.findViewById(R.id.description);

            TextView okButton = (TextView) invalidDialogView.findViewById(R.id.ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // invalidSchedule stays true until validateTimes accepts a new range, so a
                    // later valid name edit cannot re-enable saving.
                    rightIconButton.setEnabled(false);
                    rightIconButton.setImageResource(R.drawable.icon_done_disable);
                    invalidSchedule = true;
                    invalidDialog.dismiss();
                    AppState.hideSystemUi();

                }
            });

            invalidDialogBuilder.setView(invalidDialogView);
            invalidDialog = invalidDialogBuilder.create();
            invalidDialog.show();

        } catch (Exception e) {
            // Any failure while building or showing the notice is only printed.
            e.printStackTrace();
        }
    }
}

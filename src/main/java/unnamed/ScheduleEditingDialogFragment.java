/*
 * Edits one stored schedule profile for a device. The form is filled from the profile passed in
 * the arguments, and the user can change the name, the enable switch, the start and end time and
 * the repeat days. The result is then queued as a modify or remove rule through the controller
 * taken from the host activity. Loading, saving and deleting each run as an AsyncTask: the
 * main-thread steps read or write views, and the background step handles only profile values. The
 * shared AppState.isBusy flag is set while a task runs and blocks the close and Done buttons,
 * while timeInvalid and nameInvalid help decide whether Done is enabled. Loss of the network and
 * the two error callbacks cancel any running task and close the dialog.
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
 * Passed as the network listener to ConnectivityMonitor and registered as an observer with the
 * host's walkthrough helper and error handler, so their notifications reach the callbacks below.
 */
public class ScheduleEditingDialogFragment extends BaseDialogFragment implements
		ChannelListener,
		DurationListener,
		  ConnectivityMonitor.NetworkListener {


	/*****************************************/
	private View rootView;
	/**
	 * Disabled EditText used as a focus sink: code enables it, requests focus and disables it
	 * again to pull focus off nameEditor, and its focus listener then resets the name field's
	 * styling.
	 */
	private EditText hiddenFocusEdit;

	private TextView titleView;
	private ImageButton leftButton;
	private ImageButton doneButton;

	private MainActivity mainActivity;
	private Toolbar toolbar;
	/**
	 * Controller from the host activity; the save and delete tasks queue rules on its manager and
	 * call sendData, and skip both, returning false, when it is null.
	 */
	private ControllerRegistry profileController;

	private Bundle arguments;
	private int deviceType;
	/**
	 * Replaced by the argument in onCreateView; its MAC goes into each saved or deleted rule and
	 * it is handed back to the host through updateDevice.
	 */
	private EndDeviceProfile deviceProfile = new EndDeviceProfile();
	private ArrayList<EndDeviceProfile> deviceList = new ArrayList<EndDeviceProfile>();
	private int devicePosition;
	/**
	 * Host activity seen as a listener; updateDevice is called with the device, its position and
	 * the list after each save or delete completes.
	 */
	private DeviceProfileListener callback;

	private LinearLayout startTimeLayout;
	private LinearLayout endTimeLayout;

	/**
	 * Supplies the argument key under which the edited profile is passed in.
	 */
	private DeviceSettings profileManager;
	/**
	 * Profile being edited, read from the arguments; save copies its ID into a new profile, and
	 * delete sends its original values unchanged.
	 */
	private ParentalControlProfile profile;
	private QueryScheduler queryScheduler;
	private RegexFilter validator;
	/**
	 * Hides the soft keyboard using the toolbar's window token in onPause, on the keyboard Done
	 * action and when a task starts.
	 */
	InputMethodManager inputMethodManager;

	private TextView nameTitleView;
	private TextView nameHintView;
	private TextView nameErrorView;
	private EditText nameEditor;

	private TextView startHourView;
	private TextView startMinuteView;
	private Switch enableSwitch;

	private TextView endHourView;
	private TextView endMinuteView;

	private TextView repeatView;
	private ImageView sunSelector;
	private ImageView monSelector;
	private ImageView tueSelector;
	private ImageView wedSelector;
	private ImageView thuSelector;
	private ImageView friSelector;
	private ImageView satSelector;

	private Button deleteButton;

	private ProgressBar progressBar;
	CustomTimePickerDialog startDialog;
	/**
	 * Closed in onPause when set; showTimePicker builds its own AlertDialog rather than using
	 * these fields.
	 */
	CustomTimePickerDialog endDialog;

	/**
	 * Chosen start and end time. Hours range from 0 to 24, and minutes are 0 or 30 when the minute
	 * picker is stepped. validateTimeRange compares these values and falls back to the shown text
	 * when a start value is zero.
	 */
	private int startHour;
	private int startMinute;
	private int endHour;
	private int endMinute;
	/**
	 * Minute step for the narrowed picker: 60 / 30 gives two entries, index 0 shown as 00 and
	 * index 1 as 30, and the chosen index is multiplied by this value to get minutes.
	 */
	final int stepMinutes = 30;
	/**
	 * Set true only after configureTimePickers has narrowed the minute picker; if reflection fails
	 * it stays false and the picker's own minute value is used as is.
	 */
	private boolean minutePickerStepped;

	// default profile name
	private String profileName;
	// default profile detail
	private String startHourText;
	/**
	 * Raw strings copied from the profile by LoadProfileTask's background step and applied to the
	 * views in applyProfile.
	 */
	private String startMinuteText;
	private String endHourText;
	private String endMinuteText;
	/**
	 * Days as stored in the profile; applyProfile looks for the English abbreviations Sun to Sat
	 * in it to set each selector.
	 */
	private String scheduleDays;
	private String statusText;
	/**
	 * Loaded with the rest; saving takes the MAC from deviceProfile instead.
	 */
	private String macText;

	/**
	 * Validation flag for name and time range
	 */
	private boolean timeInvalid;
	/**
	 * Set by applyNameState. While it is true, the non-default branch of validateTimeRange returns
	 * without enabling Done.
	 */
	private boolean nameInvalid;


	// layout variables
	private ArrayList<String> repeatDayNames;
	private StringBuilder repeatDayBuilder;
	/**
	 * Number of selected days. It starts at 7 to match the seven selectors tagged 1 in
	 * onCreateView and is reset to 0 and recounted when a profile loads. The selectors refuse to
	 * clear a day when the count is 1.
	 */
	private int repeatDayCount = 7;
	/**
	 * Localized short day names that applyProfile puts into repeatDayNames for the selected days.
	 */
	private String sunName;
	private String monName;
	private String tueName;
	private String wedName;
	private String thuName;
	private String friName;
	private String satName;


	private AlertDialog.Builder dialogBuilder;
	/**
	 * Most recent invalid-time or delete confirmation; its own buttons and onBackPressed dismiss
	 * it.
	 */
	private AlertDialog dialog;

	

	// utilities
	private ConnectivityMonitor connectivityMonitor;

	/*****************************************/

	public ScheduleEditingDialogFragment() {
	}

	/************************** event listeners **************************/

	@Override
	public void onChannelChanged(int errorCode) {
		// Any error code, zero included, cancels both tasks and closes the dialog. cancel(true)
		// interrupts a running background step, and a cancelled AsyncTask gets onCancelled instead
		// of onPostExecute, so onSaveComplete and onDeleteComplete do not run.
		Log.d(TAG, "receive password changed error code " + errorCode);

		if (saveTask != null)
			saveTask.cancel(true);

		if (deleteTask != null)
			deleteTask.cancel(true);

		if (getDialog() != null)
			getDialog().dismiss();


	}

	@Override
	public void onDurationChanged(int error) {
		// Same teardown as onChannelChanged, whatever error value is reported.
		Log.d(TAG, "receive socket changed error code " + error);

		if (saveTask != null)
			saveTask.cancel(true);

		if (deleteTask != null)
			deleteTask.cancel(true);

		if (getDialog() != null)
			getDialog().dismiss();

	}


	@Override
	public void onConnected(NetworkInfo currentNetwork) {
		// Only logged; regaining the network neither reopens nor restarts anything.
		Log.d(TAG, "Network is Available");

	}

	/**
	 * Cancels running tasks and closes the dialog when the network is lost
	 */
	@Override
	public void onNetworkChanged() {
		Log.d(TAG, "Network is not Available");

		if (saveTask != null)
			saveTask.cancel(true);

		if (deleteTask != null)
			deleteTask.cancel(true);

		if (getDialog() != null)
			getDialog().dismiss();

	}


	/************************ life cycle **********************/

	@Override
	public void onAttach(Activity activity) {
		// The activity must be a MainActivity that also implements DeviceProfileListener, or the
		// casts below throw ClassCastException before the dialog is built.
		super.onAttach(activity);
		mainActivity = (MainActivity) activity;
		profileController = mainActivity.getGatewayManager();
		toolbar = mainActivity.getToolbar();
		callback = (DeviceProfileListener) activity;
		inputMethodManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		// Removed again in onDetach, so the registration lasts exactly while the fragment is
		// attached.
		mainActivity.getWalkthroughHelper().addObserver(this);
		mainActivity.getErrorHandler().addObserver(this);

		/**
		 * Connectivity Monitor Configuration
		 */
		connectivityMonitor = new ConnectivityMonitor(mainActivity, this);

		/**
		 * Schedule name validator
		 */
		validator = new RegexFilter();
		// Character class used through findMatch by the name watcher and removeRejectedChar; when
		// findMatch reports a match, the watcher removes the character from the name.
		validator.setPattern("['`\"<>^$&]");

		// Started in onResume and stopped in onPause.
		queryScheduler = new QueryScheduler(activity, profileController);

		// Seven entries in Sunday-to-Saturday order; updateRepeatDays and applyProfile rebuild it
		// in the same order, with an empty string for an unselected day.
		repeatDayNames = new ArrayList<String>() {
			{
				add(getResources().getString(R.string.schedule_sun_low));
				add(getResources().getString(R.string.schedule_mon_low));
				add(getResources().getString(R.string.schedule_tue_low));
				add(getResources().getString(R.string.schedule_wed_low));
				add(getResources().getString(R.string.schedule_thu_low));
				add(getResources().getString(R.string.schedule_fri_low));
				add(getResources().getString(R.string.schedule_sat_low));
			}
		};

		sunName = getResources().getString(R.string.schedule_sun_low);
		monName = getResources().getString(R.string.schedule_mon_low);
		tueName = getResources().getString(R.string.schedule_tue_low);
		wedName = getResources().getString(R.string.schedule_wed_low);
		thuName = getResources().getString(R.string.schedule_thu_low);
		friName = getResources().getString(R.string.schedule_fri_low);
		satName = getResources().getString(R.string.schedule_sat_low);

	}

	@Override
	public void onDetach() {
		super.onDetach();
		mainActivity.getWalkthroughHelper().removeObserver(this);
		mainActivity.getErrorHandler().removeObserver(this);
	}

	@Override
	public void onViewStateRestored(Bundle savedState) {
		super.onViewStateRestored(savedState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Removes the window's own title; the layout provides its own title row.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		rootView = inflater.inflate(R.layout.dialog_fragment_schedule_editing, container, false);

		titleView = (TextView) rootView.findViewById(R.id.schedule_editting_title);
		leftButton = (ImageButton) rootView.findViewById(R.id.schedule_editting_left_icon);
		doneButton = (ImageButton) rootView.findViewById(R.id.schedule_editting_right_icon);

		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing is ignored while a load, save or delete is running.
				if (!AppState.isBusy) {
					if (getDialog() != null)
						getDialog().dismiss();
				}
			}
		});



		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!AppState.isBusy) {
					// An empty name never reaches the save task and shows the length message
					// instead. Rejected characters and the time range act only on Done's enabled
					// state.
					if (nameEditor.getText().toString().length() >= 1) {

						saveTask = new SaveProfileTask();
						saveTask.execute();

					} else {
						applyNameState(false,
								getResources().getString(R.string.edittext_length_required_1));
					}
				}
			}
		});


		profileManager = DeviceSettings.getInstance(mainActivity);
		progressBar = (ProgressBar) rootView.findViewById(R.id.schedule_creating_loading_progressbar);
		progressBar.setVisibility(View.GONE);

		// The caller must supply these arguments: LoadProfileTask reads the profile under
		// scheduleProfileKey, and the save and delete tasks read the device profile's MAC.
		arguments = getArguments();
		deviceProfile = (EndDeviceProfile) arguments.getSerializable("device_profile");
		devicePosition = arguments.getInt("device_position");
		deviceType = arguments.getInt("device_type");
		deviceList = (ArrayList<EndDeviceProfile>) arguments.getSerializable("device_list");
		profile = (ParentalControlProfile) arguments.getSerializable(profileManager.scheduleProfileKey);
		hiddenFocusEdit = (EditText) rootView.findViewById(R.id.invisible_edittext);
		hiddenFocusEdit.setEnabled(false);

		nameTitleView = (TextView) rootView.findViewById(R.id.schedule_name_title);
		nameEditor = (EditText) rootView.findViewById(R.id.schedule_name_editor);
		nameErrorView = (TextView) rootView.findViewById(R.id.schedule_name_editor_error);
		nameHintView = (TextView) rootView.findViewById(R.id.schedule_name_editor_hint);
		enableSwitch = (Switch) rootView.findViewById(R.id.schedule_enable_switch);

		startTimeLayout = (LinearLayout) rootView.findViewById(R.id.schedule_start_time_layout);
		endTimeLayout = (LinearLayout) rootView.findViewById(R.id.schedule_end_time_layout);

		startHourView = (TextView) rootView.findViewById(R.id.schedule_start_time_hour);
		startMinuteView = (TextView) rootView.findViewById(R.id.schedule_start_time_minute);

		endHourView = (TextView) rootView.findViewById(R.id.schedule_end_time_hour);
		endMinuteView = (TextView) rootView.findViewById(R.id.schedule_end_time_minute);

		repeatView = (TextView) rootView.findViewById(R.id.schedule_repeat);

		sunSelector = (ImageView) rootView.findViewById(R.id.schedule_sun_selection);
		monSelector = (ImageView) rootView.findViewById(R.id.schedule_mon_selection);
		tueSelector = (ImageView) rootView.findViewById(R.id.schedule_tue_selection);
		wedSelector = (ImageView) rootView.findViewById(R.id.schedule_wed_selection);
		thuSelector = (ImageView) rootView.findViewById(R.id.schedule_thu_selection);
		friSelector = (ImageView) rootView.findViewById(R.id.schedule_fri_selection);
		satSelector = (ImageView) rootView.findViewById(R.id.schedule_sat_selection);

		deleteButton = (Button) rootView.findViewById(R.id.schedule_delete);

		// Tag 1 marks a selected day and 0 an unselected one; all seven start selected, matching
		// repeatDayCount of 7, until the loaded profile overrides them.
		sunSelector.setTag(1);
		monSelector.setTag(1);
		tueSelector.setTag(1);
		wedSelector.setTag(1);
		thuSelector.setTag(1);
		friSelector.setTag(1);
		satSelector.setTag(1);

		nameHintView.setVisibility(View.GONE);


		// This task's onPostExecute is posted to the main thread and can only run after
		// onCreateView returns. By then the listeners and the 00 and 24 defaults below are in
		// place, and the loaded values overwrite those defaults.
		new LoadProfileTask().execute();
		nameEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Any focus change, gained or lost, switches the name field to its active style;
		// hiddenFocusEdit's listener performs the reset instead.
		nameEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				nameHintView.setVisibility(View.VISIBLE);
				nameTitleView.setTextColor(getResources().getColor(R.color.color_19ffff));
				nameHintView.setTextColor(getResources().getColor(R.color.color_19ffff));
				nameEditor.setBackgroundResource(R.drawable.shadow_pass);

			}
		});

		nameEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Done action moves focus to hiddenFocusEdit, which resets the name
				// styling, and hides the keyboard; returning false leaves the default action
				// handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					AppState.hideSystemUi();
					hiddenFocusEdit.setEnabled(true);
					hiddenFocusEdit.requestFocus();
					hiddenFocusEdit.setEnabled(false);

					inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(),
							0);

				}
				return false;
			}
		});

		nameEditor.addTextChangedListener(new TextWatcher() {

			private boolean lengthValid;
			private boolean hasSpecialChar;
			private boolean hasUnsafeChar;

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the current length out of 20. Because onTextChanged runs first and may
				// enable Done through applyNameState(true), this check is what leaves Done
				// disabled once the name becomes empty.
				nameHintView.setText(String.valueOf(nameEditor.getText().length()) + "/20");
				if (nameEditor.getText().toString().length() == 0) {
					doneButton.setEnabled(false);
					doneButton.setImageResource(R.drawable.icon_done_disable);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				nameHintView.setText(nameEditor.length() + "/20");

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				nameHintView.setVisibility(View.VISIBLE);
				// currentName is static, so one value is shared by every instance of this
				// fragment; it holds the text as of this change.
				currentName = nameEditor.getText().toString();
				hasSpecialChar = validator.findMatch(currentName);
				hasUnsafeChar = validator.containsUnsafeChar(currentName);

				// check if length is valid
				if ((nameEditor.getText().length()) >= 0) {
					lengthValid = true;
				} else {
					lengthValid = false;
				}

				Log.d(TAG, "on text changed before = " + nameEditor.getText().toString());
				Log.d(TAG, "on text changed before fragment_nbg_start_installation = " + start);
				Log.d(TAG, "on text changed before before = " + before);
				Log.d(TAG, "on text changed before count = " + count);
				Log.d(TAG, "on text changed length = " + currentName.length());

				// A rejected character is removed from the name. setText triggers this
				// watcher again on the cleaned text, so the inner call marks the name valid first,
				// and the outer call then sets the error state, which is what remains shown.
				if (hasSpecialChar) {
					// If the rejected character was typed at the end, the text is truncated there;
					// otherwise the first rejected character is spliced out. The cursor is moved
					// to the end either way.
					if (start == (currentName.length() - 1)) {
						// delete the last one character
						nameEditor.setText(currentName.substring(0, start));
						nameEditor.setSelection(nameEditor.getText().length());
					} else {
						// Example: if findMatch matches '<', typing it inside 'ab' to give 'a<b'
						// reports start 1 rather than 2, so removeRejectedChar drops the first
						// match and the text becomes 'ab'.
						nameEditor
								.setText(removeRejectedChar(currentName));
						nameEditor.setSelection(nameEditor.getText().length());
					}

					applyNameState(false,
							getResources().getString(R.string.edittext_no_support_character));
				} else if (hasUnsafeChar) {
					// Example: a rejected surrogate pair typed after 'ab' makes the text four
					// chars with start 2, not length - 1 = 3. The splice below then drops both
					// chars of that code point and leaves 'ab'.
					if (start == (currentName.length() - 1)) {
						// delete the last one character
						nameEditor.setText(currentName.substring(0, start));
						nameEditor.setSelection(nameEditor.getText().length());
					} else {
						// For the unsafe-character case, the whole code point at start is dropped,
						// two chars for a surrogate pair.
						nameEditor.setText(currentName.substring(0, start)
								+ currentName.substring(start + Character.charCount(currentName.codePointAt(start))));
						nameEditor.setSelection(nameEditor.getText().length());
					}
					applyNameState(false,
							getResources().getString(R.string.edittext_no_support_character));
				} else {// accept current input
					// Accepted text clears the name error and enables Done unless the time range
					// is invalid.
					applyNameState(true, "");
				}

			}
		});

		enableSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the background follows the checked state; SaveProfileTask reads isChecked
				// to send status "1" or "0".
				if (enableSwitch.isChecked()) {
					enableSwitch.setBackgroundResource(R.drawable.switch_on);
				} else {
					enableSwitch.setBackgroundResource(R.drawable.switch_off);
				}

			}
		});

		// The defaults describe the full day from 00:00 to 24:00, which validateTimeRange accepts
		// by comparing the view text alone.
		startHourView.setText("00");
		startMinuteView.setText("00");

		startTimeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// 0 selects the start time and 1 the end time in showTimePicker.
				showTimePicker(0);



			}
		});

		endHourView.setText("24");
		endMinuteView.setText("00");
		// These fields back the range check; a loaded profile and the end picker set them too.
		endHour = 24;
		endMinute = 0;

		endTimeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTimePicker(1);

			}
		});

		sunSelector.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A selected day is cleared only while more than one is selected, so the last
				// selected day cannot be cleared. For example, with only Sunday selected the count
				// is 1, a tap changes nothing, and the text is rebuilt unchanged.
				if (sunSelector.getTag().equals(1) && repeatDayCount > 1) {
					sunSelector.setBackgroundResource(R.drawable.circle_unselected);
					sunSelector.setTag(0);
					repeatDayCount--;
				} else if (sunSelector.getTag().equals(0)) {
					sunSelector.setBackgroundResource(R.drawable.circle_selected);
					sunSelector.setTag(1);
					repeatDayCount++;
				}
				updateRepeatDays();

			}
		});

		monSelector.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (monSelector.getTag().equals(1) && repeatDayCount > 1) {
					monSelector.setBackgroundResource(R.drawable.circle_unselected);
					monSelector.setTag(0);
					repeatDayCount--;
				} else if (monSelector.getTag().equals(0)) {
					monSelector.setBackgroundResource(R.drawable.circle_selected);
					monSelector.setTag(1);
					repeatDayCount++;
				}
				updateRepeatDays();
			}
		});

		tueSelector.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tueSelector.getTag().equals(1) && repeatDayCount > 1) {
					tueSelector.setBackgroundResource(R.drawable.circle_unselected);
					tueSelector.setTag(0);
					repeatDayCount--;
				} else if (tueSelector.getTag().equals(0)) {
					tueSelector.setBackgroundResource(R.drawable.circle_selected);
					tueSelector.setTag(1);
					repeatDayCount++;
				}
				updateRepeatDays();
			}
		});

		wedSelector.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (wedSelector.getTag().equals(1) && repeatDayCount > 1) {
					wedSelector.setBackgroundResource(R.drawable.circle_unselected);
					wedSelector.setTag(0);
					repeatDayCount--;
				} else if (wedSelector.getTag().equals(0)) {
					wedSelector.setBackgroundResource(R.drawable.circle_selected);
					wedSelector.setTag(1);
					repeatDayCount++;
				}
				updateRepeatDays();
			}
		});

		thuSelector.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (thuSelector.getTag().equals(1) && repeatDayCount > 1) {
					thuSelector.setBackgroundResource(R.drawable.circle_unselected);
					thuSelector.setTag(0);
					repeatDayCount--;
				} else if (thuSelector.getTag().equals(0)) {
					thuSelector.setBackgroundResource(R.drawable.circle_selected);
					thuSelector.setTag(1);
					repeatDayCount++;
				}
				updateRepeatDays();
			}
		});

		friSelector.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (friSelector.getTag().equals(1) && repeatDayCount > 1) {
					friSelector.setBackgroundResource(R.drawable.circle_unselected);
					friSelector.setTag(0);
					repeatDayCount--;
				} else if (friSelector.getTag().equals(0)) {
					friSelector.setBackgroundResource(R.drawable.circle_selected);
					friSelector.setTag(1);
					repeatDayCount++;
				}
				updateRepeatDays();
			}
		});

		satSelector.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (satSelector.getTag().equals(1) && repeatDayCount > 1) {
					satSelector.setBackgroundResource(R.drawable.circle_unselected);
					satSelector.setTag(0);
					repeatDayCount--;
				} else if (satSelector.getTag().equals(0)) {
					satSelector.setBackgroundResource(R.drawable.circle_selected);
					satSelector.setTag(1);
					repeatDayCount++;
				}
				updateRepeatDays();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only asks for confirmation; the delete task is started from that dialog's OK
				// button.
				showDeleteDialog();

			}
		});
		

		// Any focus change here, including losing focus, clears the error text and returns the
		// name field to its normal style.
		hiddenFocusEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				nameErrorView.setText("");
				nameHintView.setVisibility(View.GONE);
				nameTitleView.setTextColor(getResources().getColor(R.color.color_bdbdbd));
				nameHintView.setTextColor(getResources().getColor(R.color.color_bdbdbd));
				nameEditor.setBackgroundResource(R.drawable.shadow_normal);

			}
		});

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The monitor is registered in onStart and unregistered in onStop, so network callbacks
		// arrive only while the dialog is visible.
		connectivityMonitor.register();
		// Width wraps the content and height fills the window. The load, save and delete tasks
		// switch cancelable off while they run and back on when they finish.
		Dialog dialog = getDialog();
		dialog.setCancelable(true);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.content_bg_dark);

	}

	@Override
	public void onStop() {
		super.onStop();
		connectivityMonitor.unregister();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with stop in onPause, so the scheduler runs only while the dialog is resumed.
		queryScheduler.start();

	}

	@Override
	public void onPause() {
		super.onPause();
		queryScheduler.stop();
		// Any picker dialogs held in these fields are closed on pause, and the soft keyboard is
		// hidden.
		if (startDialog != null)
			startDialog.dismiss();

		if (endDialog != null)
			endDialog.dismiss();

		inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		/**
		 * Dismiss the confirmation dialog
		 */
		if (dialog != null) {
			// dialog holds whichever confirmation was created last, invalid-time or delete.
			dialog.dismiss();
		}
	}

	/************************ ui updating ***************************/


	private void applyNameState(boolean valid, String message) {
		// Both branches leave Done enabled exactly when timeInvalid is false, so a name error
		// alone does not disable it. valid true clears nameInvalid and the message. valid false
		// records nameInvalid and shows the message in the error colour.
		if (valid) {
			nameInvalid = false;
			// Check problems with name and time range
			if(timeInvalid){
				doneButton.setEnabled(false);
				doneButton.setImageResource(R.drawable.icon_done_disable);
			}
			else{
				doneButton.setEnabled(true);
				doneButton.setImageResource(R.drawable.icon_done);
			}

			nameTitleView.setTextColor(getResources().getColor(R.color.color_19ffff));
			nameHintView.setTextColor(getResources().getColor(R.color.color_19ffff));
			nameErrorView.setTextColor(getResources().getColor(R.color.color_19ffff));
			nameErrorView.setText("");
			nameEditor.setBackgroundResource(R.drawable.shadow_pass);
		} else {
			// The error state leaves Done as the time range allows; nameInvalid records the problem for
			// validateTimeRange.
			doneButton.setEnabled(!timeInvalid);
			doneButton.setImageResource(timeInvalid ? R.drawable.icon_done_disable : R.drawable.icon_done);
			nameInvalid = true;
			nameTitleView.setTextColor(getResources().getColor(R.color.color_bdbdbd));
			nameHintView.setTextColor(getResources().getColor(R.color.color_fc942c));
			nameErrorView.setTextColor(getResources().getColor(R.color.color_fc942c));
			nameErrorView.setText(message);
			nameEditor.setBackgroundResource(R.drawable.shadow_error);
		}

	}

	/**
	 * Removes only the first char for which findMatch reports a match; with no match the text
	 * comes back unchanged. Example: if '<' and '>' both match, 'a<b>' becomes 'ab>', and the
	 * watcher's next pass on that text removes '>'.
	 */
	private String removeRejectedChar(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (validator.findMatch(String.valueOf(text.charAt(i)))) {
				return text.substring(0, i) + text.substring(i + 1);
			}
		}
		return text;
	}

	/**
	 * The untouched full-day range 00:00 to 24:00 is accepted straight from the view text. Any
	 * other range goes through four rejection tests. A rejected range opens showInvalidTimeDialog.
	 * An accepted one clears timeInvalid and enables Done unless the name is invalid.
	 */
	private void validateTimeRange() {
		if (startHourView.getText().toString().equals("00")
				&& startMinuteView.getText().toString().equals("00")
				&& endHourView.getText().toString().equals("24")
				&& endMinuteView.getText().toString().equals("00")) {
			timeInvalid = false;
			doneButton.setEnabled(true);
			doneButton.setImageResource(R.drawable.icon_done);
		} else {
			// Loaded profiles fill only the start views, not the start fields, so a zero field falls
			// back to the shown text. endHour and endMinute come from onCreateView (24:00), the loaded
			// profile and the end picker.
			if (Integer.valueOf(startHour) == 0) {
				startHour = Integer.valueOf(startHourView.getText().toString());
			}

			if (Integer.valueOf(startMinute) == 0) {
				startMinute = Integer.valueOf(startMinuteView.getText().toString());
			}

			// Example: start 08:30 and end 08:00 gives 8 >= 8 and 30 >= 0, so the first test
			// rejects it. Start 08:00 and end 09:30 fails all four tests and is accepted. == on
			// these boxed values compares numerically because Integer.valueOf caches -128 to 127,
			// which covers every hour and minute here.
			if (Integer.valueOf(startHour) >= Integer.valueOf(endHour)
					&& Integer.valueOf(startMinute) >= Integer.valueOf(endMinute)) {
				showInvalidTimeDialog();

			} else if (Integer.valueOf(startHour) == Integer.valueOf(endHour)
					&& Integer.valueOf(startMinute) == Integer.valueOf(endMinute)) {
				showInvalidTimeDialog();

			} else if (Integer.valueOf(startHour) >= Integer.valueOf(endHour)
					&& Integer.valueOf(endHour) == Integer.valueOf("0")
					&& Integer.valueOf(startHour) != Integer.valueOf("0")) {
				// Example: start 22:00 and end 00:30 passes the first test because 0 < 30, but is
				// rejected here because the end hour is 0 and the start hour is not.
				showInvalidTimeDialog();

			} else if (Integer.valueOf(startHour) > Integer.valueOf(endHour)) {
				// Example: start 10:00 and end 09:30 escapes the first test because 0 < 30, and
				// this plain hour comparison rejects it.
				showInvalidTimeDialog();

			} else {
				timeInvalid = false;

				// Check Name state
				if(nameInvalid){
					return;
				}
				else{
					doneButton.setEnabled(true);
					doneButton.setImageResource(R.drawable.icon_done);
				}
				
			}
		}

	}

	private void showInvalidTimeDialog() {
		try {

			dialogBuilder = new AlertDialog.Builder(mainActivity);
			// Not cancelable, so apart from onBackPressed the OK button is the way out, and that
			// button is the only place timeInvalid becomes true.
			dialogBuilder.setCancelable(false);
			LayoutInflater inflater = mainActivity.getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.alertdialog_schedule_invalid, null);

			TextView description = (TextView) dialogView.findViewById(R.id.description);
			TextView okButton = (TextView) dialogView.findViewById(R.id.ok);

			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					doneButton.setEnabled(false);
					doneButton.setImageResource(R.drawable.icon_done_disable);
					timeInvalid = true;
					dialog.dismiss();
					AppState.hideSystemUi();
				}
			});

			dialogBuilder.setView(dialogView);

			dialog = dialogBuilder.create();
			dialog.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showDeleteDialog() {
		try {

			LayoutInflater inflater = mainActivity.getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.alertdialog_schedule_delete, null);

			TextView cancelButton = (TextView) dialogView.findViewById(R.id.cancel);
			TextView okButton = (TextView) dialogView.findViewById(R.id.ok);

			dialogBuilder = new AlertDialog.Builder(mainActivity);
			dialogBuilder.setCancelable(false);

			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The confirmation closes before the task starts; DeleteProfileTask's
					// onPreExecute then locks the form.
					dialog.dismiss();
					deleteTask = new DeleteProfileTask();
					deleteTask.execute();

				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialogBuilder.setView(dialogView);

			dialog = dialogBuilder.create();
			dialog.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateRepeatDays() {
		// Rebuilds the list from the selector tags and writes the selected names to repeatView in
		// Sunday-to-Saturday order, separated by commas. Each add at index i appends, because i
		// equals the list size at that point. Example: with only Monday and Wednesday tagged 1,
		// the list is ["", mon, "", wed, "", "", ""] and the text becomes mon,wed.
		repeatDayBuilder = new StringBuilder();
		repeatDayNames.clear();

		if (sunSelector.getTag().equals(1)) {
			repeatDayNames.add(0, getResources().getString(R.string.schedule_sun_low));
		} else if (sunSelector.getTag().equals(0)) {
			repeatDayNames.add(0, "");
		}
		if (monSelector.getTag().equals(1)) {
			repeatDayNames.add(1, getResources().getString(R.string.schedule_mon_low));
		} else if (monSelector.getTag().equals(0)) {
			repeatDayNames.add(1, "");
		}
		if (tueSelector.getTag().equals(1)) {
			repeatDayNames.add(2, getResources().getString(R.string.schedule_tue_low));
		} else if (tueSelector.getTag().equals(0)) {
			repeatDayNames.add(2, "");
		}
		if (wedSelector.getTag().equals(1)) {
			repeatDayNames.add(3, getResources().getString(R.string.schedule_wed_low));
		} else if (wedSelector.getTag().equals(0)) {
			repeatDayNames.add(3, "");
		}
		if (thuSelector.getTag().equals(1)) {
			repeatDayNames.add(4, getResources().getString(R.string.schedule_thu_low));
		} else if (thuSelector.getTag().equals(0)) {
			repeatDayNames.add(4, "");
		}
		if (friSelector.getTag().equals(1)) {
			repeatDayNames.add(5, getResources().getString(R.string.schedule_fri_low));
		} else if (friSelector.getTag().equals(0)) {
			repeatDayNames.add(5, "");
		}
		if (satSelector.getTag().equals(1)) {
			repeatDayNames.add(6, getResources().getString(R.string.schedule_sat_low));
		} else if (satSelector.getTag().equals(0)) {
			repeatDayNames.add(6, "");
		}

		Log.d(TAG, "mSchedule Repeat Day Count  = " + repeatDayCount);

		// Building Strings
		for (int i = 0; i < repeatDayNames.size(); i++) {
			if (repeatDayNames.get(i).length() > 0) {
				repeatDayBuilder.append(repeatDayNames.get(i)).append(",");
			}

		}

		// With no day selected the builder is empty, and repeatView keeps its previous text.
		if (repeatDayBuilder.length() > 0) {
			String outputString = repeatDayBuilder.substring(0, repeatDayBuilder.length() - 1);
			Log.d(TAG, "mSchedule Repeat Day Sub String =  " + outputString);
			Log.d(TAG, "mSchedule Repeat Day Count  = " + repeatDayCount);
			repeatView.setText(outputString);
		}

	}


	/********************** utilities **********************/


	private DeleteProfileTask deleteTask;

	private SaveProfileTask saveTask;

	/**
	 * Static, so one value is shared by every instance; written by the name watcher on each
	 * change.
	 */
	private static String currentName;

	private static final String TAG = ScheduleEditingDialogFragment.class.getSimpleName();

	/**
	 * Finds the hour and minute NumberPickers inside picker through reflection on the platform's
	 * internal R.id class. It allows hours 0 to 24 and narrows minutes to two entries shown as 00
	 * and 30. minutePickerStepped is reset first and set only once the minute picker is narrowed,
	 * which tells the OK handler whether getCurrentMinute returns an index or real minutes. Any
	 * exception is printed, and the later steps are skipped.
	 */
	private void configureTimePickers(TimePicker picker) {
		minutePickerStepped = false;
		try {
			Class<?> rClass = Class.forName("com.android.internal.R$id");
			Field timePicker = rClass.getField("timePicker");

			Field hour = rClass.getField("hour");
			Field minute = rClass.getField("minute");

			// hours picker
			NumberPicker hourPicker = (NumberPicker) picker.findViewById(hour.getInt(null));
			hourPicker.setMinValue(0);
			// Hour 24 lets 24:00 be chosen, matching the default end time.
			hourPicker.setMaxValue(24);

			// minutes picker
			NumberPicker minutePicker = (NumberPicker) picker.findViewById(minute.getInt(null));
			minutePicker.setMinValue(0);
			minutePicker.setMaxValue(1);
			minutePickerStepped = true;

			List<String> displayedValues = new ArrayList<>();
			// With stepMinutes 30 this adds "00" and "30", one label for each value from 0 to 1.
			for (int i = 0; i < 60; i += stepMinutes) {
				displayedValues.add(String.format("%02d", i));
			}
			minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));

			minutePicker
					.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

						@Override
						public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
							// keep minutes at 00 when the hour is 24
							if (newVal == 1 && picker.getCurrentHour() == 24) {
								picker.setCurrentMinute(0);
							}
						}
					});
			hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
					// Choosing hour 24 while 30 is shown resets the minute index to 0, so 24:30
					// cannot be chosen; the minute listener above does the same when the order is
					// reversed.
					if (newVal == 24 && picker.getCurrentMinute() == 1) {
						picker.setCurrentMinute(0);
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Time picker dialog with minutes in 30-minute steps
	 */
	class CustomTimePickerDialog extends TimePickerDialog {
		/**
		 * Found by reflection in onAttachedToWindow; if that fails it stays null, and onClick
		 * reports nothing.
		 */
		private TimePicker picker;
		/**
		 * Called from onClick only when both it and picker are non-null.
		 */
		private OnTimeSetListener timeSetListener;
		private String titleText;

		/**
		 * Starts at hour 0 and minute 0 in 12-hour mode with no listener; the minute picker is
		 * narrowed once the dialog is attached to its window.
		 */
		protected CustomTimePickerDialog() {
			super(null, null, 0, 0, false);
		}

		/**
		 * Same minute narrowing as configureTimePickers, applied after the dialog is attached. The
		 * picker is looked up by its internal id, and the minute listener here only logs.
		 */
		@Override
		public void onAttachedToWindow() {
			super.onAttachedToWindow();

			try {
				Class<?> rClass = Class.forName("com.android.internal.R$id");
				Field pickerField = rClass.getField("timePicker");
				picker = (TimePicker) findViewById(pickerField.getInt(null));
				Field minuteField = rClass.getField("minute");
				NumberPicker minutePicker = (NumberPicker) picker.findViewById(minuteField
						.getInt(null));
				minutePicker.setMinValue(0);
				minutePicker.setMaxValue(1);
				List<String> displayedValues = new ArrayList<>();
				for (int i = 0; i < 60; i += stepMinutes) {
					displayedValues.add(String.format("%02d", i));
				}
				minutePicker.setDisplayedValues(displayedValues.toArray(new String[displayedValues
						.size()]));
				minutePicker
						.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

							@Override
							public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
								Log.d(TAG, "minute value change = " + oldVal + "<-->" + newVal);
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * Replaces the base dialog's button handling: only the positive button acts. clearFocus
		 * commits a value typed into a picker field before it is read. The minute index is then
		 * multiplied by stepMinutes, so hour 7 with index 1 is reported as 7 and 30.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Log.d(TAG, "which is click = " + which);
			switch (which) {
			case BUTTON_POSITIVE:
				if (timeSetListener != null && picker != null) {
					picker.clearFocus();
					timeSetListener.onTimeSet(picker, picker.getCurrentHour(),
							picker.getCurrentMinute() * stepMinutes);
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onTimeChanged(TimePicker picker, int hour, int minute) {
			super.onTimeChanged(picker, hour, minute);
			// After the base handling of each change, the title is set back to titleText.
			setTitle(titleText);
		}

		/**
		 * Left empty, so the base TimePickerDialog's stop handling does not run.
		 */
		@Override
		protected void onStop() {
			// intentionally left empty
		}
	}

	/**
	 * Builds a plain AlertDialog around the layout's TimePicker; timeType 0 edits the start time
	 * and 1 the end time. On OK, the chosen time is stored in the fields, written to the views as
	 * two digits and checked by validateTimeRange. Cancel changes nothing.
	 */
	private void showTimePicker(final int timeType) {
		
	
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_schedule_timer, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		
		if (timeType == 0) {
			builder.setTitle(getActivity().getResources().getString(R.string.schedule_set_start_time));
		
		}
		else{
			builder.setTitle(getActivity().getResources().getString(R.string.schedule_set_end_time));
		}
		
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.schedule_time_picker);
		// Blocking descendant focus keeps the picker's number fields from taking keyboard focus.
		timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		timePicker.setIs24HourView(true);
		// This call sets minutePickerStepped, which the OK handler below reads to decide whether
		// to multiply the minute by stepMinutes.
		configureTimePickers(timePicker);
		
		builder.setPositiveButton(getActivity().getResources().getString(R.string.alertdialog_ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (timeType){
						
						case 0:
							startHour = timePicker.getCurrentHour();
							// When narrowed, the picker returns a minute index, not minutes: index 1
							// times stepMinutes gives 30. Otherwise it returns real minutes.
							startMinute = minutePickerStepped ? timePicker.getCurrentMinute()
									* stepMinutes : timePicker.getCurrentMinute();

							
							Log.d(TAG, "picker hour = " + startHour);
							Log.d(TAG, "picker minute = " + startMinute);
							// Values under 10 get a leading zero, so hour 7 shows as 07 and minute
							// 0 as 00. validateTimeRange compares against this same two-digit
							// form.
							if (startHour < 10) {
								startHourView.setText("0"
										+ String.valueOf(startHour));
							} else {
								startHourView.setText(String.valueOf(startHour));
							}

							if (startMinute < 10) {
								startMinuteView.setText("0"
										+ String.valueOf(startMinute));
							} else {
								startMinuteView.setText(String
										.valueOf(startMinute));
							}
							
							validateTimeRange();
							
							break;
							
						case 1:
							endHour = timePicker.getCurrentHour();
							endMinute = minutePickerStepped ? timePicker.getCurrentMinute()
									* stepMinutes : timePicker.getCurrentMinute();

							Log.d(TAG, "picker hour = " + endHour);
							Log.d(TAG, "picker minute = " + endMinute);

							if (endHour < 10) {
								endHourView.setText("0"
										+ String.valueOf(endHour));
							} else {
								endHourView.setText(String.valueOf(endHour));
							}

							if (endMinute < 10) {
								endMinuteView.setText("0"
										+ String.valueOf(endMinute));
							} else {
								endMinuteView
										.setText(String.valueOf(endMinute));
							}
							
							validateTimeRange();
							
							break;
							
						default:
							break;
							
						}
					}

					
				});
		builder.setNegativeButton(getActivity().getResources().getString(R.string.alertdialog_cancel), 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
		
					}
				});
		builder.show();
	}

	/**
	 * Task to load current profile
	 */
	class LoadProfileTask extends AsyncTask<String, Void, Boolean> {


		@Override
		protected Boolean doInBackground(String... params) {
			return loadProfile(params);
		}

		/**
		 * Runs off the main thread and only copies the profile's getters into fields. It returns
		 * null, which applyProfile receives and passes on to the base onPostExecute.
		 */
		protected Boolean loadProfile(String... params) {
			profileName = profile.getProfileName();
			startHourText = profile.getSchedulingTimeStartHour();
			startMinuteText = profile.getSchedulingTimeStartMin();
			endHourText = profile.getSchedulingTimeStopHour();
			endMinuteText = profile.getSchedulingTimeStopMin();
			scheduleDays = profile.getSchedulingDays();
			statusText = profile.getStatus();
			macText = profile.getMAC();

			
			return null;

		}
	

		@Override
		protected void onPostExecute(Boolean result) {
			applyProfile(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Marks the form busy and not cancelable until applyProfile finishes, and zeroes
			// repeatDayCount so that applyProfile's count starts from nothing.
			AppState.isBusy = true;
			getDialog().setCancelable(false);
			repeatDayCount = 0;
		}

		/**
		 * Runs on the main thread and fills every control from the loaded strings, then releases
		 * the busy flag and cancelability.
		 */
		protected void applyProfile(Boolean result) {
			super.onPostExecute(result);

			repeatDayNames = new ArrayList<String>();
			repeatDayNames.clear();
			repeatDayBuilder = new StringBuilder();

			// This setText runs the name watcher, so a loaded name with a rejected character is
			// cut down and flagged just as typed input would be.
			nameEditor.setText(profileName);
			// statusText "1", compared ignoring case, turns the switch on; any other value turns
			// it off.
			if(statusText.equalsIgnoreCase("1")){
			enableSwitch.setBackgroundResource(R.drawable.switch_on);
			enableSwitch.setChecked(true);
			}
			else{
				enableSwitch.setBackgroundResource(R.drawable.switch_off);
				enableSwitch.setChecked(false);
			}
			

			startHourView.setText(startHourText);
			startMinuteView.setText(startMinuteText);

			endHourView.setText(endHourText);
			endMinuteView.setText(endMinuteText);
			// Both end texts must be plain integers; otherwise parseInt throws
			// NumberFormatException here on the main thread.
			endHour = Integer.parseInt(endHourText);
			endMinute = Integer.parseInt(endMinuteText);

			repeatView.setText(scheduleDays);

			// Matching uses the English abbreviations Sun to Sat in the stored string, whatever
			// the UI language. Each day takes exactly one of its two branches, so the list ends
			// with seven entries in order.
			if (scheduleDays.contains("Sun")) {
				sunSelector.setBackgroundResource(R.drawable.circle_selected);
				sunSelector.setTag(1);
				repeatDayNames.add(0, sunName);
				repeatDayCount++;
			}
			if (!scheduleDays.contains("Sun")) {
				sunSelector.setBackgroundResource(0);
				sunSelector.setTag(0);
				repeatDayNames.add(0, "");
			}
			if (scheduleDays.contains("Mon")) {
				monSelector.setBackgroundResource(R.drawable.circle_selected);
				monSelector.setTag(1);
				repeatDayNames.add(1, monName);
				repeatDayCount++;
			}
			if (!scheduleDays.contains("Mon")) {
				monSelector.setBackgroundResource(0);
				monSelector.setTag(0);
				repeatDayNames.add(1, "");
			}
			if (scheduleDays.contains("Tue")) {
				tueSelector.setBackgroundResource(R.drawable.circle_selected);
				tueSelector.setTag(1);
				repeatDayNames.add(2, tueName);
				repeatDayCount++;
			}
			if (!scheduleDays.contains("Tue")) {
				tueSelector.setBackgroundResource(0);
				tueSelector.setTag(0);
				repeatDayNames.add(2, "");
			}
			if (scheduleDays.contains("Wed")) {
				wedSelector.setBackgroundResource(R.drawable.circle_selected);
				wedSelector.setTag(1);
				repeatDayNames.add(3, wedName);
				repeatDayCount++;
			}
			if (!scheduleDays.contains("Wed")) {
				wedSelector.setBackgroundResource(0);
				wedSelector.setTag(0);
				repeatDayNames.add(3, "");
			}
			if (scheduleDays.contains("Thu")) {
				thuSelector.setBackgroundResource(R.drawable.circle_selected);
				thuSelector.setTag(1);
				repeatDayNames.add(4, thuName);
				repeatDayCount++;
			}
			if (!scheduleDays.contains("Thu")) {
				thuSelector.setBackgroundResource(0);
				thuSelector.setTag(0);
				repeatDayNames.add(4, "");
			}
			if (scheduleDays.contains("Fri")) {
				friSelector.setBackgroundResource(R.drawable.circle_selected);
				friSelector.setTag(1);
				repeatDayNames.add(5, friName);
				repeatDayCount++;
			}
			if (!scheduleDays.contains("Fri")) {
				friSelector.setBackgroundResource(0);
				friSelector.setTag(0);
				repeatDayNames.add(5, "");
			}
			if (scheduleDays.contains("Sat")) {
				satSelector.setBackgroundResource(R.drawable.circle_selected);
				satSelector.setTag(1);
				repeatDayNames.add(6, satName);
				repeatDayCount++;
			}
			if (!scheduleDays.contains("Sat")) {
				satSelector.setBackgroundResource(0);
				satSelector.setTag(0);
				repeatDayNames.add(6, "");
			}

			// Building Strings
			for (int i = 0; i < repeatDayNames.size(); i++) {
				if (repeatDayNames.get(i).length() > 0) {
					repeatDayBuilder.append(repeatDayNames.get(i)).append(",");
				} 

			}
			// Drops the comma after the last name.
			String outputString = repeatDayBuilder.substring(0,
					repeatDayBuilder.length() - 1);
			Log.d(TAG, "mSchedule Repeat Day Sub String =  " + outputString);
			Log.d(TAG, "mSchedule Repeat Day Count  = " + repeatDayCount);
			repeatView.setText(outputString);

			// Focus moves to hiddenFocusEdit, whose listener resets the name field's styling after
			// the setText above.
			hiddenFocusEdit.setEnabled(true);
			hiddenFocusEdit.requestFocus();
			hiddenFocusEdit.setEnabled(false);
			AppState.isBusy = false;
			getDialog().setCancelable(true);

		}

	}

	/**
	 * Task to save updated profile
	 */
	class SaveProfileTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * These fields shadow the fragment's fields of the same names. onPreExecute fills them
		 * from the views on the main thread, so doInBackground does not touch any view.
		 */
		String profileName;
		String startHour;
		String startMinute;
		String endHour;
		String endMinute;
		String days;
		String status;

		ArrayList<ParentalControlProfile> profiles = new ArrayList<ParentalControlProfile>();
		/**
		 * New profile built for this save; the fragment's edited profile is reached as
		 * ScheduleEditingDialogFragment.this.profile.
		 */
		ParentalControlProfile profile = new ParentalControlProfile();

		@Override
		protected Boolean doInBackground(String... params) {
			return saveProfile(params);
		}

		/**
		 * Returns false without sending when profileController is null. Otherwise it fills the new
		 * profile, copies the MAC from deviceProfile and the ID from the edited profile, queues it
		 * as a modify rule and calls sendData.
		 */
		protected Boolean saveProfile(String... params) {
			Boolean result = false;
			if (profileController != null) {
				profile.setProfileName(profileName);
				profile.setSchedulingTimeStartHour(startHour);
				profile.setSchedulingTimeStartMin(startMinute);
				profile.setSchedulingTimeStopHour(endHour);
				profile.setSchedulingTimeStopMin(endMinute);
				profile.setSchedulingDays(days);
				profile.setMAC(deviceProfile.getMAC());
			   profile.setStatus(status);
			   profile.setID(ScheduleEditingDialogFragment.this.profile.getID());

				Log.d(TAG,"edit pcp name = " +  profile.getProfileName());
				Log.d(TAG,"edit pcp bh = " + profile.getSchedulingTimeStartHour());
				Log.d(TAG,"edit pcp bm = " + profile.getSchedulingTimeStopMin());
				Log.d(TAG,"edit pcp eh = " + profile.getSchedulingTimeStopHour());
				Log.d(TAG,"edit pcp em = " +profile.getSchedulingTimeStopMin());
				Log.d(TAG,"edit pcp days = " + profile.getSchedulingDays());
				Log.d(TAG,"edit pcp mac = " + profile.getMAC());
				Log.d(TAG,"edit pcp enable = " + profile.getStatus());
				Log.d(TAG,"edit pcp id = " + profile.getID());
			   
			   
			   
		   	   // The manager receives a list holding this single profile.
		   	   profiles.add(profile);
		   	   profileController.getSpeedTestManager().addModifyParentalControlRule(profiles);
			   profileController.sendData();

			   result = true;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onSaveComplete(result);
		}

		@Override
		protected void onPreExecute() {
			// Locks the form and moves focus off the name, then takes a snapshot of the view text.
			// Times are sent as the two-digit strings shown, such as "08" and "30", and days as
			// the comma-joined text after the mapping below.
			super.onPreExecute();
			hiddenFocusEdit.setEnabled(true);
			hiddenFocusEdit.requestFocus();
			hiddenFocusEdit.setEnabled(false);
			inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);

			AppState.isBusy = true;
			getDialog().setCancelable(false);
			doneButton.setEnabled(false);
			doneButton.setImageResource(R.drawable.icon_done_disable);
			nameEditor.setEnabled(false);
			startTimeLayout.setEnabled(false);
			endTimeLayout.setEnabled(false);
			deleteButton.setEnabled(false);
			progressBar.setVisibility(View.VISIBLE);
			
			profileName = nameEditor.getText().toString();
			startHour = startHourView.getText().toString();
			startMinute = startMinuteView.getText().toString();
			endHour = endHourView.getText().toString();
			endMinute = endMinuteView.getText().toString();
			// Each day below has its own if/else-if chain, so at most one alias per day is
			// replaced, and the chains run Sunday to Saturday, each working on the previous
			// chain's output. Example: "Lun,Mer" becomes "Mon,Mer" in the Monday chain and
			// "Mon,Wed" in the Wednesday chain.
			days = repeatView.getText().toString();
			
			// map localized day names back to English abbreviations
			if(days.contains("Dim")) 
			{
				days = days.replace("Dim", "Sun");
			}
			else if (days.contains("週日"))
			{
				days = days.replace("週日", "Sun");
			}
			else if (days.contains("So"))
			{
				days = days.replace("So", "Sun");
			}
			else if (days.contains("dom"))
			{
				days = days.replace("dom", "Sun");
			}
			else if (days.contains("dom"))
			{
				days = days.replace("dom", "Sun");
			}
			
			if(days.contains("Lun")) 
			{
				days = days.replace("Lun", "Mon");
			}
			else if (days.contains("週一"))
			{
				days = days.replace("週一", "Mon");
			}
			else if (days.matches(".*\\bMo\\b.*"))
			{
				// The \b word boundaries keep "Mo" from matching inside "Mon", since "n" is a word
				// char; only a standalone "Mo" is expanded, so "Mo,Fr" becomes "Mon,Fr".
				days = days.replaceAll("\\bMo\\b", "Mon");
			}
			else if (days.contains("lun"))
			{
				days = days.replace("lun", "Mon");
			}
			else if (days.contains("lun"))
			{
				days = days.replace("lun", "Mon");
			}
			
			if(days.contains("Mar"))
			{
				days = days.replace("Mar", "Tue");
			}
			else if (days.contains("週二"))
			{
				days = days.replace("週二", "Tue");
			}
			
			else if (days.contains("Di"))
			{
				days = days.replace("Di", "Tue");
			}
			
			else if (days.contains("mar"))
			{
				days = days.replace("mar", "Tue");
			}
			
			else if (days.contains("mar"))
			{
				days = days.replace("mar", "Tue");
			}
			
			if(days.contains("Mer"))
			{
				days = days.replace("Mer", "Wed");
			}
			else if (days.contains("週三"))
			{
				days = days.replace("週三", "Wed");
			}
			
			else if (days.contains("Mi"))
			{
				days = days.replace("Mi", "Wed");
			}
			
			else if (days.contains("mié"))
			{
				days = days.replace("mié", "Wed");
			}
			
			else if (days.contains("mer"))
			{
				days = days.replace("mer", "Wed");
			}
			
			if(days.contains("Jeu"))
			{
				days = days.replace("Jeu", "Thu");
			}
			else if (days.contains("週四"))
			{
				days = days.replace("週四", "Thu");
			}
			
			else if (days.contains("Do"))
			{
				days = days.replace("Do", "Thu");
			}
			
			else if (days.contains("jue"))
			{
				days = days.replace("jue", "Thu");
			}
			
			else if (days.contains("gio"))
			{
				days = days.replace("gio", "Thu");
			}
			
			if(days.contains("Ven"))
			{
				days = days.replace("Ven", "Fri");
			}
			else if (days.contains("週五"))
			{
				days = days.replace("週五", "Fri");
			}
			
			else if (days.matches(".*\\bFr\\b.*"))
			{
				// Same word-boundary rule as for Mo, so an existing "Fri" is left alone.
				days = days.replaceAll("\\bFr\\b", "Fri");
			}
			
			else if (days.contains("vie"))
			{
				days = days.replace("vie", "Fri");
			}
			
			else if (days.contains("ven"))
			{
				days = days.replace("ven", "Fri");
			}
			
			if(days.contains("Sam"))
			{
				days = days.replace("Sam", "Sat");
			}
			else if (days.contains("週六"))
			{
				days = days.replace("週六", "Sat");
			}
			
			
			else if (days.endsWith("Sa"))
			{
				// "Sa" is handled only at the end of the string, where Saturday falls in
				// Sunday-to-Saturday order: "Mo,Sa" becomes "Mon,Sa" in the Monday chain and then
				// "Mon,Sat" here. An existing "Sat" does not end in "Sa", so it is not expanded
				// again.
				days = days.substring(0, days.length() - 2) + "Sat";
			}
			
			else if (days.contains("sáb"))
			{
				days = days.replace("sáb", "Sat");
			}
			
			else if (days.contains("sab"))
			{
				days = days.replace("sab", "Sat");
			}
			// The checked switch is sent as "1" and the unchecked one as "0", the same values
			// applyProfile reads back.
			if (enableSwitch.isChecked()) {
				status = "1";
			} else {
				status = "0";
			}

		}

		/**
		 * Runs on the main thread after the background step, whether it returned true or false. It
		 * unlocks the form, closes the dialog, clears the busy flag and passes the device data to
		 * the host.
		 */
		protected void onSaveComplete(Boolean result) {
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
			getDialog().setCancelable(true);
			doneButton.setEnabled(true);
			doneButton.setImageResource(R.drawable.icon_done);
			nameEditor.setEnabled(true);
			startTimeLayout.setEnabled(true);
			endTimeLayout.setEnabled(true);
			deleteButton.setEnabled(true);
			
			if(getDialog()!=null)
				getDialog().dismiss();

			AppState.isBusy = false;
			callback.updateDevice(deviceProfile, devicePosition, deviceList);

		}

	}

	/**
	 * Task to delete profile
	 */
	class DeleteProfileTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Shadow the fragment's fields like SaveProfileTask's, but are filled from the originally
		 * loaded profile, so edits made in the form are not part of the remove rule.
		 */
		String profileName;
		String startHour;
		String startMinute;
		String endHour;
		String endMinute;
		String days;
		String status;

		ArrayList<ParentalControlProfile> profiles = new ArrayList<ParentalControlProfile>();
		ParentalControlProfile profile = new ParentalControlProfile();

		@Override
		protected Boolean doInBackground(String... params) {
			return deleteProfile(params);
		}

		/**
		 * Returns false without sending when profileController is null. Otherwise it sends the
		 * original profile, with deviceProfile's MAC and the same ID, as a remove rule.
		 */
		protected Boolean deleteProfile(String... params) {
			Boolean result = false;
			if (profileController != null) {
				profile.setProfileName(profileName);
				profile.setSchedulingTimeStartHour(startHour);
				profile.setSchedulingTimeStartMin(startMinute);
				profile.setSchedulingTimeStopHour(endHour);
				profile.setSchedulingTimeStopMin(endMinute);
				profile.setSchedulingDays(days);
				profile.setMAC(deviceProfile.getMAC());
			   profile.setStatus(status);
			   profile.setID(ScheduleEditingDialogFragment.this.profile.getID());

				Log.d(TAG,"delete pcp name = " + profile.getProfileName());
				Log.d(TAG,"delete pcp bh = " + profile.getSchedulingTimeStartHour());
				Log.d(TAG,"delete pcp bm = " + profile.getSchedulingTimeStopMin());
				Log.d(TAG,"delete pcp eh = " + profile.getSchedulingTimeStopHour());
				Log.d(TAG,"delete pcp em = " + profile.getSchedulingTimeStopMin());
				Log.d(TAG,"delete pcp days = " + profile.getSchedulingDays());
				Log.d(TAG,"delete pcp mac = " + profile.getMAC());
				Log.d(TAG,"delete pcp enable = " + profile.getStatus());
				Log.d(TAG,"delete pcp id = " + profile.getID());

			
			   
		   	   profiles.add(profile);
			   profileController.getSpeedTestManager().addEliminateParentalControlRule(profiles);
			   profileController.sendData();
			   
			   // The background thread then waits 3000 ms before the task completes. An interrupt,
			   // such as one from cancel(true), ends the wait early and is printed, and the method
			   // still returns true.
			   try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}

			   result = true;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onDeleteComplete(result);
		}

		@Override
		protected void onPreExecute() {
			// Locks the form, including the enable switch, which the save task leaves enabled, and
			// reads the values to remove from the loaded profile rather than from the views.
			super.onPreExecute();
			hiddenFocusEdit.setEnabled(true);
			hiddenFocusEdit.requestFocus();
			hiddenFocusEdit.setEnabled(false);
			inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
			AppState.isBusy = true;
			getDialog().setCancelable(false);
			nameEditor.setEnabled(false);
			deleteButton.setEnabled(false);
			enableSwitch.setEnabled(false);
			doneButton.setEnabled(false);
			doneButton.setImageResource(R.drawable.icon_done_disable);
			startTimeLayout.setEnabled(false);
			endTimeLayout.setEnabled(false);
			progressBar.setVisibility(View.VISIBLE);

			profileName = ScheduleEditingDialogFragment.this.profile.getProfileName();
			startHour = ScheduleEditingDialogFragment.this.profile.getSchedulingTimeStartHour();
			startMinute = ScheduleEditingDialogFragment.this.profile.getSchedulingTimeStartMin();
			endHour = ScheduleEditingDialogFragment.this.profile.getSchedulingTimeStopHour();
			endMinute = ScheduleEditingDialogFragment.this.profile.getSchedulingTimeStopMin();
			days = ScheduleEditingDialogFragment.this.profile.getSchedulingDays();
			status = ScheduleEditingDialogFragment.this.profile.getStatus();
		}

		/**
		 * Unlocks every control locked in onPreExecute, clears the busy flag and closes the
		 * dialog. It then reports the device to the host whether the result was true or false.
		 */
		protected void onDeleteComplete(Boolean result) {
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
			getDialog().setCancelable(true);
			nameEditor.setEnabled(true);
			deleteButton.setEnabled(true);
			enableSwitch.setEnabled(true);
			doneButton.setEnabled(true);
			doneButton.setImageResource(R.drawable.icon_done);
			startTimeLayout.setEnabled(true);
			endTimeLayout.setEnabled(true);
			AppState.isBusy = false;
			
			if(getDialog()!=null)
				getDialog().dismiss();
			
			callback.updateDevice(deviceProfile, devicePosition, deviceList);

		}

	}

	
}

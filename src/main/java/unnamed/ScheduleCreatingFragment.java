/*
 * Lets the user build one schedule rule for a device and send it: a name, an on/off switch, start
 * and end times in half-hour steps, and the days it repeats on. onAttach picks the device manager
 * and toolbar. onCreateView reads the device from the arguments, wires the widgets, and starts
 * ProfileLoadTask. Each time or name edit re-checks the input through updateDoneState and
 * setNameStatus, which share the invalidTime and hasNameError flags to decide whether the done
 * menu item is enabled. Tapping done runs ProfileSaveTask, which copies the shown text into a
 * ParentalControlProfile, hands it to the manager and calls the activity's updateDevice.
 * AppState.isFirstRun is true while either task runs, and the toolbar ignores clicks during that
 * time.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.Button;
import android.widget.EditText;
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
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment of schedule creating task
 */
public class ScheduleCreatingFragment extends Fragment {
	
	private static final String TAG = ScheduleCreatingFragment.class
			.getSimpleName();

	/**
	 * layout -- schedule creating task layout
	 */
	/** <invisible_edittext> - Edittext which is invisible to user for keyboard controlling */
	private EditText invisibleEditText;
	/** <schedule_creating_loading_progressbar> - loading view of schedule creating task */
	private ProgressBar loadingBar;
	/** <schedule_name> - schedule rule name title */
	private TextView nameTitle;
	/** <schedule_name_editor> - text editor for user to fill in schedule rule name */
	private EditText nameEditor;
	/** <schedule_name_editor_error> - error message string when fill in schedule rule name */
	private TextView nameError;
	/** <schedule_name_editor_hint> - hint string when fill in schedule rule name */
	private TextView nameHint;
	/** <schedule_enable_switch> - switch enables schedule rule or not*/
	private Switch enableSwitch;
	/** <schedule_time_layout> - schedule rule time setting layout */
	private LinearLayout startTimeLayout, endTimeLayout;
	/** <start_hour_text> <start_minute_text>- start hour:minute schedule rule begins */
	private TextView startHourText, startMinuteText;
	/** <end_hour_text> <end_minute_text>- end hour:minute schedule rule stops */
	private TextView endHourText, endMinuteText;
	/** <schedule_repeat> - schedule rule repeat time */
	private TextView repeatText;
	/** <sun_selection> <mon_selection> <tue_selection> <wed_selection> <thu_selection> <fri_selection> <sat_selection>
	 * - days user selects for schedule rule repeat */
	private ImageView sunSelection, monSelection, tueSelection, wedSelection, thuSelection, friSelection, satSelection;
	/** <schedule_delete> - delete button to delete schedule rule */
	private Button deleteButton;

	/**
	 * internal variables settings
	 */
	private Toolbar toolbar;
	/**
	 * Assigned in onCreateOptionsMenu, which can run after the view listeners are wired, so every
	 * use first checks it for null.
	 */
	private MenuItem doneItem;
	/**
	 * Fetched in onAttach and used to hide the soft keyboard against the toolbar's window token.
	 */
	private InputMethodManager inputMethods;
	private Activity activity;
	private Bundle arguments;
	/**
	 * The attaching activity, cast in onAttach; a ClassCastException follows if it does not
	 * implement DeviceProfileListener. It receives updateDevice on close, back and after a save.
	 */
	private DeviceProfileListener callback;
	/**
	 * Taken from PhoneMainActivity or MainActivity depending on AppState.isConfigured. Both tasks
	 * do nothing and report false when it is null.
	 */
	private ControllerRegistry deviceManager;
	/**
	 * Created in onAttach with the manager, started in onResume and stopped in onPause.
	 */
	private QueryScheduler scheduleRefresher;
	/**
	 * Replaced in onCreateView by the "device_profile" argument; its MAC is written into the saved
	 * rule and it is passed back through updateDevice.
	 */
	private EndDeviceProfile deviceProfile = new EndDeviceProfile();
	private ArrayList<EndDeviceProfile> deviceList = new ArrayList<EndDeviceProfile>();
	/**
	 * Read from the arguments; devicePosition goes back unchanged through updateDevice.
	 */
	private int devicePosition, deviceType;

	/**
	 * Variables for schedule rule name
	 */
	private RegexFilter inputValidator;
	/**
	 * Static, so it is shared by every instance of this fragment; it holds the editor text as of
	 * the last onTextChanged.
	 */
	private static String currentName;
	/**
	 * Set only by setNameStatus; the custom-time branch of updateDoneState enables done only while
	 * this is false.
	 */
	private boolean hasNameError = false;

	/**
	 * Time Pick Dialog settings
	 */
	private int startHour, startMinute, endHour, endMinute, minuteStep = 30;
	/**
	 * The invalid-time dialog, kept in a field so its OK button and onDestroy can dismiss it.
	 */
	private AlertDialog dialog;
	/**
	 * Rebuilt on every showInvalidTimeDialog call.
	 */
	private AlertDialog.Builder dialogBuilder;
	CustomTimePickerDialog startTimeDialog, endTimeDialog;
	/** whether the schedule time is invalid */
	private boolean invalidTime;

	/**
	 * Variables for schedule days accumulation
	 */
	private StringBuilder repeatBuilder;
	/**
	 * Starts with English names, but updateRepeatText clears it and refills indexes 0 to 6, Sunday
	 * first, with localized names or "" for unselected days.
	 */
	private ArrayList<String> dayNames = new ArrayList<String>() {
		{
			add("Sun");
			add("Mon");
			add("Tue");
			add("Wed");
			add("Thu");
			add("Fri");
			add("Sat");
		}
	};
	/**
	 * Starts at 7 because onCreateView marks all seven days selected; the day handlers keep it at
	 * 1 or more.
	 */
	private int repeatDayCount = 7;

	/** Shows the time picker dialog for the start (0) or end (1) time */
	private void showTimePicker(final int timeType) {
		// A fresh layout is inflated on each call, so the picker is not preset from the current
		// startHour or endHour values.
		final View dateTimeLayout = LayoutInflater.from(activity).inflate(
				R.layout.dialog_schedule_timer, null);
		// This local builder shadows the dialog field, so onDestroy never dismisses the time
		// dialog itself.
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setView(dateTimeLayout);

		if (timeType == 0) {
			dialog.setTitle(activity.getResources().getString(
					R.string.schedule_set_start_time));
		} else {
			dialog.setTitle(activity.getResources().getString(
					R.string.schedule_set_end_time));
		}

		final TimePicker timePicker = (TimePicker) dateTimeLayout
				.findViewById(R.id.schedule_time_picker);
		// Blocks focus for the inner number fields, so values change only by scrolling and no
		// keyboard opens inside the dialog.
		timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		timePicker.setIs24HourView(true);
		// After this call the minute picker holds an index, 0 or 1, instead of a minute. If the
		// reflection fails, minuteStep becomes 1 and the multiplication below keeps the raw
		// minute.
		setupMinutePicker(timePicker);

		dialog.setPositiveButton(activity.getResources().getString(
				R.string.alertdialog_ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch(timeType) {
				case 0:
					startHour = timePicker.getCurrentHour();
					// The picker minute is normally an index of 0 or 1, so index 1 times
					// minuteStep 30 gives 30 minutes.
					startMinute = timePicker.getCurrentMinute() * minuteStep;

					Log.d(TAG, "picker hour = " + startHour);
					Log.d(TAG, "picker minute = " + startMinute);

					// Pads to two digits, e.g. 9 becomes "09". updateDoneState compares these
					// strings with "00" and "24", so the padding matters.
					if (startHour < 10) {
						startHourText.setText("0" + String.valueOf(startHour));
					} else {
						startHourText.setText(String.valueOf(startHour));
					}

					// With half-hour steps the minute is 0 or 30, giving "00" or "30".
					if (startMinute < 10) {
						startMinuteText.setText("0"
								+ String.valueOf(startMinute));
					} else {
						startMinuteText.setText(String.valueOf(startMinute));
					}

					// Re-checks the whole time range after each change, which may open the
					// invalid-time dialog.
					updateDoneState();
					break;
				case 1:
					// Same conversion as the start case, e.g. hour 17 with index 1 gives 17:30.
					endHour = timePicker.getCurrentHour();
					endMinute = timePicker.getCurrentMinute() * minuteStep;

					Log.d(TAG, "picker hour = " + endHour);
					Log.d(TAG, "picker minute = " + endMinute);
					
					if (endHour < 10) {
						endHourText.setText("0" + String.valueOf(endHour));
					} else {
						endHourText.setText(String.valueOf(endHour));
					}

					if (endMinute < 10) {
						endMinuteText.setText("0" + String.valueOf(endMinute));
					} else {
						endMinuteText.setText(String.valueOf(endMinute));
					}

					// Re-checks the range for the new end time, as in the start case.
					updateDoneState();
					break;
				}
			}
		});

		dialog.setNegativeButton(activity.getResources().getString(
				R.string.alertdialog_cancel), new DialogInterface.OnClickListener() {

			// Cancel leaves the fields and the text unchanged.
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		dialog.show();
	}

	/** Limits the hour picker to 0-24 and the minute picker to 00/30 */
	private void setupMinutePicker(final TimePicker timePicker) {
		// Looks up the platform's internal view ids by reflection. Any failure, such as a missing
		// class or field, a cast error, or a null view, ends in the catch.
		Class<?> classForid = null;
		try {
			classForid = Class.forName("com.android.internal.R$id");
			// The result is not kept; the call only throws NoSuchFieldException when the id is
			// absent, which sends control to the fallback.
			classForid.getField("timePicker");
			Field hourIdField = classForid.getField("hour");
			Field minuteIdField = classForid.getField("minute");

			NumberPicker hourPicker = (NumberPicker) timePicker
					.findViewById(hourIdField.getInt(null));
			// The hour range goes up to 24 so the default 24:00 end time can be picked.
			hourPicker.setMinValue(0);
			hourPicker.setMaxValue(24);

			NumberPicker minutePicker = (NumberPicker) timePicker
					.findViewById(minuteIdField.getInt(null));
			// Two values only: index 0 and index 1, labelled by the displayed values below.
			minutePicker.setMinValue(0);
			minutePicker.setMaxValue(1);
			List<String> displayedValue = new ArrayList<String>();
			// Builds the labels "00" and "30" (i = 0, then 30); the array must cover both values
			// in the range 0 to 1.
			for (int i = 0; i < 60; i += 30) {
				displayedValue.add(String.format("%02d", i));
			}
			minutePicker.setDisplayedValues(displayedValue.toArray(new String[0]));
			minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					// Keeps 24:30 from being chosen: moving to index 1 while the hour is 24 resets
					// the minute to index 0.
					if (newVal == 1 && timePicker.getCurrentHour() == 24) {
						timePicker.setCurrentMinute(0);
					}
				}
			});

			hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					// The same guard from the hour side: moving the hour to 24 while the minute is
					// at index 1 resets it to 0.
					if (newVal == 24 && timePicker.getCurrentMinute() == 1) {
						timePicker.setCurrentMinute(0);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// Fallback when the internal pickers can't be reached: the picker keeps normal minutes
			// and the factor 1 uses them as they are, e.g. 45 stays 45.
			minuteStep = 1;
		}
	}

	/**
	 * set context of schedule creating name status
	 * 
	 * @param handleResult
	 *            the state of schedule creating name. true - correct; false -
	 *            incorrect
	 * @param messageString
	 *            string to show user warns or messages
	 */
	private void setNameStatus(boolean handleResult, String messageString) {
		// A valid name clears the error, but done is enabled only if no invalid time is pending.
		if (handleResult == true) { // correct
			hasNameError = false;
			if(invalidTime) {
				if (doneItem != null) {
					doneItem.setEnabled(false);
					doneItem.setIcon(R.drawable.icon_done_disable);
				}
			} else {
				if (doneItem != null) {
					doneItem.setEnabled(true);
					doneItem.setIcon(R.drawable.icon_done);
				}
			}
			// Valid styling: title, hint and error share one colour, and the editor gets the pass
			// background.
			nameTitle.setTextColor(activity.getResources().getColor(
					R.color.color_19ffff));
			nameHint.setTextColor(activity.getResources().getColor(
					R.color.color_19ffff));
			nameError.setTextColor(activity.getResources().getColor(
					R.color.color_19ffff));
			nameError.setText(messageString);
			nameEditor.setBackgroundResource(R.drawable.shadow_pass);
		} else {
			// An invalid name always disables done, whatever the time state.
			if (doneItem != null) {
				doneItem.setEnabled(false);
				doneItem.setIcon(R.drawable.icon_done_disable);
			}
			hasNameError = true;
			nameTitle.setTextColor(activity.getResources().getColor(
					R.color.color_bdbdbd));
			nameHint.setTextColor(activity.getResources().getColor(
					R.color.color_fc942c));
			nameError.setTextColor(activity.getResources().getColor(
					R.color.color_fc942c));
			nameError.setText(messageString);
			nameEditor.setBackgroundResource(R.drawable.shadow_error);
		}
	}

	/**
	 * Update time set done button or not
	 */
	private void updateDoneState() {
		// The default full-day range 00:00 to 24:00 is accepted on the shown strings alone; done
		// then depends only on whether the name editor has any text.
		if (startHourText.getText().toString().equals("00")
				&& startMinuteText.getText().toString().equals("00")
				&& endHourText.getText().toString().equals("24")
				&& endMinuteText.getText().toString().equals("00")) {

			invalidTime = false;
			if (nameEditor.getText().length() > 0) {
				if (doneItem != null) {
					doneItem.setEnabled(true);
					doneItem.setIcon(R.drawable.icon_done);
				}
			} else {
				if (doneItem != null) {
					doneItem.setEnabled(false);
					doneItem.setIcon(R.drawable.icon_done_disable);
				}
			}
		} else {
			// Other ranges are checked on the int fields. For example, 10:30 to 08:00 fails here
			// because 10 >= 8 and 30 >= 0.
			if (Integer.valueOf(startHour) >= Integer.valueOf(endHour)
					&& Integer.valueOf(startMinute) >= Integer.valueOf(endMinute)) {
				showInvalidTimeDialog();
			} else if (Integer.valueOf(startHour) == Integer.valueOf(endHour) && 
					Integer.valueOf(startMinute) == Integer.valueOf(endMinute)) {
				showInvalidTimeDialog();
			} else if (Integer.valueOf(startHour) >= Integer.valueOf(endHour) && 
					Integer.valueOf(endHour) == Integer.valueOf("0") && Integer.valueOf(startHour) != Integer.valueOf("0")) {
				showInvalidTimeDialog();
			} else if (Integer.valueOf(startHour) > Integer.valueOf(endHour)) {
				showInvalidTimeDialog();
			}else {
				// A range such as 08:00 to 17:30 passes all the checks, clears invalidTime, and
				// enables done unless the name has an error.
				invalidTime = false;
				if (!hasNameError) {
					if (doneItem != null) {
						doneItem.setEnabled(true);
						doneItem.setIcon(R.drawable.icon_done);
					}
				}
			}
			Log.d(TAG, "incorrect schedule time = " + invalidTime);
		}
	}

	private void showInvalidTimeDialog() {
		// The whole build is guarded; on failure the trace is printed and the done state is left
		// as it was.
		try {
			dialogBuilder = new AlertDialog.Builder(activity);
			// Not cancelable, so the only way out is OK, which is also the only place in this file
			// that sets invalidTime to true.
			dialogBuilder.setCancelable(false);

			LayoutInflater inflater = activity.getLayoutInflater();
			View dialogView = inflater.inflate(
					R.layout.alertdialog_schedule_invalid, null);

			TextView descriptionText = (TextView) dialogView
					.findViewById(R.id.description);

			TextView ok = (TextView) dialogView.findViewById(R.id.ok);
			ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Done stays disabled until a later time change passes updateDoneState or a
					// valid name edit runs setNameStatus.
					if (doneItem != null) {
						doneItem.setEnabled(false);
						doneItem.setIcon(R.drawable.icon_done_disable);
					}
					invalidTime = true;
					dialog.dismiss();
					AppState.hideSystemUi();
				}
			});

			dialogBuilder.setView(dialogView);
			// Stored in the field so onDestroy can dismiss it if it is still showing.
			dialog = dialogBuilder.create();
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Shows the selected repeat days as a comma-separated list */
	private void updateRepeatText() {
		// Rebuilt from the tags on each call rather than edited step by step.
		repeatBuilder = new StringBuilder();
		// After the clear, each add(i, ...) lands at the end because the list size equals i at
		// that point; this holds as long as every tag is 0 or 1, as the handlers in this file set
		// them.
		dayNames.clear();
		// setTag(int) boxes to Integer, so equals(1) compares the boxed values.
		if (sunSelection.getTag().equals(1)) {
			dayNames.add(0, activity.getResources().getString(R.string.schedule_sun_low));
		} else if (sunSelection.getTag().equals(0)){
			dayNames.add(0, "");
		}
		if (monSelection.getTag().equals(1)) {
			dayNames.add(1, activity.getResources().getString(R.string.schedule_mon_low));
		} else if (monSelection.getTag().equals(0)){
			dayNames.add(1, "");
		}
		if (tueSelection.getTag().equals(1)) {
			dayNames.add(2, activity.getResources().getString(R.string.schedule_tue_low));
		} else if (tueSelection.getTag().equals(0)){
			dayNames.add(2, "");
		}
		if (wedSelection.getTag().equals(1)) {
			dayNames.add(3, activity.getResources().getString(R.string.schedule_wed_low));
		} else if (wedSelection.getTag().equals(0)){
			dayNames.add(3, "");
		}
		if (thuSelection.getTag().equals(1)) {
			dayNames.add(4, activity.getResources().getString(R.string.schedule_thu_low));
		} else if (thuSelection.getTag().equals(0)){
			dayNames.add(4, "");
		}
		if (friSelection.getTag().equals(1)) {
			dayNames.add(5, activity.getResources().getString(R.string.schedule_fri_low));
		} else if (friSelection.getTag().equals(0)){
			dayNames.add(5, "");
		}
		if (satSelection.getTag().equals(1)) {
			dayNames.add(6, activity.getResources().getString(R.string.schedule_sat_low));
		} else if (satSelection.getTag().equals(0)){
			dayNames.add(6, "");
		}

		Log.d(TAG, "mSchedule Repeat Day Count  = " + repeatDayCount);
		// Joins the non-empty names, each followed by a comma, e.g. Sunday and Monday selected
		// gives "Sun,Mon," when those are the resource strings.
		for (int i = 0; i < dayNames.size(); i++) {
			if (dayNames.get(i).length() > 0) {
				repeatBuilder.append(dayNames.get(i)).append(",");
			}
		}
		// Drops the last comma, e.g. "Sun,Mon," becomes "Sun,Mon". This needs at least one
		// selected day, because an empty builder would make substring(0, -1) throw; the day
		// handlers keep one day selected.
		String mSubString = repeatBuilder.substring(0,
				repeatBuilder.length() - 1);
		Log.d(TAG, "mSchedule Repeat Day Sub String =  " + mSubString);
		Log.d(TAG, "mSchedule Repeat Day Count  = " + repeatDayCount);

		// ProfileSaveTask later reads this text and maps it to English short names.
		repeatText.setText(mSubString);
	}

	/*********************************************************************************
	 *                  modify default Time Picker Dialog object
	 *********************************************************************************/
	class CustomTimePickerDialog extends TimePickerDialog {
		private TimePickerDialog.OnTimeSetListener timeSetListener;
		private String title;
		private TimePicker timePicker;

		protected CustomTimePickerDialog() {
			super(null, null, 0, 0, false);
		}

		/**
		 * Runs once the dialog's views exist, applying the same 00/30 minute restriction to the
		 * picker found inside this dialog.
		 */
		@Override
		public void onAttachedToWindow() {
			super.onAttachedToWindow();
			Class<?> classForid = null;
			try {
				classForid = Class.forName("com.android.internal.R$id");
				// Keeps the inner TimePicker so onClick can read it; it stays null if the lookup
				// fails.
				Field timePickerField = classForid.getField("timePicker");
				timePicker = (TimePicker) this.findViewById(timePickerField
						.getInt(null));
				Field minuteIdField = classForid.getField("minute");

				NumberPicker minutePicker = (NumberPicker) timePicker
						.findViewById(minuteIdField.getInt(null));
				minutePicker.setMinValue(0);
				minutePicker.setMaxValue(1);
				List<String> displayedValue = new ArrayList<String>();
				for (int i = 0; i < 60; i += 30) {
					displayedValue.add(String.format("%02d", i));
				}
				minutePicker.setDisplayedValues(displayedValue
						.toArray(new String[0]));
				minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						Log.d(TAG, "minute value change = " + oldVal + "<-->"
								+ newVal);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Reports the hour and the minute index times 30, e.g. index 1 gives 30, and only when
			// both the listener and the picker are present.
			if (which == DialogInterface.BUTTON_POSITIVE
					&& timeSetListener != null && timePicker != null) {
				timePicker.clearFocus();
				timeSetListener.onTimeSet(timePicker,
						timePicker.getCurrentHour(),
						timePicker.getCurrentMinute() * 30);
			}

		}

		@Override
		public void onTimeChanged(TimePicker picker, int hour, int minute) {
			super.onTimeChanged(picker, hour, minute);
			// Puts the stored title back after the superclass handles the change.
			setTitle(title);
		}

		/** Deliberately does nothing */
		@Override
		protected void onStop() {
		}
	}

	/**
	 * load profile class for schedule creating task
	 */
	class ProfileLoadTask extends AsyncTask {
		/**
		 * Replaced by the manager's list in the background, then read on the UI thread in
		 * onPostExecute.
		 */
		ArrayList<ParentalControlProfile> profiles = new ArrayList<ParentalControlProfile>();

		/**
		 * Executed before loading profiles
		 */

		protected void onPreExecute() {
			super.onPreExecute();
			// While true, the toolbar's close and done listeners ignore clicks.
			AppState.isFirstRun = true;
		}

		/**
		 * background code to load the parental control profiles
		 * 
		 * @param params
		 */

		protected Boolean loadProfiles(String... params) {
			boolean isSuccessful = false;
			// Without a manager the task returns false and nothing is logged.
			if (deviceManager != null) {
				profiles = deviceManager
						.getSpeedTestManager().getParentalControlProfiles();
				isSuccessful = true;
			}
			return isSuccessful;
		}

		/**
		 * UI code to log the loaded profiles
		 * 
		 * @param isSuccessful
		 */
		protected void onProfilesLoaded(Boolean isSuccessful) {
			super.onPostExecute(isSuccessful);
			if (isSuccessful) {
				if (profiles != null) {
					Log.d(TAG, "all pcp size = " + profiles.size());
					for (int index = 0; index < profiles.size(); index++) {
						Log.d(TAG,
								"pcp name = "
										+ profiles.get(index).getProfileName());
						Log.d(TAG,
								"pcp mac = "
										+ profiles.get(index).getMAC());
						Log.d(TAG,
								"pcp fragment_nbg_start_installation time hour = "
										+ profiles.get(index).getSchedulingTimeStartHour());
						Log.d(TAG,
								"pcp fragment_nbg_start_installation time min = "
										+ profiles.get(index).getSchedulingTimeStartMin());
						Log.d(TAG,
								"pcp end time hour = "
										+ profiles.get(index).getSchedulingTimeStopHour());
						Log.d(TAG,
								"pcp end time min = "
										+ profiles.get(index).getSchedulingTimeStopMin());
						Log.d(TAG,
								"pcp day = "
										+ profiles.get(index).getSchedulingDays());
						Log.d(TAG,
								"pcp status = "
										+ profiles.get(index).getStatus());
					}
				}
			}
			// Cleared whether or not loading succeeded, so the toolbar responds again.
			AppState.isFirstRun = false;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The raw AsyncTask passes Object[]; the cast works because execute is called with a
			// String[], which varargs passes through as the params array itself.
			return loadProfiles((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground returns a Boolean, so this cast matches.
			onProfilesLoaded((Boolean) result);
		}
	}

	/**
	 * save profile class for schedule creating task
	 */
	class ProfileSaveTask extends AsyncTask {
		/**
		 * A list holding the single new rule, because addNewParentalControlRule takes a list.
		 */
		ArrayList<ParentalControlProfile> profiles = new ArrayList<ParentalControlProfile>();
		ParentalControlProfile profile = new ParentalControlProfile();
		/**
		 * A snapshot of the UI taken in onPreExecute on the UI thread, so doInBackground does not
		 * have to read any views.
		 */
		String profileName, startHour, startMinute, stopHour, stopMinute,
				days, status;

		/**
		 * Executed before saving the profile
		 */

		protected void onPreExecute() {
			super.onPreExecute();
			// Enabling the hidden field just long enough to take focus pulls focus off the name
			// editor, which fires its focus listener and resets the name styling; then the
			// keyboard is hidden.
			invisibleEditText.setEnabled(true);
			invisibleEditText.requestFocus();
			invisibleEditText.setEnabled(false);
			inputMethods.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
			
			// Together with the disabled done item and inputs below, this blocks a second save
			// while one is running.
			AppState.isFirstRun = true;
			if (doneItem != null) {
				doneItem.setEnabled(false);
				doneItem.setIcon(R.drawable.icon_done_disable);
			}
			nameEditor.setEnabled(false);
			enableSwitch.setEnabled(false);
			startTimeLayout.setEnabled(false);
			endTimeLayout.setEnabled(false);
			loadingBar.setVisibility(View.VISIBLE);

			// Values are the shown strings, so times are two-digit text such as "08", "30" or
			// "24".
			profileName = nameEditor.getText().toString();
			startHour = startHourText.getText().toString();
			startMinute = startMinuteText.getText().toString();
			stopHour = endHourText.getText().toString();
			stopMinute = endMinuteText.getText().toString();
			days = repeatText.getText().toString();

			/** map localized day names to the English short names */
			if (days.contains("Dim")) {
				days = days.replace("Dim", "Sun");
			} else if (days.contains("週日")) {
				days = days.replace("週日", "Sun");
			} else if (days.contains("So")) {
				days = days.replace("So", "Sun");
			} else if (days.contains("dom")) {
				days = days.replace("dom", "Sun");
			} else if (days.contains("dom")) {
				days = days.replace("dom", "Sun");
			}

			if (days.contains("Lun")) {
				days = days.replace("Lun", "Mon");
			} else if (days.contains("週一")) {
				days = days.replace("週一", "Mon");
			} else if (days.matches(".*\\bMo\\b.*")) {
				// The "Mo", "Fr" and "Sa" variants are matched as whole words, so "Mon", "Fri"
				// and "Sat" are not matched.
				days = days.replaceAll("\\bMo\\b", "Mon");
			} else if (days.contains("Mon")) {
				// Replacing with the same text leaves the string unchanged; the branch only stops
				// the later variants from being tried once the English name is present.
				days = days.replace("Mon", "Mon");
			} else if (days.contains("lun")) {
				days = days.replace("lun", "Mon");
			} else if (days.contains("lun")) {
				days = days.replace("lun", "Mon");
			}

			if (days.contains("Mar")) {
				days = days.replace("Mar", "Tue");
			} else if (days.contains("週二")) {
				days = days.replace("週二", "Tue");
			} else if (days.contains("Di")) {
				days = days.replace("Di", "Tue");
			} else if (days.contains("mar")) {
				days = days.replace("mar", "Tue");
			} else if (days.contains("mar")) {
				days = days.replace("mar", "Tue");
			}

			if (days.contains("Mer")) {
				days = days.replace("Mer", "Wed");
			} else if (days.contains("週三")) {
				days = days.replace("週三", "Wed");
			} else if (days.contains("Mi")) {
				days = days.replace("Mi", "Wed");
			} else if (days.contains("mié")) {
				days = days.replace("mié", "Wed");
			} else if (days.contains("mer")) {
				days = days.replace("mer", "Wed");
			}

			if (days.contains("Jeu")) {
				days = days.replace("Jeu", "Thu");
			} else if (days.contains("週四")) {
				days = days.replace("週四", "Thu");
			} else if (days.contains("Do")) {
				days = days.replace("Do", "Thu");
			} else if (days.contains("jue")) {
				days = days.replace("jue", "Thu");
			} else if (days.contains("gio")) {
				days = days.replace("gio", "Thu");
			}

			if (days.contains("Ven")) {
				days = days.replace("Ven", "Fri");
			} else if (days.contains("週五")) {
				days = days.replace("週五", "Fri");
			} else if (days.matches(".*\\bFr\\b.*")) {
				days = days.replaceAll("\\bFr\\b", "Fri");
			} else if (days.contains("Fri")) {
				days = days.replace("Fri", "Fri");
			} else if (days.contains("vie")) {
				days = days.replace("vie", "Fri");
			} else if (days.contains("ven")) {
				days = days.replace("ven", "Fri");
			}

			if (days.contains("Sam")) {
				days = days.replace("Sam", "Sat");
			} else if (days.contains("週六")) {
				days = days.replace("週六", "Sat");
			} else if (days.matches(".*\\bSa\\b.*")) {
				days = days.replaceAll("\\bSa\\b", "Sat");
			} else if (days.contains("Sat")) {
				days = days.replace("Sat", "Sat");
			} else if (days.contains("sáb")) {
				days = days.replace("sáb", "Sat");
			} else if (days.contains("sab")) {
				days = days.replace("sab", "Sat");
			}

			// The switch state is stored as the text "1" or "0".
			if (enableSwitch.isChecked()) {
				status = "1";
			} else {
				status = "0";
			}
		}

		/**
		 * background code to run while saving time schedule profile setting
		 * 
		 * @param params
		 */
		protected Boolean saveProfile(String... params) {
			boolean isSuccessful = false;
			// Without a manager nothing is sent and the task reports false.
			if (deviceManager != null) {
				profile.setProfileName(profileName);
				profile.setSchedulingTimeStartHour(startHour);
				profile.setSchedulingTimeStartMin(startMinute);
				profile.setSchedulingTimeStopHour(stopHour);
				profile.setSchedulingTimeStopMin(stopMinute);
				profile.setSchedulingDays(days);
				profile.setMAC(deviceProfile.getMAC());
				profile.setStatus(status);
				// Every new rule is given the fixed ID "1".
				profile.setID("1");
				// The list grows only once per task, because an AsyncTask can be executed only
				// once and each done click creates a new task.
				profiles.add(profile);
				// The rule is added to the manager before sendData is called, in that order.
				deviceManager.getSpeedTestManager().addNewParentalControlRule(profiles);
				deviceManager.sendData();
				isSuccessful = true;
			}
			return isSuccessful;
		}

		/**
		 * UI code to update changes after saving time schedule profile setting
		 * 
		 * @param isSuccessful
		 */
		protected void onProfileSaved(Boolean isSuccessful) {
			super.onPostExecute(isSuccessful);

			// The loading bar is hidden and the inputs are re-enabled whether or not the save
			// succeeded.
			loadingBar.setVisibility(View.GONE);
			if (doneItem != null) {
				doneItem.setEnabled(true);
				doneItem.setIcon(R.drawable.icon_done);
			}
			nameEditor.setEnabled(true);
			enableSwitch.setEnabled(true);
			startTimeLayout.setEnabled(true);
			endTimeLayout.setEnabled(true);

			// Clearing the flag before the callback lets the toolbar respond again.
			AppState.isFirstRun = false;
			// Hands the device back to the activity, as the close button and back key also do.
			callback.updateDevice(deviceProfile, devicePosition,
					deviceList);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Same varargs cast as in ProfileLoadTask.
			return saveProfile((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onProfileSaved((Boolean) result);
		}
	}

	/*********************
	 * Override functions
	 *********************/
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;

		// The manager and toolbar come from static getters on one of two activities, chosen by
		// AppState.isConfigured.
		if (AppState.isConfigured) {
			deviceManager = PhoneMainActivity.getDataManager();
			toolbar = PhoneMainActivity.getToolbar();
		} else {
			deviceManager = MainActivity.getGatewayManager();
			toolbar = MainActivity.getToolbar();
		}

		callback = (DeviceProfileListener) activity;
		// getActivity() already returns the attached activity here because super.onAttach has run.
		inputMethods = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputValidator = new RegexFilter();
		// A character class of quote, backtick, angle-bracket, caret, dollar and ampersand
		// characters. The name watcher strips a typed character whenever the filter reports a
		// match.
		inputValidator.setPattern("['`\"<>^$&]");
		scheduleRefresher = new QueryScheduler(activity, deviceManager);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and doneItem stays null.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_schedult_setting, menu);
		// The first menu item is treated as the done item.
		doneItem = menu.getItem(0);
		doneItem.setEnabled(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_schedule_creating,
				container, false);
		// Called before the views are found; it only installs listeners, which read the views
		// later when clicked.
		setupToolbar();

		/** get profile info. from superior container of fragment container */
		arguments = getArguments();
		// Expects the keys "device_profile", "device_position", "device_type" and "device_list".
		// The profile, position and list are returned as they are through updateDevice.
		deviceProfile = (EndDeviceProfile) arguments
				.getSerializable("device_profile");
		devicePosition = arguments.getInt("device_position");
		deviceType = arguments.getInt("device_type");
		deviceList = (ArrayList<EndDeviceProfile>) arguments
				.getSerializable("device_list");

		/** initiate layout for schedule creating task */
		invisibleEditText = (EditText) view.findViewById(R.id.invisible_edittext);
		// Kept disabled except for the short moment it takes focus to steal it from the name
		// editor.
		invisibleEditText.setEnabled(false);
		loadingBar = (ProgressBar) view
				.findViewById(R.id.schedule_creating_loading_progressbar);
		// Shown only while ProfileSaveTask runs.
		loadingBar.setVisibility(View.GONE);
		nameTitle = (TextView) view.findViewById(R.id.schedule_name_title);
		nameEditor = (EditText) view.findViewById(R.id.schedule_name_editor);
		nameError = (TextView) view
				.findViewById(R.id.schedule_name_editor_error);
		nameHint = (TextView) view
				.findViewById(R.id.schedule_name_editor_hint);
		enableSwitch = (Switch) view.findViewById(R.id.schedule_enable_switch);
		startTimeLayout = (LinearLayout) view
				.findViewById(R.id.schedule_start_time_layout);
		endTimeLayout = (LinearLayout) view
				.findViewById(R.id.schedule_end_time_layout);
		startHourText = (TextView) view
				.findViewById(R.id.schedule_start_time_hour);
		startMinuteText = (TextView) view
				.findViewById(R.id.schedule_start_time_minute);
		endHourText = (TextView) view
				.findViewById(R.id.schedule_end_time_hour);
		endMinuteText = (TextView) view
				.findViewById(R.id.schedule_end_time_minute);
		repeatText = (TextView) view.findViewById(R.id.schedule_repeat);
		/** Select repeat day for schedule setting */
		sunSelection = (ImageView) view
				.findViewById(R.id.schedule_sun_selection);
		monSelection = (ImageView) view
				.findViewById(R.id.schedule_mon_selection);
		tueSelection = (ImageView) view
				.findViewById(R.id.schedule_tue_selection);
		wedSelection = (ImageView) view
				.findViewById(R.id.schedule_wed_selection);
		thuSelection = (ImageView) view
				.findViewById(R.id.schedule_thu_selection);
		friSelection = (ImageView) view
				.findViewById(R.id.schedule_fri_selection);
		satSelection = (ImageView) view
				.findViewById(R.id.schedule_sat_selection);
		/** Delete button */
		deleteButton = (Button) view.findViewById(R.id.schedule_delete);

		// Tag 1 means selected and 0 means unselected; all seven start selected, matching
		// repeatDayCount 7.
		sunSelection.setTag(1);
		monSelection.setTag(1);
		tueSelection.setTag(1);
		wedSelection.setTag(1);
		thuSelection.setTag(1);
		friSelection.setTag(1);
		satSelection.setTag(1);

		enableSwitch.setChecked(true);

		nameHint.setVisibility(View.GONE);
		nameEditor
				.setText(activity.getResources().getString(R.string.schedule_name_required));
		// The counter shows the current length over 20, e.g. "5/20".
		nameHint.setText(nameEditor.getText().length() + "/20");

		nameEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
		nameEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			// Runs on both gaining and losing focus, showing the hint and the pass styling.
			public void onFocusChange(View view, boolean hasFocus) {
				nameHint.setVisibility(View.VISIBLE);
				nameTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
				nameHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
				nameEditor.setBackgroundResource(R.drawable.shadow_pass);
			}
		});

		nameEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// On the keyboard's done action, focus moves to the hidden field and the keyboard
				// is hidden. Returning false lets the default handling continue.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					nameHint.setVisibility(View.GONE);
					AppState.hideSystemUi();
					invisibleEditText.setEnabled(true);
					invisibleEditText.requestFocus();
					invisibleEditText.setEnabled(false);
					inputMethods.hideSoftInputFromWindow(
							toolbar.getApplicationWindowToken(), 0);
				}
				return false;
			}
		});
		// Set again before the watcher is added, so this text does not trigger validation.
		nameEditor
				.setText(activity.getResources().getString(R.string.schedule_name_required));
		nameEditor.addTextChangedListener(new TextWatcher() {
			private boolean matchesPattern;
			private boolean hasUnsafeChar;
			private boolean nameNotEmpty;

			
			public void afterTextChanged(Editable s) {
				nameHint.setText(nameEditor.getText().length() + "/20");
				// onTextChanged runs first and may enable done through setNameStatus, so an
				// emptied name still ends with done disabled here.
				if (nameEditor.getText().toString().length() == 0) {
					if (doneItem != null) {
						doneItem.setEnabled(false);
						doneItem.setIcon(R.drawable.icon_done_disable);
					}
				}
			}

			
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				nameHint.setText(nameEditor.getText().length() + "/20");
			}

			
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				nameHint.setVisibility(View.VISIBLE);

				// Stores the full editor text in the shared static.
				currentName = nameEditor.getText().toString();
				matchesPattern = inputValidator.findMatch(currentName);
				hasUnsafeChar = inputValidator.containsUnsafeChar(currentName);
				nameNotEmpty = (nameEditor.getText().length() >= 0) ? true
						: false;

				// Trace: typing "<" after "ab" gives "ab<" with start 2, the last index, so the
				// text becomes "ab". Typing it in the middle of "ab" gives "a<b" with start 1,
				// which becomes "a" + "b". setText re-runs this watcher on the cleaned text, and
				// that inner pass calls setNameStatus(true, ""). The error call below runs after
				// it, so the error is what stays on screen.
				if (matchesPattern) {
					/**
					 * remove the unsupported character typed at position start:
					 * 1. at the end of the text, cut the text before it
					 * 2. otherwise, join the text before and after it
					 */
					if (start == currentName.length() - 1) {
						nameEditor.setText(currentName.substring(0, start));
						nameEditor.setSelection(nameEditor.getText().length());
					} else {
						nameEditor.setText(currentName.substring(0, start)
								+ currentName.substring(start + 1, currentName.length()));
						
						nameEditor.setSelection(nameEditor.getText().length());
					}

					setNameStatus(false,
							getResources().getString(
									R.string.edittext_no_support_character));
				} else if (hasUnsafeChar) {
					/** same as above, but the whole code point at start is removed */
					if (start == currentName.length() - 1) {
						// Same removal as above, for characters the filter's containsUnsafeChar
						// reports.
						nameEditor.setText(currentName.substring(0, start));
						nameEditor.setSelection(nameEditor.getText().length());
					} else {
						// Removes the whole code point at start, two chars for a surrogate pair.
						nameEditor.setText(currentName.substring(0, start)
								+ currentName.substring(start + Character.charCount(currentName.codePointAt(start))));
						nameEditor.setSelection(nameEditor.getText().length());
					}
					setNameStatus(false,
							getResources().getString(
									R.string.edittext_no_support_character));
				} else {
					// No match: the name is styled valid and done may be enabled.
					setNameStatus(true, "");
				}
			}
		});

		enableSwitch.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				// The background drawable follows the checked state after each tap.
				if (enableSwitch.isChecked()) { // on
					enableSwitch
							.setBackgroundResource(com.telvetor.oneconnect.R.drawable.switch_on);
				} else {
					enableSwitch
							.setBackgroundResource(com.telvetor.oneconnect.R.drawable.switch_off);
				}
			}
		});

		// Shown start 00:00; startHour and startMinute keep their default of 0, matching this
		// text.
		startHourText.setText("00");
		startMinuteText.setText("00");
		startTimeLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 0 selects the start-time case in showTimePicker.
				showTimePicker(0);
			}
		});

		endHourText.setText("24");
		endMinuteText.setText("00");
		// The end fields are set to 24:00 so the int values match the shown default range that
		// updateDoneState accepts.
		endHour = 24;
		endMinute = 0;
		endTimeLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 1 selects the end-time case.
				showTimePicker(1);
			}
		});

		sunSelection.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A day can be unselected only while more than one is selected, so the last
				// selected day can't be cleared. With only Sunday left (count 1), the click
				// changes nothing but still refreshes the text.
				if (sunSelection.getTag().equals(1) && repeatDayCount > 1) {
					sunSelection
							.setBackgroundResource(R.drawable.circle_unselected);
					sunSelection.setTag(0);
					repeatDayCount--;
				} else if (sunSelection.getTag().equals(0)) {
					sunSelection
							.setBackgroundResource(R.drawable.circle_selected);
					sunSelection.setTag(1);
					repeatDayCount++;
				}
				updateRepeatText();
			}
		});
		monSelection.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Same rule as Sunday, for Monday.
				if (monSelection.getTag().equals(1) && repeatDayCount > 1) {
					monSelection
							.setBackgroundResource(R.drawable.circle_unselected);
					monSelection.setTag(0);
					repeatDayCount--;
				} else if (monSelection.getTag().equals(0)) {
					monSelection
							.setBackgroundResource(R.drawable.circle_selected);
					monSelection.setTag(1);
					repeatDayCount++;
				}
				updateRepeatText();
			}
		});
		tueSelection.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Same rule, for Tuesday.
				if (tueSelection.getTag().equals(1) && repeatDayCount > 1) {
					tueSelection
							.setBackgroundResource(R.drawable.circle_unselected);
					tueSelection.setTag(0);
					repeatDayCount--;
				} else if (tueSelection.getTag().equals(0)) {
					tueSelection
							.setBackgroundResource(R.drawable.circle_selected);
					tueSelection.setTag(1);
					repeatDayCount++;
				}
				updateRepeatText();
			}
		});
		wedSelection.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Same rule, for Wednesday.
				if (wedSelection.getTag().equals(1) && repeatDayCount > 1) {
					wedSelection
							.setBackgroundResource(R.drawable.circle_unselected);
					wedSelection.setTag(0);
					repeatDayCount--;
				} else if (wedSelection.getTag().equals(0)) {
					wedSelection
							.setBackgroundResource(R.drawable.circle_selected);
					wedSelection.setTag(1);
					repeatDayCount++;
				}
				updateRepeatText();
			}
		});
		thuSelection.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Same rule, for Thursday.
				if (thuSelection.getTag().equals(1) && repeatDayCount > 1) {
					thuSelection
							.setBackgroundResource(R.drawable.circle_unselected);
					thuSelection.setTag(0);
					repeatDayCount--;
				} else if (thuSelection.getTag().equals(0)) {
					thuSelection
							.setBackgroundResource(R.drawable.circle_selected);
					thuSelection.setTag(1);
					repeatDayCount++;
				}
				updateRepeatText();
			}
		});
		friSelection.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Same rule, for Friday.
				if (friSelection.getTag().equals(1) && repeatDayCount > 1) {
					friSelection
							.setBackgroundResource(R.drawable.circle_unselected);
					friSelection.setTag(0);
					repeatDayCount--;
				} else if (friSelection.getTag().equals(0)) {
					friSelection
							.setBackgroundResource(R.drawable.circle_selected);
					friSelection.setTag(1);
					repeatDayCount++;
				}
				updateRepeatText();
			}
		});
		satSelection.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Same rule, for Saturday.
				if (satSelection.getTag().equals(1) && repeatDayCount > 1) {
					satSelection
							.setBackgroundResource(R.drawable.circle_unselected);
					satSelection.setTag(0);
					repeatDayCount--;
				} else if (satSelection.getTag().equals(0)) {
					satSelection
							.setBackgroundResource(R.drawable.circle_selected);
					satSelection.setTag(1);
					repeatDayCount++;
				}
				updateRepeatText();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

			}
		});

		// Fills the repeat text with all seven days at start.
		updateRepeatText();

		invisibleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			// Fires when the hidden field takes focus during keyboard dismissal. It clears the
			// error and restores the normal name styling.
			public void onFocusChange(View v, boolean hasFocus) {
				nameError.setText("");
				nameHint.setVisibility(View.GONE);
				nameTitle
						.setTextColor(getResources().getColor(R.color.color_bdbdbd));
				nameHint.setTextColor(getResources().getColor(R.color.color_bdbdbd));
				nameEditor.setBackgroundResource(R.drawable.shadow_normal);
			}
		});
		// isFirstRun stays true until this load finishes, so the toolbar ignores clicks until
		// then.
		new ProfileLoadTask().execute(new String[0]);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the invalid-time dialog if it is still showing when the fragment is destroyed.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/** Resume the schedule creating fragment page */
	public void onResume() {
		super.onResume();
		// Paired with stop in onPause.
		scheduleRefresher.start();
	}

	/** Suspend the schedule creating fragment page */
	@Override
	public void onPause() {
		super.onPause();
		scheduleRefresher.stop();
		if (startTimeDialog != null) {
			startTimeDialog.dismiss();
		}
		if (endTimeDialog != null) {
			endTimeDialog.dismiss();
		}
		// Hides the keyboard when the page is paused.
		inputMethods.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
	}

	// Back key clicked
	public void handleBackPressed() {
		// Returns the device as it came in, without saving anything.
		callback.updateDevice(deviceProfile, devicePosition,
				deviceList);
	}

	public void setupToolbar() {
		// The static getter can give null, and then no toolbar listeners are installed.
		if (toolbar != null) {
			toolbar.setNavigationIcon(R.drawable.icon_close);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					// Ignored while a load or save task is running.
					if (!AppState.isFirstRun) {
						AppState.hideSystemUi();
						callback.updateDevice(deviceProfile,
								devicePosition, deviceList);
					}
				}
			});

			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				
				public boolean onMenuItemClick(MenuItem item) {
					Log.d(TAG, "menu item click");
					if (!AppState.isFirstRun) {
						// The name needs at least one character; otherwise the length error is
						// shown and nothing is saved.
						if (nameEditor.getText().toString().length() >= 1) {
							AppState.hideSystemUi();
							// A new task is created on each click because an AsyncTask can run
							// only once.
							new ProfileSaveTask().execute(new String[0]);
						} else {
							setNameStatus(
									false,
									activity.getResources().getString(
											R.string.edittext_length_required_1));
						}
					}
					// Returns false whether or not a save was started.
					return false;
				}
			});
		}
	}
}

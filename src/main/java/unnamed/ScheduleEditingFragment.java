/*
 * Edits one existing parental-control schedule of a device, then sends either the changed rule or
 * a deletion through the device service. onAttach picks the device service and toolbar from one of
 * two activities according to AppState.isConfigured. onCreateView reads the device, its list
 * position and the schedule profile from the fragment arguments, wires the name editor, the enable
 * switch, the two time rows and the seven weekday toggles, and starts LoadProfileTask to fill
 * those views from the profile. setNameStatus and updateDoneState enable or disable the Done menu
 * item through the shared nameInvalid and timeInvalid flags. SaveProfileTask reads the shown
 * values into a new ParentalControlProfile that keeps the loaded ID, while DeleteProfileTask sends
 * the profile as loaded, and both end by calling callback.updateDevice. AppState.isFirstRun is
 * true while any of the three tasks runs, and the toolbar listeners ignore taps while it is set.
 */
package unnamed;

import android.annotation.SuppressLint;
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
import android.view.View.OnClickListener;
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
import android.widget.TextView.OnEditorActionListener;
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
 * onAttach must run before onCreateView, because setupToolbar, the dialogs and the tasks use the
 * activity, toolbar, deviceService and callback set there. The arguments must hold
 * "device_profile", "device_position", "device_type", "device_list" and the
 * DeviceSettings.scheduleProfileKey entry, since onCreateView reads them with no null checks.
 */
public class ScheduleEditingFragment extends Fragment {

    private static final String TAG = ScheduleEditingFragment.class.getSimpleName();

    /**
     * This is the factor that turns a minute-spinner index into minutes. Once
     * configureMinutePicker cuts the spinner to the two positions "00" and "30", index 0 gives 0
     * and index 1 gives 30.
     */
    final int minuteStep = 30;
    /**
     * This flag becomes true only after configureMinutePicker has narrowed the minute spinner. If
     * the reflection lookup throws first, the flag stays false and the picker's raw minute value
     * is used unscaled.
     */
    private boolean minuteSpinnerScaled;

    private Activity activity;
    /**
     * This is the host activity cast to the listener in onAttach. Save, delete, saveSchedule and
     * the close icon all return through its updateDevice.
     */
    private DeviceProfileListener callback;
    private int devicePosition;
    private Toolbar toolbar;
    /**
     * This is the first item of the inflated options menu. It stays null until onCreateOptionsMenu
     * runs, which is why every use of it checks for null first.
     */
    private MenuItem doneMenuItem;

    //详情页需要用到的变量
    private EndDeviceProfile device = new EndDeviceProfile();
    /**
     * This list is replaced by the "device_list" argument in onCreateView and is passed back
     * unchanged to updateDevice.
     */
    private ArrayList<EndDeviceProfile> deviceList = new ArrayList<>();
    private int deviceType;

    /**
     * Both the invalid-time dialog and the delete dialog are stored here. Their button listeners
     * dismiss whatever this field holds, and onDestroy dismisses only the most recently created
     * one.
     */
    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder;

    private ProgressBar progressBar;

    CustomTimePickerDialog startTimeDialog;
    CustomTimePickerDialog endTimeDialog;

    private Bundle arguments;
    private DeviceSettings profileManager;
    private ControllerRegistry deviceService;
    /**
     * This is the schedule being edited, taken from the arguments. LoadProfileTask fills the views
     * from it, SaveProfileTask copies its ID, and DeleteProfileTask sends its stored values.
     */
    private ParentalControlProfile profile;
    /**
     * It is created in onAttach with the chosen device service, started in onResume and stopped in
     * onPause.
     */
    private QueryScheduler profileSync;
    // 获取输入法对象
    InputMethodManager inputMethodManager;

    private TextView nameTitle;
    /**
     * This is a disabled, invisible EditText used to pull focus away from the name editor. The
     * code briefly enables it, requests focus and disables it again, and its focus listener then
     * resets the name styling.
     */
    private EditText focusSink;
    private EditText nameEditor;
    private TextView nameError;
    private TextView nameHint;
    private Switch enableSwitch;
    private LinearLayout startTimeLayout;
    private LinearLayout endTimeLayout;
    private TextView startHourView;
    private TextView startMinuteView;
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
    /**
     * These hold the picked start and end times as ints for updateDoneState. The views keep the
     * zero-padded text that is actually saved.
     */
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;

    /**
     * LoadProfileTask fills these in the background and shows them in onPostExecute.
     * SaveProfileTask and DeleteProfileTask declare their own fields with the same names, so
     * inside those tasks the names refer to the task fields, not these.
     */
    private String profileName;
    private String startHourText;
    private String startMinText;
    private String stopHourText;
    private String stopMinText;
    private String days;
    private String status;
    private String mac;

    /**
     * This counts the selected weekdays. The toggles refuse to deselect a day while it equals 1,
     * so at least one day stays chosen. It starts at 7 to match the seven tags set to 1 in
     * onCreateView, and LoadProfileTask resets it to 0 and recounts from the profile.
     */
    private int repeatDayCount = 7;

    /**
     * It has seven slots, Sunday at index 0 through Saturday at index 6. A selected day holds its
     * localized label and an unselected day holds an empty string, and the repeat text is built by
     * joining the non-empty slots.
     */
    private ArrayList<String> repeatDayNames;
    private StringBuilder repeatBuilder;
    /**
     * These localized weekday labels are cached in onAttach, so LoadProfileTask can fill
     * repeatDayNames without resource lookups.
     */
    private String sunName;
    private String monName;
    private String tueName;
    private String wedName;
    private String thuName;
    private String friName;
    private String satName;

    /**
     * This is static, so the last text seen by the name watcher is shared by every instance of
     * this fragment.
     */
    private static String currentName;
    // 定义一个正则对象
    private RegexFilter inputValidator;

    /**
     * Both flags start false. Done is enabled by setNameStatus(true) only while timeInvalid is
     * false, and by updateDoneState's ordinary valid branch only while nameInvalid is false.
     */
    private boolean timeInvalid;
    private boolean nameInvalid;

    //显示时间选择对话框
    private void showTimePickerDialog(final int timeType) {
        // The dialog is built anew on each call. timeType 0 edits the start row and any other
        // value sets the end title, but the OK handler reacts only to 0 and 1.
        View timeSelectorView = LayoutInflater.from(activity).inflate(
                R.layout.dialog_schedule_timer, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                activity);
        alertDialogBuilder.setView(timeSelectorView);
        if (timeType == 0) {
            alertDialogBuilder.setTitle(activity.getResources().getString(
                    R.string.schedule_set_start_time));
        } else {
            alertDialogBuilder.setTitle(activity.getResources().getString(
                    R.string.schedule_set_end_time));
        }
        final TimePicker timePicker = (TimePicker) timeSelectorView
                .findViewById(R.id.schedule_time_picker);
        // This keeps the picker's child input fields from taking focus, so values are changed by
        // scrolling the spinners instead of typing.
        timePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        timePicker.setIs24HourView(true);
        // This must run before the dialog is shown, so that minuteSpinnerScaled matches the
        // spinner layout when OK is pressed.
        configureMinutePicker(timePicker);
        alertDialogBuilder.setPositiveButton(activity.getResources()
                .getString(R.string.alertdialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (timeType) {
                    case 0:
                        startHour = timePicker.getCurrentHour();
                        int spinnerMinute = timePicker.getCurrentMinute();
                        // When the minute spinner has been reduced to two positions, 0 and 1, displayed
                        // as "00" and "30", getCurrentMinute returns that index, so it is scaled
                        // back to minutes: index 1 gives 30.
                        startMinute = minuteSpinnerScaled ? spinnerMinute*minuteStep : spinnerMinute;
                        Log.d(TAG, "picker hour = " + startHour);
                        Log.d(TAG, "picker minute = " + startMinute);
                        // The text is zero-padded to two digits, so 7 becomes "07".
                        // updateDoneState compares these texts with "00" and "24", and
                        // SaveProfileTask sends them as they are.
                        if (startHour < 10) {
                            startHourView.setText("0" + String.valueOf(startHour));
                        } else {
                            startHourView.setText(String.valueOf(startHour));
                        }
                        if (startMinute < 10) {
                            startMinuteView.setText("0" + String.valueOf(startMinute));
                        } else {
                            startMinuteView.setText(String.valueOf(startMinute));
                        }
                        // This is called after both views are updated, because the check reads the
                        // view texts as well as the int fields.
                        updateDoneState();
                        break;
                    case 1:
                        endHour = timePicker.getCurrentHour();
                        int endSpinnerMinute = timePicker.getCurrentMinute();
                        // With the scaled spinner, index 1 becomes 30 minutes. For example, 18 and
                        // index 1 give endHour 18 and endMinute 30, shown as "18" and "30".
                        endMinute = minuteSpinnerScaled ? endSpinnerMinute*minuteStep : endSpinnerMinute;
                        Log.d(TAG, "picker hour = " + endHour);
                        Log.d(TAG, "picker minute = " + endMinute);
                        if (endHour < 10) {
                            endHourView.setText("0" + String.valueOf(endHour));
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
                        // An end time picked here is checked against the current start time at
                        // once, so an inverted range brings up the invalid-time dialog right away.
                        updateDoneState();
                        break;
                    default:
                        break;
                }
            }
        });
        // Cancel only closes the dialog, so the fields and views keep their previous values.
        alertDialogBuilder.setNegativeButton(activity.getResources()
                .getString(R.string.alertdialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int what) {

            }
        });
        alertDialogBuilder.show();
    }

    /**
     * This reaches the platform's internal id class by reflection to find the hour and minute
     * spinners inside the TimePicker. It widens the hour range to 0..24 and cuts the minute
     * spinner to two positions. Any exception, such as a missing field or a failed cast, is caught
     * and printed, and minuteSpinnerScaled stays false.
     */
    private void configureMinutePicker(TimePicker timePicker) {
        minuteSpinnerScaled = false;
        try {
            Class<?> internalTimePickerClazz = Class.forName("com.android.internal.R$id");
            // The returned field is discarded. The lookup still throws NoSuchFieldException when
            // the id is absent, which ends the reconfiguration before any spinner is changed.
            internalTimePickerClazz.getField("timePicker");
            Field hour = internalTimePickerClazz.getField("hour");
            Field minute = internalTimePickerClazz.getField("minute");

            NumberPicker mHourSpinner = (NumberPicker) timePicker.findViewById(hour.getInt(null));
            mHourSpinner.setMinValue(0);
            // A maximum of 24 allows "24" to be picked as the end-of-day hour, which
            // updateDoneState accepts only as the "24":"00" end.
            mHourSpinner.setMaxValue(24);

            NumberPicker mMinuteSpinner = (NumberPicker) timePicker.findViewById(minute.getInt(null));
            mMinuteSpinner.setMinValue(0);
            mMinuteSpinner.setMaxValue(1);
            minuteSpinnerScaled = true;
            List<String> displayedValues = new ArrayList<String>();
            // The loop gives "00" and "30", two labels that exactly match the spinner range 0..1,
            // as setDisplayedValues needs one label per position.
            for (int i = 0; i < 60; i+=30)
            {
                displayedValues.add(String.format("%02d", i));
            }
            mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[0]));

            // Minute values here are indices, so setCurrentMinute(0) moves back to "00". Choosing
            // ":30" while the hour is 24 snaps back, which keeps 24:30 from being picked.
            mMinuteSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    if ((newVal == 1) && (timePicker.getCurrentHour() == 24)) {
                        timePicker.setCurrentMinute(0);
                    }
                }
            });

            mHourSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // This is the same rule seen from the hour side. Moving to hour 24 while index
                    // 1 (":30") is selected resets the minute to "00".
                    if ((newVal == 24) && (timePicker.getCurrentMinute() == 1)) {
                        timePicker.setCurrentMinute(0);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //用户输入的名称的状态
    private void setNameStatus(boolean result, String errorContent) {
        // result true clears nameInvalid and enables Done only if timeInvalid is false. result
        // false disables Done and sets nameInvalid. Either way, errorContent goes into nameError,
        // so passing "" clears the message.
        if (result) {
            nameInvalid = false;

            if (timeInvalid) {
                if (doneMenuItem != null) {
                    doneMenuItem.setEnabled(false);
                    doneMenuItem.setIcon(R.drawable.icon_done_disable);
                }
            } else {
                if (doneMenuItem != null) {
                    doneMenuItem.setEnabled(true);
                    doneMenuItem.setIcon(R.drawable.icon_done);
                }
            }
            nameTitle.setTextColor(activity.getResources()
                    .getColor(R.color.color_19ffff));
            nameHint.setTextColor(activity.getResources()
                    .getColor(R.color.color_19ffff));
            nameError.setTextColor(activity.getResources()
                    .getColor(R.color.color_19ffff));
            nameError.setText(errorContent);
            nameEditor.setBackgroundResource(R.drawable.shadow_pass);
        } else {
            if (doneMenuItem != null) {
                doneMenuItem.setEnabled(false);
                doneMenuItem.setIcon(R.drawable.icon_done_disable);
            }
            nameInvalid = true;

            nameTitle.setTextColor(activity.getResources().getColor(
                    R.color.color_bdbdbd));
            nameHint.setTextColor(activity.getResources().getColor(
                    R.color.color_fc942c));
            nameError.setTextColor(activity.getResources().getColor(
                    R.color.color_fc942c));
            nameError.setText(errorContent);
            // The error styling also darkens the title, while the hint and the error text take the
            // highlight color, so the user can see which field blocks Done.
            nameEditor.setBackgroundResource(R.drawable.shadow_error);
        }
    }

    /**
     * Only the first character matching inputValidator is removed. For example, "a<b" becomes
     * "ab". With "a<<b" the result "a<b" is set back into the editor, which fires the name watcher
     * again and removes the next one.
     */
    private String removeRejectedChar(String text) {
        for (int i = 0; i < text.length(); i++) {
            // Each character is tested alone as a one-character string, so only single-character
            // matches of the pattern count.
            if (inputValidator.findMatch(String.valueOf(text.charAt(i)))) {
                return text.substring(0, i) + text.substring(i + 1);
            }
        }
        return text;
    }

    //校验开始与结束时间，并更新确认按钮状态
    private void updateDoneState() {
        //用户选择的时间为00：00到24：00 时间有效 确认按钮可点击
        if (startMinuteView.getText().toString().equals("00") && startHourView.getText().toString().equals("00")
                && endHourView.getText().toString().equals("24") && endMinuteView.getText().toString().equals("00")) {
            // The full-day range 00:00–24:00 is accepted by comparing the view texts. This branch
            // enables Done without checking nameInvalid.
            timeInvalid = false;
            if (doneMenuItem != null) {
                doneMenuItem.setEnabled(true);
                doneMenuItem.setIcon(R.drawable.icon_done);
            }
        } else {
            // A zero startHour is refilled from the view text. LoadProfileTask sets only the start
            // views and not these ints, so a loaded start of "08" becomes 8 here.
            if (Integer.valueOf(startHour) == 0) {
                startHour = Integer.valueOf(startHourView.getText().toString());
            }
            if (Integer.valueOf(startMinute) == 0) {
                startMinute = Integer.valueOf(startMinuteView.getText().toString());
            }
            //当用户所选取的开始时间大于或等于结束时间时给出提示 无法确认
            if (Integer.valueOf(startHour) >= Integer.valueOf(endHour) && Integer.valueOf(startMinute) >= Integer.valueOf(endMinute)) {
                // The first test catches an earlier-or-equal end in both parts. For example,
                // 10:30–09:00 gives 10>=9 and 30>=0, so it fails. timeInvalid is set only when the
                // dialog's OK is pressed, not here.
                showInvalidTimeDialog();
            } else if (Integer.valueOf(startHour) == Integer.valueOf(endHour)
                    && Integer.valueOf(startMinute) == Integer.valueOf(endMinute)) {
                //当用户所选取的开始时间等于结束时间时给出提示 无法确认
                showInvalidTimeDialog();
            } else if (Integer.valueOf(startHour) >= Integer.valueOf(endHour)
                    && Integer.valueOf(endHour) == Integer.valueOf("0") && Integer.valueOf(startHour) != Integer.valueOf("0")) {
                //当用户选择的开始时间为08:00-18:00,结束时间为18:00-00:00时仍然视为时间展开不合规
                showInvalidTimeDialog();
            } else if (Integer.valueOf(startHour) > Integer.valueOf(endHour)) {
                //当用户所选取的开始时间大于结束时间时给出提示 无法确认
                showInvalidTimeDialog();
            } else {
                // For example, 10:00–09:30 passes the first test (0>=30 is false) and the second
                // and third tests, but it is caught by the hour-only test. 08:00–18:30 reaches
                // this branch and is accepted.
                timeInvalid = false;
                // 如果名称无效 确认按钮不可点击
                // 如果名称有效  确认按钮可点击
                if (!nameInvalid) {
                    if (doneMenuItem != null) {
                        doneMenuItem.setEnabled(true);
                        doneMenuItem.setIcon(R.drawable.icon_done);
                    }
                }
            }
        }
    }

    //所选时间段不合规时给出提示 无法确认
    private void showInvalidTimeDialog() {
        // The dialog can't be cancelled, so its OK is the only way out. That OK is also what
        // disables Done and sets timeInvalid. Inflation or show failures are caught and printed.
        try {
            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);
            final View customView = activity.getLayoutInflater()
                    .inflate(R.layout.alertdialog_schedule_invalid, null);
            final TextView contentView = (TextView) customView
                    .findViewById(R.id.description);
            final TextView okView = (TextView) customView
                    .findViewById(R.id.ok);
            okView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (doneMenuItem != null) {
                        doneMenuItem.setEnabled(false);
                        doneMenuItem.setIcon(R.drawable.icon_done_disable);
                    }
                    timeInvalid = true;
                    // The dialog field already refers to this dialog, because it is assigned below
                    // before the dialog is shown and can be clicked.
                    dialog.dismiss();
                    AppState.hideSystemUi();
                }
            });
            dialogBuilder.setView(customView);
            dialog = dialogBuilder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //向用户展示删除dialog
    private void showDeleteDialog() {
        // A confirm dismisses the dialog and then starts a deletion. Cancel only dismisses it.
        try {
            final View customView = activity.getLayoutInflater().inflate(
                    R.layout.alertdialog_schedule_delete, null);
            final TextView cancelView = (TextView) customView
                    .findViewById(R.id.cancel);
            final TextView deleteView = (TextView) customView
                    .findViewById(R.id.ok);
            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);
            deleteView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // A new task instance is created on every confirm, because an AsyncTask can be
                    // executed only once.
                    new DeleteProfileTask().execute();
                }
            });
            cancelView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialogBuilder.setView(customView);
            dialog = dialogBuilder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //处理时间重复选择的多语言
    @SuppressLint("LongLogTag")
    private void updateRepeatDays() {
        // This rebuilds the seven slots in order from Sunday to Saturday using each selector's
        // tag. In this class every tag is 0 or 1, so each step adds one slot at the next index.
        repeatBuilder = new StringBuilder();
        repeatDayNames.clear();
        if (sunSelector.getTag().equals(1)) {
            repeatDayNames.add(0, getResources()
                    .getString(R.string.schedule_sun_low));
        } else if (sunSelector.getTag().equals(0)) {
            repeatDayNames.add(0, "");
        }

        if (monSelector.getTag().equals(1)) {
            repeatDayNames.add(1, getResources()
                    .getString(R.string.schedule_mon_low));
        } else if (monSelector.getTag().equals(0)) {
            repeatDayNames.add(1, "");
        }

        if (tueSelector.getTag().equals(1)) {
            repeatDayNames.add(2, getResources()
                    .getString(R.string.schedule_tue_low));
        } else if (tueSelector.getTag().equals(0)) {
            repeatDayNames.add(2, "");
        }

        if (wedSelector.getTag().equals(1)) {
            repeatDayNames.add(3, getResources()
                    .getString(R.string.schedule_wed_low));
        } else if (wedSelector.getTag().equals(0)) {
            repeatDayNames.add(3, "");
        }

        if (thuSelector.getTag().equals(1)) {
            repeatDayNames.add(4, getResources()
                    .getString(R.string.schedule_thu_low));
        } else if (thuSelector.getTag().equals(0)) {
            repeatDayNames.add(4, "");
        }

        if (friSelector.getTag().equals(1)) {
            repeatDayNames.add(5, getResources()
                    .getString(R.string.schedule_fri_low));
        } else if (friSelector.getTag().equals(0)) {
            repeatDayNames.add(5, "");
        }

        if (satSelector.getTag().equals(1)) {
            repeatDayNames.add(6, getResources()
                    .getString(R.string.schedule_sat_low));
        } else if (satSelector.getTag().equals(0)) {
            repeatDayNames.add(6, "");
        }
        Log.d(TAG, "mSchedule Repeat Day Count  = " + repeatDayCount);
        // The non-empty labels are joined with commas, and the trailing comma is then cut. For
        // example, labels Mon and Wed give "Mon,Wed," and then "Mon,Wed".
        for (int i = 0; i < repeatDayNames.size(); i++) {
            if (repeatDayNames.get(i).length() > 0) {
                repeatBuilder.append(repeatDayNames.get(i)).append(",");
            }
        }
        // If no day were selected, the builder would stay empty and repeatView would keep its
        // previous text.
        if (repeatBuilder.length() != 0) {
            String subString = repeatBuilder.substring(0,
                    repeatBuilder.length() - 1);
            Log.d(TAG, "mSchedule Repeat Day Sub String =  " + subString);
            Log.d(TAG, "mSchedule Repeat Day Count  = " + repeatDayCount);
            repeatView.setText(subString);
        }
    }

    /*
     *返回时通知上层界面
     */
    public void saveSchedule() {
        // The device, position and list are passed back exactly as they came from the arguments.
        // This fragment sends schedule changes through deviceService, not through these objects.
        callback.updateDevice(device, devicePosition, deviceList);
    }

    /*
     *设置setting的toolbar
     */
    public void setupToolbar() {
        // Without a toolbar, neither the close icon nor the Done handler is installed.
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.icon_close);
            toolbar.setNavigationOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // isFirstRun is true while a load, save or delete task runs, so closing is
                    // ignored until the task's onPostExecute clears it. Closing this way returns
                    // without saving.
                    if (!AppState.isFirstRun) {
                        AppState.hideSystemUi();
                        callback.updateDevice(device, devicePosition, deviceList);
                    }
                }
            });

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Log.d(TAG, "menu item click");
                    if (!AppState.isFirstRun) {
                        // Any menu item click reaches here, and whether Done can be clicked is
                        // controlled by its enabled state. An empty name shows the length error
                        // instead of starting a save.
                        if (nameEditor.getText().toString().length() >= 1) {
                            AppState.hideSystemUi();
                            new SaveProfileTask().execute();
                        } else {
                            setNameStatus(
                                    false,
                                    activity.getResources()
                                            .getString(
                                                    R.string.edittext_length_required_1));
                        }
                    }
                    // Returning false reports the click as not consumed.
                    return false;
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        // isConfigured decides which activity's static getters provide the device service and the
        // toolbar.
        if (AppState.isConfigured) {
            deviceService = PhoneMainActivity.getDataManager();
            toolbar = PhoneMainActivity.getToolbar();
        } else {
            deviceService = MainActivity.getGatewayManager();
            toolbar = MainActivity.getToolbar();
        }

        // This cast throws ClassCastException if the host activity does not implement
        // DeviceProfileListener.
        callback = (DeviceProfileListener) activity;
        // 获取输入法对象
        inputMethodManager = (InputMethodManager) this.getActivity()
                .getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // 创建一个正则对象
        inputValidator = new RegexFilter();

        profileSync = new QueryScheduler(activity, deviceService);
        // The pattern is a character class, so any single quote, backquote, double quote, angle
        // bracket, caret, dollar or ampersand counts as a match. It is set before any text change
        // can reach the watcher.
        inputValidator.setPattern("['`\"<>^$&]");

        // This double-brace list is an anonymous ArrayList subclass. LoadProfileTask replaces it
        // with a plain list, and updateRepeatDays clears it before refilling.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu would not be called, and doneMenuItem would stay
        // null.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_schedult_setting, menu);

        // The menu's first item is the Done action. It starts disabled, so it becomes usable only
        // after a name or time check enables it.
        doneMenuItem = menu.getItem(0);
        doneMenuItem.setEnabled(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_schedule_editing, container,
                false);

        setupToolbar();

        // This is looked up from the activity set in onAttach.
        profileManager = DeviceSettings.getInstance(activity);

        //获取进度条
        progressBar = (ProgressBar) v
                .findViewById(R.id.schedule_creating_loading_progressbar);
        progressBar.setVisibility(View.GONE);

        //获取上个界面传过来的device的信息
        arguments = getArguments();
        // getArguments() must not be null and must hold these keys. A missing "device_profile"
        // leaves device null, and the save and delete tasks later read its MAC.
        device = (EndDeviceProfile) arguments.getSerializable("device_profile");
        devicePosition = arguments.getInt("device_position");
        deviceType = arguments.getInt("device_type");
        deviceList = (ArrayList<EndDeviceProfile>) arguments
                .getSerializable("device_list");

        //获取当前的schedule profile
        profile = (ParentalControlProfile) arguments
                .getSerializable(DeviceSettings.scheduleProfileKey);

        focusSink = (EditText) v.findViewById(R.id.invisible_edittext);
        // It starts disabled so the user can't tap into it. The code enables it only for the
        // moment needed to move focus there.
        focusSink.setEnabled(false);

        //查找界面上所有的view并关联
        nameTitle = (TextView) v.findViewById(R.id.schedule_name_title);
        nameEditor = (EditText) v.findViewById(R.id.schedule_name_editor);
        nameError = (TextView) v.findViewById(R.id.schedule_name_editor_error);
        nameHint = (TextView) v.findViewById(R.id.schedule_name_editor_hint);
        enableSwitch = (Switch) v.findViewById(R.id.schedule_enable_switch);
        startTimeLayout = (LinearLayout) v
                .findViewById(R.id.schedule_start_time_layout);
        endTimeLayout = (LinearLayout) v
                .findViewById(R.id.schedule_end_time_layout);
        startHourView = (TextView) v
                .findViewById(R.id.schedule_start_time_hour);
        startMinuteView = (TextView) v
                .findViewById(R.id.schedule_start_time_minute);
        endHourView = (TextView) v.findViewById(R.id.schedule_end_time_hour);
        endMinuteView = (TextView) v
                .findViewById(R.id.schedule_end_time_minute);
        repeatView = (TextView) v.findViewById(R.id.schedule_repeat);
        sunSelector = (ImageView) v
                .findViewById(R.id.schedule_sun_selection);
        monSelector = (ImageView) v
                .findViewById(R.id.schedule_mon_selection);
        tueSelector = (ImageView) v
                .findViewById(R.id.schedule_tue_selection);
        wedSelector = (ImageView) v
                .findViewById(R.id.schedule_wed_selection);
        thuSelector = (ImageView) v
                .findViewById(R.id.schedule_thu_selection);
        friSelector = (ImageView) v
                .findViewById(R.id.schedule_fri_selection);
        satSelector = (ImageView) v
                .findViewById(R.id.schedule_sat_selection);
        deleteButton = (Button) v.findViewById(R.id.schedule_delete);

        // 设置七天均为可选中状态 显示icon
        sunSelector.setTag(1);
        // With all seven tags at 1, repeatDayCount starts at 7 to match. LoadProfileTask later
        // replaces both the tags and the count with the profile's days.
        monSelector.setTag(1);
        tueSelector.setTag(1);
        wedSelector.setTag(1);
        thuSelector.setTag(1);
        friSelector.setTag(1);
        satSelector.setTag(1);

        // onPostExecute is posted to the main thread, so it runs only after this method returns.
        // By then the listeners and the "00"/"24" view defaults below are in place, and the loaded
        // values overwrite the defaults.
        new LoadProfileTask().execute();

        // 软键盘确认按钮事件
        nameEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // This runs on both focus gain and focus loss, and the hasFocus argument is ignored. It
        // always shows the hint in the normal pass colors.
        nameEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                //显示提示
                nameHint.setVisibility(View.VISIBLE);
                //然后修改颜色
                nameTitle.setTextColor(activity.getResources().getColor(
                        R.color.color_19ffff));
                nameHint.setTextColor(activity.getResources().getColor(
                        R.color.color_19ffff));
                nameEditor.setBackgroundResource(R.drawable.shadow_pass);
            }
        });

        nameEditor.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // The keyboard's Done action moves focus to focusSink, whose focus listener resets
                // the name styling, and then hides the soft keyboard. It returns false, so the
                // default editor action handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AppState.hideSystemUi();
                    focusSink.setEnabled(true);
                    focusSink.requestFocus();
                    focusSink.setEnabled(false);
                    inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                }
                return false;
            }
        });

        nameEditor.addTextChangedListener(new TextWatcher() {
            private boolean hasUnsafeChar;
            private boolean hasPatternMatch;
            private boolean hasText;

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows the current length over 20. An empty name disables Done
                // whatever the time check says.
                nameHint.setText(nameEditor.getText().length() + "/20");

                if (nameEditor.getText().toString().length() == 0
                        && doneMenuItem != null) {
                    doneMenuItem.setEnabled(false);
                    doneMenuItem.setIcon(R.drawable.icon_done_disable);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                nameHint.setText(nameEditor.length() + "/20");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // This runs on every edit, including the setText calls made below and by
                // LoadProfileTask. So each cleanup also re-enters this method with the cleaned
                // text.
                nameHint.setVisibility(View.VISIBLE);
                currentName = nameEditor.getText().toString();
                // 判断输入
                hasPatternMatch = inputValidator.findMatch(currentName);
                hasUnsafeChar = inputValidator.containsUnsafeChar(currentName);
                // 判断当前编辑框Entry中是否有内容
                if ((nameEditor.getText()).length() >= 0) {
                    // The code removes an offending character, then reports the name as invalid.
                    hasText = true;
                } else {
                    hasText = false;
                }
                // 有不支持的字符时 删除刚输入的字符
                if (hasPatternMatch) {
                    // If the rejected character was typed at the end, the text is cut there;
                    // otherwise the first rejected character is spliced out. Either way the cursor
                    // moves to the end.
                    if (start == currentName.length() - 1) {
                        // For example, typing "<" after "abc" gives start 3 and length 4, so the
                        // text is cut to "abc" and the cursor goes to the end.
                        nameEditor.setText(currentName.substring(0,
                                start));
                        nameEditor.setSelection(nameEditor.getText().length());
                    } else {
                        // For a rejected character typed in the middle, removeRejectedChar drops
                        // the first matching character instead.
                        nameEditor.setText(removeRejectedChar(currentName));
                        nameEditor.setSelection(nameEditor.getText().length());
                    }

                    // The setText above re-enters this method and runs setNameStatus(true, "") on
                    // the cleaned text first. This call runs afterwards, so the error and the
                    // disabled Done remain visible.
                    setNameStatus(false, getResources().getString(R.string.edittext_no_support_character));
                }
                else if (hasUnsafeChar && hasText) {
                    // An unsafe character appended at the end is cut in the same way as a rejected
                    // one.
                    if (start == currentName.length() - 1) {
                        nameEditor.setText(currentName.substring(0,
                                start));
                        nameEditor.setSelection(nameEditor.getText().length());
                    } else {
                        // This branch removes the whole code point at the edit position, which is
                        // two chars for a surrogate pair. For example, "ab?c" with start 2 becomes
                        // "abc".
                        nameEditor.setText(currentName.substring(0,
                                start)
                                + currentName.substring(start + Character.charCount(currentName.codePointAt(start))));
                        nameEditor.setSelection(nameEditor.getText().length());
                    }
                    // Just as for a rejected character, the re-entrant call has already marked the
                    // cleaned name valid, and this later call restores the error state.
                    setNameStatus(false, getResources().getString(R.string.edittext_no_support_character));
                } else {
                    //名字可用
                    setNameStatus(true, "");
                }
            }
        });

        //查看schedule是开启还是关闭
        enableSwitch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The background follows the checked state. SaveProfileTask later turns this state
                // into status "1" or "0".
                if (enableSwitch.isChecked()) {
                    enableSwitch.setBackgroundResource(R.drawable.switch_on);
                } else {
                    enableSwitch.setBackgroundResource(R.drawable.switch_off);
                }
            }
        });

        //设置开始时间
        startHourView.setText("00");
        // The start time defaults to 00:00 and the end time to 24:00. Together they form the
        // full-day range that updateDoneState accepts.
        startMinuteView.setText("00");
        startTimeLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Type 0 opens the picker for the start row.
                showTimePickerDialog(0);
            }
        });

        //设置结束时间
        endHourView.setText("24");
        endMinuteView.setText("00");
        // This keeps the int end time in step with the "24"/"00" texts shown as the default.
        endHour = 24;
        endMinute = 0;
        endTimeLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Type 1 opens the picker for the end row.
                showTimePickerDialog(1);

            }
        });

        //对七天的选择进行关联  选中状态整体不能小于1
        sunSelector.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selected day can be cleared only while more than one is selected. For example,
                // with only Sunday selected and repeatDayCount 1, tapping Sunday changes nothing.
                // Selecting always increases the count.
                if (sunSelector.getTag().equals(1)
                        && repeatDayCount > 1) {
                    sunSelector
                            .setBackgroundResource(R.drawable.circle_unselected);
                    sunSelector.setTag(0);
                    repeatDayCount--;
                } else if (sunSelector.getTag().equals(0)) {
                    sunSelector
                            .setBackgroundResource(R.drawable.circle_selected);
                    sunSelector.setTag(1);
                    repeatDayCount++;
                }
                // The repeat text is rebuilt even when the tap changed nothing.
                updateRepeatDays();
            }
        });
        // Monday uses the same toggle rule as Sunday and fills slot 1 in updateRepeatDays.
        monSelector.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (monSelector.getTag().equals(1)
                        && repeatDayCount > 1) {
                    monSelector
                            .setBackgroundResource(R.drawable.circle_unselected);
                    monSelector.setTag(0);
                    repeatDayCount--;
                } else if (monSelector.getTag().equals(0)) {
                    monSelector
                            .setBackgroundResource(R.drawable.circle_selected);
                    monSelector.setTag(1);
                    repeatDayCount++;
                }
                updateRepeatDays();
            }
        });

        // Tuesday uses the same toggle rule and fills slot 2.
        tueSelector.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (tueSelector.getTag().equals(1)
                        && repeatDayCount > 1) {
                    tueSelector
                            .setBackgroundResource(R.drawable.circle_unselected);
                    tueSelector.setTag(0);
                    repeatDayCount--;
                } else if (tueSelector.getTag().equals(0)) {
                    tueSelector
                            .setBackgroundResource(R.drawable.circle_selected);
                    tueSelector.setTag(1);
                    repeatDayCount++;
                }
                updateRepeatDays();
            }
        });

        // Wednesday uses the same toggle rule and fills slot 3.
        wedSelector.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (wedSelector.getTag().equals(1)
                        && repeatDayCount > 1) {
                    wedSelector
                            .setBackgroundResource(R.drawable.circle_unselected);
                    wedSelector.setTag(0);
                    repeatDayCount--;
                } else if (wedSelector.getTag().equals(0)) {
                    wedSelector
                            .setBackgroundResource(R.drawable.circle_selected);
                    wedSelector.setTag(1);
                    repeatDayCount++;
                }
                updateRepeatDays();
            }
        });

        // Thursday uses the same toggle rule and fills slot 4.
        thuSelector.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (thuSelector.getTag().equals(1)
                        && repeatDayCount > 1) {
                    thuSelector
                            .setBackgroundResource(R.drawable.circle_unselected);
                    thuSelector.setTag(0);
                    repeatDayCount--;
                } else if (thuSelector.getTag().equals(0)) {
                    thuSelector
                            .setBackgroundResource(R.drawable.circle_selected);
                    thuSelector.setTag(1);
                    repeatDayCount++;
                }
                updateRepeatDays();
            }
        });

        // Friday uses the same toggle rule and fills slot 5.
        friSelector.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (friSelector.getTag().equals(1)
                        && repeatDayCount > 1) {
                    friSelector
                            .setBackgroundResource(R.drawable.circle_unselected);
                    friSelector.setTag(0);
                    repeatDayCount--;
                } else if (friSelector.getTag().equals(0)) {
                    friSelector
                            .setBackgroundResource(R.drawable.circle_selected);
                    friSelector.setTag(1);
                    repeatDayCount++;
                }
                updateRepeatDays();

            }
        });

        // Saturday uses the same toggle rule and fills slot 6.
        satSelector.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (satSelector.getTag().equals(1)
                        && repeatDayCount > 1) {
                    satSelector
                            .setBackgroundResource(R.drawable.circle_unselected);
                    satSelector.setTag(0);
                    repeatDayCount--;
                } else if (satSelector.getTag().equals(0)) {
                    satSelector
                            .setBackgroundResource(R.drawable.circle_selected);
                    satSelector.setTag(1);
                    repeatDayCount++;
                }

                updateRepeatDays();
            }
        });

        //删除当前的规则
        deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Deletion always goes through the confirmation dialog first.
                showDeleteDialog();
            }
        });

        // When focus moves to the invisible field, the name error is cleared, the hint is hidden
        // and the editor returns to its normal shadow.
        focusSink.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                //先隐藏
                nameError.setText("");
                nameHint.setVisibility(View.GONE);
                nameTitle.setTextColor(getResources().getColor(R.color.color_bdbdbd));
                nameHint.setTextColor(getResources().getColor(R.color.color_bdbdbd));
                nameEditor.setBackgroundResource(R.drawable.shadow_normal);
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the dialog stored last in the shared field is dismissed here.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops while the fragment is paused, and onResume starts it again.
        profileSync.stop();

        if (startTimeDialog != null) {
            startTimeDialog.dismiss();
        }
        if (endTimeDialog != null) {
            endTimeDialog.dismiss();
        }
        // The keyboard is hidden using the toolbar's window token, so this depends on the toolbar
        // set in onAttach.
        inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        profileSync.start();
    }

    /**
     * This is a TimePickerDialog variant whose onAttachedToWindow narrows the minute spinner to
     * "00"/"30" by reflection. Its positive click reports minutes as index times 30 to its
     * listener field. The empty onStop replaces the superclass stop handling, and onTimeChanged
     * resets the title to the title field.
     */
    class CustomTimePickerDialog extends TimePickerDialog {
        private TimePicker picker;
        private OnTimeSetListener listener;
        private String title;

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            try {
                Class<?> internalTimePickerClazz = Class.forName("com.android.internal.R$id");
                Field timePickerField = internalTimePickerClazz.getField("timePicker");
                // The picker is found by the internal id read by reflection. If the lookup throws,
                // picker stays null and the positive click reports nothing.
                picker = (TimePicker) findViewById(timePickerField.getInt(null));
                Field minuteField = internalTimePickerClazz.getField("minute");
                NumberPicker mMinuteSpinner = (NumberPicker) picker.findViewById(minuteField.getInt(null));
                mMinuteSpinner.setMinValue(0);
                mMinuteSpinner.setMaxValue(1);
                List<String> displayedValues = new ArrayList<String>();
                for (int i = 0; i < 60; i+=30)
                {
                    displayedValues.add(String.format("%02d", i));
                }
                // The two labels match the spinner range 0..1, one label per position.
                mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[displayedValues.size()]));

                mMinuteSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        Log.d(TAG, "minute value change = " + oldVal + "<-->" + newVal);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Log.d(TAG, "which is click = " + which);
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (listener != null && picker != null) {
                    picker.clearFocus();
                    // The minute spinner index is scaled to minutes, so index 1 reports 30.
                    listener.onTimeSet(picker, picker.getCurrentHour(), picker.getCurrentMinute()*30);
                }
            }
        }

        @Override
        protected void onStop() {

        }

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            super.onTimeChanged(view, hourOfDay, minute);
            // After the superclass handles the change, the title is set back to the title field.
            setTitle(title);
        }

        protected CustomTimePickerDialog() {
            super(null, null, 0, 0, false);
        }
    }

    /**
     * onPreExecute runs on the main thread and copies the shown values into this task's fields.
     * doInBackground builds a one-rule list and hands it to the device service. onPostExecute
     * re-enables the controls and returns through updateDevice.
     */
    class SaveProfileTask extends
            AsyncTask<String, Void, Boolean> {

        /**
         * These fields have the same names as the outer fragment's fields, so inside this task
         * they refer only to the task's own copies.
         */
        String profileName;
        String startHour;
        String startMin;
        String stopHour;
        String stopMin;
        String days;
        String status;

        ArrayList<ParentalControlProfile> profileList = new ArrayList<ParentalControlProfile>();
        ParentalControlProfile profileEntry = new ParentalControlProfile();

        @Override
        protected Boolean doInBackground(String... params) {
            // With no device service, nothing is sent and false is returned. onPostExecute still
            // runs and calls updateDevice, because it does not check the result.
            if (deviceService != null) {
                profileEntry.setProfileName(profileName);
                profileEntry.setSchedulingTimeStartHour(startHour);
                profileEntry.setSchedulingTimeStartMin(startMin);
                profileEntry.setSchedulingTimeStopHour(stopHour);
                profileEntry.setSchedulingTimeStopMin(stopMin);
                profileEntry.setSchedulingDays(days);
                profileEntry.setMAC(device.getMAC());
                profileEntry.setStatus(status);
                // The new entry reuses the loaded profile's ID together with the device's MAC.
                profileEntry.setID(profile.getID());

                Log.d(TAG, "edit pcp name = " + profileEntry.getProfileName());
                Log.d(TAG, "edit pcp bh = " + profileEntry.getSchedulingTimeStartHour());
                Log.d(TAG, "edit pcp bm = " + profileEntry.getSchedulingTimeStartMin());
                Log.d(TAG, "edit pcp eh = " + profileEntry.getSchedulingTimeStopHour());
                Log.d(TAG, "edit pcp em = " + profileEntry.getSchedulingTimeStopMin());
                Log.d(TAG, "edit pcp days = " + profileEntry.getSchedulingDays());
                Log.d(TAG, "edit pcp mac = " + profileEntry.getMAC());
                Log.d(TAG, "edit pcp enable = " + profileEntry.getStatus());
                Log.d(TAG, "edit pcp id = " + profileEntry.getID());

                profileList.add(profileEntry);
                // The one-element list is passed to addModifyParentalControlRule, and sendData is
                // called afterwards.
                deviceService.getSpeedTestManager().addModifyParentalControlRule(profileList);
                deviceService.sendData();

                return true;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            progressBar.setVisibility(View.GONE);
            if (doneMenuItem != null) {
                doneMenuItem.setEnabled(true);
                doneMenuItem.setIcon(R.drawable.icon_done);
            }
            nameEditor.setEnabled(true);
            startTimeLayout.setEnabled(true);
            endTimeLayout.setEnabled(true);
            deleteButton.setEnabled(true);
            // Clearing isFirstRun lets the toolbar listeners respond again before control goes
            // back to the activity.
            AppState.isFirstRun = false;
            callback.updateDevice(device, devicePosition, deviceList);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Moving focus to the invisible field takes it from the name editor, so its styling
            // resets before the inputs are disabled.
            focusSink.setEnabled(true);
            focusSink.requestFocus();
            focusSink.setEnabled(false);
            inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
            // While this is true, the close icon and Done taps are ignored, so a second save can't
            // start.
            AppState.isFirstRun = true;
            if (doneMenuItem != null) {
                doneMenuItem.setEnabled(false);
                doneMenuItem.setIcon(R.drawable.icon_done_disable);
            }

            nameEditor.setEnabled(false);
            startTimeLayout.setEnabled(false);
            endTimeLayout.setEnabled(false);
            deleteButton.setEnabled(false);

            progressBar.setVisibility(View.VISIBLE);
            profileName = nameEditor.getText().toString();
            startHour = startHourView.getText().toString();
            startMin = startMinuteView.getText().toString();
            stopHour = endHourView.getText().toString();
            stopMin = endMinuteView.getText().toString();
            // The days come from the displayed repeat text, which is the comma-joined localized
            // labels.
            days = repeatView.getText().toString();
            // In each weekday block, only the first matching alternative rewrites that day's token
            // to its three-letter English name, and replace changes every occurrence of the
            // substring. Sunday is handled first, then Monday through Saturday, so an earlier
            // rewrite can affect what a later block finds.
            if (days.contains("Dim")) {
                days = days.replace("Dim","Sun");
            } else if (days.contains("週日")) {
                days = days.replace("週日","Sun");
            } else if (days.contains("So")) {
                days = days.replace("So","Sun");
            } else if (days.contains("dom")) {
                days = days.replace("dom","Sun");
            } else if (days.contains("dom")) {
                days = days.replace("dom","Sun");
            }

            if (days.contains("Lun")) {
                days = days.replace("Lun","Mon");
            } else if (days.contains("週一")) {
                days = days.replace("週一","Mon");
            } else if (days.matches(".*\\bMo\\b.*")) {
                days = days.replaceAll("\\bMo\\b","Mon");
            } else if (days.contains("lun")) {
                days = days.replace("lun","Mon");
            } else if (days.contains("lun")) {
                days = days.replace("lun","Mon");
            }

            if (days.contains("Mar")) {
                days = days.replace("Mar","Tue");
            } else if (days.contains("週二")) {
                days = days.replace("週二","Tue");
            } else if (days.contains("Di")) {
                days = days.replace("Di","Tue");
            } else if (days.contains("mar")) {
                days = days.replace("mar","Tue");
            } else if (days.contains("mar")) {
                days = days.replace("mar","Tue");
            }

            if (days.contains("Mer")) {
                days = days.replace("Mer","Wed");
            } else if (days.contains("週三")) {
                days = days.replace("週三","Wed");
            } else if (days.contains("Mi")) {
                days = days.replace("Mi","Wed");
            } else if (days.contains("mié")) {
                days = days.replace("mié","Wed");
            } else if (days.contains("mer")) {
                days = days.replace("mer","Wed");
            }

            if (days.contains("Jeu")) {
                days = days.replace("Jeu","Thu");
            } else if (days.contains("週四")) {
                days = days.replace("週四","Thu");
            } else if (days.contains("Do")) {
                days = days.replace("Do","Thu");
            } else if (days.contains("jue")) {
                days = days.replace("jue","Thu");
            } else if (days.contains("gio")) {
                days = days.replace("gio","Thu");
            }

            if (days.contains("Ven")) {
                days = days.replace("Ven","Fri");
            } else if (days.contains("週五")) {
                days = days.replace("週五","Fri");
            } else if (days.matches(".*\\bFr\\b.*")) {
                days = days.replaceAll("\\bFr\\b","Fri");
            } else if (days.contains("vie")) {
                days = days.replace("vie","Fri");
            } else if (days.contains("ven")) {
                days = days.replace("ven","Fri");
            }

            if (days.contains("Sam")) {
                days = days.replace("Sam","Sat");
            } else if (days.contains("週六")) {
                days = days.replace("週六","Sat");
            } else if (days.matches(".*\\bSa\\b.*")) {
                days = days.replaceAll("\\bSa\\b","Sat");
            } else if (days.contains("sáb")) {
                days = days.replace("sáb","Sat");
            } else if (days.contains("sab")) {
                days = days.replace("sab","Sat");
            }

            // Status is "1" when the switch is checked and "0" otherwise. LoadProfileTask reads
            // "1" without regard to case.
            if (enableSwitch.isChecked()) {
                status = "1";
            } else {
                status = "0";
            }
        }
    }

    /**
     * This sends the profile as loaded, not the edited view values, so the removal names the
     * stored rule. After sending it waits three seconds in the background before restoring the
     * controls and returning through updateDevice.
     */
    class DeleteProfileTask extends
            AsyncTask<String, Void, Boolean> {

        String profileName;
        String startHour;
        String startMin;
        String stopHour;
        String stopMin;
        String days;
        String status;

        ArrayList<ParentalControlProfile> profileList = new ArrayList<ParentalControlProfile>();
        ParentalControlProfile profileEntry = new ParentalControlProfile();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            focusSink.setEnabled(true);
            focusSink.requestFocus();
            focusSink.setEnabled(false);
            inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
            AppState.isFirstRun = true;

            if (doneMenuItem != null) {
                doneMenuItem.setEnabled(false);
                doneMenuItem.setIcon(R.drawable.icon_done_disable);
            }

            nameEditor.setEnabled(false);
            deleteButton.setEnabled(false);
            // Unlike a save, a delete also disables the enable switch, and onPostExecute turns it
            // back on.
            enableSwitch.setEnabled(false);
            startTimeLayout.setEnabled(false);
            endTimeLayout.setEnabled(false);

            progressBar.setVisibility(View.VISIBLE);
            // Every value comes from the loaded profile field, so edits made on screen don't
            // affect what is sent for removal.
            profileName = profile.getProfileName();
            startHour = profile.getSchedulingTimeStartHour();
            startMin = profile.getSchedulingTimeStartMin();
            stopHour = profile.getSchedulingTimeStopHour();
            stopMin = profile.getSchedulingTimeStopMin();
            days = profile.getSchedulingDays();
            status = profile.getStatus();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (deviceService != null) {
                profileEntry.setProfileName(profileName);
                profileEntry.setSchedulingTimeStartHour(startHour);
                profileEntry.setSchedulingTimeStartMin(startMin);
                profileEntry.setSchedulingTimeStopHour(stopHour);
                profileEntry.setSchedulingTimeStopMin(stopMin);
                profileEntry.setSchedulingDays(days);
                profileEntry.setMAC(device.getMAC());
                profileEntry.setStatus(status);
                profileEntry.setID(profile.getID());

                Log.d(TAG, "delete pcp name = " + profileEntry.getProfileName());
                Log.d(TAG, "delete pcp bh = " + profileEntry.getSchedulingTimeStartHour());
                Log.d(TAG, "delete pcp bm = " + profileEntry.getSchedulingTimeStartMin());
                Log.d(TAG, "delete pcp eh = " + profileEntry.getSchedulingTimeStopHour());
                Log.d(TAG, "delete pcp em = " + profileEntry.getSchedulingTimeStopMin());
                Log.d(TAG, "delete pcp days = " + profileEntry.getSchedulingDays());
                Log.d(TAG, "delete pcp mac = " + profileEntry.getMAC());
                Log.d(TAG, "delete pcp enable = " + profileEntry.getStatus());
                Log.d(TAG, "delete pcp id = " + profileEntry.getID());

                profileList.add(profileEntry);
                // The one-element list is passed to addEliminateParentalControlRule, and sendData
                // is called afterwards.
                deviceService.getSpeedTestManager().addEliminateParentalControlRule(profileList);
                deviceService.sendData();

                try {
                    // The 3000 ms pause keeps the progress bar visible and the controls disabled
                    // for that long. If the sleep is interrupted, the exception is printed and
                    // true is still returned.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            progressBar.setVisibility(View.GONE);

            nameEditor.setEnabled(true);
            deleteButton.setEnabled(true);
            enableSwitch.setEnabled(true);
            AppState.isFirstRun = false;
            if (doneMenuItem != null) {
                doneMenuItem.setEnabled(true);
                doneMenuItem.setIcon(R.drawable.icon_done);
            }
            startTimeLayout.setEnabled(true);
            endTimeLayout.setEnabled(true);
            // The caller is told to return whether or not a service was present.
            callback.updateDevice(device, devicePosition, deviceList);
        }
    }

    /**
     * onPreExecute marks a task as running and resets the day count. doInBackground copies the
     * profile's strings and parses the end time. onPostExecute fills the views and the seven day
     * toggles, then clears isFirstRun.
     */
    class LoadProfileTask extends
            AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            profileName = profile.getProfileName();
            startHourText = profile.getSchedulingTimeStartHour();
            startMinText = profile.getSchedulingTimeStartMin();
            stopHourText = profile.getSchedulingTimeStopHour();
            stopMinText = profile.getSchedulingTimeStopMin();
            days = profile.getSchedulingDays();
            status = profile.getStatus();
            mac = profile.getMAC();
            // Only the end time is parsed into the int fields. The start ints stay as they were,
            // and updateDoneState reads them from the start views when they are 0.
            endHour = Integer.parseInt(stopHourText);
            endMinute = Integer.parseInt(stopMinText);
            Log.d(TAG, "end hour = " + endHour);
            Log.d(TAG, "end minute = " + endMinute);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // A fresh list replaces the one built in onAttach. Each day below adds exactly one
            // slot at its index in Sunday-to-Saturday order, making seven in all.
            repeatDayNames = new ArrayList<String>();
            repeatDayNames.clear();
            repeatBuilder = new StringBuilder();

            // This setText fires the name watcher, which checks the loaded name and may enable
            // Done through setNameStatus.
            nameEditor.setText(profileName);
            // Only a status of "1", ignoring case, shows the switch as on. Any other value shows
            // it off.
            if (status.equalsIgnoreCase("1")) {
                enableSwitch.setBackgroundResource(R.drawable.switch_on);
                enableSwitch.setChecked(true);
            } else {
                enableSwitch.setBackgroundResource(R.drawable.switch_off);
                enableSwitch.setChecked(false);
            }

            startHourView.setText(startHourText);
            startMinuteView.setText(startMinText);
            endHourView.setText(stopHourText);
            endMinuteView.setText(stopMinText);
            // The raw stored day string is shown first. It is replaced below by the localized
            // labels whenever at least one day is found.
            repeatView.setText(days);
            // Each day is detected by substring. For example, "Mon,Wed,Fri" selects three toggles,
            // sets repeatDayCount to 3, and fills the slots as empty, Mon, empty, Wed, empty, Fri,
            // empty.
            if (days.contains("Sun")) {
                sunSelector
                        .setBackgroundResource(R.drawable.circle_selected);
                sunSelector.setTag(1);
                repeatDayNames.add(0, sunName);
                repeatDayCount++;
            }
            if (!days.contains("Sun")) {
                // An unselected day loaded here has its background cleared to none, while a toggle
                // switched off by hand uses the unselected circle drawable.
                sunSelector
                        .setBackgroundResource(0);
                sunSelector.setTag(0);
                repeatDayNames.add(0, "");
            }
            if (days.contains("Mon")) {
                monSelector
                        .setBackgroundResource(R.drawable.circle_selected);
                monSelector.setTag(1);
                repeatDayNames.add(1, monName);
                repeatDayCount++;
            }
            if (!days.contains("Mon")) {
                monSelector
                        .setBackgroundResource(0);
                monSelector.setTag(0);
                repeatDayNames.add(1, "");
            }
            if (days.contains("Tue")) {
                tueSelector
                        .setBackgroundResource(R.drawable.circle_selected);
                tueSelector.setTag(1);
                repeatDayNames.add(2, tueName);
                repeatDayCount++;
            }
            if (!days.contains("Tue")) {
                tueSelector
                        .setBackgroundResource(0);
                tueSelector.setTag(0);
                repeatDayNames.add(2, "");
            }
            if (days.contains("Wed")) {
                wedSelector
                        .setBackgroundResource(R.drawable.circle_selected);
                wedSelector.setTag(1);
                repeatDayNames.add(3, wedName);
                repeatDayCount++;
            }
            if (!days.contains("Wed")) {
                wedSelector
                        .setBackgroundResource(0);
                wedSelector.setTag(0);
                repeatDayNames.add(3, "");
            }
            if (days.contains("Thu")) {
                thuSelector
                        .setBackgroundResource(R.drawable.circle_selected);
                thuSelector.setTag(1);
                repeatDayNames.add(4, thuName);
                repeatDayCount++;
            }
            if (!days.contains("Thu")) {
                thuSelector
                        .setBackgroundResource(0);
                thuSelector.setTag(0);
                repeatDayNames.add(4, "");
            }
            if (days.contains("Fri")) {
                friSelector
                        .setBackgroundResource(R.drawable.circle_selected);
                friSelector.setTag(1);
                repeatDayNames.add(5, friName);
                repeatDayCount++;
            }
            if (!days.contains("Fri")) {
                friSelector
                        .setBackgroundResource(0);
                friSelector.setTag(0);
                repeatDayNames.add(5, "");
            }
            if (days.contains("Sat")) {
                satSelector
                        .setBackgroundResource(R.drawable.circle_selected);
                satSelector.setTag(1);
                repeatDayNames.add(6, satName);
                repeatDayCount++;
            }
            if (!days.contains("Sat")) {
                satSelector
                        .setBackgroundResource(0);
                satSelector.setTag(0);
                repeatDayNames.add(6, "");
            }

            for (int i = 0; i < repeatDayNames.size(); i++) {
                if ((repeatDayNames.get(i).length() > 0)) {
                    repeatBuilder.append(repeatDayNames.get(i)).append(",");
                }
            }

            // If no day name is found, repeatView keeps the raw string and repeatDayCount stays 0.
            // The toggles can then only add days, since clearing one needs a count above 1.
            if (repeatBuilder.length() > 0) {
                String subString = repeatBuilder.substring(0, repeatBuilder.length() - 1);
                Log.d(TAG, "mSchedule Repeat Day Sub String =  " + subString);
                Log.d(TAG, "mSchedule Repeat Day Count  = " + repeatDayCount);
                repeatView.setText(subString);
            }

            // This resets the name styling after the watcher call triggered by setText above had
            // shown the hint.
            nameHint.setVisibility(View.GONE);
            nameTitle.setTextColor(activity.getResources().getColor(R.color.color_d1d1d1));
            nameHint.setTextColor(activity.getResources().getColor(R.color.color_d1d1d1));
            nameEditor.setBackgroundResource(R.drawable.shadow_normal);
            // Clearing this re-enables the toolbar listeners once the views hold the loaded
            // profile.
            AppState.isFirstRun = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppState.isFirstRun = true;
            // The count starts from 0 so that onPostExecute counts only the days found in the
            // profile.
            repeatDayCount = 0;
        }
    }
}

/*
 * Shows a dialog for editing the guest Wi-Fi SSID and password, made non-cancelable, full height
 * and wrap-content width in onStart. onCreateView wires focus, editor-action and text listeners on
 * both editors, then starts LoadWifiSettingsTask, which reads the enabled flag, SSID, password and
 * security from the gateway service off the main thread and fills the editors. The text watchers
 * strip rejected characters, update the length counters and toggle the done button. Done starts
 * ApplyWifiSettingsTask, which writes and sends the values, then shows an alert whose 30-second
 * countdown, driven by messageHandler, ends by navigating to flow selection. onAttach must run
 * before onCreateView because it builds the validator, keyboard manager and navigator that the
 * listeners use.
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.R;
import com.telvetor.utils.ConnectivityMonitor;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.aspectj.runtime.internal.Conversions;

public class GuestWifiEditingDialogFragment extends BaseDialogFragment implements
		ChannelListener, DurationListener, ConnectivityMonitor.NetworkListener {

	/**
	 * Log tag taken from the simple class name.
	 */
	public static final String TAG = GuestWifiEditingDialogFragment.class.getSimpleName();

	/**
	 * Toolbar obtained from MainActivity in onAttach; its window token is what every
	 * hideSoftInputFromWindow call here uses to close the keyboard.
	 */
	private Toolbar toolbar;
	private RelativeLayout descriptionView, extraView;
	private TextView ssidTitle, passwordTitle, ssidHint, passwordHint,
			ssidError, passwordError, titleView, countdownText;
	/**
	 * invisibleEditText is a focus sink: requesting focus on it and then disabling it pulls focus
	 * off both real editors, and its focus listener resets them to neutral styling.
	 */
	private EditText ssidEditor, passwordEditor, invisibleEditText;
	private ScrollView scrollView;
	/**
	 * Gateway manager set in onAttach; both tasks read and write through its getWifiManager(), and
	 * when it is null they skip the work and report false.
	 */
	private ControllerRegistry wifiService;
	/**
	 * Created in onAttach with the same service, started in onResume and stopped in onPause.
	 */
	private QueryScheduler wifiHelper;
	private CountDownTimer countDownTimer;
	/**
	 * wifiEnabled is filled by the load task and sent back unchanged by the apply task;
	 * ssidInvalid and passwordInvalid are consulted by every done-button update.
	 */
	private boolean wifiEnabled, ssidInvalid, passwordInvalid;
	/**
	 * Empty until LoadWifiSettingsTask fills them, so before loading the counters show 0/26 and
	 * 0/63 and the first SSID log line prints an empty value.
	 */
	private String savedSsid = "", savedPassword = "", savedSecurity = "";
	private InputMethodManager inputMethodManager;
	private DeviceProfileListener fragmentNavigator;
	private ConnectivityMonitor connectivityMonitor;
	private RegexFilter inputValidator;
	/**
	 * Kept so the network and error callbacks can cancel an apply that is still running.
	 */
	private ApplyWifiSettingsTask applyTask;
	private boolean hasPendingChanges = false, isBusy = false, isLoading = false;
	private ImageButton leftIconButton, doneButton;
	private ProgressBar progressBar;
	/**
	 * Builder and alert for the post-apply confirmation; the alert is dismissed by the countdown's
	 * onFinish and by onChannelChanged.
	 */
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	/**
	 * Set by casting the host in onAttach, so the host must be a MainActivity.
	 */
	private MainActivity mainActivity;

	/**
	 * Created without a Looper argument, so it handles messages on the thread that constructs the
	 * fragment. what 0 navigates straight to flow selection, what 2 starts the countdown, and any
	 * other value only reaches super.handleMessage.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				fragmentNavigator
						.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
				break;
			case 2:
				// Show the countdown, then return to the flow selection
				countdownText.setVisibility(View.VISIBLE);

				// 30000 ms in total with a tick every 1000 ms; integer division truncates, so
				// 29999 ms left shows as 29 in countdownText.
				countDownTimer = new CountDownTimer(30000, 1000) {
					public void onTick(long millisUntilFinished) {
						Log.d(TAG,
								"count down = " + millisUntilFinished / 1000
										+ "");
						countdownText.setText(String
								.valueOf(millisUntilFinished / 1000));
					}

					// When the countdown ends, the alert is closed, the first-run flag is cleared
					// so buttons work again, system UI is hidden and the user is sent to flow
					// selection.
					public void onFinish() {
						if (dialog != null) {
							dialog.dismiss();
						}
						AppState.isFirstRun = false;
						AppState.hideSystemUi();
						fragmentNavigator
								.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
					}
				}.start();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The no-title feature has to be requested before the dialog's content is set, which is
		// why it happens here, before the view is returned.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// attachToRoot is false because the DialogFragment attaches the returned view itself.
		View view = inflater.inflate(
				R.layout.dialog_fragment_guest_wifi_editing, container, false);

		titleView = (TextView) view
				.findViewById(R.id.guest_wifi_editing_title);
		leftIconButton = (ImageButton) view
				.findViewById(R.id.guest_wifi_editing_left_icon);
		doneButton = (ImageButton) view
				.findViewById(R.id.guest_wifi_editing_right_icon);

		// The left icon closes this dialog first; navigation runs only when AppState.isFirstRun is
		// false, so while either task has the flag set a click just dismisses the dialog.
		leftIconButton.setOnClickListener(new View.OnClickListener() {
			// Describes this onClick once per listener instance so each click can be logged
			// through AspectTracer without rebuilding the descriptor.
			private final JoinPoint.StaticPart onClickPart = createJoinPointPart();

			private JoinPoint.StaticPart createJoinPointPart() {
				Factory factory = new Factory("GuestWifiEditingDialogFragment.java", getClass());
				return factory.makeSJP("method-execution",
						factory.makeMethodSig("1", "onClick", "com.telvetor.dialogfragment.GuestWifiEditingDialogFragment$2",
								"android.view.View", "v", "", "void"), 265);
			}

			@Override
			public void onClick(View v) {
				AspectTracer.getInstance().logCallWithArgs(Factory.makeJP(onClickPart, this, this, v));

				if (getDialog() != null) {
					getDialog().dismiss();
				}

				if (!AppState.isFirstRun) {
					inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
					AppState.hideSystemUi();
					// Every branch of the getGuestWiFi() check navigates to GUESTWIFIINFOFRAGMENT,
					// so its value does not change the destination.
					if (AppState.featureInfo.getGuestWiFi() == 902) {
						fragmentNavigator
								.navigateTo(AppState.FragmentType.GUESTWIFIINFOFRAGMENT);
					} else if ((AppState.featureInfo.getGuestWiFi() == 901)) {
						fragmentNavigator
								.navigateTo(AppState.FragmentType.GUESTWIFIINFOFRAGMENT);
					} else {
						fragmentNavigator.navigateTo(AppState.FragmentType.GUESTWIFIINFOFRAGMENT);
					}

				}
			}
		});

		// The done button validates lengths and starts an apply, but only when no task has set
		// AppState.isFirstRun.
		doneButton.setOnClickListener(new View.OnClickListener() {
			private final JoinPoint.StaticPart onClickPart = createJoinPointPart();

			private JoinPoint.StaticPart createJoinPointPart() {
				Factory factory = new Factory("GuestWifiEditingDialogFragment.java", getClass());
				return factory.makeSJP("method-execution",
						factory.makeMethodSig("1", "onClick", "com.telvetor.dialogfragment.GuestWifiEditingDialogFragment$3",
								"android.view.View", "v", "", "void"), 285);
			}

			@Override
			public void onClick(View v) {
				AspectTracer.getInstance().logCallWithArgs(Factory.makeJP(onClickPart, this, this, v));
				if (!AppState.isFirstRun) {
					// Moving focus to the hidden editor and disabling it takes focus off the real
					// fields before the keyboard is hidden.
					invisibleEditText.requestFocus();
					invisibleEditText.setEnabled(false);
					inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
					// Rule: SSID at least 1 character and password at least 8. Example: "Guest"
					// with "abc12345" (8) starts an apply; "Guest" with "abc1234" (7) only shows
					// the password error; both too short shows both errors.
					if (ssidEditor.getText().toString().length() >= 1
							&& passwordEditor.getText().toString().length() >= 8) {
						inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
						// A new task is created on every click because an AsyncTask instance can
						// be executed only once.
						applyTask = new ApplyWifiSettingsTask();
						applyTask.execute();
					} else if (ssidEditor.getText().toString().length() < 1
							&& passwordEditor.getText().toString().length() >= 8) {
						updateSsidState(
								false,
								getResources().getString(
										R.string.edittext_length_required_1));
					} else if (ssidEditor.getText().toString().length() >= 1
							&& passwordEditor.getText().toString().length() < 8) {
						updatePasswordState(
								false,
								getResources().getString(
										R.string.edittext_length_required_8));
					} else if (ssidEditor.getText().toString().length() < 1
							&& passwordEditor.getText().toString().length() < 8) {
						updateSsidState(
								false,
								getResources().getString(
										R.string.edittext_length_required_1));
						updatePasswordState(
								false,
								getResources().getString(
										R.string.edittext_length_required_8));
					}
				}

			}
		});

		progressBar = (ProgressBar) view
				.findViewById(R.id.guest_wifi_loading_progressbar);
		invisibleEditText = (EditText) view
				.findViewById(R.id.invisible_edittext);

		scrollView = (ScrollView) view
				.findViewById(R.id.guest_wifi_editing_scrollView);
		extraView = (RelativeLayout) view
				.findViewById(R.id.guest_wifi_editing_extraview);
		descriptionView = (RelativeLayout) view
				.findViewById(R.id.guest_wifi_editing_description);

		ssidTitle = (TextView) view
				.findViewById(R.id.guest_wifi_editing_ssid_title);
		passwordTitle = (TextView) view
				.findViewById(R.id.guest_wifi_editing_password_title);

		ssidEditor = (EditText) view
				.findViewById(R.id.guest_wifi_editing_ssid_editor);
		passwordEditor = (EditText) view
				.findViewById(R.id.guest_wifi_editing_password_editor);
		ssidHint = (TextView) view
				.findViewById(R.id.guest_wifi_editing_ssid_editor_hint);
		passwordHint = (TextView) view
				.findViewById(R.id.guest_wifi_editing_password_editor_hint);
		ssidError = (TextView) view
				.findViewById(R.id.guest_wifi_editing_ssid_editor_error);
		passwordError = (TextView) view
				.findViewById(R.id.guest_wifi_editing_password_editor_error);

		// Both counters stay hidden until a field gains focus or its text changes.
		ssidHint.setVisibility(View.GONE);
		passwordHint.setVisibility(View.GONE);

		// At this point savedSsid is still its initial empty value, because the load task starts
		// at the end of this method.
		Log.d(TAG, "Init Wi-Fi SSID = " + savedSsid);

		ssidTitle.setTextColor(getResources().getColor(R.color.color_d1d1d1));

		// IME_ACTION_DONE makes the keyboard report DONE, which the editor-action listener below
		// acts on.
		ssidEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Runs both when the SSID field gains and when it loses focus; hasFocus is not checked, so
		// the SSID highlight and the neutral password styling are applied in either case.
		ssidEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			private final JoinPoint.StaticPart onFocusChangePart = createJoinPointPart();

			private JoinPoint.StaticPart createJoinPointPart() {
				Factory factory = new Factory("GuestWifiEditingDialogFragment.java", getClass());
				return factory.makeSJP("method-execution",
						factory.makeMethodSig("1", "onFocusChange", "com.telvetor.dialogfragment.GuestWifiEditingDialogFragment$4",
								"android.view.View:boolean", "v:hasFocus", "", "void"), 333);
			}

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				AspectTracer.getInstance().logCallWithArgs(Factory.makeJP(onFocusChangePart, this, this, v, Conversions.booleanObject(hasFocus)));
				// Re-enabled so the hidden editor can take focus again later.
				invisibleEditText.setEnabled(true);
				ssidHint.setVisibility(View.VISIBLE);
				passwordHint.setVisibility(View.GONE);

				ssidTitle.setTextColor(getResources().getColor(R.color.color_19ffff));
				ssidHint.setTextColor(getResources().getColor(R.color.color_19ffff));
				ssidEditor.setBackgroundResource(R.drawable.shadow_pass);
				ssidError.setText("");

				passwordTitle.setTextColor(getResources().getColor(R.color.color_d1d1d1));
				passwordHint
						.setTextColor(getResources().getColor(R.color.color_d1d1d1));
				passwordEditor
						.setBackgroundResource(R.drawable.shadow_normal);
				passwordError.setText("");
				if (ssidInvalid || passwordInvalid) {
					doneButton.setEnabled(false);
					doneButton.setImageResource(R.drawable.icon_done_disable);
				} else {
					if (ssidInvalid || passwordInvalid) {
						doneButton.setEnabled(false);
						doneButton
								.setImageResource(R.drawable.icon_done_disable);
					} else {
						doneButton.setEnabled(true);
						doneButton.setImageResource(R.drawable.icon_done);
					}
				}
			}
		});
		// On DONE the caret moves to the end of the password field; returning false lets the
		// keyboard's default DONE handling still run.
		ssidEditor
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							ssidHint.setVisibility(View.GONE);
							passwordEditor.requestFocus();
							passwordEditor.setSelection(passwordEditor
									.getText().length());
							AppState.hideSystemUi();
							updateDoneButton();
						}
						return false;
					}
				});
		// Text set before the watcher is added does not trigger it; the later setText in the load
		// task does.
		ssidEditor.setText(savedSsid);
		ssidEditor.addTextChangedListener(new TextWatcher() {
			private final JoinPoint.StaticPart onTextChangedPart = createJoinPointPart();
			// Per-watcher results of the last check, overwritten on every text change.
			boolean hasInvalidChar, hasText, matchFound;

			private JoinPoint.StaticPart createJoinPointPart() {
				Factory factory = new Factory("GuestWifiEditingDialogFragment.java", getClass());
				return factory.makeSJP("method-execution",
						factory.makeMethodSig("1", "onTextChanged", "com.telvetor.dialogfragment.GuestWifiEditingDialogFragment$6",
								"java.lang.CharSequence:int:int:int", "s:start:before:count", "", "void"), 394);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				AspectTracer.getInstance().logCallWithArgs(Factory.makeJP(onTextChangedPart, this, this,
						new Object[]{s, Conversions.intObject(start), Conversions.intObject(before), Conversions.intObject(count)}));
				ssidHint.setVisibility(View.VISIBLE);
				String ssidText = ssidEditor.getText().toString();
				// findMatch tests the text against the pattern set in onAttach; containsUnsafeChar
				// is a separate RegexFilter check.
				matchFound = inputValidator.findMatch(ssidText);
				hasInvalidChar = inputValidator.containsUnsafeChar(ssidText);
				hasText = ssidEditor.getText().length() >= 0;
				// Removes the first forbidden character in the text. Example:
				// "ab<c" with '<' typed at start 2 (length 4, not the last index) becomes "ab" +
				// "c" = "abc". If it was typed last ("ab<", start 2 == length-1), the text becomes
				// "ab".
				if (matchFound) {
					// setText inside onTextChanged calls this watcher again with the shortened
					// text, so removal repeats until nothing matches: "a<b>" becomes "ab>", then
					// "ab".
					int position = indexOfForbiddenChar(ssidText);
					if (position == ssidText.length() - 1) {
						ssidEditor.setText(ssidText.substring(0, position));
						ssidEditor.setSelection(ssidEditor.getText().length());
					} else {
						ssidEditor.setText(ssidText.substring(0, position)
								+ ssidText
								.substring(position + 1, ssidText.length()));
						ssidEditor.setSelection(ssidEditor.getText().length());
					}
					updateSsidState(
							false,
							getResources().getString(
									R.string.edittext_no_support_character));
					ssidInvalid = false;
				} else if (hasInvalidChar) {
					// Here the position comes from start, where the edit began, instead of a
					// search; when the edit is the last character, start equals length-1 and the
					// text is just cut there.
					if (start == ssidText.length() - 1) {
						ssidEditor.setText(ssidText.substring(0, start));
						ssidEditor.setSelection(ssidEditor.getText().length());
					} else {
						// This branch drops the character at `start` (both halves of a surrogate
						// pair). Example: "abXc" with start 2 becomes "ab" + "c" = "abc".
						ssidEditor.setText(ssidText.substring(0, start)
								+ ssidText.substring(start + Character.charCount(ssidText.codePointAt(start))));
						ssidEditor.setSelection(ssidEditor.getText().length());
					}
					updateSsidState(
							false,
							getResources().getString(
									R.string.edittext_no_support_character));
					ssidInvalid = false;
				} else {
					// No rejected character, so the SSID gets the highlight styling and an empty
					// message clears its error text.
					updateSsidState(true, "");
					ssidInvalid = false;
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
				// Shows the length of savedSsid, not of the current text; afterTextChanged
				// overwrites it, so with a saved "Guest" typing a sixth character shows 5/26 and
				// then 6/26.
				ssidHint.setText(savedSsid.length() + "/26");
			}

			@Override
			public void afterTextChanged(Editable s) {
				ssidHint.setText(String.valueOf(ssidEditor.getText().length())
						+ "/26");

				if (ssidInvalid || passwordInvalid) {
					doneButton.setEnabled(false);
					doneButton.setImageResource(R.drawable.icon_done_disable);
				} else {
					if (ssidInvalid || passwordInvalid) {
						doneButton.setEnabled(false);
						doneButton
								.setImageResource(R.drawable.icon_done_disable);
					} else {
						doneButton.setEnabled(true);
						doneButton.setImageResource(R.drawable.icon_done);
					}
				}
				// Called last so its emptiness rule decides the button's final state.
				updateDoneButton();
			}
		});
		passwordEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
		passwordEditor
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					private final JoinPoint.StaticPart onFocusChangePart = createJoinPointPart();

					private JoinPoint.StaticPart createJoinPointPart() {
						Factory factory = new Factory("GuestWifiEditingDialogFragment.java", getClass());
						return factory.makeSJP("method-execution",
								factory.makeMethodSig("1", "onFocusChange", "com.telvetor.dialogfragment.GuestWifiEditingDialogFragment$7",
										"android.view.View:boolean", "v:hasFocus", "", "void"), 469);
					}

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						AspectTracer.getInstance().logCallWithArgs(Factory.makeJP(onFocusChangePart, this, this, v, Conversions.booleanObject(hasFocus)));
						invisibleEditText.setEnabled(true);
						ssidHint.setVisibility(View.GONE);
						passwordHint.setVisibility(View.VISIBLE);

						ssidTitle
								.setTextColor(getResources().getColor(R.color.color_d1d1d1));
						ssidHint.setTextColor(getResources().getColor(R.color.color_d1d1d1));
						ssidEditor
								.setBackgroundResource(R.drawable.shadow_normal);
						ssidError.setText("");

						passwordTitle
								.setTextColor(getResources().getColor(R.color.color_19ffff));
						passwordHint.setTextColor(getResources().getColor(R.color.color_19ffff));
						passwordEditor
								.setBackgroundResource(R.drawable.shadow_pass);
						passwordError.setText("");
						if (ssidInvalid || passwordInvalid) {
							doneButton.setEnabled(false);
							doneButton
									.setImageResource(R.drawable.icon_done_disable);
						} else {
							if (ssidInvalid || passwordInvalid) {
								doneButton.setEnabled(false);
								doneButton
										.setImageResource(R.drawable.icon_done_disable);
							} else {
								doneButton.setEnabled(true);
								doneButton.setImageResource(R.drawable.icon_done);
							}
						}
						extraView.setVisibility(View.VISIBLE);
						// Measuring and then posting defers the scroll until after a layout pass
						// that includes the now-visible extra view, so descriptionView.getTop() is
						// current.
						scrollView.measure(0, 0);

						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0,
										descriptionView.getTop());
							}
						});
					}
				});
		passwordEditor
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							passwordHint.setVisibility(View.GONE);
							AppState.hideSystemUi();
							updateDoneButton();
							invisibleEditText.requestFocus();
							invisibleEditText.setEnabled(false);
							inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
							extraView.setVisibility(View.GONE);
						}
						return false;
					}
				});
		// Set before the watcher is attached so the initial text is not checked.
		passwordEditor.setText(savedPassword);
		passwordEditor.addTextChangedListener(new TextWatcher() {
			private final JoinPoint.StaticPart onTextChangedPart = createJoinPointPart();
			boolean hasInvalidChar, hasText, matchFound;

			private JoinPoint.StaticPart createJoinPointPart() {
				Factory factory = new Factory("GuestWifiEditingDialogFragment.java", getClass());
				return factory.makeSJP("method-execution",
						factory.makeMethodSig("1", "onTextChanged", "com.telvetor.dialogfragment.GuestWifiEditingDialogFragment$9",
								"java.lang.CharSequence:int:int:int", "s:start:before:count", "", "void"), 554);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				AspectTracer.getInstance().logCallWithArgs(Factory.makeJP(onTextChangedPart, this, this,
						new Object[]{s, Conversions.intObject(start), Conversions.intObject(before), Conversions.intObject(count)}));

				passwordHint.setVisibility(View.VISIBLE);
				String passwordText = passwordEditor.getText().toString();
				// matchFound is reset to false on every call, so the password is never run through
				// the pattern set in onAttach; only containsControlOrWideChar can remove
				// characters.
				matchFound = false;
				hasInvalidChar = inputValidator
						.containsControlOrWideChar(passwordText);
				hasText = passwordEditor.getText().length() >= 0;
				if (matchFound) {
					if (start == passwordText.length() - 1) {
						passwordEditor.setText(passwordText.substring(0, start));
						passwordEditor.setSelection(passwordEditor.getText()
								.length());
					} else {
						passwordEditor
								.setText(passwordText.substring(0, start)
										+ passwordText.substring(start + 1,
												passwordText.length()));
						passwordEditor.setSelection(passwordEditor.getText()
								.length());
					}
					updatePasswordState(
							false,
							getResources().getString(
									R.string.edittext_no_support_character));
					passwordInvalid = false;
				} else if (hasInvalidChar) {
					if (start == passwordText.length() - 1) {
						passwordEditor.setText(passwordText.substring(0, start));
						passwordEditor.setSelection(passwordEditor.getText()
								.length());
					} else {
						// As in the SSID watcher, the character at `start` (both halves of a
						// surrogate pair) is removed. Example: "abXc" with start 2 becomes "abc".
						passwordEditor
								.setText(passwordText.substring(0, start)
										+ passwordText.substring(start + Character.charCount(passwordText.codePointAt(start))));
						passwordEditor.setSelection(passwordEditor.getText()
								.length());
					}
					updatePasswordState(
							false,
							getResources().getString(
									R.string.edittext_no_support_character));
					passwordInvalid = false;
				} else {
					updatePasswordState(true, "");
					passwordInvalid = false;
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
				// Same pattern as the SSID counter, with 63 as the displayed limit.
				passwordHint.setText(savedPassword.length() + "/63");
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Example: an 8-character password shows 8/63.
				passwordHint.setText(String.valueOf(passwordEditor.getText()
						.length()) + "/63");
				if (ssidInvalid || passwordInvalid) {
					doneButton.setEnabled(false);
					doneButton.setImageResource(R.drawable.icon_done_disable);
				} else {
					if (ssidInvalid || passwordInvalid) {
						doneButton.setEnabled(false);
						doneButton
								.setImageResource(R.drawable.icon_done_disable);
					} else {
						doneButton.setEnabled(true);
						doneButton.setImageResource(R.drawable.icon_done);
					}
				}
				updateDoneButton();
			}
		});

		// When the hidden editor takes focus, both fields drop to the neutral color_bdbdbd styling
		// and their counters are hidden.
		invisibleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			private final JoinPoint.StaticPart onFocusChangePart = createJoinPointPart();

			private JoinPoint.StaticPart createJoinPointPart() {
				Factory factory = new Factory("GuestWifiEditingDialogFragment.java", getClass());
				return factory.makeSJP("method-execution",
						factory.makeMethodSig("1", "onFocusChange", "com.telvetor.dialogfragment.GuestWifiEditingDialogFragment$10",
								"android.view.View:boolean", "v:hasFocus", "", "void"), 627);
			}

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				AspectTracer.getInstance().logCallWithArgs(Factory.makeJP(onFocusChangePart, this, this, v, Conversions.booleanObject(hasFocus)));
				ssidHint.setVisibility(View.GONE);
				passwordHint.setVisibility(View.GONE);

				ssidTitle
						.setTextColor(getResources().getColor(R.color.color_bdbdbd));
				ssidHint.setTextColor(getResources().getColor(R.color.color_bdbdbd));
				ssidEditor
						.setBackgroundResource(R.drawable.shadow_normal);

				passwordTitle
						.setTextColor(getResources().getColor(R.color.color_bdbdbd));
				passwordHint.setTextColor(getResources().getColor(R.color.color_bdbdbd));
				passwordEditor
						.setBackgroundResource(R.drawable.shadow_normal);
			}
		});

		// Started last because its onPostExecute touches views that are looked up above.
		new LoadWifiSettingsTask().execute();

		return view;

	}

	/**
	 * The first block follows the invalid flags, but the second always overrides it: the button is
	 * enabled exactly when both fields are non-empty. Example: SSID "Guest" with an empty password
	 * disables it; the 8-character minimum is enforced only on click.
	 */
	private void updateDoneButton() {
		if (ssidInvalid || passwordInvalid) {
			doneButton.setEnabled(false);
			doneButton.setImageResource(R.drawable.icon_done_disable);
		} else {
			if (ssidInvalid || passwordInvalid) {
				doneButton.setEnabled(false);
				doneButton.setImageResource(R.drawable.icon_done_disable);
			} else {
				doneButton.setEnabled(true);
				doneButton.setImageResource(R.drawable.icon_done);
			}
		}
		if (ssidEditor.getText().toString().length() == 0
				|| passwordEditor.getText().toString().length() == 0) {
			doneButton.setEnabled(false);
			doneButton.setImageResource(R.drawable.icon_done_disable);
		} else {
			doneButton.setEnabled(true);
			doneButton.setImageResource(R.drawable.icon_done);
		}
	}

	/**
	 * Tests each character on its own against the pattern and returns the first matching index, or
	 * -1 if none matches; callers use it only after findMatch succeeded on the whole text.
	 */
	private int indexOfForbiddenChar(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (inputValidator.findMatch(String.valueOf(text.charAt(i)))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Valid state enables done and applies the color_19ffff highlight with message as the error
	 * text (an empty message clears it); invalid state disables done, shows the message in
	 * color_fc942c and uses the error background.
	 */
	private void updateSsidState(boolean isValid, String message) {
		if (isValid) {
			doneButton.setEnabled(true);
			doneButton.setImageResource(R.drawable.icon_done);
			ssidError.setText(message);
			ssidError.setTextColor(getResources().getColor(R.color.color_19ffff));
			ssidTitle.setTextColor(getResources().getColor(R.color.color_19ffff));
			ssidHint.setTextColor(getResources().getColor(R.color.color_19ffff));
			ssidEditor
					.setBackgroundResource(R.drawable.shadow_pass);
		} else {
			doneButton.setEnabled(false);
			doneButton.setImageResource(R.drawable.icon_done_disable);
			ssidError.setText(message);
			ssidError.setVisibility(View.VISIBLE);
			ssidError.setTextColor(getResources().getColor(R.color.color_fc942c));
			ssidTitle.setTextColor(getResources().getColor(R.color.color_bdbdbd));
			ssidHint.setTextColor(getResources().getColor(R.color.color_fc942c));
			ssidEditor.setBackgroundResource(R.drawable.shadow_error);
		}
	}

	/**
	 * Password counterpart of updateSsidState with the same two styling states and the same effect
	 * on the done button.
	 */
	private void updatePasswordState(boolean isValid, String message) {
		if (isValid) {
			doneButton.setEnabled(true);
			doneButton.setImageResource(R.drawable.icon_done);
			passwordError.setText(message);
			passwordError.setTextColor(getResources().getColor(R.color.color_19ffff));
			passwordTitle.setTextColor(getResources().getColor(R.color.color_19ffff));
			passwordHint.setTextColor(getResources().getColor(R.color.color_19ffff));
			passwordEditor
					.setBackgroundResource(R.drawable.shadow_pass);
		} else {
			doneButton.setEnabled(false);
			doneButton.setImageResource(R.drawable.icon_done_disable);
			passwordError.setText(message);
			passwordError.setVisibility(View.VISIBLE);
			passwordError.setTextColor(getResources().getColor(R.color.color_fc942c));
			passwordTitle.setTextColor(getResources().getColor(R.color.color_bdbdbd));
			passwordHint.setTextColor(getResources().getColor(R.color.color_fc942c));
			passwordEditor.setBackgroundResource(R.drawable.shadow_error);
		}
	}

	/**
	 * The host must be both a MainActivity and a DeviceProfileListener, or the casts throw.
	 * Everything created here is used by the listeners built in onCreateView.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mainActivity = (MainActivity) activity;
		wifiService = MainActivity.getGatewayManager();
		toolbar = MainActivity.getToolbar();
		fragmentNavigator = (DeviceProfileListener) activity;
		inputMethodManager = (InputMethodManager) getActivity()
				.getApplicationContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		// Registration with both helpers is undone in onDetach; the pair must stay balanced.
		this.mainActivity.getWalkthroughHelper().addObserver(this);
		this.mainActivity.getErrorHandler().addObserver(this);
		// This fragment is the monitor's listener; register and unregister happen in onStart and
		// onStop.
		connectivityMonitor = new ConnectivityMonitor(this.mainActivity, this);
		inputValidator = new RegexFilter();
		// Character class of single quote, backtick, double quote, angle brackets, caret, dollar
		// and ampersand; the SSID watcher strips any of these.
		inputValidator.setPattern("['`\"<>^$&]");
		wifiHelper = new QueryScheduler(activity, wifiService);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.mainActivity.getWalkthroughHelper().removeObserver(this);
		this.mainActivity.getErrorHandler().removeObserver(this);
	}

	/**
	 * Initialized to null textually before the static block, so the block's later assignment is
	 * what remains.
	 */
	private static JoinPoint.StaticPart onBackPressed = null;

	/**
	 * Builds the tracing descriptors used by onResume() and for onBackPressed. It runs once per class
	 * load, from the static block.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory(
				"GuestWifiEditingDialogFragment.java", GuestWifiEditingDialogFragment.class);
		onBackPressed = factory.makeSJP(
				"method-execution",
				factory.makeMethodSig("1", "onBackPressed",
						"com.telvetor.dialogfragment.GuestWifiEditingDialogFragment", "",
						"", "", "void"), 165);
		onResume = factory.makeSJP(
				"method-execution",
				factory.makeMethodSig("1", "onResume",
						"com.telvetor.dialogfragment.GuestWifiEditingDialogFragment", "",
						"", "", "void"), 195);
	}

	static {
		// Runs after the static field initializers above it and before the one for onResume, which
		// has no initializer.
		initJoinPoints();
	}

	/**
	 * Connection events need no action here.
	 */
	@Override
	public void onConnected(NetworkInfo networkInfo) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Cancelling with interrupt means onPostExecute is not called, so no countdown alert appears;
	 * the editing dialog is dismissed as well.
	 */
	@Override
	public void onNetworkChanged() {
		Log.d(TAG, "Network is not Available");
		if (applyTask != null) {
			applyTask.cancel(true);
		}
		if (getDialog() != null) {
			getDialog().dismiss();
		}
	}

	/**
	 * Unlike the other two callbacks, this one dismisses the confirmation alert, not the editing
	 * dialog.
	 */
	@Override
	public void onChannelChanged(int errorCode) {
		Log.d(TAG, "receive password changed error code " + errorCode);
		if (applyTask != null) {
			applyTask.cancel(true);
		}
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Same handling as onNetworkChanged: cancel any apply and close the editing dialog.
	 */
	@Override
	public void onDurationChanged(int errorCode) {
		Log.d(TAG, "receive socket changed error code " + errorCode);
		if (applyTask != null) {
			applyTask.cancel(true);
		}
		if (getDialog() != null) {
			getDialog().dismiss();
		}
	}

	/**
	 * Cancelability set here is re-enabled by the load and apply tasks when they finish.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		dialog.setCancelable(false);
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		dialog.getWindow().setBackgroundDrawableResource(
				R.drawable.content_bg_dark);
		// Registering here is paired with unregister in onStop().
		connectivityMonitor.register();
	}

	@Override
	public void onStop() {
		super.onStop();
		connectivityMonitor.unregister();
	}

	/**
	 * Declared without an initializer so the value set by the static block survives; adding "=
	 * null" here would run after that block and wipe it.
	 */
	private static JoinPoint.StaticPart onResume;

	@Override
	public void onResume() {
		// The call is logged through AspectTracer before any other work.
		AspectTracer.getInstance().logCall(Factory.makeJP(onResume, this, this));
		super.onResume();
		// Starts the query helper created in onAttach(Activity) with the same service.
		wifiHelper.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the helper started in onResume.
		wifiHelper.stop();
	}

	/**
	 * The execute() parameters are unused; the values to send are captured in onPreExecute on the
	 * UI thread and read in the background.
	 */
	class ApplyWifiSettingsTask extends AsyncTask<String, Void, Boolean> {
		private String ssid, password;

		/**
		 * Stages the enable flag, SSID and password, then calls sendData(); the result reports
		 * only whether the service existed, not how the send went.
		 */
		protected Boolean applyWifiSettings(String... params) {
			Boolean result = false;

			if (wifiService != null) {
				wifiService.getWifiManager().addGuestWiFiEnable(wifiEnabled);
				wifiService.getWifiManager().addGuestWiFiSsid(ssid);
				wifiService.getWifiManager().addGuestWiFiPassword(password);

				wifiService.sendData();

				Log.d(TAG, "Wifi Enabled=" + wifiEnabled);
				Log.d(TAG, "Wifi SSID=" + ssid);
				// The password is masked in logs, unlike the SSID.
				Log.d(TAG, "Wifi Password=***");

				result = true;
			}

			return result;
		}

		/**
		 * On the UI thread: restores the first-run flag and the done button, closes the editing
		 * dialog and, on success, shows the countdown alert.
		 */
		protected void onApplyResult(Boolean result) {
			progressBar.setVisibility(View.GONE);
			AppState.isFirstRun = false;
			doneButton.setEnabled(true);
			if (getDialog() != null) {
				getDialog().setCancelable(true);
				getDialog().dismiss();
			}
			if (result) {
				// 做dialog
				try {
					dialogBuilder = new AlertDialog.Builder(mainActivity);
					dialogBuilder.setCancelable(false);
					LayoutInflater inflater = mainActivity.getLayoutInflater();
					View dialogView = inflater.inflate(
							R.layout.alertdialog_guest_wifi_setting, null);
					// countdownText must be assigned before the message is handled, because case 2
					// of messageHandler makes it visible and updates it.
					countdownText = (TextView) dialogView
							.findViewById(R.id.countdown_loading_text);
					// The message is queued and handled after this method returns, so the
					// countdown starts after dialog.show().
					Message msg = new Message();
					msg.what = 2;
					messageHandler.sendMessage(msg);
					dialogBuilder.setView(dialogView);
					dialog = dialogBuilder.create();
					dialog.show();
				} catch (Exception e) {
					// Failures while building the alert are only printed.
					e.printStackTrace();
				}
			}

		}

		@Override
		protected Boolean doInBackground(String... params) {
			return applyWifiSettings(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onApplyResult(result);
		}

		/**
		 * Runs on the UI thread before doInBackground, so reading the editors here avoids touching
		 * views from the background thread.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			doneButton.setEnabled(false);
			invisibleEditText.requestFocus();
			invisibleEditText.setEnabled(false);
			// Setting the first-run flag blocks the left and done button handlers until the task
			// finishes.
			AppState.isFirstRun = true;
			getDialog().setCancelable(false);
			progressBar.setVisibility(View.VISIBLE);

			ssid = ssidEditor.getText().toString();
			password = passwordEditor.getText().toString();
		}
	}

	/**
	 * Reads four values into fields on the background thread; onLoadResult applies them to the
	 * views on the UI thread.
	 */
	class LoadWifiSettingsTask extends AsyncTask<String, Void, Boolean> {
		protected Boolean loadWifiSettings(String... params) {
			Boolean result = false;

			if (wifiService != null) {
				wifiEnabled = wifiService.getWifiManager().isGuestWiFiEnabled();
				savedSsid = wifiService.getWifiManager().getGuestWiFiSsid();
				savedPassword = wifiService.getWifiManager().getGuestWiFiPassword2();
				savedSecurity = wifiService.getWifiManager().getGuestWiFiSecurity2();

				result = true;
			}

			return result;
		}

		/**
		 * setText triggers both watchers, which can strip characters and apply error or highlight
		 * styling, so the neutral styling is reapplied after the text is set.
		 */
		protected void onLoadResult(Boolean result) {
			if (result) {
				Log.i(TAG, "initWifiEnabled=" + wifiEnabled);
				Log.i(TAG, "initWifiSSID=" + savedSsid);
				Log.i(TAG, "initWifiPassword=***");
				Log.i(TAG, "initWifiSecurity=" + savedSecurity);
				ssidEditor.setText(savedSsid);
				passwordEditor.setText(savedPassword);
				// A security value of "none" (case-insensitive) replaces the password hint with
				// the no-security description.
				if (savedSecurity.equalsIgnoreCase("none")) {
					passwordEditor.setHint(getResources().getString(R.string.gateway_information_wifi_none_security_description));
				}
			}
			// Runs whether or not the load succeeded, so the form always ends in the neutral
			// state.
			ssidTitle.setTextColor(getResources().getColor(R.color.color_d1d1d1));
			ssidHint.setTextColor(getResources().getColor(R.color.color_d1d1d1));
			ssidEditor
					.setBackgroundResource(R.drawable.shadow_normal);
			passwordTitle.setTextColor(getResources().getColor(R.color.color_d1d1d1));
			passwordHint.setTextColor(getResources().getColor(R.color.color_d1d1d1));
			passwordEditor
					.setBackgroundResource(R.drawable.shadow_normal);
			ssidHint.setVisibility(View.GONE);
			passwordHint.setVisibility(View.GONE);

			// Focus goes to the disabled hidden editor, so neither field is highlighted and the
			// keyboard is not raised.
			invisibleEditText.requestFocus();
			invisibleEditText.setEnabled(false);
			AppState.isFirstRun = false;
			progressBar.setVisibility(View.GONE);
			// Restores the cancelability turned off in onPreExecute and onStart.
			if (getDialog() != null) {
				getDialog().setCancelable(true);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return loadWifiSettings(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onLoadResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Blocks both button handlers until onLoadResult clears the flag.
			AppState.isFirstRun = true;
			getDialog().setCancelable(false);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

}

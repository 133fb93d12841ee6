/*
 * Shows a gateway password screen and logs in to the chosen gateway, then checks in the background
 * for firmware updates. onAttach picks the host activity by AppState.isConfigured, takes the
 * registry and toolbar from it and registers this fragment as an observer. onCreateView wires the
 * views: typing validates the text, Done moves focus away, and finishing the button ripple runs
 * the login. A successful login starts FirmwareCheckTask, which builds update records for the
 * gateway and L2 devices and publishes them through AppState. State is shared with the rest of the
 * app only through AppState static fields and DeviceSettings.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.telvetor.android.jni.model.EndDeviceProfile;
import com.telvetor.android.jni.model.L2FWEndDeviceProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.util.ArrayList;

/**
 * Registered as an observer of the host's controller in onAttach and removed in onDetach, so
 * duration callbacks arrive only while attached.
 */
public class LoginFragment extends Fragment implements DurationListener {

	private static final String TAG = LoginFragment.class.getSimpleName();
	/**
	 * Comes from a static getter on the host activity and may be null; both the login path and the
	 * background task check it first.
	 */
	private ControllerRegistry gatewayManager;
	private View rootView;
	private Activity activity;
	private RippleView rippleView;
	private Button loginButton;
	private TextView modelText;
	private TextView passwordError;
	private TextView passwordHint;
	private EditText passwordEdit = null;
	private Toolbar toolbar;
	private DeviceProfileListener navigationListener;
	private FirmwareProfileStore sessionManager;
	private ScrollView scrollView;
	private LinearLayout extraView;
	private InputMethodManager inputMethodManager;
	private EditText invisibleEditText;
	private MainActivity mainActivity;
	private PhoneMainActivity phoneMainActivity;

	private boolean pending = false;

	private RegexFilter passwordChecker;

	public LoginFragment() {

	}

	/**
	 * Both branches enable the login button and set the message text. The failing branch also
	 * makes the error line visible and switches the hint, the error and the field background to
	 * the error look. The passing branch does not change the error line's visibility.
	 */
	private void updatePasswordState(boolean isPass, String message) {
		if (isPass) {
			loginButton.setEnabled(true);
			loginButton.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
			passwordError.setText(message);
			passwordError.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
			passwordHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
			passwordEdit.setBackgroundResource(R.drawable.shadow_pass);
		} else {
			loginButton.setEnabled(true);
			loginButton.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
			passwordError.setText(message);
			passwordError.setVisibility(View.VISIBLE);
			passwordError.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
			passwordHint.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
			passwordEdit.setBackgroundResource(R.drawable.shadow_error);
		}
	}

	/**
	 * Does nothing when the toolbar is null. The click clears AppState.isRefreshing, so the next
	 * login view shows the normal hint rather than the incorrect-password hint.
	 */
	public void setupBackButton() {
		if (toolbar != null) {
			toolbar.setNavigationIcon(R.drawable.icon_back);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppState.isRefreshing = false;
					navigationListener.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
				}
			});
		}
	}

	/**
	 * Only logs the code it receives.
	 */
	@Override
	public void onDurationChanged(int code) {
		Log.d(TAG, "receive socket changed error code " + code);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;

		// The host must be a PhoneMainActivity when isConfigured is true and a MainActivity
		// otherwise, and it must also implement DeviceProfileListener, or these casts throw
		// ClassCastException.
		if (AppState.isConfigured) {
			phoneMainActivity = (PhoneMainActivity) activity;
		} else {
			mainActivity = (MainActivity) activity;
		}

		navigationListener = (DeviceProfileListener) activity;
		// getActivity() is already set here because super.onAttach ran first.
		inputMethodManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		if (AppState.isConfigured) {
			gatewayManager = PhoneMainActivity.getDataManager();
			toolbar = PhoneMainActivity.getToolbar();
		} else {
			gatewayManager = MainActivity.getGatewayManager();
			toolbar = MainActivity.getToolbar();
		}

		sessionManager = new FirmwareProfileStore(activity);
		// Stays false while this fragment exists; onDestroy and onDetach set it back to true.
		AppState.isWpsActive = false;

		// onDetach removes the observer from the controller chosen by the same flag, so
		// isConfigured must not change while the fragment is attached.
		if (AppState.isConfigured) {
			phoneMainActivity.getWalkthroughController().addObserver(this);
		} else {
			mainActivity.getErrorHandler().addObserver(this);
		}

		passwordChecker = new RegexFilter();
		passwordChecker.setPattern("");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call, onCreateOptionsMenu is never invoked for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_transparent, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_login, container, false);

		// Relies on the toolbar fetched in onAttach, which runs before onCreateView.
		setupBackButton();

		scrollView = (ScrollView) rootView.findViewById(R.id.login_scroll_view);
		extraView = (LinearLayout) rootView.findViewById(R.id.login_extra_view);

		modelText = (TextView) rootView.findViewById(R.id.login_model);
		passwordEdit = (EditText) rootView.findViewById(R.id.login_password);
		passwordError = (TextView) rootView.findViewById(R.id.login_password_editor_error);
		passwordHint = (TextView) rootView.findViewById(R.id.login_password_editor_hint);

		// The character counter stays hidden until the password field gains focus.
		passwordHint.setVisibility(View.GONE);

		modelText.setText(activity.getResources().getString(R.string.login_fragment_content) + " "
				+ AppState.lastMessage);

		rippleView = (RippleView) rootView.findViewById(R.id.login_button_ripple);

		loginButton = (Button) rootView.findViewById(R.id.login_button);
		// Used only as a focus sink. The Done handler enables it, gives it focus and disables it
		// again, and gaining focus runs the listener below.
		invisibleEditText = (EditText) rootView.findViewById(R.id.invisible_edittext);
		invisibleEditText.setEnabled(false);
		invisibleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Reset the password field to its normal look.
				passwordError.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
				passwordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
				passwordEdit.setBackgroundResource(R.drawable.shadow_normal);
				passwordHint.setVisibility(View.GONE);
			}
		});

		// Runs the login once the ripple animation finishes, not on the raw click.
		rippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
			@Override
			public void onComplete(RippleView rippleView) {
				// Assumes the toolbar is non-null, because its window token is used to close the
				// keyboard.
				inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);

				// disable password edittext
				passwordEdit.setEnabled(false);
				passwordHint.setVisibility(View.GONE);
				AppState.hideSystemUi();
				// The password needs at least 4 characters: "abc" (3) takes the else branch and
				// shows the length error. Credentials are saved under AppState.lastMessage before
				// any login attempt.
				if (passwordEdit.getText().length() >= 4) {
					DeviceSettings.getInstance(activity).saveCredentials(passwordEdit.getText().toString(),
							AppState.lastMessage);

					// When setup is already done, no login runs: the flag is reset and the user
					// returns to flow selection.
					if (AppState.isSetupDone) {
						AppState.isSetupDone = false;
						navigationListener.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
					} else {
						if (gatewayManager != null) {
							// AppState.errorCode selects the gateway here, and the same index is
							// used to read gatewayProfiles below, so the two must refer to the
							// same device.
							AppState.isConnected = gatewayManager.getDeviceManager().loginDevice2(AppState.errorCode,
									passwordEdit.getText().toString());

							if (AppState.isConnected) {
								AppState.isRebooting = false;
								AppState.featureInfo = gatewayManager.getDeviceManager().getAppFeature();
								AppState.isUpdating = false;
								sessionManager.savePassword(passwordEdit.getText().toString());
								// Runs on a background thread while navigation continues; its
								// results reach AppState in onPostExecute.
								new FirmwareCheckTask().execute();
								DeviceSettings.getInstance(activity).saveCredentials(passwordEdit.getText().toString(),
										DeviceSettings.getInstance(activity).getDeviceName());
								AppState.defaultGatewayIp = AppState.gatewayProfiles.get(AppState.errorCode).getIP();
								Log.d(TAG, "Gateway IP = " + AppState.defaultGatewayIp);
								// If the entered password equals the default password resource,
								// the user goes to the admin password screen; any other password
								// goes to the home network screen.
								if (passwordEdit.getText().toString()
										.equals(activity.getResources().getString(R.string.gateway_default_password))) {
									navigationListener.navigateTo(AppState.FragmentType.ADMINPASSWORDFRAGMENT);
								} else {
									navigationListener.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
								}
							} else {
								// On a failed login the field is cleared and re-enabled.
								// isRefreshing is set so that a recreated view shows the
								// incorrect-password hint again.
								passwordEdit.setText("");
								passwordEdit.setError(null);
								AppState.isRefreshing = true;
								// enable password edittext
								passwordEdit.setHint(activity.getResources().getString(
										R.string.login_fragment_incorrect_password_hint));
								passwordEdit.setEnabled(true);
							}
						}
					}
				} else {
					// enable password edittext
					passwordEdit.setEnabled(true);
					updatePasswordState(false,
							activity.getResources().getString(R.string.edittext_length_required_4));
				}
			}
		});

		if (AppState.isRefreshing) {
			passwordEdit.setHint(activity.getResources().getString(R.string.login_fragment_incorrect_password_hint));
		} else {
			passwordEdit.setHint(activity.getResources().getString(R.string.login_fragment_edittext_hint));
		}
		// Makes the keyboard show a Done action, which the editor listener below handles.
		passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Shows the extra spacer and scrolls to its bottom, which keeps the field visible
				// above the keyboard. The scroll is posted so that it runs after layout has placed
				// the spacer.
				extraView.setVisibility(View.VISIBLE);
				scrollView.measure(0, 0);
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(0, extraView.getBottom());
					}
				});
				passwordHint.setVisibility(View.VISIBLE);
				passwordHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
				passwordEdit.setBackgroundResource(R.drawable.shadow_pass);
			}

		});
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Focus cannot stay on the password field, so it moves to the disabled sink by
				// enabling it, focusing it and disabling it again. That focus change resets the
				// field's look through the sink's listener.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					AppState.hideSystemUi();
					invisibleEditText.setEnabled(true);
					invisibleEditText.requestFocus();
					invisibleEditText.setEnabled(false);
					inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
					extraView.setVisibility(View.GONE);
				}
				/*
				 * Returning false will pass the event to any other listeners,
				 * returning true will indicate that this handled all needed
				 * actions from this event.
				 */
				return false;
			}
		});

		// Checks each edit and removes a rejected character in place. The counter and the button
		// state are updated after the change.
		passwordEdit.addTextChangedListener(new TextWatcher() {

			private boolean hasWideChar;
			private boolean hasValidLength;
			private boolean hasUnsafeChar;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Reads the whole current text from the field, not the changed span s.
				String newPassword = passwordEdit.getText().toString();
				hasWideChar = false;
				// Checks the whole text, so one unsafe character anywhere rejects the edit.
				hasUnsafeChar = passwordChecker.containsUnsafeChar(newPassword);
				if (passwordEdit.getText().length() >= 0) {
					hasValidLength = true;
				} else {
					hasValidLength = false;
				}
				if (hasWideChar) {
					if (start == newPassword.length() - 1) {
						passwordEdit.setText(newPassword.substring(0, start));
						passwordEdit.setSelection(passwordEdit.getText().length());
					} else {
						passwordEdit.setText(newPassword.substring(0, start)
								+ newPassword.substring(start + 1, newPassword.length()));
						passwordEdit.setSelection(passwordEdit.getText().length());
					}
					updatePasswordState(false, getResources().getString(R.string.edittext_no_support_character));
				} else if (hasUnsafeChar) {
					// Removes the character at start: "ab#" with start 2 becomes "ab", and "a#b"
					// with start 1 becomes "a" + "b". The setText call fires this watcher again on
					// the shortened text, and the cursor is then moved to the end.
					if (start == newPassword.length() - 1) {
						passwordEdit.setText(newPassword.substring(0, start));
						passwordEdit.setSelection(passwordEdit.getText().length());
					} else {
						passwordEdit.setText(newPassword.substring(0, start)
								+ newPassword.substring(start + 1));
						passwordEdit.setSelection(passwordEdit.getText().length());
					}
					updatePasswordState(false, getResources().getString(R.string.edittext_no_support_character));
				} else {
					// Accepted text clears the message and shows the passing look.
					updatePasswordState(true, "");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the length against 30, so 7 characters reads "7/30".
				passwordHint.setText(String.valueOf(passwordEdit.getText().length()) + "/30");
				// Enable the login button only when a password was entered.
				if (passwordEdit.getText().toString().length() == 0) {
					loginButton.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
					loginButton.setEnabled(false);
				} else {
					loginButton.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
					loginButton.setEnabled(true);
				}
			}
		});

		// Sets the same empty-text rule as afterTextChanged for the first display, before any edit
		// has happened.
		if (passwordEdit.getText().toString().length() == 0) {
			loginButton.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
			loginButton.setEnabled(false);
		} else {
			loginButton.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
			loginButton.setEnabled(true);
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Restores the flag that onAttach cleared.
		AppState.isWpsActive = true;
		Log.d(TAG, "onDestroy is called @@@@@@@@@@@@@ = " + AppState.isWpsActive);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		AppState.isWpsActive = true;
		// Must pick the same controller that onAttach chose, or the observer stays registered.
		if (AppState.isConfigured) {
			phoneMainActivity.getWalkthroughController().removeObserver(this);
		} else {
			mainActivity.getErrorHandler().removeObserver(this);
		}
		Log.d(TAG, "onDetach is called @@@@@@@@@@@@@ = " + AppState.isWpsActive);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Builds one SpeedTestRecord per available update: at most one for the gateway, then one per
	 * L2 device. The list goes into AppState on the UI thread.
	 */
	class FirmwareCheckTask extends AsyncTask<String, String, Boolean> {
		ArrayList<EndDeviceProfile> endDevices;
		ArrayList<L2FWEndDeviceProfile> l2Devices;
		SpeedTestRecord gatewayItem;
		private ArrayList<SpeedTestRecord> updateItems;

		/**
		 * The lists are created here so that onPreExecute can clear them without a null check.
		 */
		public FirmwareCheckTask() {
			endDevices = new ArrayList<EndDeviceProfile>();
			l2Devices = new ArrayList<L2FWEndDeviceProfile>();
			updateItems = new ArrayList<SpeedTestRecord>();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if (gatewayManager != null) {
				Log.d(TAG, "newer gateway firmware = " + gatewayManager.getDeviceManager().isNewFirmwareAvailable());
				// The availability flag is a string, compared case-insensitively with "true".
				if (gatewayManager.getDeviceManager().isNewFirmwareAvailable().equalsIgnoreCase("true")) {
					gatewayItem = new SpeedTestRecord();

					// The record fields hold firmware data: date holds the model, time the new
					// version and phase the release date. Gateway records get 3 in the upload
					// field, and L2 records get 6.
					gatewayItem.setDate(AppState.lastMessage);
					gatewayItem.setServer("");
					gatewayItem.setPhase(gatewayManager.getDeviceManager().getNewFirmwareReleaseDate());
					gatewayItem.setTime(gatewayManager.getDeviceManager().getNewFirmwareVersion());
					gatewayItem.setBandwidthUl(3);

					// Only this model carries the current firmware version in the feature list.
					// Every other record gets an empty list, which onPostExecute skips.
					if (AppState.lastMessage.equals("PLA5236")) {
						gatewayItem.setFeatureList(gatewayManager.getDeviceManager().getCurrentFirmwareVersion2());
					} else {
						gatewayItem.setFeatureList("");
					}

					Log.d(TAG, "gateway firmware update status = "
							+ gatewayManager.getDeviceManager().getNewFirmwareUpdateStatus());

					updateItems.add(gatewayItem);
				}

				endDevices = gatewayManager.getServerManager().getEndDevices();
				l2Devices = gatewayManager.getServerManager().getL2DeviceList2();

				// A null L2 list leaves only the gateway record, if there is one.
				if (l2Devices != null) {
					Log.d(TAG, "l2 device fw upgrade item size = " + l2Devices.size());

					for (int i = 0; i < l2Devices.size(); i++) {
						SpeedTestRecord item = new SpeedTestRecord();

						item.setDate(l2Devices.get(i).getModelName());
						item.setServer(l2Devices.get(i).getMAC());
						item.setTime(l2Devices.get(i).getNewFWVersion());
						item.setPhase(l2Devices.get(i).getNewFWReleaseDate());

						item.setBandwidthUl(6);
						item.setBandwidthDl(l2Devices.get(i).getFWUpgradeState());
						// store auto upgrade state to dl if l2
						item.setFeatureList("");
						updateItems.add(item);
					}
				}
				// Returns true whenever the registry exists, even if no update records were found.
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Publishes the list even when it is empty.
				AppState.speedTestRecords = updateItems;
				if (updateItems.size() > 0) {
					for (int i = 0; i < updateItems.size(); i++) {
						// Looks for the first record whose new version contains the marker and
						// whose feature list is not empty. The digit at index 11 of the feature
						// list is parsed, so that list must be at least 12 characters long with a
						// digit at that index.
						if (updateItems.get(i).getTime().contains("ABFB.3")
								&& !updateItems.get(i).getFeatureList().equals("")) {
								if (Integer.parseInt(updateItems.get(i).getFeatureList().substring(11, 12)) < 3) {
								// Only a state of "none" is raised to "yes"; the loop stops at the
								// first record whose digit is below 3.
								if (AppState.authState.equals("none")) {
									AppState.authState = "yes";
								}
								break;
							}
						}
					}
					// The notification flag is true exactly when at least one update record
					// exists.
					DeviceSettings.getInstance(activity.getApplicationContext()).setFwNotification(true);
				} else {
					DeviceSettings.getInstance(activity.getApplicationContext()).setFwNotification(false);
				}

				// Any state other than "yes", including a "none" that was not raised, becomes
				// "no". This runs only when the task succeeded.
				if (!AppState.authState.equals("yes")) {
					AppState.authState = "no";
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clears the lists on the UI thread before the background work fills them.
			endDevices.clear();
			l2Devices.clear();
			updateItems.clear();
		}
	}
}

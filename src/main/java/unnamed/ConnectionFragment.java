/*
 * Runs the connection step of a gateway setup flow. When its view is created, it checks the
 * phone's active network. On Wi-Fi it searches for gateways of the model chosen by
 * AppState.networkMode and logs in to the first match. Depending on the result, it checks the WAN
 * link and router setup or moves to another screen. Each AsyncTask's onPostExecute starts the next
 * task or calls navigator.navigateTo on the UI thread. The steps share this fragment's
 * gatewayProfiles and loginToken and many static AppState fields. An empty search is retried
 * through a delayed handler message, and each failure shows a non-cancelable dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvetor.android.jni.model.GatewayProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.util.ArrayList;

import unnamed.AppState.FragmentType;

/**
 * The host activity must implement DeviceProfileListener, because onAttach casts it. It must also
 * be a PhoneMainActivity or a MainActivity, matching AppState.isConfigured, because the password
 * code casts to one of them.
 */
public class ConnectionFragment extends Fragment {

	/* Data*/
	private static final String TAG = ConnectionFragment.class.getSimpleName();

	/**
	 * Password passed to loginDevice2. SearchTask.onPostExecute sets it, and
	 * LoginTask.onPreExecute may then replace it with a stored password.
	 */
	private String loginToken;
	/**
	 * Counts empty searches for this fragment instance. Results one to three schedule a retry, and
	 * the fourth empty result (count 4 > 3) leaves for the Wi-Fi connection screen.
	 */
	private int retryCount = 0;
	private ArrayList<String> modelNames = new ArrayList<String>();
	/**
	 * Replaced by each search result. LoginTask reads the entry at index AppState.errorCode from
	 * it.
	 */
	ArrayList<GatewayProfile> gatewayProfiles = new ArrayList<GatewayProfile>();

	/* Controls */
	private TextView loadingText;
	private ProgressBar loadingProgressBar;
	private TextView descriptionView;
	private ImageView modelImage;

	private View rootView;
	private Activity activity;

	private AlertDialog.Builder dialogBuilder;
	private AlertDialog.Builder passwordDialogBuilder;

	private InputMethodManager inputMethodManager;

	private MenuItem menuItem;
	/**
	 * Kept in a field so the submit listener, created before the dialog exists, can dismiss it.
	 */
	private AlertDialog passwordDialog;
	private Toolbar toolbar;
	private DrawerLayout drawerLayout;

	/**
	 * Shared by all four info dialogs. Each show overwrites it, so an OK listener dismisses the
	 * dialog created most recently.
	 */
	private AlertDialog dialog;
	/**
	 * Fetched from a static accessor of the host type in onAttach. When it is null, SearchTask
	 * reports failure and the flow returns to flow selection.
	 */
	private ControllerRegistry serviceManager;
	private DeviceProfileListener navigator;
	/* Binding UI elements to the screen */
	private void bindViews() {
		// Side effect repeated every time the view is built, not just on first creation.
		AppState.isAutoSave = true;
		descriptionView = (TextView) rootView.findViewById(R.id.description);
		loadingProgressBar = (ProgressBar) rootView.findViewById(R.id.connection_loading_progressbar);
		// Stays hidden until a task's onPreExecute shows it.
		loadingProgressBar.setVisibility(View.GONE);
		loadingText = (TextView) rootView.findViewById(R.id.connection_loading_text);
		modelImage = (ImageView) rootView.findViewById(R.id.model_image);
	}

	/**
	 * Shown after a failed login. Submit saves the typed password to the store that matches
	 * isConfigured. It also saves the password to DeviceSettings, paired with AppState.lastMessage
	 * (the model name SearchTask recorded), and then starts a new LoginTask. The save must come
	 * first, because the new task's onPreExecute reads the password back by serial.
	 */
	private void showPasswordDialog() {
		try {
			passwordDialogBuilder = new AlertDialog.Builder(activity);
			passwordDialogBuilder.setCancelable(false);
			LayoutInflater inflater = activity.getLayoutInflater();
			View rootView = inflater.inflate(R.layout.alertdialog_incorrect_password, null);
			TextView developmentName = (TextView) rootView.findViewById(R.id.title);
			// Modes 1 to 7 map to four titles, and modes 1/4, 2/5 and 3/6 share one each. Any
			// other mode keeps the layout's own title text.
			switch (AppState.networkMode) {
				case 1:
					developmentName.setText("NBG6815");
					break;
				case 2:
					developmentName.setText("ARMOR Z2");
					break;
				case 3:
					developmentName.setText("NBG6617");
					break;
				case 4:
					developmentName.setText("NBG6815");
					break;
				case 5:
					developmentName.setText("ARMOR Z2");
					break;
				case 6:
					developmentName.setText("NBG6617");
					break;
				case 7:
					developmentName.setText("NBG6604");
					break;
				default:
					break;
			}
			TextView submit = (TextView) rootView.findViewById(R.id.submit);
			final EditText passwordEditor = (EditText) rootView.findViewById(R.id.password_editor);
			submit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AppState.isConfigured) {
						((PhoneMainActivity) activity).getPasswordStore().savePassword(passwordEditor.getText().toString());
					} else {
						((MainActivity) activity).getDeviceManager().savePassword(passwordEditor.getText().toString());
					}
					DeviceSettings.getInstance(activity).saveCredentials(passwordEditor.getText().toString(),
							AppState.lastMessage);
					passwordDialog.dismiss();
					// Uses the toolbar's window token because the dialog's own view is already
					// dismissed.
					inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
					new LoginTask().execute();
				}
			});
			passwordDialogBuilder.setView(rootView);
			passwordDialog = passwordDialogBuilder.create();
			passwordDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shown when the phone is on a non-Wi-Fi network and AppState.lastError is 3 or less. OK
	 * reloads this fragment, so the whole network check runs again.
	 */
	private void showLteConnectionDialog() {
		try {
			dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setCancelable(false);
			LayoutInflater inflater = activity.getLayoutInflater();
			View rootView = inflater.inflate(R.layout.alertdialog_lte_connection, null);
			TextView okTextView = (TextView) rootView.findViewById(R.id.ok);
			TextView description = (TextView) rootView.findViewById(R.id.description);
			SpannableString descriptionString = new SpannableString(
					activity.getString(R.string.prepare_eazy123_turn_off_mobile_data));
			Drawable airplaneModeIcon = activity.getResources().getDrawable(R.drawable.airplane_mode);
			airplaneModeIcon.setBounds(0, 0, airplaneModeIcon.getIntrinsicWidth(), airplaneModeIcon.getIntrinsicHeight());
			// Replaces single characters at fixed offsets of the string resource with icons.
			// setSpan throws when an offset passes the text length, so every translation must be
			// at least 163 characters long. Otherwise the catch below drops the dialog.
			descriptionString.setSpan(new ImageSpan(airplaneModeIcon, ImageSpan.ALIGN_BASELINE), 107, 108,
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			Drawable wifi = activity.getResources().getDrawable(R.drawable.wifi);
			wifi.setBounds(0, 0, wifi.getIntrinsicWidth(), wifi.getIntrinsicHeight());
			descriptionString.setSpan(new ImageSpan(wifi, ImageSpan.ALIGN_BASELINE), 162, 163,
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			description.setText(descriptionString);
			okTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					navigator.navigateTo(FragmentType.CONNECTIONFRAGMENT);
				}
			});
			dialogBuilder.setView(rootView);
			dialog = dialogBuilder.create();
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showPcInstructionDialog() {
		// Counted on every showing, before any failure in building the dialog.
		AppState.lastError++;
		try {
			dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setCancelable(false);
			LayoutInflater inflater = activity.getLayoutInflater();
			View rootView = inflater.inflate(R.layout.alertdialog_lte_connection, null);
			TextView description = (TextView) rootView.findViewById(R.id.description);
			// Reuses the LTE dialog layout, filling in different text and no icons.
			description.setText(activity.getResources().getString(R.string.prepare_eazy123_pc_instruction));

			TextView okTextView = (TextView) rootView.findViewById(R.id.ok);
			okTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					// OK here leaves for flow selection instead of reloading, unlike the Wi-Fi and
					// LTE dialogs.
					navigator.navigateTo(FragmentType.FLOWSELECTIONFRAGMENT);
				}
			});
			dialogBuilder.setView(rootView);
			dialog = dialogBuilder.create();
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shown when no network is connected. OK reloads this fragment to check again.
	 */
	private void showNoWifiDialog() {
		try {
			dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setCancelable(false);
			LayoutInflater inflater = activity.getLayoutInflater();
			View rootView = inflater.inflate(R.layout.alertdialog_no_wifi_connection, null);
			TextView okTextView = (TextView) rootView.findViewById(R.id.ok);
			okTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					navigator.navigateTo(FragmentType.CONNECTIONFRAGMENT);
				}
			});
			dialogBuilder.setView(rootView);
			dialog = dialogBuilder.create();
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shown when login succeeds but the gateway's eazy123 code is not the one LoginTask accepts.
	 */
	private void showUnsupportedFirmwareDialog() {
		try {
			dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setCancelable(false);
			LayoutInflater inflater = activity.getLayoutInflater();
			View rootView = inflater.inflate(R.layout.alertdialog_no_support_firmware, null);
			TextView okTextView = (TextView) rootView.findViewById(R.id.ok);
			okTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					navigator.navigateTo(FragmentType.FLOWSELECTIONFRAGMENT);
				}
			});
			dialogBuilder.setView(rootView);
			dialog = dialogBuilder.create();
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 0: not connected, 1: Wi-Fi, 2: known mobile network, 3: other */
	private int getConnectionType() {
		// Asks the system for the network state on every call, without caching. Mobile subtypes
		// missing from the list below, and connected networks that are neither Wi-Fi nor mobile,
		// both give 3.
		ConnectivityManager connectivityManager =
				(ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return 1;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				switch (networkInfo.getSubtype()) {
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_IDEN:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_LTE:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						return 2;
					default:
						return 3;
				}
			} else {
				return 3;
			}
		}
		return 0;
	}

	/**
	 * A transparent icon with an empty listener makes the navigation button invisible and inert on
	 * this screen.
	 */
	public void initToolbar() {
		toolbar.setNavigationIcon(R.drawable.transparent);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		if (AppState.isConfigured) {
			serviceManager = PhoneMainActivity.getDataManager();
			toolbar = PhoneMainActivity.getToolbar();
			drawerLayout = PhoneMainActivity.getDrawerLayout();
		} else {
			serviceManager = MainActivity.getGatewayManager();
			toolbar = MainActivity.getToolbar();
		}
		navigator = (DeviceProfileListener) activity;
		inputMethodManager = (InputMethodManager) getActivity().getApplicationContext().
				getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_transparent, menu);
		// Only the first item is disabled. getItem throws if the inflated menu is empty.
		menuItem = menu.getItem(0);
		if (menuItem != null) {
			menuItem.setEnabled(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The network check and the search start here, so they run again each time the view is
		// recreated, including reloads through navigateTo.
		rootView = inflater.inflate(R.layout.fragment_connection, container, false);
		initToolbar();
		bindViews();
		switch (AppState.networkMode) {
			case 1:
				modelImage.setImageResource(R.drawable.nbg_6815_loading);
				break;
			case 2:
				modelImage.setImageResource(R.drawable.armor_z2_loading);
				break;
			case 3:
				modelImage.setImageResource(R.drawable.nbg_6617_loading);
				break;
			case 4:
				modelImage.setImageResource(R.drawable.nbg_6815_loading);
				break;
			case 5:
				modelImage.setImageResource(R.drawable.armor_z2_loading);
				break;
			case 6:
				modelImage.setImageResource(R.drawable.nbg_6617_loading);
				break;
			case 7:
				modelImage.setImageResource(R.drawable.nbg_6604_loading);
				break;
			default:
				break;
		}
		Log.d(TAG, "connection type = " + getConnectionType());
		// Each branch calls getConnectionType again, so the system is queried up to three times,
		// and the network can change between those checks.
		if (getConnectionType() == 1) {
			new SearchTask().execute();
		} else if (getConnectionType() == 0) {
			showNoWifiDialog();
		} else if (AppState.lastError > 3) {
			showPcInstructionDialog();
		} else {
			showLteConnectionDialog();
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops a pending delayed retry, so no new search starts after the view is torn down.
		handler.removeMessages(2);
	}

	/**
	 * Finds matching gateways in the background, then either starts LoginTask on the first match
	 * or schedules a retry.
	 */
	class SearchTask extends AsyncTask<String, Void, Boolean> {
		GatewayFilter deviceSearcher;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Keeps the screen on during the search. This class never clears the flag.
			AppState.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			loadingProgressBar.setVisibility(View.VISIBLE);
			AppState.isConnected = false;
			AppState.isFirstRun = true;
			// Built on the UI thread here, then used from doInBackground.
			deviceSearcher = new GatewayFilter(activity, navigator, serviceManager);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean ret = false;
			if (serviceManager != null) {
				ArrayList<String> deviceNames = new ArrayList<>();
				// Maps the network mode to the model name to filter on. For an unlisted mode the
				// list stays empty.
				switch (AppState.networkMode) {
					case 1:
						deviceNames.add("NBG6815");
						break;
					case 2:
						deviceNames.add("NBG6817");
						break;
					case 3:
						deviceNames.add("NBG6617");
						break;
					case 4:
						deviceNames.add("NBG6815");
						break;
					case 5:
						deviceNames.add("NBG6817");
						break;
					case 6:
						deviceNames.add("NBG6617");
						break;
					case 7:
						deviceNames.add("NBG6604");
						break;
					default:
						break;
				}
				gatewayProfiles = deviceSearcher.filterGatewayProfiles(deviceNames);
				// True whenever serviceManager exists, even when nothing matched. False only when
				// serviceManager is null.
				ret = true;
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			Log.d(TAG, "SearchTask onPostExecute");
			if (aBoolean) {
				// Any match starts a login with the first gateway found.
				if (gatewayProfiles.size() >= 1) {
					// Resetting errorCode to 0 makes LoginTask pick the first gateway in
					// gatewayProfiles.
					AppState.isRemoteAccess = false;
					AppState.errorCode = 0;
					Log.d(TAG, "device model name = " + gatewayProfiles.get(0).getModelName());
					AppState.lastMessage = gatewayProfiles.get(0).getModelName();
					AppState.selectedIndex = gatewayProfiles.get(0).getType();
					AppState.defaultGatewayIp = gatewayProfiles.get(0).getIP();
					AppState.selectedName = gatewayProfiles.get(0).getSerial();
					// The password lookup uses AppState.gatewayProfiles, which nothing in this
					// class fills, not the list just returned by the search.
					if (AppState.gatewayProfiles.size() > 0) {
						if (AppState.isConfigured) {
							loginToken = ((PhoneMainActivity) activity).getPasswordStore().getPasswordForSerial(
									AppState.gatewayProfiles.get(0).getSerial());
						} else {
							loginToken = ((MainActivity) activity).getDeviceManager().getPasswordForSerial(
									AppState.gatewayProfiles.get(0).getSerial());
						}
					} else {
						// This token is kept unless LoginTask.onPreExecute finds a stored
						// password.
						loginToken = "1234";
					}
					new LoginTask().execute();
				} else if (gatewayProfiles.size() == 0) {
					retryCount++;
					Log.d(TAG, "retry count = " + retryCount);
					if (retryCount > 3) {
						AppState.isCloudEnabled = true;
						navigator.navigateTo(FragmentType.CONNECTWIFIFRAGMENT);
					} else {
						Message message = new Message();
						message.what = 2;
						// The retry runs after 5000 ms through handler case 2, which repeats the
						// network check first.
						handler.sendMessageDelayed(message, 5000L);
					}
				}
			} else {
				Log.d(TAG, "JNICALL NULL");
				navigator.navigateTo(FragmentType.FLOWSELECTIONFRAGMENT);
			}
			// Cleared on every path once the result has been handled.
			AppState.isFirstRun = false;
		}
	}

	/**
	 * Logs in to the chosen gateway. It then routes to the next setup step, using the gateway's
	 * eazy123 code and AppState.retryDelay.
	 */
	class LoginTask extends AsyncTask<String, Void, Boolean> {
		private String ipAddress = "";
		private boolean loggedIn = false;
		private int eazy123Code = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingProgressBar.setVisibility(View.VISIBLE);
			AppState.isFirstRun = true;
			// AppState.errorCode is used as the index of the chosen gateway, and SearchTask sets
			// it to 0 before logging in. This fragment's gatewayProfiles must hold an entry at
			// that index, or this step throws. The stored password is read only when
			// AppState.gatewayProfiles holds an entry there too.
			ipAddress = gatewayProfiles.get(AppState.errorCode).getIP();
			if (AppState.gatewayProfiles.size() > AppState.errorCode) {
				if (AppState.isConfigured) {
					loginToken = ((PhoneMainActivity) activity).getPasswordStore().getPasswordForSerial(
							AppState.gatewayProfiles.get(AppState.errorCode).getSerial());
				} else {
					loginToken = ((MainActivity) activity).getDeviceManager().getPasswordForSerial(
							AppState.gatewayProfiles.get(AppState.errorCode).getSerial());
				}
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if (serviceManager != null) {
				// Runs off the UI thread. It uses the same errorCode index that onPreExecute used
				// to pick the IP and serial.
				loggedIn = serviceManager.getDeviceManager().loginDevice2(AppState.errorCode, loginToken);
				if (loggedIn) {
					// Cleared only after a successful login. On failure, the flag keeps whatever
					// value other code left, and onPostExecute tests it before anything else.
					AppState.isRouterReady = false;
					eazy123Code = serviceManager.getDeviceManager().getAppFeature().getEazy123();
					return true;
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			Log.d(TAG, "LoginWithAppAgent onPostExecute");
			// When the flag is set, the fragment reloads and skips all result handling, including
			// the password dialog.
			if (AppState.isRouterReady) {
				navigator.navigateTo(FragmentType.CONNECTIONFRAGMENT);
			} else {
				loadingProgressBar.setVisibility(View.GONE);
				if (aBoolean) {
					Log.d(TAG, "my bundle installation flow check point = " + AppState.retryDelay);
					AppState.isConnected = true;
					if (eazy123Code == 2301) {
						// retryDelay 0 to 2 runs the WAN check. 3 and 5 go to repeater
						// installation, 4 to WAN troubleshooting and 6 to WAN setup. 7 and 8 reset
						// flow flags before repeater installation, with 8 setting QR/back flags
						// true and wanType 2. Any other value stays here with the progress bar
						// hidden.
						switch (AppState.retryDelay) {
							case 0:
								new WanCheckTask().execute();
								break;
							case 1:
								new WanCheckTask().execute();
								break;
							case 2:
								new WanCheckTask().execute();
								break;
							case 3:
								navigator.navigateTo(FragmentType.REPEATERINSTALLATIONFRAGMENT);
								break;
							case 4:
								navigator.navigateTo(FragmentType.WANINTERNETTROUBLESHOOTINGFRAGMENT);
								break;
							case 5:
								navigator.navigateTo(FragmentType.REPEATERINSTALLATIONFRAGMENT);
								break;
							case 6:
								navigator.navigateTo(FragmentType.WANSETUPFRAGMENT);
								break;
							case 7:
								AppState.isQrVisible = false;
								AppState.isBackPressed = false;
								AppState.wanType = 0;
								AppState.currentFlow = -1;
								navigator.navigateTo(FragmentType.REPEATERINSTALLATIONFRAGMENT);
								break;
							case 8:
								AppState.isQrVisible = true;
								AppState.isBackPressed = true;
								AppState.wanType = 2;
								AppState.currentFlow = -1;
								navigator.navigateTo(FragmentType.REPEATERINSTALLATIONFRAGMENT);
								break;
							default:
								break;
						}
					} else {
						showUnsupportedFirmwareDialog();
					}
				} else {
					// Reached when login fails or serviceManager is null.
					showPasswordDialog();
				}
			}
			AppState.isFirstRun = false;
		}
	}

	/**
	 * Reads the gateway's hardware WAN link status. A value of 1 counts as connected.
	 */
	class WanCheckTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingProgressBar.setVisibility(View.VISIBLE);
			AppState.isFirstRun = true;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return isWanConnected(params);
		}

		private Boolean isWanConnected(String... params) {
			// Has no null check for serviceManager. It only starts after a successful login, and
			// that needs serviceManager to be non-null.
			int wanStatus = serviceManager.getDeviceManager().getWanHwConnection();
			return (wanStatus == 1);
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			onWanChecked(aBoolean);
		}

		private void onWanChecked(Boolean aBoolean) {
			loadingProgressBar.setVisibility(View.GONE);
			if (aBoolean) {
				// With the tour shown, router setup is checked next. Otherwise the flow goes
				// straight to WAN setup.
				if (AppState.isTourShown) {
					new RouterSetupCheckTask().execute();
				} else {
					navigator.navigateTo(FragmentType.WANSETUPFRAGMENT);
				}
			} else {
				navigator.navigateTo(FragmentType.WANHARDWARETROUBLESHOOTINGFRAGMENT);
			}
			AppState.isFirstRun = false;
		}
	}

	/**
	 * Checks internet access through the gateway's WAN. A status of 1 means setup is done, and any
	 * other value sends the user to WAN setup.
	 */
	class RouterSetupCheckTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AppState.isFirstRun = true;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return isRouterSetupDone(params);
		}

		private Boolean isRouterSetupDone(String... params) {
			return (serviceManager.getDeviceManager().getWanInternetConnection2() == 1);
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			onSetupChecked(aBoolean);
		}

		private void onSetupChecked(Boolean aBoolean) {
			if (aBoolean) {
				navigator.navigateTo(FragmentType.ROUTERSETUPDONEFRAGMENT);
			} else {
				navigator.navigateTo(FragmentType.WANSETUPFRAGMENT);
			}
			AppState.isFirstRun = false;
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment. Only
	 * what 2, the search retry, is handled.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 2:
					AppState.isRepeaterMode = false;
					Log.d(TAG, "connection type = " + getConnectionType());
					if (getConnectionType() == 1) {
						Log.d(TAG, "connection type =  1");
						// This retry runs on the thread pool executor, while the first search in
						// onCreateView uses the default serial executor.
						new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else if (getConnectionType() == 0) {
						showNoWifiDialog();
					} else if (AppState.lastError > 3) {
						showPcInstructionDialog();
					} else {
						showLteConnectionDialog();
					}
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
}

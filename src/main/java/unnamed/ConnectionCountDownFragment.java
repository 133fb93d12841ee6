/*
 * Drives the wait-for-internet step of a gateway setup flow: an on-screen countdown, a gateway
 * search, a login to the found gateway, and a WAN status check that picks the next screen.
 * CountDownTask ticks once per second and at set remaining times posts message 2 to the handler,
 * which checks the phone's network type and either runs GatewaySearchTask or shows a dialog asking
 * the user to fix the connection. A search whose first match has the remembered serial runs
 * LoginTask; a failed login opens a password dialog that saves the entry and logs in again; a
 * successful login runs WanCheckTask. The tasks share the countingDown, connected and wanHwStatus
 * fields and the global AppState, and any of them can end the countdown by clearing countingDown
 * or cancelling the task.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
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
import com.telvetor.android.jni.model.WanInfoProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.util.ArrayList;

/**
 * The host activity must implement DeviceProfileListener and be a PhoneMainActivity or a
 * MainActivity, as AppState.isConfigured selects, because the dialogs and tasks cast it to those
 * types.
 */
public class ConnectionCountDownFragment extends Fragment {
	private static final String TAG = ConnectionCountDownFragment.class.getSimpleName();
	private ControllerRegistry manager;
	private ProgressBar progressBar;
	private TextView descriptionText;
	private TextView connectionLoadingText;
	private ImageView modelImage;
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	private AlertDialog.Builder passwordDialogBuilder;
	private AlertDialog passwordDialog;
	private MenuItem menuItem;
	private View rootView;
	private Activity activity;
	private DeviceProfileListener navigator;
	private String wifiSsid;
	private InputMethodManager inputMethodManager;
	/**
	 * Credential passed to the gateway login; taken from the stored password for the serial of the
	 * first saved gateway profile.
	 */
	private String sessionKey;
	private CountDownTask countDownTask;
	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	private ArrayList<String> modelNames = new ArrayList<>();
	/**
	 * Result of the latest gateway search; the search's onPostExecute and LoginTask read element
	 * 0, so it must be non-empty before a login starts.
	 */
	ArrayList<GatewayProfile> gateways = new ArrayList<>();
	/**
	 * Loop condition of CountDownTask's background thread; cleared when the count reaches zero, by
	 * WanCheckTask, by a search that gives up or finds another serial, and by onDestroy.
	 */
	private boolean countingDown = true;
	/**
	 * Returned by CountDownTask when its loop ends; only a passing WAN check sets it true.
	 */
	private boolean connected = false;
	/**
	 * With divisor 2 the search point is 140 / 2 + 20 = 90 seconds remaining, measured against the
	 * task's own start of 140.
	 */
	private int countDownSeconds = 140;
	private int divisor = 2;
	/**
	 * Counts consecutive searches that found nothing; it belongs to this fragment instance, so a
	 * new fragment starts again at zero.
	 */
	private int retryCount = 0;
	/**
	 * Written by WanCheckTask and read by CountDownTask.onPostExecute to choose hardware (0) or
	 * internet troubleshooting; it stays 0 if no check ran, so a countdown that runs out unchecked
	 * leads to hardware troubleshooting.
	 */
	private int wanHwStatus = 0;

	// Message 2 starts a gateway search or asks the user to fix the connection first
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what 2 is handled; other messages just reach the superclass. The search uses
			// the thread pool executor so it is not queued behind CountDownTask, which runs on the
			// default serial executor.
			switch(msg.what) {
				case 2:
					AppState.isRepeaterMode = false;
					Log.d(TAG, "connection type = " + getConnectionType());
					if(getConnectionType() == 1) {
						Log.d(TAG, "connection type =  1");
						new GatewaySearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else if(getConnectionType() == 0) {
						showNoWifiDialog();
					} else if(AppState.lastError > 3) {
						showPcInstructionDialog();
					} else{
						showMobileDataDialog();
					}
					progressBar.setVisibility(View.GONE);
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Must run after rootView is inflated; the progress bar starts hidden until a task's
	 * onPreExecute shows it.
	 */
	private void bindViews() {
		modelImage = (ImageView) rootView.findViewById(R.id.model_image);
		descriptionText = (TextView) rootView.findViewById(R.id.description);
		progressBar = (ProgressBar) rootView.findViewById(R.id.connection_loading_progressbar);
		progressBar.setVisibility(View.GONE);
		connectionLoadingText = (TextView) rootView.findViewById(R.id.connection_loading_text);
	}

	/**
	 * Shown after a failed login. The dialog cannot be cancelled, so its submit button is the only
	 * way out, and each submit starts another LoginTask; a wrong entry brings the dialog back
	 * through LoginTask.onPostExecute.
	 */
	private void showPasswordDialog() {
		try {
			passwordDialogBuilder = new AlertDialog.Builder(activity);
			passwordDialogBuilder.setCancelable(false);
			LayoutInflater factory = activity.getLayoutInflater();
			View view = factory.inflate(R.layout.alertdialog_incorrect_password, null);
			TextView imgSubmit = (TextView) view.findViewById(R.id.submit);
			final EditText passwordEditor = (EditText) view.findViewById(R.id.password_editor);

			imgSubmit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "edit text password submitted");
					// The password goes to the host activity's store chosen by
					// AppState.isConfigured, and is also saved with the model name in
					// AppState.lastMessage that the search recorded.
					if(AppState.isConfigured) {
						((PhoneMainActivity) activity).getPasswordStore().savePassword(passwordEditor.getText().toString());
					} else {
						((MainActivity) activity).getDeviceManager().savePassword(passwordEditor.getText().toString());
					}
					DeviceSettings.getInstance(activity).saveCredentials(passwordEditor.getText().toString(), AppState.lastMessage);
					passwordDialog.dismiss();
					// Hides the keyboard through the toolbar's window token, since the dialog's
					// own view is already dismissed.
					inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
					new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});

			passwordDialogBuilder.setView(view);
			passwordDialog = passwordDialogBuilder.create();
			passwordDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shown when the active network is mobile or another non-Wi-Fi type. OK re-checks the
	 * connection type and starts a search, shows the no-Wi-Fi dialog, or shows this dialog again,
	 * so the user stays here until Wi-Fi is active.
	 */
	private void showMobileDataDialog() {
		try {
			dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setCancelable(false);
			LayoutInflater factory = activity.getLayoutInflater();
			View view = factory.inflate(R.layout.alertdialog_lte_connection, null);
			TextView imgOk = (TextView) view.findViewById(R.id.ok);
			TextView description = (TextView) view.findViewById(R.id.description);

			SpannableString descriptionString = new SpannableString(activity.getString(R.string.prepare_eazy123_turn_off_mobile_data));
			Drawable airplaneModeIcon = activity.getResources().getDrawable(R.drawable.airplane_mode);
			airplaneModeIcon.setBounds(0, 0, airplaneModeIcon.getIntrinsicWidth(), airplaneModeIcon.getIntrinsicHeight());
			ImageSpan airplaneModeIconSpan = new ImageSpan(airplaneModeIcon, DynamicDrawableSpan.ALIGN_BASELINE);
			// Each icon replaces one character at a fixed offset in the localized text; setSpan
			// throws if the text is shorter than the end offset, and the catch then skips showing
			// the dialog.
			descriptionString.setSpan(airplaneModeIconSpan, 107, 108, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			Drawable wifiIcon = activity.getResources().getDrawable(R.drawable.wifi);
			wifiIcon.setBounds(0, 0, wifiIcon.getIntrinsicWidth(), wifiIcon.getIntrinsicHeight());
			ImageSpan wifiIconSpan = new ImageSpan(wifiIcon, DynamicDrawableSpan.ALIGN_BASELINE);
			descriptionString.setSpan(wifiIconSpan, 162, 163, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			description.setText(descriptionString);

			imgOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if(getConnectionType() == 1) {
						new GatewaySearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else if(getConnectionType() == 0) {
						showNoWifiDialog();
					} else {
						showMobileDataDialog();
					}
				}
			});

			dialogBuilder.setView(view);
			dialog = dialogBuilder.create();
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reuses the mobile data layout with plain instruction text; OK leaves this flow for the flow
	 * selection screen instead of re-checking the network.
	 */
	private void showPcInstructionDialog() {
		// Raised before the dialog is built, so it counts even if showing the dialog fails.
		AppState.lastError++;
		try {
			dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setCancelable(false);
			LayoutInflater factory = activity.getLayoutInflater();
			View view = factory.inflate(R.layout.alertdialog_lte_connection, null);
			TextView imgOk = (TextView) view.findViewById(R.id.ok);
			TextView description = (TextView) view.findViewById(R.id.description);

			description.setText(activity.getResources().getString(R.string.prepare_eazy123_pc_instruction));
			imgOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					navigator.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
				}
			});

			dialogBuilder.setView(view);
			dialog = dialogBuilder.create();
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shown when no network is connected at all; OK applies the same three-way check as the mobile
	 * data dialog, without the AppState.lastError branch the handler has.
	 */
	private void showNoWifiDialog() {
		try {
			dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setCancelable(false);
			LayoutInflater factory = activity.getLayoutInflater();
			View view = factory.inflate(R.layout.alertdialog_no_wifi_connection, null);
			TextView imgOk = (TextView) view.findViewById(R.id.ok);

			imgOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (getConnectionType() == 1) {
						new GatewaySearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else if (getConnectionType() == 0) {
						showNoWifiDialog();
					} else {
						showMobileDataDialog();
					}
				}
			});

			dialogBuilder.setView(view);
			dialog = dialogBuilder.create();
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Returns 0 when not connected, 1 for Wi-Fi, 2 for known mobile data types, 3 otherwise
	private int getConnectionType() {
		// Also stores the SSID of the current Wi-Fi in wifiSsid. Mobile subtypes not listed below,
		// and connected networks that are neither Wi-Fi nor mobile, both give 3; a missing or
		// unconnected active network leaves 0.
		int type = 0;

		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		if (info != null && info.isConnected()) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				wifiSsid = wifiInfo.getSSID();
				type = 1;
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				switch (info.getSubtype()) {
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_IDEN:
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_LTE:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						type = 2;
						break;
					default:
						type = 3;
						break;
				}
			} else {
				type = 3;
			}
		}
		return type;
	}

	/**
	 * Gives the shared toolbar a transparent icon with a listener that does nothing, so the
	 * navigation button has no effect while this screen is shown.
	 */
	public void setupToolbarNavigation() {
		toolbar.setNavigationIcon(R.drawable.transparent);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	@Override
	public void onAttach(Activity ac) {
		super.onAttach(ac);
		activity = ac;
		if(AppState.isConfigured) {
			manager = PhoneMainActivity.getDataManager();
			toolbar = PhoneMainActivity.getToolbar();
			drawerLayout = PhoneMainActivity.getDrawerLayout();
		} else {
			manager = MainActivity.getGatewayManager();
			toolbar = MainActivity.getToolbar();
		}
		// Throws ClassCastException if the host does not implement DeviceProfileListener.
		navigator = (DeviceProfileListener) ac;
		inputMethodManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu is called and the menu item can be installed disabled.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.menu_transparent, menu);
		// The first item of the inflated menu is disabled so it cannot be used during the
		// countdown.
		menuItem = menu.getItem(0);
		if (menuItem != null) {
			menuItem.setEnabled(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_connection_count_down, container, false);
		setupToolbarNavigation();
		bindViews();
		// Modes 1 and 4, 2 and 5, and 3 and 6 share an image, the same pairs GatewaySearchTask
		// filters for; any other mode keeps the layout's image.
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
		}

		if(!AppState.isRepeaterMode) {
			Log.d(TAG, "previous active model serial = " + AppState.selectedName);
		}
		// With cloud mode on the search starts at once and no countdown runs; otherwise the
		// countdown decides when to search.
		if (AppState.isCloudEnabled) {
			Message message = new Message();
			message.what = 2;
			handler.sendMessage(message);
		} else {
			countDownTask = new CountDownTask();
			countDownTask.execute();
		}
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dialogs are dismissed on pause, and onResume does not show them again.
		if(dialog != null) {
			dialog.dismiss();
		}
		if(passwordDialog != null) {
			passwordDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Ends the background loop; cancel(true) also interrupts its sleep, and a cancelled
		// AsyncTask gets no onPostExecute, so no navigation follows.
		countingDown = false;
		if (countDownTask != null) {
			countDownTask.cancel(true);
		}
		// Drops pending search requests, including the delayed retries, so none reaches the
		// handler after destroy.
		handler.removeMessages(2);
		AppState.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	/**
	 * The background thread only sleeps and publishes; the counting and every decision happen in
	 * onProgressUpdate on the UI thread.
	 */
	class CountDownTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Decremented before each display, so the first tick shows 139.
		 */
		private int remainingSeconds = 140;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);

			// The flag is read only at the top of each pass, so after it is cleared one more sleep
			// and tick can still happen.
			while (countingDown) {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				Log.d(TAG, "count down timer = " + remainingSeconds);
				publishProgress(remainingSeconds);
			}
			return connected;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (isCancelled()) {
				return;
			}
			remainingSeconds--;

			String descriptionHead = activity.getResources().getString(R.string.connection_count_down_description_head);
			String descriptionTail = activity.getResources().getString(R.string.connection_count_down_description_tail);
			String countDown = String.format(activity.getResources().getString(R.string.connection_count_down_time), String.valueOf(remainingSeconds));
			descriptionText.setText(Html.fromHtml(descriptionHead + countDown + "\n" + descriptionTail));

			// Re-applied on every tick. Each onPostExecute path and onDestroy clear it.
			AppState.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Worked example: 140 / 2 + 20 = 90, so after about 50 ticks the handler is asked to
			// search. Below 90, each multiple of ten (80, 70, down to 0) runs a WAN check, but
			// only on Wi-Fi with exactly one stored profile, cloud mode off and a successful
			// login; off Wi-Fi the stored profiles are cleared.
			if(remainingSeconds == (countDownSeconds/divisor) + 20) {
				Message message = new Message();
				message.what = 2;
				handler.sendMessage(message);
			} else if(remainingSeconds < (countDownSeconds/divisor) + 20 && remainingSeconds%10 == 0) {
				if(getConnectionType() == 1) {
					if(AppState.gatewayProfiles != null && AppState.gatewayProfiles.size() == 1 && !AppState.isCloudEnabled && AppState.isConnected) {
						Log.d(TAG, "count down timer check internet connection point");
						new WanCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				} else{
					AppState.gatewayProfiles = null;
				}
			}

			// At zero the loop ends with connected false, which sends onPostExecute to a
			// troubleshooting screen.
			if (remainingSeconds <= 0) {
				countingDown = false;
				connected = false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressBar.setVisibility(View.GONE);

			// Both branches clear the keep-screen-on flag; only the failure branch navigates,
			// because a passing WAN check has already navigated.
			if(result) {
				AppState.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else{
				AppState.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				if(wanHwStatus == 0) {
					Log.d(TAG, "HW Disconnect");
					navigator.navigateTo(AppState.FragmentType.WANHARDWARETROUBLESHOOTINGFRAGMENT);
				} else{
					Log.d(TAG, "HW Disconnect false");
					navigator.navigateTo(AppState.FragmentType.WANINTERNETTROUBLESHOOTINGFRAGMENT);
				}
			}
		}
	}

	/**
	 * Searches for a gateway of the current network mode and chooses between logging in, trying
	 * again, and leaving for the connect Wi-Fi screen.
	 */
	class GatewaySearchTask extends AsyncTask<String, String, Boolean> {
		GatewayFilter finder;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
			progressBar.setVisibility(View.VISIBLE);
			// Marks the app as not connected while searching, which holds off the countdown's WAN
			// checks until a login sets the flag again.
			AppState.isConnected = false;
			AppState.isFirstRun = true;
			finder = new GatewayFilter(activity, navigator, manager);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result;

			if(manager != null) {
				// This local list shadows the field, so the result is stored through
				// ConnectionCountDownFragment.this.
				ArrayList<String> gateways = new ArrayList<>();

				// Each mode maps to one model string; an unknown mode leaves the list empty for
				// the filter.
				switch (AppState.networkMode) {
					case 1:
						gateways.add("NBG6815");
						break;
					case 2:
						gateways.add("NBG6817");
						break;
					case 3:
						gateways.add("NBG6617");
						break;
					case 4:
						gateways.add("NBG6815");
						break;
					case 5:
						gateways.add("NBG6817");
						break;
					case 6:
						gateways.add("NBG6617");
						break;
					case 7:
						gateways.add("NBG6604");
						break;
				}

				ConnectionCountDownFragment.this.gateways = finder.filterGatewayProfiles(gateways);
				result = true;
			} else {
				result = false;
			}
			return result;
		}

		protected void onPostExecute(Boolean result) {
			Log.d(TAG, "SearchTask onPostExecute gateway size = " + ConnectionCountDownFragment.this.gateways.size());

			if (result) {
				// Any match proceeds with the first gateway found.
				if (ConnectionCountDownFragment.this.gateways.size() >= 1) {
					AppState.errorCode = 0;
					Log.d(TAG, "device model name = " + gateways.get(0).getModelName());
					Log.d(TAG, "previous model serial = " + AppState.selectedName);
					Log.d(TAG, "current model serial = " + gateways.get(0).getSerial());
					Log.d(TAG, "current model ip = " + gateways.get(0).getIP());

					// The first match is used only if its serial equals the remembered
					// AppState.selectedName; otherwise the flow switches to cloud mode and the
					// connect Wi-Fi screen.
					if (AppState.selectedName.equals(gateways.get(0).getSerial())) {
						AppState.isCloudEnabled = false;
						AppState.lastMessage = gateways.get(0).getModelName();
						AppState.selectedIndex = gateways.get(0).getType();
						AppState.defaultGatewayIp = gateways.get(0).getIP();
						AppState.selectedName = gateways.get(0).getSerial();

						// Assumes AppState.gatewayProfiles is non-null here.
						// When profiles are stored, LoginTask.onPreExecute reads the key again from
						// gatewayProfiles.get(0), replacing whatever is set on this branch.
						if(AppState.gatewayProfiles.size() > 0) {
							if (AppState.isConfigured) {
								sessionKey = ((PhoneMainActivity) activity).getPasswordStore().getPasswordForSerial(AppState.gatewayProfiles.get(0).getSerial());
							} else {
								sessionKey = ((MainActivity) activity).getDeviceManager().getPasswordForSerial(AppState.gatewayProfiles.get(0).getSerial());
							}
						} else{
							sessionKey = "1234";
						}
						new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else{
						AppState.isCloudEnabled = true;
						// Cancelling means the countdown's onPostExecute does not run, so it
						// cannot navigate over this screen change.
						if (countDownTask != null) {
							countDownTask.cancel(true);
						}
						countingDown = false;
						navigator.navigateTo(AppState.FragmentType.CONNECTWIFIFRAGMENT);
					}
				} else if (ConnectionCountDownFragment.this.gateways.size() == 0) {
					retryCount++;
					Log.d(TAG, "retry count = " + retryCount);
					// Gives up on the ninth empty search in a row; until then message 2 is sent
					// again after 5000 ms, which re-checks the connection type before searching.
					if(retryCount > 8) {
						AppState.isCloudEnabled = true;
						if (countDownTask != null) {
							countDownTask.cancel(true);
						}
						countingDown = false;
						navigator.navigateTo(AppState.FragmentType.CONNECTWIFIFRAGMENT);
					} else{
						Message msg = new Message();
						msg.what = 2;
						handler.sendMessageDelayed(msg,5000);
					}
				}
			} else {
				Log.d(TAG, "JNICALL NULL");
				AppState.isTourShown = false;
				navigator.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
			}
			// Together with onPreExecute this brackets the task with AppState.isFirstRun, as
			// LoginTask and WanCheckTask also do.
			AppState.isFirstRun = false;
		}
	}

	/**
	 * Logs in to the gateway with sessionKey; success moves on to the WAN check and failure asks
	 * for the password.
	 */
	class LoginTask extends AsyncTask<String, String, Boolean> {
		private boolean loginSucceeded = false;
		private String gatewayIp = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			AppState.isFirstRun = true;
			// Precondition: gateways holds at least one profile from a previous search. The key
			// is reread only when AppState.gatewayProfiles is non-empty.
			gatewayIp = ConnectionCountDownFragment.this.gateways.get(0).getIP();
			if (AppState.gatewayProfiles.size() > 0) {
				if (AppState.isConfigured) {
					sessionKey = ((PhoneMainActivity) activity).getPasswordStore().getPasswordForSerial(AppState.gatewayProfiles.get(0).getSerial());
				} else {
					sessionKey = ((MainActivity) activity).getDeviceManager().getPasswordForSerial(AppState.gatewayProfiles.get(0).getSerial());
				}
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result;
			if (manager != null) {
				// Runs on the background thread; only a true result counts as a login, and success
				// also resets AppState.isRouterReady.
				loginSucceeded = manager.getDeviceManager().loginDevice2(0, sessionKey);
				if (loginSucceeded) {
					AppState.isRouterReady = false;
					result = true;
				} else{
					result = false;
				}
			} else {
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.d(TAG,"LoginWithAppAgent onPostExecute");
			progressBar.setVisibility(View.GONE);
			// Setting AppState.isConnected lets the countdown's periodic WAN checks run from now
			// on.
			if (result) {
				AppState.isConnected = true;
				Log.d(TAG, "login pass check internet connection point");
				new WanCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				showPasswordDialog();
			}
			AppState.isFirstRun = false;
		}
	}

	/**
	 * Reads WAN hardware status, WAN internet status and WAN info from the gateway and sends the
	 * user to a done screen or a troubleshooting screen; either outcome stops the countdown.
	 */
	class WanCheckTask extends AsyncTask<String, String, Boolean> {
		private int wanInternetStatus = 0;
		private WanInfoProfile wanInfo;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AppState.isFirstRun = true;
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// wanHwStatus is the fragment's field, so CountDownTask.onPostExecute sees the last
			// value read here.
			wanHwStatus = ConnectionCountDownFragment.this.manager.getDeviceManager().getWanHwConnection();

			wanInternetStatus = ConnectionCountDownFragment.this.manager.getDeviceManager().getWanInternetConnection2();
			wanInfo = ConnectionCountDownFragment.this.manager.getDeviceManager().getWanInfo2();
			Log.d(TAG, "WAN HW CONNECTION = " + wanHwStatus);
			Log.d(TAG, "WAN INTERNET CONNECTION = " + wanInternetStatus);
			Log.d(TAG, "WAN IP = " + wanInfo.getWanIP());

			// Modes 2 and 5 also need a WAN IP that is neither empty nor "Port"; other modes need
			// only both statuses equal to 1. For example hardware 1, internet 1 and an empty IP
			// passes in mode 1 but fails in mode 2.
			if(AppState.networkMode == 2 || AppState.networkMode == 5) {
				if (wanInternetStatus == 1 && wanHwStatus == 1 && !wanInfo.getWanIP().equals("") && !wanInfo.getWanIP().equals("Port")) {
					return true;
				} else {
					return false;
				}
			} else{
				if (wanInternetStatus == 1 && wanHwStatus == 1) {
					return true;
				} else {
					return false;
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result) {
				Log.d(TAG, "airplane mode status = " + AppState.isAirplaneModeOn(activity));
				// AppState.retryDelay is 3 after success, 6 after a hardware failure and 4 after
				// an internet failure, for use by the screen that follows.
				AppState.retryDelay = 3;
				countingDown = false;
				connected = true;

				AppState.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				// Modes 1 to 3 end on the router setup done screen and 4 to 7 on the well done
				// screen; other modes do not navigate.
				switch (AppState.networkMode) {
					case 1:
						navigator.navigateTo(AppState.FragmentType.ROUTERSETUPDONEFRAGMENT);
						break;
					case 2:
						navigator.navigateTo(AppState.FragmentType.ROUTERSETUPDONEFRAGMENT);
						break;
					case 3:
						navigator.navigateTo(AppState.FragmentType.ROUTERSETUPDONEFRAGMENT);
						break;
					case 4:
						navigator.navigateTo(AppState.FragmentType.WELLDONEFRAGMENT);
						break;
					case 5:
						navigator.navigateTo(AppState.FragmentType.WELLDONEFRAGMENT);
						break;
					case 6:
						navigator.navigateTo(AppState.FragmentType.WELLDONEFRAGMENT);
						break;
					case 7:
						navigator.navigateTo(AppState.FragmentType.WELLDONEFRAGMENT);
						break;
				}
			} else{
				Log.d(TAG, "WAN HW CONNECTION = " + wanHwStatus);
				// Stopping the countdown with connected false also lets
				// CountDownTask.onPostExecute choose a troubleshooting screen from the same
				// wanHwStatus.
				countingDown = false;
				if(wanHwStatus == 0) {
					AppState.retryDelay = 6;
					Log.d(TAG, "HW Disconnect");
					navigator.navigateTo(AppState.FragmentType.WANHARDWARETROUBLESHOOTINGFRAGMENT);
				} else {
					AppState.retryDelay = 4;
					Log.d(TAG, "HW Disconnect false");
					navigator.navigateTo(AppState.FragmentType.WANINTERNETTROUBLESHOOTINGFRAGMENT);
				}
			}
			AppState.isFirstRun = false;
		}
	}
}

/*
 * Shows one network client passed in the fragment arguments and lets the user block its internet
 * access and switch its access schedules on or off. onAttach picks the data manager and toolbar,
 * and onCreateView fills the rows and wires two tabs whose choice is kept in AppState.clientCount.
 * While the rates rows are shown, onResume starts a timer that reruns RefreshDeviceTask to re-read
 * the device by MAC and redraw its rates, and onPause cancels it. GetDeviceScheduleListTask fills
 * deviceSchedules and builds one row per schedule. ToggleScheduleTask flips one schedule, sends
 * it, clears the lists and reruns that fetch.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.telvetor.android.jni.model.EndDeviceProfile;
import com.telvetor.android.jni.model.ParentalControlProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lifecycle order matters here: onAttach must run before onCreateView so listener and
 * profileManager exist, and onCreateOptionsMenu must have set editMenuItem before BlockToggleTask
 * or ToggleScheduleTask runs, since both disable and re-enable it.
 */
public class ClientDeviceInfoFragment extends Fragment {

	public static final String TAG = ClientDeviceInfoFragment.class
			.getSimpleName();

	/**
	 * Made visible by each task's onPreExecute and hidden again in its result handler;
	 * onCreateView also hides it just before returning the view.
	 */
	private ProgressBar loadingProgressBar;

	private LinearLayout infoLayout;
	private RelativeLayout infoRelativeLayout, deviceImageLayout;
	private LinearLayout deviceInfoLayout, deviceInfoDetailLayout, downloadLayout, uploadLayout, deviceNameLayout, ipLayout, macLayout, linkRateLayout, manufacturerLayout, internetAccessLayout, scheduleSettingLayout, scheduleListLayout, extraViewLayout;

	private ScrollView infoScrollView;

	private ImageView deviceImage;
	private TextView dlRateText, ulRateText, dlUnitText, ulUnitText, deviceNameText, ipAddressText, linkRateText, macText, manufacturerText;
	private TextView basicTabTitle, scheduleTabTitle;
	private Switch internetAccessSwitch;
	/**
	 * refreshTimer is non-null only between startRefreshTimer, which runs from onResume, and
	 * onPause, which cancels it and nulls it, so a paused fragment schedules no refreshes.
	 */
	private TimerTask refreshTimerTask;
	private Timer refreshTimer;

	private Activity activity;
	private Bundle arguments;
	private View rootView;
	private Toolbar toolbar;
	private LinearLayout tabLayout, basicTab, scheduleTab;
	private ImageView basicTabIcon, scheduleTabIcon;

	private View basicTabLine, scheduleTabLine;

	/**
	 * Taken as the first item of menu_edit in onCreateOptionsMenu; the block and schedule toggle
	 * tasks disable it while a request runs and enable it afterwards.
	 */
	private MenuItem editMenuItem;

	/**
	 * Starts as an empty profile, is replaced in onCreateView by the "device_profile" argument,
	 * and is replaced again by RefreshDeviceTask with the server's entry that has the same MAC.
	 */
	private EndDeviceProfile deviceProfile = new EndDeviceProfile();

	private DeviceProfileListener listener;

	// switch state captured when a block / unblock request starts
	private boolean blockRequested;

	/**
	 * deviceTypeIndex is host type minus one and is handed, with devicePosition and deviceList, to
	 * the listener when the user leaves for the add, remove or parental control screens.
	 */
	private int deviceTypeIndex, devicePosition;
	/**
	 * Set in onAttach from PhoneMainActivity or MainActivity; every background task checks it for
	 * null and reports failure without a request when it is null.
	 */
	private ControllerRegistry profileManager;
	private ArrayList<EndDeviceProfile> deviceList = new ArrayList<EndDeviceProfile>();
	/**
	 * Filled by GetDeviceScheduleListTask in server order; a row's index here is the value its
	 * click handlers parse to find the schedule.
	 */
	ArrayList<ParentalControlProfile> deviceSchedules = new ArrayList<>();
	/**
	 * Collects the edited rule for ToggleScheduleTask, which passes the whole list to the server
	 * manager and clears it in onSaveResult so the next toggle sends only its own rule.
	 */
	ArrayList<ParentalControlProfile> pendingSchedules = new ArrayList<>();

	/**
	 * Built in onAttach with the activity and data manager, started in onResume and stopped in
	 * onPause.
	 */
	private QueryScheduler tabController;

	private RefreshDeviceTask refreshTask;

	/**
	 * The host activity must implement DeviceProfileListener; otherwise the cast below throws
	 * ClassCastException while the fragment attaches.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		this.listener = (DeviceProfileListener) activity;

		// AppState.isConfigured picks which activity supplies the data manager and the toolbar.
		if (AppState.isConfigured) {
			profileManager = PhoneMainActivity.getDataManager();
			toolbar = PhoneMainActivity.getToolbar();
		} else {
			profileManager = MainActivity.getGatewayManager();
			toolbar = MainActivity.getToolbar();
		}

		// Needs the profileManager chosen just above, so this line must stay after the branch.
		tabController = new QueryScheduler(activity, profileManager);

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the framework never calls onCreateOptionsMenu, editMenuItem stays null
		// and the toggle tasks would fail when they touch it.
		setHasOptionsMenu(true);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.menu_edit, menu);
		// Index 0 assumes the first item in menu_edit is the edit action that the toolbar handler
		// matches by its "Edit" title.
		editMenuItem = menu.getItem(0);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_client_device_info,
				container, false);

		setupToolbar();

		// bindViews reads from rootView, so the inflate above has to run first; setupToolbar only
		// touches the toolbar field set in onAttach.
		bindViews();

		arguments = getArguments();

		// The arguments must hold "device_profile", "device_position" and "device_list"; the log
		// lines below call deviceProfile.getName() and deviceList.size() at once, so a missing
		// entry fails here.
		deviceProfile = (EndDeviceProfile) arguments.getSerializable("device_profile");

		devicePosition = arguments.getInt("device_position");

		deviceList = (ArrayList<EndDeviceProfile>) arguments.getSerializable("device_list");

		Log.d(TAG, "Device Profile = " + deviceProfile.getName());

		Log.d(TAG, "Device Position = " + devicePosition);

		Log.d(TAG, "Device Profile List = " + deviceList.size());

		Log.d(TAG, "Device Guest = " + deviceProfile.getGuestGroup());

		// Rates rows appear only when the feature flow value is 302 and the device's guest group
		// is 0; any other combination hides both rows.
		if (AppState.featureInfo.getFlowInfo() == 302) {
			if (deviceProfile.getGuestGroup() == 0) {
				downloadLayout.setVisibility(LinearLayout.VISIBLE);
				uploadLayout.setVisibility(LinearLayout.VISIBLE);
				updateTrafficRates();
			} else {
				downloadLayout.setVisibility(LinearLayout.GONE);
				uploadLayout.setVisibility(LinearLayout.GONE);
			}
		} else {
			downloadLayout.setVisibility(LinearLayout.GONE);
			uploadLayout.setVisibility(LinearLayout.GONE);
		}

		// A user-defined name wins over the reported name; a null or empty user name falls back to
		// getName().
		if (deviceProfile.getUserDefineName() == null
				|| deviceProfile.getUserDefineName().isEmpty()) {
			deviceNameText.setText(deviceProfile.getName());
		} else {
			deviceNameText.setText(deviceProfile.getUserDefineName());
		}

		Log.d(TAG, "End Device Type = " + deviceProfile.getHostType());

		// Host type 7, for example, gives index 6, which is later passed to the listener with the
		// profile.
		deviceTypeIndex = deviceProfile.getHostType() - 1;

		// A host type not listed here, such as 0 or 13, leaves the image the layout inflated with.
		switch (deviceProfile.getHostType()) {
			case 3:
				deviceImage.setImageResource(R.drawable.info_device_ap);
				break;
			case 12:
				deviceImage.setImageResource(R.drawable.info_device_game);
				break;
			case 4:
				deviceImage.setImageResource(R.drawable.info_device_nas);
				break;
			case 2:
				deviceImage.setImageResource(R.drawable.info_device_nb);
				break;
			case 8:
				deviceImage.setImageResource(R.drawable.info_device_others);
				break;
			case 9:
				deviceImage.setImageResource(R.drawable.info_device_pad);
				break;
			case 1:
				deviceImage.setImageResource(R.drawable.info_device_pc);
				break;
			case 5:
				deviceImage.setImageResource(R.drawable.info_device_pla);
				break;
			case 6:
				deviceImage.setImageResource(R.drawable.info_device_repeater);
				break;
			case 10:
				deviceImage.setImageResource(R.drawable.info_device_router);
				break;
			case 7:
				deviceImage.setImageResource(R.drawable.info_device_smartphone);
				break;
			case 11:
				deviceImage.setImageResource(R.drawable.info_device_watch);
				break;
		}

		// The link rate row is shown only for Wi-Fi clients, with the PHY rate written as a plain
		// number.
		if ("WiFi".equals(deviceProfile.ConnectionType)) {
			linkRateLayout.setVisibility(LinearLayout.VISIBLE);
			linkRateText.setText(String.valueOf(deviceProfile.getPhyRate()));

			Log.d(TAG, "endDevice.getPhyRate()=" + deviceProfile.getPhyRate());
		} else {
			linkRateLayout.setVisibility(LinearLayout.GONE);
		}

		ipAddressText.setText(deviceProfile.getIPAddress());
		Log.d(TAG, "endDevice.getIPAddress()=" + deviceProfile.getIPAddress());

		String ipAddress = deviceProfile.getIPAddress();

		Log.d(TAG, "endDevice.getHostType()=" + deviceProfile.getHostType());
		// access points, NAS, powerline adapters and repeaters get a link to their web page
		if (deviceProfile.getHostType() == 3
				|| deviceProfile.getHostType() == 4
				|| deviceProfile.getHostType() == 5
				|| deviceProfile.getHostType() == 6) {

			ipAddressText.setClickable(true);
			// A TextView does not follow links from Html.fromHtml until it has LinkMovementMethod,
			// so without this line the anchor built below would render but do nothing when tapped.
			ipAddressText.setMovementMethod(LinkMovementMethod.getInstance());

			String text = "<a href='" + "http://" + ipAddress + "'"
					+ ">" + ipAddress + "</a>";
			Log.d(TAG, "text="+text);
			ipAddressText.setText(Html.fromHtml(text));
		}

		macText.setText(deviceProfile.getMAC());
		Log.d(TAG, "endDevice.getMAC()=" + deviceProfile.getMAC());

		Log.d(TAG, "endDevice.getBlocking()=" + deviceProfile.getBlocking());

		// The manufacturer row is hidden when the reported manufacturer has no characters and
		// shown with its text otherwise; the same check recurs in the basic tab paths.
		if(deviceProfile.getManufacturer().equalsIgnoreCase("")) {
			manufacturerLayout.setVisibility(LinearLayout.GONE);
		} else {
			manufacturerLayout.setVisibility(LinearLayout.VISIBLE);
			manufacturerText.setText(deviceProfile.getManufacturer());
		}

		// Checked means blocked: a "Blocking" profile gets the off background and a checked
		// switch, any other value the on background and an unchecked switch.
		if ("Blocking".equals(deviceProfile.getBlocking()))
			internetAccessSwitch.setBackgroundResource(R.drawable.switch_off);
		else
			internetAccessSwitch.setBackgroundResource(R.drawable.switch_on);

		// This runs before either listener is attached, so setting the initial state triggers no
		// handler.
		internetAccessSwitch.setChecked(deviceProfile.getBlocking().equals("Blocking"));

		// Only logs; a block request is sent from the click listener below, which a programmatic
		// setChecked never fires.
		internetAccessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				Log.d(TAG, "block icon status = " + isChecked);
			}
		});

		// CompoundButton flips its checked state before calling the click listener, so isChecked
		// here is the new state; checked gets the off background and becomes a block request in
		// BlockToggleTask.
		internetAccessSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AppState.isFirstRun) {
					if (internetAccessSwitch.isChecked())
						internetAccessSwitch.setBackgroundResource(R.drawable.switch_off);
					else
						internetAccessSwitch.setBackgroundResource(R.drawable.switch_on);

					// Sent only while no other task is busy; BlockToggleTask reads the switch
					// state in onPreExecute to decide between block and unblock.
					new BlockToggleTask().execute();
				}
			}
		});

		scheduleSettingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AppState.isFirstRun) {
					// Setting the tab to the schedule tab before leaving means that when this
					// fragment's view is created again it opens on the schedule tab.
					AppState.clientCount = 1;
					listener.addDevice(deviceTypeIndex, deviceProfile, devicePosition, deviceList);
				}
			}
		});

		// AppState.clientCount is static and selects the tab: 1 opens the schedule tab and 0 the
		// basic tab. Handlers set it to 1 before leaving for schedule screens, so returning lands
		// there.
		if (AppState.clientCount == 1) {
			basicTabTitle.setText(activity.getResources().getString(R.string.client_setting_basic_tab));
			basicTabTitle.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
			basicTabIcon.setImageResource(R.drawable.device_basictab_unselected);
			basicTabLine.setVisibility(LinearLayout.GONE);

			scheduleTabTitle.setText(activity.getResources().getString(R.string.client_setting_schedule_tab));
			scheduleTabTitle.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
			scheduleTabIcon.setImageResource(R.drawable.device_scheduletab_selected);
			scheduleTabLine.setVisibility(LinearLayout.VISIBLE);

			AppState.clientCount = 1;

			ipLayout.setVisibility(LinearLayout.GONE);
			macLayout.setVisibility(LinearLayout.GONE);
			manufacturerLayout.setVisibility(LinearLayout.GONE);
			linkRateLayout.setVisibility(LinearLayout.GONE);

			// The device control value picks the schedule tab rows: 601 shows only the internet
			// access row, 602 shows it and the schedule setting row, and any other value hides
			// both.
			if (AppState.featureInfo.getDeviceCtrl() == 601) {
				internetAccessLayout.setVisibility(LinearLayout.VISIBLE);
				scheduleSettingLayout.setVisibility(LinearLayout.GONE);
			} else if (AppState.featureInfo.getDeviceCtrl() == 602) {
				internetAccessLayout.setVisibility(LinearLayout.VISIBLE);
				scheduleSettingLayout.setVisibility(LinearLayout.VISIBLE);
			} else {
				internetAccessLayout.setVisibility(LinearLayout.GONE);
				scheduleSettingLayout.setVisibility(LinearLayout.GONE);
			}

			// The schedule list container is made visible here, but it gets rows only after
			// GetDeviceScheduleListTask finishes, and that task hides it again unless it has rows
			// and this tab is still chosen.
			scheduleListLayout.setVisibility(LinearLayout.VISIBLE);
			extraViewLayout.setVisibility(LinearLayout.VISIBLE);
		} else {
			basicTabTitle.setText(activity.getResources().getString(R.string.client_setting_basic_tab));
			basicTabTitle.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
			basicTabIcon.setImageResource(R.drawable.device_basictab_selected);
			basicTabLine.setVisibility(LinearLayout.VISIBLE);

			scheduleTabTitle.setText(activity.getResources().getString(R.string.client_setting_schedule_tab));
			scheduleTabTitle.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
			scheduleTabIcon.setImageResource(R.drawable.device_scheduletab_unselected);
			scheduleTabLine.setVisibility(LinearLayout.GONE);

			// Writing 0 back keeps the static tab choice in step with what is drawn, so a later
			// return or list refresh treats the basic tab as chosen.
			AppState.clientCount = 0;

			ipLayout.setVisibility(LinearLayout.VISIBLE);
			macLayout.setVisibility(LinearLayout.VISIBLE);

			if(deviceProfile.getManufacturer().equalsIgnoreCase("")) {
				manufacturerLayout.setVisibility(LinearLayout.GONE);
			} else {
				manufacturerLayout.setVisibility(LinearLayout.VISIBLE);
				manufacturerText.setText(deviceProfile.getManufacturer());
			}

			linkRateLayout.setVisibility(LinearLayout.VISIBLE);
			internetAccessLayout.setVisibility(LinearLayout.GONE);
			scheduleSettingLayout.setVisibility(LinearLayout.GONE);
			scheduleListLayout.setVisibility(LinearLayout.GONE);
			extraViewLayout.setVisibility(LinearLayout.VISIBLE);

			Log.d(TAG, "endDevice.getConnectionType()=" + deviceProfile.getConnectionType());

			if (AppState.featureInfo.getFlowInfo() == 302) {
				downloadLayout.setVisibility(LinearLayout.VISIBLE);
				uploadLayout.setVisibility(LinearLayout.VISIBLE);
				updateTrafficRates();
			} else {
				downloadLayout.setVisibility(LinearLayout.GONE);
				uploadLayout.setVisibility(LinearLayout.GONE);
			}

			if ("WiFi".equalsIgnoreCase(deviceProfile.getConnectionType())) {

				linkRateLayout.setVisibility(LinearLayout.VISIBLE);
				linkRateText.setText(String.valueOf(deviceProfile.getPhyRate()));

				Log.d(TAG, "endDevice.getPhyRate()=" + deviceProfile.getPhyRate());
			} else {
				linkRateLayout.setVisibility(LinearLayout.GONE);
			}
		}

		// Redraws the same basic tab layout as the clientCount 0 branch of onCreateView, including
		// the rates and Wi-Fi checks, so changes to one path need the same change in the other.
		basicTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				basicTabTitle.setText(activity.getResources().getString(R.string.client_setting_basic_tab));
				basicTabTitle.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
				basicTabIcon.setImageResource(R.drawable.device_basictab_selected);
				basicTabLine.setVisibility(LinearLayout.VISIBLE);

				scheduleTabTitle.setText(activity.getResources().getString(R.string.client_setting_schedule_tab));
				scheduleTabTitle.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
				scheduleTabIcon.setImageResource(R.drawable.device_scheduletab_unselected);
				scheduleTabLine.setVisibility(LinearLayout.GONE);

				AppState.clientCount = 0;

				ipLayout.setVisibility(LinearLayout.VISIBLE);
				macLayout.setVisibility(LinearLayout.VISIBLE);

				if(deviceProfile.getManufacturer().equalsIgnoreCase("")) {
					manufacturerLayout.setVisibility(LinearLayout.GONE);
				} else {
					manufacturerLayout.setVisibility(LinearLayout.VISIBLE);
					manufacturerText.setText(deviceProfile.getManufacturer());
				}

				linkRateLayout.setVisibility(LinearLayout.VISIBLE);
				internetAccessLayout.setVisibility(LinearLayout.GONE);
				scheduleSettingLayout.setVisibility(LinearLayout.GONE);
				scheduleListLayout.setVisibility(LinearLayout.GONE);
				extraViewLayout.setVisibility(LinearLayout.VISIBLE);

				Log.d(TAG, "endDevice.getConnectionType()=" + deviceProfile.getConnectionType());

				if (AppState.featureInfo.getFlowInfo() == 302) {
					downloadLayout.setVisibility(LinearLayout.VISIBLE);
					uploadLayout.setVisibility(LinearLayout.VISIBLE);
					updateTrafficRates();
				} else {
					downloadLayout.setVisibility(LinearLayout.GONE);
					uploadLayout.setVisibility(LinearLayout.GONE);
				}

				if ("WiFi".equalsIgnoreCase(deviceProfile.getConnectionType())) {

					linkRateLayout.setVisibility(LinearLayout.VISIBLE);
					linkRateText.setText(String.valueOf(deviceProfile.getPhyRate()));

					Log.d(TAG, "endDevice.getPhyRate()=" + deviceProfile.getPhyRate());
				} else {
					linkRateLayout.setVisibility(LinearLayout.GONE);
				}
			}
		});

		scheduleTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The walkthrough flag is reloaded on every tap so it reflects the latest stored
				// value before deciding.
				DeviceSettings.getInstance(activity).loadInternetBlockWalkthrough();

				// With the walkthrough flag set, the fragment does not switch tabs itself: it
				// marks the schedule tab and login as required in AppState and hands the device to
				// the listener's updateDevice; otherwise it redraws the schedule tab in place.
				if (DeviceSettings.getInstance(activity).isInternetBlockWalkthrough()) {
					AppState.clientCount = 1;

					AppState.isLoginRequired = true;
					listener.updateDevice(deviceProfile, devicePosition, deviceList);
				} else {
					basicTabTitle.setText(activity.getResources().getString(R.string.client_setting_basic_tab));
					basicTabTitle.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
					basicTabIcon.setImageResource(R.drawable.device_basictab_unselected);
					basicTabLine.setVisibility(LinearLayout.GONE);

					scheduleTabTitle.setText(activity.getResources().getString(R.string.client_setting_schedule_tab));
					scheduleTabTitle.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
					scheduleTabIcon.setImageResource(R.drawable.device_scheduletab_selected);
					scheduleTabLine.setVisibility(LinearLayout.VISIBLE);

					AppState.clientCount = 1;

					ipLayout.setVisibility(LinearLayout.GONE);
					macLayout.setVisibility(LinearLayout.GONE);
					manufacturerLayout.setVisibility(LinearLayout.GONE);
					linkRateLayout.setVisibility(LinearLayout.GONE);

					internetAccessLayout.setVisibility(LinearLayout.VISIBLE);

					if (AppState.featureInfo.getDeviceCtrl() == 601) {
						internetAccessLayout.setVisibility(LinearLayout.VISIBLE);
						scheduleSettingLayout.setVisibility(LinearLayout.GONE);
					} else if (AppState.featureInfo.getDeviceCtrl() == 602) {
						internetAccessLayout.setVisibility(LinearLayout.VISIBLE);
						scheduleSettingLayout.setVisibility(LinearLayout.VISIBLE);
					} else {
						internetAccessLayout.setVisibility(LinearLayout.GONE);
						scheduleSettingLayout.setVisibility(LinearLayout.GONE);
					}

					scheduleListLayout.setVisibility(LinearLayout.VISIBLE);
					extraViewLayout.setVisibility(LinearLayout.VISIBLE);
				}
			}
		});

		rootView.measure(0, 0);

		// The schedule tab is offered for device control values 601 and 602, but only 602 fetches
		// schedules; any other value hides the tab and the access and schedule setting rows.
		if (AppState.featureInfo.getDeviceCtrl() == 601) {
			scheduleTab.setVisibility(LinearLayout.VISIBLE);
		} else if (AppState.featureInfo.getDeviceCtrl() == 602) {
			scheduleTab.setVisibility(LinearLayout.VISIBLE);

			new GetDeviceScheduleListTask().execute();
		} else {
			scheduleTab.setVisibility(LinearLayout.GONE);
			internetAccessLayout.setVisibility(LinearLayout.GONE);
			scheduleSettingLayout.setVisibility(LinearLayout.GONE);
		}

		loadingProgressBar.setVisibility(View.GONE);

		return rootView;
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	public void onPause() {
		super.onPause();
		// Stopping tabController and cancelling the timer here pairs with tabController.start and
		// startRefreshTimer in onResume, so each resume starts exactly one timer.
		tabController.stop();
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	public void onResume() {
		super.onResume();

		Log.d(TAG, "appFeatureInfoProfile getFlowInfo = "+AppState.featureInfo.getFlowInfo());

		setupToolbar();

		// bindViews looks up the same ids in the rootView kept from onCreateView, so the fields
		// point at the same views as before.
		bindViews();

		if (AppState.featureInfo.getFlowInfo() == 302) {
			if (deviceProfile.getGuestGroup() == 0) {
				downloadLayout.setVisibility(LinearLayout.VISIBLE);
				uploadLayout.setVisibility(LinearLayout.VISIBLE);
				// The periodic refresh runs only under the same conditions that show the rates
				// rows: flow value 302 and guest group 0.
				startRefreshTimer();
			} else {
				downloadLayout.setVisibility(LinearLayout.GONE);
				uploadLayout.setVisibility(LinearLayout.GONE);
			}
		} else {
			downloadLayout.setVisibility(LinearLayout.GONE);
			uploadLayout.setVisibility(LinearLayout.GONE);
		}

		tabController.start();

		Log.d(TAG, "tab index = "+AppState.clientCount);
	}

	/**
	 * Looks up every view from rootView by id; it must run after rootView is inflated and before
	 * any code that touches these fields.
	 */
	private void bindViews() {

		loadingProgressBar = (ProgressBar)rootView.findViewById(R.id.client_info_loading_progressbar);

		infoScrollView = (ScrollView)rootView.findViewById(R.id.client_info_device_all_information_scrollview);

		infoLayout = (LinearLayout)rootView.findViewById(R.id.client_info_device_all_information_linearlayout);
		infoRelativeLayout = (RelativeLayout)rootView.findViewById(R.id.client_info_device_all_information_relativelayout);
		deviceInfoLayout = (LinearLayout)rootView.findViewById(R.id.client_info_device_information_linearlayout);
		deviceInfoDetailLayout = (LinearLayout)rootView.findViewById(R.id.client_info_device_information_detail_linearlayout);
		downloadLayout = (LinearLayout)rootView.findViewById(R.id.client_info_dl_layout);
		uploadLayout = (LinearLayout)rootView.findViewById(R.id.client_info_ul_layout);
		deviceImageLayout = (RelativeLayout)rootView.findViewById(R.id.client_info_device_image_relativelayout);
		deviceNameLayout = (LinearLayout)rootView.findViewById(R.id.client_info_device_name_linearlayout);
		ipLayout = (LinearLayout)rootView.findViewById(R.id.client_info_device_ip_linearlayout);
		macLayout = (LinearLayout)rootView.findViewById(R.id.client_info_device_mac_linearlayout);
		linkRateLayout = (LinearLayout)rootView.findViewById(R.id.client_info_device_link_rate_linearlayout);
		manufacturerLayout = (LinearLayout)rootView.findViewById(R.id.client_info_device_manufacturer_linearlayout);
		internetAccessLayout = (LinearLayout)rootView.findViewById(R.id.client_info_device_internet_access_linearlayout);
		scheduleSettingLayout = (LinearLayout)rootView.findViewById(R.id.client_info_device_schedule_setting_linearlayout);
		extraViewLayout = (LinearLayout)rootView.findViewById(R.id.client_info_device_extra_view_linearlayout);

		dlRateText = (TextView)rootView.findViewById(R.id.client_info_device_dl_rate);
		ulRateText = (TextView)rootView.findViewById(R.id.client_info_device_ul_rate);
		dlUnitText = (TextView)rootView.findViewById(R.id.client_info_device_dl_unit);
		ulUnitText = (TextView)rootView.findViewById(R.id.client_info_device_ul_unit);
		deviceNameText = (TextView)rootView.findViewById(R.id.client_info_device_name);
		deviceImage = (ImageView)rootView.findViewById(R.id.client_info_device_image);
		ipAddressText = (TextView)rootView.findViewById(R.id.client_info_ip_address);
		linkRateText = (TextView)rootView.findViewById(R.id.client_info_link_rate);
		macText = (TextView)rootView.findViewById(R.id.client_info_mac_address);
		manufacturerText = (TextView)rootView.findViewById(R.id.client_info_manufacturer);
		internetAccessSwitch = (Switch)rootView.findViewById(R.id.client_info_internet_access);

		scheduleListLayout = (LinearLayout)rootView.findViewById(R.id.client_info_schedule_list_linear_layout);

		tabLayout = (LinearLayout)rootView.findViewById(R.id.client_info_device_tab_linearlayout);
		basicTab = (LinearLayout)rootView.findViewById(R.id.client_info_device_basic_tab);
		basicTabIcon = (ImageView)rootView.findViewById(R.id.client_info_device_basic_tab_icon);
		basicTabTitle = (TextView)rootView.findViewById(R.id.client_info_device_basic_tab_title);
		basicTabLine = (View)rootView.findViewById(R.id.client_info_device_basic_tab_line);
		scheduleTab = (LinearLayout)rootView.findViewById(R.id.client_info_device_schedule_tab);
		scheduleTabIcon = (ImageView)rootView.findViewById(R.id.client_info_device_schedule_tab_icon);
		scheduleTabTitle = (TextView)rootView.findViewById(R.id.client_info_device_schedule_tab_title);
		scheduleTabLine = (View)rootView.findViewById(R.id.client_info_device_schedule_tab_line);
	}

	private void setupToolbar() {
		// The toolbar comes from a static accessor on the host activity and may be null, in which
		// case no back or menu handling is installed.
		if (toolbar != null) {

			toolbar.setNavigationIcon(R.drawable.icon_back);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Back navigation is ignored while a task is busy; otherwise the tab choice is
					// reset to basic so the next device opens on the basic tab.
					if (!AppState.isFirstRun) {
						AppState.clientCount = 0;
						listener.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
					}
				}
			});

			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					if (!AppState.isFirstRun) {
						// Matches the menu item by its title text, so a title other than "Edit"
						// does nothing; returning false leaves the click unconsumed.
						if ("Edit".equals(menuItem.getTitle())) {
							listener.removeDevice(deviceTypeIndex, deviceProfile, devicePosition, deviceList);
						}
					}

					return false;
				}
			});
		}
	}

	/**
	 * Called by the host activity; unlike the toolbar back button it does not check the busy flag.
	 */
	public void handleBackPressed() {
		AppState.clientCount = 0;
		listener.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
	}

	// rates are in bytes per second; shown as bits per second in Kbps, Mbps or Gbps
	private void updateTrafficRates() {
		// Bytes per second are divided by 1024 twice and multiplied by 8 to get Mbps; 1,048,576
		// B/s gives 8.0, which falls in the Mbps branch and shows "8".
		double downRate = deviceProfile.getDLRate() / 1024.0 / 1024.0 * 8.0;
		double upRate = deviceProfile.getULRate() / 1024.0 / 1024.0 * 8.0;

		NumberFormat format = NumberFormat.getInstance();
		format.setMaximumFractionDigits(3);

		// Both labels share one unit, chosen by whichever rate reaches the threshold: 134,217,728
		// B/s gives 1024 Mbps, so it is shown as 134,217,728 / 1024³ × 8 = "1" Gbps.
		if (downRate >= 1023 || upRate >= 1023) {

			double downRateGbps = deviceProfile.getDLRate() / 1024.0 / 1024.0 / 1024.0 * 8.0;
			double upRateGbps = deviceProfile.getULRate() / 1024.0 / 1024.0 / 1024.0 * 8.0;

			String downRateS = format.format(downRateGbps);
			String upRateS = format.format(upRateGbps);

			dlRateText.setText(downRateS);
			ulRateText.setText(upRateS);
			dlUnitText.setText("Gbps");
			ulUnitText.setText("Gbps");

		} else if ((downRate > 1 && downRate < 1024)
				|| (upRate > 1 && upRate < 1024)) {
			dlUnitText.setText("Mbps");
			ulUnitText.setText("Mbps");

			double downRateMbps = deviceProfile.getDLRate() / 1024.0 / 1024.0 * 8.0;
			double upRateMbps = deviceProfile.getULRate() / 1024.0 / 1024.0 * 8.0;

			String downRateS = format.format(downRateMbps);
			String upRateS = format.format(upRateMbps);

			dlRateText.setText(downRateS);
			ulRateText.setText(upRateS);

		} else if (downRate < 1 || upRate < 1) {

			double downRateKbps = deviceProfile.getDLRate() / 1024.0 * 8.0;
			double upRateKbps = deviceProfile.getULRate() / 1024.0 * 8.0;

			String downRateS = format.format(downRateKbps);
			String upRateS = format.format(upRateKbps);

			dlRateText.setText(downRateS);
			ulRateText.setText(upRateS);
			dlUnitText.setText("Kbps");
			ulUnitText.setText("Kbps");

		}
	}

	// reloads the device every 5 seconds, starting after 1 second
	private void startRefreshTimer() {
		// The Handler binds to the looper of the thread calling this method, which is the main
		// thread when onResume calls it, so posting to it moves each tick off the Timer's own
		// thread.
		final Handler handler = new Handler();
		refreshTimerTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null) {
							// The getActivity null check skips a tick after the fragment detaches;
							// AsyncTask.execute must be called on the main thread, which both hops
							// here guarantee.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										refreshTask = new RefreshDeviceTask();
										refreshTask.execute();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					}
				});
			}
		};

		refreshTimer = new Timer();
		// The first refresh runs one second after resume and then one every five seconds until
		// onPause cancels the timer.
		refreshTimer.schedule(refreshTimerTask, 1000, 5000);
	}


	/**
	 * Re-reads the end device list, replaces deviceProfile with the entry whose MAC matches, and
	 * redraws the rates on success.
	 */
	class RefreshDeviceTask extends AsyncTask<String, Integer, Boolean> {

		/**
		 * Holds the latest server list; only the matching entry is kept, through deviceProfile.
		 */
		private ArrayList<EndDeviceProfile> devices;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// AppState.isFirstRun acts as a busy flag. Every task sets it before starting and
			// clears it when done, and the click handlers here ignore input while it is true.
			AppState.isFirstRun = true;
			loadingProgressBar.setVisibility(View.VISIBLE);

		}

		@Override
		protected Boolean doInBackground(String... params) {

			boolean connectionSucceed = false;

			if (profileManager != null) {
				devices = profileManager
						.getServerManager().getEndDevices();

				if (devices != null && devices.size() > 0) {
					for (int i = 0; i < devices.size(); i++) {
						// MACs are compared ignoring case; if several entries match, the last one
						// in the list wins, and with no match deviceProfile keeps its old value.
						if (devices.get(i).getMAC().equalsIgnoreCase(deviceProfile.getMAC()))
							deviceProfile = devices.get(i);
					}
					// Success means only that the server list was non-empty, even if no entry
					// matched this device's MAC.
					connectionSucceed = true;
				}
			}

			return connectionSucceed;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			onRefreshResult(result);
		}

		protected void onRefreshResult(Boolean result) {

			// Rates are redrawn only on success, but the busy flag and progress bar are reset on
			// every result so the screen never stays locked.
			if (result) {

				updateTrafficRates();

			}

			AppState.isFirstRun = false;
			loadingProgressBar.setVisibility(View.GONE);

		}
	}

	/**
	 * Sends a block or unblock request for this device's MAC depending on the switch state, then
	 * restores the switch and edit menu.
	 */
	class BlockToggleTask extends AsyncTask<Boolean, Boolean, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			AppState.isFirstRun = true;
			internetAccessSwitch.setClickable(false);
			editMenuItem.setEnabled(false);
			// Captured on the main thread before the background step, so doInBackground reads a
			// fixed value instead of the live switch.
			blockRequested = internetAccessSwitch.isChecked();
			loadingProgressBar.setVisibility(View.VISIBLE);
		}

		protected Boolean doInBackground(Boolean... params) {
			boolean connectionSucceed = false;
			if (profileManager != null) {
				// A checked switch becomes addBlockDevice and an unchecked one addNonBlockDevice;
				// sendData then pushes the change, and success is reported whenever profileManager
				// is non-null.
				if (blockRequested)
					profileManager
							.getServerManager()
							.addBlockDevice(deviceProfile.getMAC());
				else
					profileManager
							.getServerManager()
							.addNonBlockDevice(deviceProfile.getMAC());
				profileManager.sendData();
				connectionSucceed = true;
			}

			return connectionSucceed;
		}

		protected void onPostExecute(Boolean result) {

			onToggleResult(result);
		}

		/**
		 * Runs on the main thread from onPostExecute and re-enables the switch, including
		 * setEnabled, which GetDeviceScheduleListTask and ToggleScheduleTask may have turned off.
		 */
		protected void onToggleResult(Boolean result) {

			AppState.isFirstRun = false;
			loadingProgressBar.setVisibility(View.GONE);
			internetAccessSwitch.setClickable(true);
			editMenuItem.setEnabled(true);
			internetAccessSwitch.setEnabled(true);
		}
	}

	/**
	 * Loads this device's access schedules into deviceSchedules and builds one row view per
	 * schedule in scheduleListLayout.
	 */
	class GetDeviceScheduleListTask extends AsyncTask<String, Integer, Boolean> {

		/**
		 * Holds the full server list for every device; only entries with this device's MAC are
		 * copied into the shared deviceSchedules.
		 */
		ArrayList<ParentalControlProfile> schedules = new ArrayList<>();

		ScheduleListAdapter adapter;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			AppState.isFirstRun = true;
			loadingProgressBar.setVisibility(View.VISIBLE);
			internetAccessSwitch.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			boolean connectionSucceed = false;

			if (profileManager != null) {

				schedules = profileManager.getSpeedTestManager().getParentalControlProfiles();

				if (schedules != null) {

					for (int i=0;i<schedules.size();i++){
						// Entries are appended, never replaced, so deviceSchedules must be cleared
						// before this task reruns, as ToggleScheduleTask does, or rows would
						// appear twice.
						if (schedules.get(i).getMAC().equalsIgnoreCase(deviceProfile.getMAC())){
							deviceSchedules.add(schedules.get(i));
						}
					}

					// A non-null list counts as success even when no schedule belongs to this
					// device; showSchedules then adds no rows.
					connectionSucceed = true;
				}
			}

			return connectionSucceed;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			showSchedules(result);
		}

		protected void showSchedules(Boolean result) {

			super.onPostExecute(result);

			if ((result) && (deviceSchedules != null) && (deviceSchedules.size() > 0)) {

				for (int i=0;i<deviceSchedules.size();i++){
					Log.d(TAG, "device pcp id = "+deviceSchedules.get(i).getID());
					Log.d(TAG, "device pcp name = "+deviceSchedules.get(i).getProfileName());
					Log.d(TAG, "device pcp days = "+deviceSchedules.get(i).getSchedulingDays());
					Log.d(TAG, "device pcp fragment_nbg_start_installation time = "+deviceSchedules.get(i).getSchedulingTimeStartHour());
					Log.d(TAG, "device pcp end time = "+deviceSchedules.get(i).getSchedulingTimeStopHour());
					Log.d(TAG, "device pcp enable = "+deviceSchedules.get(i).getStatus());
				}

				// Each row view comes from the adapter with no recycled view, gets its position as
				// tag, and has click handlers wired through the holder the adapter returns for
				// that position.
				adapter = new ScheduleListAdapter(getActivity(), deviceSchedules);

				int totalHeight = 0;
				for (int i = 0; i < adapter.getCount(); i++) {
					View view = adapter.getView(i, null, null);

					view.setTag(i);

					ScheduleListAdapter.ViewHolder holder = adapter.getHolder(i);

					holder.enableIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!AppState.isFirstRun) {
								AppState.clientCount = 1;
								// The clicked icon's tag is passed as a string and parsed back to
								// an index into deviceSchedules by ToggleScheduleTask.
								new ToggleScheduleTask().execute(String.valueOf(v.getTag()));
							}
						}
					});

					holder.contentLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!AppState.isFirstRun) {
								AppState.clientCount = 1;
								// The clicked layout's tag is parsed as the schedule's index, and
								// that schedule is handed to the listener with the device so the
								// user can edit it.
								listener.addDeviceWithParentalControl(deviceTypeIndex, deviceProfile, devicePosition, deviceList, deviceSchedules.get(Integer.parseInt(v.getTag().toString())));
							}
						}
					});

					view.measure(0,0);
					totalHeight += view.getMeasuredHeight();

					scheduleListLayout.addView(view);
				}

				if (AppState.clientCount == 1)
					Log.d(TAG, "schedule tab");
				else
					Log.d(TAG, "basic tab");

				// The list is shown only if it has rows and the schedule tab is chosen, so a fetch
				// that finishes while the basic tab is open keeps the list hidden.
				if ((adapter.getCount() > 0) && (AppState.clientCount == 1))
					scheduleListLayout.setVisibility(LinearLayout.VISIBLE);
				else
					scheduleListLayout.setVisibility(LinearLayout.GONE);

			}

			// These resets run for failed and empty results as well, so the switch and busy flag
			// are always restored.
			loadingProgressBar.setVisibility(View.GONE);
			internetAccessSwitch.setEnabled(true);

			AppState.isFirstRun = false;
		}
	}

	/**
	 * Flips one schedule's enabled status on the server and, when done, rebuilds the list from a
	 * fresh fetch.
	 */
	class ToggleScheduleTask extends AsyncTask<String, Integer, Boolean> {

		String profileId, profileName, startHour, startMin, stopHour, stopMin, days, newStatus, positionArg;

		int position;

		/**
		 * One new profile per task run; it carries a copy of the chosen schedule's fields with the
		 * status flipped.
		 */
		ParentalControlProfile profile = new ParentalControlProfile();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			AppState.isFirstRun = true;
			editMenuItem.setEnabled(false);
			internetAccessSwitch.setClickable(false);
			internetAccessSwitch.setEnabled(false);
			loadingProgressBar.setVisibility(View.VISIBLE);

		}

		@Override
		protected Boolean doInBackground(String... params) {

			positionArg = params[0];

			// params[0] must be a decimal index within deviceSchedules; a tag of "2", for example,
			// selects the third schedule.
			position = Integer.parseInt(positionArg);

			profileId = deviceSchedules.get(position).getID();
			profileName = deviceSchedules.get(position).getProfileName();
			startHour = deviceSchedules.get(position).getSchedulingTimeStartHour();
			startMin = deviceSchedules.get(position).getSchedulingTimeStartMin();
			stopHour = deviceSchedules.get(position).getSchedulingTimeStopHour();
			stopMin = deviceSchedules.get(position).getSchedulingTimeStopMin();
			days = deviceSchedules.get(position).getSchedulingDays();

			// flip the schedule between enabled ("1") and disabled ("0")
			if (deviceSchedules.get(position).getStatus().equals("1"))
				newStatus = "0";
			else
				newStatus = "1";

			profile.setID(profileId);
			profile.setProfileName(profileName);
			profile.setSchedulingTimeStartHour(startHour);
			profile.setSchedulingTimeStartMin(startMin);
			profile.setSchedulingTimeStopHour(stopHour);
			profile.setSchedulingTimeStopMin(stopMin);
			profile.setSchedulingDays(days);
			// The rule is tied to this device's MAC rather than the MAC stored on the schedule
			// entry.
			profile.setMAC(deviceProfile.getMAC());
			profile.setStatus(newStatus);

			Log.d(TAG, "edit pcp name = "+profile.getProfileName());
			Log.d(TAG, "edit pcp bh = "+profile.getSchedulingTimeStartHour());
			Log.d(TAG, "edit pcp bm = "+profile.getSchedulingTimeStartMin());
			Log.d(TAG, "edit pcp eh = "+profile.getSchedulingTimeStopHour());
			Log.d(TAG, "edit pcp em = "+profile.getSchedulingTimeStopMin());
			Log.d(TAG, "edit pcp days = "+profile.getSchedulingDays());
			Log.d(TAG, "edit pcp mac = "+profile.getMAC());
			Log.d(TAG, "edit pcp enable = "+profile.getStatus());
			Log.d(TAG, "edit pcp id = "+profile.getID());

			// The rule joins pendingSchedules, and the whole list is handed to
			// addModifyParentalControlRule before sendData pushes it; success only reflects that
			// profileManager was non-null.
			pendingSchedules.add(profile);

			boolean connectionSucceed = false;

			if (profileManager != null) {
				profileManager.getSpeedTestManager().addModifyParentalControlRule(pendingSchedules);
				profileManager.sendData();
				connectionSucceed = true;
			}

			return connectionSucceed;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			onSaveResult(result);
		}

		protected void onSaveResult(Boolean result) {

			super.onPostExecute(result);
			AppState.isFirstRun = false;
			editMenuItem.setEnabled(true);
			internetAccessSwitch.setClickable(true);
			internetAccessSwitch.setEnabled(true);
			loadingProgressBar.setVisibility(View.GONE);

			if (result) {
				// onSaveResult already runs on the main thread from onPostExecute, so the posted
				// toast runs immediately; a new status of "0" shows the disable message and "1"
				// the enable message.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (newStatus.equals("0"))
							Toast.makeText(getActivity(), activity.getResources().getString(R.string.toast_disable_schedule), Toast.LENGTH_LONG).show();
						else
							Toast.makeText(getActivity(), activity.getResources().getString(R.string.toast_enable_schedule), Toast.LENGTH_LONG).show();
					}
				});
			}

			// Both lists and all row views are cleared before refetching, since
			// GetDeviceScheduleListTask appends to deviceSchedules and to scheduleListLayout; the
			// tab is set to schedule so the rebuilt list is shown.
			deviceSchedules.clear();
			pendingSchedules.clear();
			scheduleListLayout.removeAllViews();

			AppState.clientCount = 1;
			new GetDeviceScheduleListTask().execute();
		}

	}
}

/*
 * Runs the whole phone app inside one activity. Every screen is a Fragment placed in
 * R.id.fragment_place, and each switch stores the new screen in the static currentFragment before
 * committing, so onTitleChanged, onBackPressed, onNetworkChanged and onValueChanged can branch on
 * its type. A side drawer of feature rows is shown, enabled and highlighted from shared AppState
 * flags. Choosing a gateway runs GatewayLoginTask, whose result picks the next screen and starts
 * FirmwareCheckTask, which marks the firmware row and settles the AppState.authState that
 * MYHOMENETWORKFRAGMENT waits on. onCreate must call initViews before initApp, because initApp
 * navigates through views that initViews binds.
 */
package com.telvetor.oneconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.viewpagerindicator.IconPageIndicator;
import com.telvetor.android.jni.listener.JNIEventHandler;
import com.telvetor.android.jni.model.EndDeviceProfile;
import com.telvetor.android.jni.model.L2FWEndDeviceProfile;
import com.telvetor.android.jni.model.ParentalControlProfile;
import com.telvetor.utils.ConnectivityMonitor;

import java.util.ArrayList;
import java.util.List;

import unnamed.AboutFragment;
import unnamed.AddDeviceFragment;
import unnamed.AdminPasswordFragment;
import unnamed.AppState;
import unnamed.AspectTracer;
import unnamed.BundleSelectionFragment;
import unnamed.ClientDeviceInfoFragment;
import unnamed.ConnectWiFiFragment;
import unnamed.ConnectionCheckFragment;
import unnamed.ConnectionCountDownFragment;
import unnamed.ConnectionFragment;
import unnamed.ControllerRegistry;
import unnamed.DeviceListFragment;
import unnamed.DeviceListSelectionFragment;
import unnamed.DeviceNetworkFragment;
import unnamed.DeviceProfileListener;
import unnamed.DeviceSettings;
import unnamed.DiagnosticFragment;
import android.support.v7.app.ActionBarDrawerToggle;
import unnamed.DurationListener;
import unnamed.Easy123Fragment;
import unnamed.FirmwareProfileStore;
import unnamed.FirmwareUpgradeFragment;
import unnamed.PowerLineApFirmwareUpgradeFragment;
import unnamed.FirmwareUpgradeResultFragment;
import unnamed.FlowSelectionFragment;
import unnamed.GatewayInfoFragment;
import unnamed.GatewaySettingFragment;
import unnamed.GatewayWifiQrCodeFragment;
import unnamed.GuestWifiEditingFragment;
import unnamed.GuestWifiInfoFragment;
import unnamed.GuestWifiQrCodeFragment;
import unnamed.HardwareInstallFragment;
import unnamed.InternetBlockWalkthroughAdapter;
import org.aspectj.runtime.reflect.Factory;
import unnamed.L2DeviceInfoFragment;
import unnamed.PowerLineApL2DeviceInfoFragment;
import unnamed.LocationAssistantFragment;
import unnamed.LoginFragment;
import unnamed.MachineSettingFragment;
import unnamed.MoreFeaturesFragment;
import unnamed.MyHomeNetworkFragment;
import unnamed.MyNetworkWalkThroughAdapter;
import unnamed.NavigationWalkThroughAdapter;
import unnamed.NbgInstallationFragment;
import unnamed.NbgStartInstallFragment;
import unnamed.PowerLineAPClientDeviceInfoFragment;
import unnamed.PowerLineApInfoFragment;
import unnamed.PowerLineApSettingFragment;
import unnamed.PowerLineApSpeedTestFragment;
import unnamed.PowerLineApWifiQrCodeFragment;
import unnamed.ProductTourFragment;
import unnamed.PureL2DeviceInfoFragment;
import unnamed.QrCodeScannerFragment;
import unnamed.RedirectEasy123Fragment;
import unnamed.RepeaterInstallationFragment;
import unnamed.RouterSetupDoneFragment;
import unnamed.ScheduleCreatingFragment;
import unnamed.ScheduleEditingFragment;
import unnamed.SelectServerFragment;
import unnamed.ServerInfo;
import unnamed.SettingsFragment;
import unnamed.SocketChangeNotifier;
import unnamed.SpeedTestFragment;
import unnamed.SpeedTestRecord;
import unnamed.SpeedTestReport;
import unnamed.SpeedTestResultFragment;
import unnamed.StartHardwareInstallFragment;
import unnamed.TroubleshootingFragment;
import unnamed.ValueChangeListener;
import unnamed.ValueSelectListener;
import unnamed.WanHardwareTroubleshootingFragment;
import unnamed.WanInternetTroubleshootingFragment;
import unnamed.WanSetupFragment;
import unnamed.WelcomeBackFragment;
import unnamed.WellDoneFragment;
import unnamed.WiFiFeatureWalkthroughAdapter;
import unnamed.WifiCloneFragment;
import unnamed.WifiSelectionFragment;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;

/**
 * Implements the listener interfaces so that fragments, the connectivity monitor, the walkthrough
 * notifier and the JNI event handler (registered in initApp) can all call back into this one
 * activity. Most of those callbacks end by swapping the visible fragment, so they share the
 * fragment fields, the drawer row views and the static currentFragment.
 */
public class PhoneMainActivity extends AppCompatActivity implements ValueChangeListener,
		ValueSelectListener, DeviceProfileListener, DurationListener,
		ConnectivityMonitor.NetworkListener {

	/**
	 * Used as the log tag for every Log.d call and as the text prefix of the FirebaseCrash log
	 * lines in onValueChanged.
	 */
	public static final String className = PhoneMainActivity.class
			.getSimpleName();

	/**
	 * Static and shared by every instance. Each screen switch writes it before calling
	 * onTitleChanged, because onTitleChanged, onBackPressed, onNetworkChanged and onValueChanged
	 * decide their action from its runtime type. The NAVIGATIONDRAWERTUTORIAL case removes this
	 * fragment from the layout but leaves the field pointing at it.
	 */
	public static Fragment currentFragment;
	/**
	 * Static so other classes can reach the toolbar through getToolbar. Each new instance
	 * overwrites it in initViews.
	 */
	public static Toolbar toolbar;

	/**
	 * Static registry created in initApp and read by getDataManager, FirmwareCheckTask and
	 * GatewayLoginTask. A newer instance replaces it, which is why onDestroy compares it with
	 * ownDataManager before closing the connection.
	 */
	private static ControllerRegistry dataManager;
	/**
	 * Static so fragments can open or lock the drawer through getDrawerLayout. It is rebound on
	 * every initViews call.
	 */
	private static DrawerLayout drawerLayout;
	/**
	 * Created in onCreate. onValueSelected looks up a stored password by the chosen gateway's
	 * serial, and onLoginResult saves the password after a successful login.
	 */
	private static FirmwareProfileStore passwordStore;

	/**
	 * AspectJ static parts, built once by initJoinPoints in the static initializer. Each traced
	 * handler passes its own part to Factory.makeJP so that AspectTracer logs the call under a
	 * fixed method signature.
	 */
	private static JoinPoint.StaticPart onPauseStaticPart;
	private static JoinPoint.StaticPart onResumeStaticPart;
	private static JoinPoint.StaticPart selectFragStaticPart;
	private static JoinPoint.StaticPart navigationClickStaticPart;
	private static JoinPoint.StaticPart modelClickStaticPart;
	private static JoinPoint.StaticPart exitRememberCheckedStaticPart;
	private static JoinPoint.StaticPart exitConfirmClickStaticPart;
	private static JoinPoint.StaticPart exitCancelClickStaticPart;

	private TextView diagnosticText;
	private LinearLayout moreFeaturesLayout;
	private ImageView moreFeaturesIcon;
	private TextView moreFeaturesText;
	private LinearLayout firmwareUpgradeLayout;
	private ImageView firmwareUpgradeIcon;
	private TextView firmwareUpgradeText;
	private LinearLayout settingLayout;
	private ImageView settingIcon;
	private TextView settingText;
	private LinearLayout gatewayInfoLayout;
	private ImageView gatewayInfoIcon;
	private TextView gatewayInfoText;
	private LinearLayout navigationDrawerModelLayout;
	private TextView navigationDrawerModel;
	private ImageView navigationDrawerSelect;
	/**
	 * Written by onValueSelected on the UI thread just before GatewayLoginTask is started. It is
	 * then read by loginGateway on the background thread and compared with the default password in
	 * onLoginResult.
	 */
	private String gatewayPassword;
	private ConnectivityMonitor connectivityMonitor;
	private DeviceSettings preferences;
	private AlertDialog.Builder exitDialogBuilder;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Remembers the registry this instance created. onDestroy closes the shared connection only
	 * while the static dataManager still equals this value.
	 */
	private ControllerRegistry ownDataManager;

	private FragmentManager fragmentManager;
	/**
	 * Replaced with a fresh beginTransaction before every replace, because a FragmentTransaction
	 * can be committed only once. The transaction opened in initViews is overwritten before any
	 * commit.
	 */
	private FragmentTransaction fragmentTransaction;

	/**
	 * Each of these fields holds the latest instance of its screen. A new instance is built on
	 * every visit, so no screen's state carries over from an earlier visit.
	 */
	private MyHomeNetworkFragment myHomeNetworkFragment;
	private GuestWifiInfoFragment guestWifiInfoFragment;
	private SpeedTestFragment speedTestFragment;
	private DeviceListFragment deviceListFragment;
	private DiagnosticFragment diagnosticFragment;
	private MoreFeaturesFragment moreFeaturesFragment;
	private AdminPasswordFragment adminPasswordFragment;
	private LoginFragment loginFragment;
	private ClientDeviceInfoFragment clientDeviceInfoFragment;
	private PureL2DeviceInfoFragment pureL2DeviceInfoFragment;
	private L2DeviceInfoFragment l2DeviceInfoFragment;
	private SpeedTestResultFragment speedTestResultFragment;
	private SelectServerFragment selectServerFragment;
	private MachineSettingFragment machineSettingFragment;
	private GatewayInfoFragment gatewayInfoFragment;
	private GatewaySettingFragment gatewaySettingFragment;
	private FirmwareUpgradeFragment firmwareUpgradeFragment;
	private GuestWifiEditingFragment guestWifiEditingFragment;
	private FirmwareUpgradeResultFragment firmwareUpgradeResultFragment;
	private ScheduleCreatingFragment scheduleCreatingFragment;
	private ScheduleEditingFragment scheduleEditingFragment;
	private SettingsFragment settingsFragment;
	private ProductTourFragment productTourFragment;
	private AboutFragment aboutFragment;
	private GuestWifiQrCodeFragment guestWifiQrCodeFragment;
	private GatewayWifiQrCodeFragment gatewayWifiQrCodeFragment;
	private DeviceNetworkFragment deviceNetworkFragment;
	private PowerLineApInfoFragment powerLineApInfoFragment;
	private PowerLineApSettingFragment powerLineApSettingFragment;
	private PowerLineApWifiQrCodeFragment powerLineApWifiQrCodeFragment;
	private PowerLineAPClientDeviceInfoFragment powerLineApClientDeviceInfoFragment;
	private PowerLineApL2DeviceInfoFragment powerLineApL2DeviceInfoFragment;
	private PowerLineApSpeedTestFragment powerLineApSpeedTestFragment;
	private PowerLineApFirmwareUpgradeFragment powerLineApFirmwareUpgradeFragment;
	private AddDeviceFragment addDeviceFragment;
	private DeviceListSelectionFragment deviceListSelectionFragment;
	private Easy123Fragment easy123Fragment;
	private RedirectEasy123Fragment redirectEasy123Fragment;
	private WellDoneFragment wellDoneFragment;
	private NbgStartInstallFragment nbgStartInstallFragment;
	private NbgInstallationFragment nbgInstallationFragment;
	private RepeaterInstallationFragment repeaterInstallationFragment;
	private ConnectWiFiFragment connectWiFiFragment;
	private WelcomeBackFragment welcomeBackFragment;
	private ConnectionFragment connectionFragment;
	private ConnectionCountDownFragment connectionCountDownFragment;
	private QrCodeScannerFragment qrCodeScannerFragment;
	private WanSetupFragment wanSetupFragment;
	private WanHardwareTroubleshootingFragment wanHardwareTroubleshootingFragment;
	private WanInternetTroubleshootingFragment wanInternetTroubleshootingFragment;
	private RouterSetupDoneFragment routerSetupDoneFragment;
	private StartHardwareInstallFragment startHardwareInstallFragment;
	private HardwareInstallFragment hardwareInstallFragment;
	private WifiCloneFragment wifiCloneFragment;
	private LocationAssistantFragment locationAssistantFragment;
	private ConnectionCheckFragment connectionCheckFragment;
	private TroubleshootingFragment troubleshootingFragment;
	private FlowSelectionFragment flowSelectionFragment;
	private BundleSelectionFragment bundleSelectionFragment;
	private WifiSelectionFragment wifiSelectionFragment;

	private TextView toolbarTitle;
	private InputMethodManager inputMethodManager;
	private FrameLayout walkthroughLayout;
	private ViewPager walkthroughPager;
	private IconPageIndicator walkthroughIndicator;
	private MyNetworkWalkThroughAdapter walkthroughAdapter;
	private WiFiFeatureWalkthroughAdapter l2DevicePagerAdapter;
	private InternetBlockWalkthroughAdapter clientDevicePagerAdapter;
	private NavigationWalkThroughAdapter tutorialPagerAdapter;
	private SocketChangeNotifier walkthroughController;
	private View decorView;
	private Window window;
	private LinearLayout myHomeNetworkLayout;
	private ImageView myHomeNetworkIcon;
	private TextView myHomeNetworkText;
	private LinearLayout guestWifiLayout;
	private ImageView guestWifiIcon;
	private TextView guestWifiText;
	private LinearLayout speedTestLayout;
	private ImageView speedTestIcon;
	private TextView speedTestText;
	private LinearLayout diagnosticLayout;
	private ImageView diagnosticIcon;
	private String[] recentNames = null;
	/**
	 * onValueChanged reads only its size: with more than one entry, a -120 code sends the app back
	 * to flow selection or the device list instead of the login screen.
	 */
	private ArrayList<String> backStack = new ArrayList<String>();
	/**
	 * Set by the exit dialog's checkbox and cleared by its cancel button. While it is true, every
	 * navigateTo case guarded by it builds its transaction but does not commit it.
	 */
	private boolean rememberChoice = false;
	/**
	 * One LayoutParams object shared by all screens. onTitleChanged changes its leftMargin and
	 * hands it to setToolbarTitle. Branches that do not set leftMargin (DeviceListFragment,
	 * BundleSelectionFragment, LoginFragment) keep the margin left by the previous screen; for
	 * example, 150 after a MyHomeNetworkFragment whose connectionType was 480.
	 */
	Toolbar.LayoutParams toolbarParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,
			Toolbar.LayoutParams.WRAP_CONTENT);

	/**
	 * Returns the registry of the most recently created instance, because initApp overwrites the
	 * static field each time.
	 */
	public static ControllerRegistry getDataManager() {
		return dataManager;
	}

	public static Toolbar getToolbar() {
		return toolbar;
	}

	public static DrawerLayout getDrawerLayout() {
		return drawerLayout;
	}

	public static FirmwareProfileStore getPasswordStore() {
		return passwordStore;
	}

	/**
	 * Binds every drawer and walkthrough view, installs the toolbar as the action bar and wires
	 * the drawer toggles. It must run before initApp and before any navigateTo, since navigation
	 * reads walkthroughLayout, drawerLayout and the drawer row views bound here.
	 */
	private void initViews() {
		
		preferences = DeviceSettings.getInstance(this);
		fragmentManager = getFragmentManager();
		fragmentTransaction = fragmentManager.beginTransaction();

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.icon_navdrawer);
		setSupportActionBar(toolbar);
		toolbarTitle = (TextView) toolbar.findViewById(R.id.toolBarTitle);
		// The action bar's own title is hidden because titles are drawn in the custom toolBarTitle
		// TextView through setToolbarTitle.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The navigation icon click opens the drawer from the start edge. The call is wrapped in
		// an AspectTracer join point so that every click is logged with its view argument.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() { 
		     @Override 
		     public void onClick(View v) { 
		    	 JoinPoint joinPoint = Factory.makeJP(
		    			 navigationClickStaticPart, this, this, v);
		    	 AspectTracer.getInstance().logCallWithArgs(joinPoint);
		    	 PhoneMainActivity.getDrawerLayout().openDrawer(GravityCompat.START);
		     } 
		}); 
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
				R.string.drawer_open, R.string.drawer_close);
		// syncState makes the toggle's indicator match the drawer's current open or closed state
		// before the listener is attached.
		drawerToggle.syncState();
		
		// Before the app is configured, the drawer is locked open with a transparent scrim so it
		// stays visible without dimming the content. Most navigateTo cases later set
		// LOCK_MODE_LOCKED_CLOSED, and the home-network paths set LOCK_MODE_UNLOCKED.
		if (AppState.isConfigured == false) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
		    drawerLayout.setScrimColor(Color.TRANSPARENT);
		}
		
		drawerLayout.setDrawerListener(drawerToggle);
		navigationDrawerModelLayout = (LinearLayout) findViewById(R.id.navigation_drawer_model_linearlayout);

		navigationDrawerModel = (TextView) findViewById(R.id.navigation_drawer_model);
		navigationDrawerSelect = (ImageView) findViewById(R.id.navigation_drawer_select);

		myHomeNetworkLayout = (LinearLayout) findViewById(R.id.my_home_network);
		// The rows start not clickable, so selectFrag gets no clicks until a successful login or
		// MYHOMENETWORKFRAGMENT enables them.
		myHomeNetworkLayout.setClickable(false);
		myHomeNetworkIcon = (ImageView) findViewById(R.id.my_home_network_img);
		myHomeNetworkText = (TextView) findViewById(R.id.my_home_network_text);
		guestWifiLayout = (LinearLayout) findViewById(R.id.guest_wifi);
		guestWifiLayout.setClickable(false);
		guestWifiIcon = (ImageView) findViewById(R.id.guest_wifi_img);
		guestWifiText = (TextView) findViewById(R.id.guest_wifi_text);
		speedTestLayout = (LinearLayout) findViewById(R.id.speed_test);
		speedTestLayout.setClickable(false);
		speedTestIcon = (ImageView) findViewById(R.id.speed_test_img);
		speedTestText = (TextView) findViewById(R.id.speed_test_text);
		diagnosticLayout = (LinearLayout) findViewById(R.id.diagnostic);
		diagnosticLayout.setClickable(false);
		diagnosticIcon = (ImageView) findViewById(R.id.diagnostic_img);
		diagnosticText = (TextView) findViewById(R.id.diagnostic_text);
		moreFeaturesLayout = (LinearLayout) findViewById(R.id.more_features);
		moreFeaturesLayout.setClickable(false);
		moreFeaturesIcon = (ImageView) findViewById(R.id.more_features_img);
		moreFeaturesText = (TextView) findViewById(R.id.more_features_text);
		firmwareUpgradeLayout = (LinearLayout) findViewById(R.id.firmware_upgrade);
		firmwareUpgradeLayout.setClickable(false);
		firmwareUpgradeIcon = (ImageView) findViewById(R.id.firmware_upgrade_img);
		firmwareUpgradeText = (TextView) findViewById(R.id.firmware_upgrade_text);
		settingLayout = (LinearLayout) findViewById(R.id.setting);
		settingLayout.setClickable(false);
		settingIcon = (ImageView) findViewById(R.id.setting_img);
		settingText = (TextView) findViewById(R.id.setting_text);
		gatewayInfoLayout = (LinearLayout) findViewById(R.id.gateway_info);
		gatewayInfoLayout.setClickable(false);
		gatewayInfoIcon = (ImageView) findViewById(R.id.gateway_info_img);
		gatewayInfoText = (TextView) findViewById(R.id.gateway_info_text);
		walkthroughLayout = (FrameLayout) findViewById(R.id.walktrhoughFramelayout);
		walkthroughPager = (ViewPager) findViewById(R.id.walkthrough_device_pager);
		walkthroughIndicator = (IconPageIndicator) findViewById(R.id.walkthrough_icon_indicator);

		// Tapping the model name area opens the gateway selection list. It does nothing while a
		// login is running (isFirstRun true) or before gatewayProfiles exists. The loop only logs
		// each model name.
		navigationDrawerModelLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				JoinPoint joinPoint = Factory.makeJP(
						modelClickStaticPart, this, this, view);
				AspectTracer.getInstance().logCallWithArgs(joinPoint);
				
				if ((AppState.isFirstRun == false) && 
						(AppState.gatewayProfiles != null)) {
					
					for(int i=0; i<AppState.gatewayProfiles.size(); i++) {
						Log.d(className, "model name = " + AppState.gatewayProfiles.get(i).getModelName());
					}		
					
					PhoneMainActivity.getDrawerLayout().closeDrawers();
					navigateTo(AppState.FragmentType.DEVICELISTSELECTIONFRAGMENT);
				}

			}
		});
	}

	/**
	 * Loads the saved credentials, then creates the registry and keeps it in ownDataManager so
	 * onDestroy can tell whether the shared connection is still its own. It then registers for
	 * native events (removed again in onDestroy) and shows the flow selection screen as the first
	 * page.
	 */
	private void initApp() {
		preferences.loadCredentials();
		dataManager = new ControllerRegistry();
		ownDataManager = dataManager;
		JNIEventHandler.getJNIEventHandler().addListener(this);
		navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
	}
	
	/**
	 * Puts every drawer row back to its unselected icon, text color and background. Because of
	 * runOnUiThread, the reset runs at once when called on the UI thread, so a caller that
	 * highlights a row right afterwards, as selectFrag does, keeps its highlight; from another
	 * thread the reset is queued and runs later.
	 */
	private void resetDrawerSelection() {
		runOnUiThread(new Runnable() {
			public void run() {
				myHomeNetworkIcon.setBackgroundResource(R.drawable.drawer_icon_01);
				myHomeNetworkText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
				myHomeNetworkLayout.setBackgroundResource(0);
				guestWifiIcon.setBackgroundResource(R.drawable.drawer_icon_02);
				guestWifiText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
				guestWifiLayout.setBackgroundResource(0);
				speedTestIcon.setBackgroundResource(R.drawable.drawer_icon_03);
				speedTestText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
				speedTestLayout.setBackgroundResource(0);
				diagnosticIcon.setBackgroundResource(R.drawable.drawer_icon_04);
				diagnosticText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
				diagnosticLayout.setBackgroundResource(0);
				moreFeaturesIcon.setBackgroundResource(R.drawable.drawer_icon_07);
				moreFeaturesText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
				moreFeaturesLayout.setBackgroundResource(0);
				firmwareUpgradeIcon.setBackgroundResource(R.drawable.drawer_icon_05);
				firmwareUpgradeText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
				firmwareUpgradeLayout.setBackgroundResource(0);
				settingIcon.setBackgroundResource(R.drawable.drawer_icon_08);
				settingText.setTextColor( getResources().getColor(R.color.drawer_text_unselected));
				settingLayout.setBackgroundResource(0);
				gatewayInfoIcon.setBackgroundResource(R.drawable.info_device_router);
				gatewayInfoText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
				gatewayInfoLayout.setBackgroundResource(0);
				
				// The firmware notification flag is loaded again before it is read, so the row
				// reflects the value last stored by FirmwareCheckTask.applyFirmwareStatus.
				DeviceSettings.getInstance(
						getApplicationContext()).loadFwNotification();

				if (DeviceSettings.getInstance(
						getApplicationContext()).isFwNotification() == true) {
					// The notified icon and color appear only when the flag is set and
					// isGuestEnabled is false. With guest mode on, the firmware row always shows
					// the plain look.
					if (AppState.isGuestEnabled == true) {
						firmwareUpgradeIcon.setBackgroundResource(R.drawable.drawer_icon_05);
						firmwareUpgradeText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
					}
					else {
						firmwareUpgradeIcon.setBackgroundResource(R.drawable.drawer_icon_05_notified);
						firmwareUpgradeText.setTextColor(getResources().getColor(R.color.drawer_text_notification));
					}
				}
				else {
					firmwareUpgradeIcon.setBackgroundResource(R.drawable.drawer_icon_05);
					firmwareUpgradeText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
				}
				// Hides the soft keyboard through the toolbar's window token, so switching screens
				// does not leave a keyboard open from a text field.
				inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);


			}
		});
	} 
	
	/**
	 * Shows the screen for fragmentType. Most cases follow the same order: create the fragment,
	 * store it in currentFragment, call onTitleChanged, which styles the toolbar from
	 * currentFragment, then replace the container content and commit. The tag strings passed to
	 * replace are read back in this activity only for log messages. Types without a case change
	 * nothing.
	 */
	@Override
	public void navigateTo(final AppState.FragmentType fragmentType) {
		// The system UI is hidden again on every navigation, queued on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				AppState.hideSystemUi();
			}
		});
		
		switch (fragmentType) {
		// The password-setting screen locks the drawer closed so that no other feature can be
		// reached before a new password is set.
		case ADMINPASSWORDFRAGMENT:
			resetDrawerSelection();
			
			runOnUiThread(new Runnable() {
				public void run() {
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				}
			});
			
			adminPasswordFragment = new AdminPasswordFragment();
			currentFragment = adminPasswordFragment;
			onTitleChanged("", 0);

			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "AdminPasswordFragment");

			// The commit is skipped while the exit checkbox is ticked or the activity is
			// finishing. The transaction is then discarded and the screen stays as it was,
			// although currentFragment already points at the new fragment.
			if ((rememberChoice == false) && (isFinishing() == false)) {
				fragmentTransaction.commit();
			}
			break;
		case LOGINFRAGMENT:
			runOnUiThread(new Runnable() {
				public void run() {
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				}
			});
			
			loginFragment = new LoginFragment();
			currentFragment = loginFragment;
			onTitleChanged("", 0);

			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "LoginFragment");

			if ((rememberChoice == false) && (isFinishing() == false)) {
				// commitAllowingStateLoss does not throw if the activity state has already been
				// saved. This case can follow a login failure or an error code that arrives while
				// the activity is in the background.
				fragmentTransaction.commitAllowingStateLoss();
			}
			break;
		case FLOWSELECTIONFRAGMENT:
			runOnUiThread(new Runnable() {
				public void run() {
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				}
			});
		
			// The walkthrough overlay is hidden so it cannot cover the flow selection screen, and
			// resetDrawerSelection clears any highlighted row left by the previous gateway
			// session.
			walkthroughLayout.setVisibility(View.GONE);
			resetDrawerSelection();
			
			flowSelectionFragment = new FlowSelectionFragment();
			currentFragment = flowSelectionFragment;
			onTitleChanged("", 0);

			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "FlowSelectionFragment");

			if ((rememberChoice == false) && (isFinishing() == false)) {
				fragmentTransaction.commitAllowingStateLoss();
			}
			break;
		case BUNDLESELECTIONFRAGMENT:
			runOnUiThread(new Runnable() {
				public void run() {
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				}
			});
		
			walkthroughLayout.setVisibility(View.GONE);
			resetDrawerSelection();
			
			bundleSelectionFragment = new BundleSelectionFragment();
			currentFragment = bundleSelectionFragment;
			onTitleChanged("", 0);

			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "BundleSelectionFragment");
			fragmentTransaction.commit();
			break;
		case DEVICELISTFRAGMENT:
			runOnUiThread(new Runnable() {
				public void run() {
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				}
			});
		
			walkthroughLayout.setVisibility(View.GONE);
			resetDrawerSelection();
			
			deviceListFragment = new DeviceListFragment();
			currentFragment = deviceListFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "DeviceListFragment");
			
			if ((rememberChoice == false) && (isFinishing() == false)) {
				fragmentTransaction.commitAllowingStateLoss();
			}
			break;
		// Branches on AppState.authState. GatewayLoginTask.onPreExecute sets it to "none".
		// applyFirmwareStatus always ends with "yes" or "no", and onLoginResult sets "no" directly
		// for feature version "1.0".
		case MYHOMENETWORKFRAGMENT:
			Log.d(className, "needEnforceFWUpgrade= " + AppState.authState);
			// "none" means the firmware check has not finished. The same navigation is retried
			// after 1000 ms and keeps retrying each second until FirmwareCheckTask settles
			// authState. The Handler posts to the looper of the thread that called navigateTo.
			if (AppState.authState.equals("none")) {
				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						
						navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
					}
				}, 1000);
			}
			else if (AppState.authState.equals("yes")) {
				resetDrawerSelection();
				AppState.hideSystemUi();
				
				runOnUiThread(new Runnable() {
					public void run() {
						drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					}
				});
				
				navigateTo(AppState.FragmentType.FIRMWAREUPGRADEFRAGMENT);
				firmwareUpgradeText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
				firmwareUpgradeLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
				firmwareUpgradeIcon.setBackgroundResource(R.drawable.drawer_icon_05_selected);
				myHomeNetworkLayout.setVisibility(View.VISIBLE);
				gatewayInfoLayout.setVisibility(View.VISIBLE);
				speedTestLayout.setVisibility(View.VISIBLE);
				firmwareUpgradeLayout.setVisibility(View.VISIBLE);
				settingLayout.setVisibility(View.VISIBLE);
				myHomeNetworkLayout.setClickable(true);
				guestWifiLayout.setClickable(true);
				speedTestLayout.setClickable(true);
				diagnosticLayout.setClickable(true);
				moreFeaturesLayout.setClickable(true);
				firmwareUpgradeLayout.setClickable(true);
				settingLayout.setClickable(true);
				gatewayInfoLayout.setClickable(true);

				navigationDrawerModel.setText(AppState.lastMessage);
				
				// selectedIndex 1 selects the power-line AP layout throughout this class: the
				// more-features, guest Wi-Fi and diagnostic rows are hidden, and the home and info
				// rows get the device-network and AP-information labels.
				if (AppState.selectedIndex == 1) {
					moreFeaturesLayout.setVisibility(View.GONE);
					guestWifiLayout.setVisibility(View.GONE);
					diagnosticLayout.setVisibility(View.GONE);
					myHomeNetworkText.setText(getResources().getString(R.string.toolbar_title_device_network));
					gatewayInfoText.setText(getResources().getString(R.string.toolbar_title_pla_ap_information));
				}
				else {
					guestWifiLayout.setVisibility(View.VISIBLE);
					diagnosticLayout.setVisibility(View.VISIBLE);
					myHomeNetworkText.setText(getResources().getString(R.string.toolbar_title_my_home_network));
					gatewayInfoText.setText(getResources().getString(R.string.toolbar_title_gateway_information));
				}
			}
			else {
				Log.d(className, "model name = " + AppState.lastMessage);
				Log.d(className, "model type = " + AppState.selectedIndex);
				Log.d(className, "bundle complete = " + AppState.isUpgradeNeeded);
			
				// The String[] is passed as the whole varargs array, so the params array reaching
				// doInBackground is a String[] at runtime and its cast to String[] succeeds.
				new FirmwareCheckTask().execute(new String[0]);

				// For a power-line AP, DeviceNetworkFragment is the home screen. It receives the
				// model name from AppState.lastMessage under preferences.deviceNameKey, and the
				// drawer unlocks after a queued UI-thread runnable.
				if (AppState.selectedIndex == 1) {
					resetDrawerSelection();
					
					runOnUiThread(new Runnable() {
						public void run() {
							walkthroughLayout.setVisibility(View.GONE);
							drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
							invalidateOptionsMenu();
						}
					});
					
					moreFeaturesLayout.setVisibility(View.GONE);
					guestWifiLayout.setVisibility(View.GONE);
					speedTestLayout.setVisibility(View.VISIBLE);
					diagnosticLayout.setVisibility(View.GONE);
					firmwareUpgradeLayout.setVisibility(View.VISIBLE);
					settingLayout.setVisibility(View.VISIBLE);
					gatewayInfoLayout.setVisibility(View.VISIBLE);
					myHomeNetworkLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
					myHomeNetworkText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
					myHomeNetworkText.setText(getResources().getString(R.string.toolbar_title_device_network));
					myHomeNetworkIcon.setBackgroundResource(R.drawable.drawer_icon_01_selected);
					myHomeNetworkLayout.setClickable(true);
					guestWifiLayout.setClickable(true);
					speedTestLayout.setClickable(true);
					diagnosticLayout.setClickable(true);
					moreFeaturesLayout.setClickable(true);
					firmwareUpgradeLayout.setClickable(true);
					settingLayout.setClickable(true);
					gatewayInfoLayout.setClickable(true);
					gatewayInfoText.setText(getResources().getString(R.string.toolbar_title_pla_ap_information));
					
					deviceNetworkFragment = new DeviceNetworkFragment();
					navigationDrawerModel.setText(AppState.lastMessage);
					
					Bundle bundle = new Bundle();
					bundle.putString(preferences.deviceNameKey, AppState.lastMessage);
					deviceNetworkFragment.setArguments(bundle);
					
					currentFragment = deviceNetworkFragment;
					onTitleChanged("", 0);
					
					fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(R.id.fragment_place, currentFragment, "DeviceNetworkFragment");

					if ((rememberChoice == false) && (isFinishing() == false)) {
						fragmentTransaction.commitAllowingStateLoss();
					}
				}
				else {
					myHomeNetworkLayout.setVisibility(View.VISIBLE);
					guestWifiLayout.setVisibility(View.VISIBLE);
					speedTestLayout.setVisibility(View.VISIBLE);
					diagnosticLayout.setVisibility(View.VISIBLE);
					firmwareUpgradeLayout.setVisibility(View.VISIBLE);
					settingLayout.setVisibility(View.VISIBLE);
					gatewayInfoLayout.setVisibility(View.VISIBLE);
					
					// When isUpgradeNeeded is set, the walkthrough is skipped and
					// MyHomeNetworkFragment opens directly with the model name as its argument.
					if (AppState.isUpgradeNeeded == true) {
						resetDrawerSelection();
						
						runOnUiThread(new Runnable() {
							public void run() {
								walkthroughLayout.setVisibility(View.GONE);
								drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
								invalidateOptionsMenu();
							}
						});
						
						myHomeNetworkLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
						myHomeNetworkText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
						myHomeNetworkIcon.setBackgroundResource(R.drawable.drawer_icon_01_selected);
						myHomeNetworkLayout.setClickable(true);
						guestWifiLayout.setClickable(true);
						speedTestLayout.setClickable(true);
						diagnosticLayout.setClickable(true);
						moreFeaturesLayout.setClickable(true);
						firmwareUpgradeLayout.setClickable(true);
						settingLayout.setClickable(true);
						gatewayInfoLayout.setClickable(true);
						gatewayInfoText.setText(getResources().getString(R.string.toolbar_title_gateway_information));
						
						myHomeNetworkFragment = new MyHomeNetworkFragment();
						navigationDrawerModel.setText(AppState.lastMessage);
						Bundle bundle = new Bundle();
						bundle.putString(preferences.deviceNameKey, AppState.lastMessage);
						myHomeNetworkFragment.setArguments(bundle);
						currentFragment = myHomeNetworkFragment;
						onTitleChanged("", 0);
						
						fragmentTransaction = fragmentManager.beginTransaction();
						fragmentTransaction.replace(R.id.fragment_place, currentFragment, "MyHomeNetworkFragment");
						
						if ((rememberChoice == false) && (isFinishing() == false)) {
							fragmentTransaction.commitAllowingStateLoss();
						}
					}
					else {
						// The walkthrough flag is loaded first so the decision below reads the
						// stored value.
						DeviceSettings.getInstance(this).loadMyNetworkWalkthrough();
						
						// While the network walkthrough is still pending, the current fragment is
						// removed and the walkthrough pager fills the screen instead.
						// currentFragment keeps pointing at the removed fragment, so the toolbar
						// and back handling stay those of the previous screen.
						if (preferences.isMyNetworkWalkthrough() == true) {
							fragmentManager.beginTransaction().remove(currentFragment).commit();
							walkthroughLayout.setVisibility(View.VISIBLE);
							walkthroughAdapter = new MyNetworkWalkThroughAdapter(this, walkthroughPager);
							// The touch listener returns true for every event, so the pager
							// consumes all touches and the user cannot swipe between walkthrough
							// pages.
							walkthroughPager.setOnTouchListener(new View.OnTouchListener() {
								
								public boolean onTouch(View v, MotionEvent event) {
									
									return true;
								}
							});
							walkthroughPager.setAdapter(walkthroughAdapter);
							walkthroughIndicator.setVisibility(View.VISIBLE);
							walkthroughIndicator.setViewPager(walkthroughPager);
							walkthroughIndicator.notifyDataSetChanged(); 
						}
						else {
							resetDrawerSelection();
							
							runOnUiThread(new Runnable() {
								public void run() {
									walkthroughLayout.setVisibility(View.GONE);
									drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
									invalidateOptionsMenu();
								}
							});
							
							myHomeNetworkLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
							myHomeNetworkText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
							myHomeNetworkIcon.setBackgroundResource(R.drawable.drawer_icon_01_selected);
							myHomeNetworkLayout.setClickable(true);
							guestWifiLayout.setClickable(true);
							speedTestLayout.setClickable(true);
							diagnosticLayout.setClickable(true);
							moreFeaturesLayout.setClickable(true);
							firmwareUpgradeLayout.setClickable(true);
							settingLayout.setClickable(true);
							gatewayInfoLayout.setClickable(true);
							gatewayInfoText.setText(getResources().getString(R.string.toolbar_title_gateway_information));
							
							myHomeNetworkFragment = new MyHomeNetworkFragment();
							navigationDrawerModel.setText(AppState.lastMessage);
							Bundle bundle = new Bundle();
							bundle.putString(preferences.deviceNameKey, AppState.lastMessage);
							myHomeNetworkFragment.setArguments(bundle);
							currentFragment = myHomeNetworkFragment;
							onTitleChanged("", 0);
							
							fragmentTransaction = fragmentManager.beginTransaction();
							fragmentTransaction.replace(R.id.fragment_place, currentFragment, "MyHomeNetworkFragment");
							
							if ((rememberChoice == false) && (isFinishing() == false)) {
								fragmentTransaction.commitAllowingStateLoss();
							}
						}
					}
				}
			}
			break;
		case GUESTWIFIINFOFRAGMENT:
			guestWifiInfoFragment = new GuestWifiInfoFragment();
			currentFragment = guestWifiInfoFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "GuestWifiInfoFragment");
			fragmentTransaction.commit();
			break;
		case SPEEDTESTFRAGMENT:
			// selectedIndex 1 picks the power-line AP speed test. Any other value picks the
			// gateway speed test, with a different fragment tag.
			if (1 == AppState.selectedIndex) {
				powerLineApSpeedTestFragment = new PowerLineApSpeedTestFragment();
				currentFragment = powerLineApSpeedTestFragment;
				onTitleChanged("", 0);
				
				fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.fragment_place, currentFragment, "PowerLineAPSpeedTestFragment");
				fragmentTransaction.commit();
			}
			else {
				speedTestFragment = new SpeedTestFragment();
				currentFragment = speedTestFragment;
				onTitleChanged("", 0);
				
				fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.fragment_place, currentFragment, "SpeedTestFragment");
				fragmentTransaction.commit();
			}
			break;
		// The braces give this case's Bundle its own scope, so the next case can declare another
		// variable named bundle.
		case GATEWAYINFOFRAGMENT: {
			gatewayInfoFragment = new GatewayInfoFragment();
			currentFragment = gatewayInfoFragment;
			onTitleChanged("", 0);
			
			Bundle bundle = new Bundle();
			bundle.putString(preferences.deviceNameKey, AppState.lastMessage);
			gatewayInfoFragment.setArguments(bundle);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "GatewayInfoFragment");
			fragmentTransaction.commit();
			break;
		}
		case GATEWAYSETTINGFRAGMENT: {
			gatewaySettingFragment = new GatewaySettingFragment();
			currentFragment = gatewaySettingFragment;
			onTitleChanged("", 0);
			
			Bundle bundle = new Bundle();
			bundle.putString(preferences.deviceNameKey, AppState.lastMessage);
			gatewaySettingFragment.setArguments(bundle);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "GatewaySettingFragment");
			fragmentTransaction.commit();
			break;
		}
		case DIAGNOSTICFRAGMENT:
			diagnosticFragment = new DiagnosticFragment();
			currentFragment = diagnosticFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "DiagnosticFragment");
			fragmentTransaction.commit();
			break;
		case MOREFEATUREFRAGMENT:
			moreFeaturesFragment = new MoreFeaturesFragment();
			currentFragment = moreFeaturesFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "MoreFeatureFragment");
			fragmentTransaction.commit();
			break;
		case FIRMWAREUPGRADEFRAGMENT:
			// As with the speed test, selectedIndex 1 picks the power-line AP firmware upgrade
			// screen and any other value the gateway one.
			if (AppState.selectedIndex == 1) {
				powerLineApFirmwareUpgradeFragment = new PowerLineApFirmwareUpgradeFragment();
				currentFragment = powerLineApFirmwareUpgradeFragment;
				onTitleChanged("", 0);
				
				fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.fragment_place, currentFragment, "PowerLineAPFirmwareUpgradeFragment");
				fragmentTransaction.commit();
			}
			else {
				firmwareUpgradeFragment = new FirmwareUpgradeFragment();
				currentFragment = firmwareUpgradeFragment;
				onTitleChanged("", 0);
				
				fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.fragment_place, currentFragment, "FirmwareUpgradeFragment");
				fragmentTransaction.commit();
			}
			break;
		case GUESTWIFIEDITINGFRAGMENT:
			guestWifiEditingFragment = new GuestWifiEditingFragment();
			currentFragment = guestWifiEditingFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "GuestWifiSettingFragment");
			fragmentTransaction.commit();
			break;
		case ADDDEVICEFRAGMENT:
			addDeviceFragment = new AddDeviceFragment();
			currentFragment = addDeviceFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "AddDeviceFragment");
			fragmentTransaction.commit(); 
			break; 
		case SETTINGFRAGMENT:
			settingsFragment = new SettingsFragment();
			currentFragment = settingsFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "SettingsFragment");
			fragmentTransaction.commit();
			break;
		case PRODUCTTOURFRAGMENT:
			productTourFragment = new ProductTourFragment();
			currentFragment = productTourFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "ProductTourFragment");
			fragmentTransaction.commit();
			break;
		case ABOUTFRAGMENT:
			aboutFragment = new AboutFragment();
			currentFragment = aboutFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "AboutFragment");
			fragmentTransaction.commit();
			break;
		case GUESTWIFIQRCODEFRAGMENT:
			guestWifiQrCodeFragment = new GuestWifiQrCodeFragment();
			currentFragment = guestWifiQrCodeFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "GuestWifiQRCodeFragment");
			fragmentTransaction.commit();
			break;
		case GATEWAYWIFIQRCODEFRAGMENT:
			gatewayWifiQrCodeFragment = new GatewayWifiQrCodeFragment();
			currentFragment = gatewayWifiQrCodeFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "GatewayWifiQRCodeFragment");
			fragmentTransaction.commit();
			break;
		// Hides the walkthrough overlay before the setup page opens, so it cannot sit on top of
		// it.
		case EASY123FRAGMENT:
			walkthroughLayout.setVisibility(View.GONE);
			easy123Fragment = new Easy123Fragment();
			currentFragment = easy123Fragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "Easy123Fragment");
			fragmentTransaction.commit();
			break;
		// The setup-flow screens from here to WELCOMEBACKFRAGMENT lock the drawer closed, so the
		// user cannot leave the flow through the drawer.
		case WELLDONEFRAGMENT:
			runOnUiThread(new Runnable() {
				public void run() {
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				}
			});
		
			wellDoneFragment = new WellDoneFragment();
			currentFragment = wellDoneFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "WellDoneFragment");
			fragmentTransaction.commit();
			break;
		case NBGSTARTINSTALLFRAGMENT:
			runOnUiThread(new Runnable() {
				public void run() {
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				}
			});
		
			nbgStartInstallFragment = new NbgStartInstallFragment();
			currentFragment = nbgStartInstallFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "NBGStartInstallFragment");
			fragmentTransaction.commit();
			break;
		case NBGINSTALLATIONFRAGMENT:
			runOnUiThread(new Runnable() {
				public void run() {
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				}
			});
		
			nbgInstallationFragment = new NbgInstallationFragment();
			currentFragment = nbgInstallationFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "NBGInstallationFragment");
			// Uses commitAllowingStateLoss like the WAN setup and router-done cases, so the switch
			// does not throw if it happens after the activity state was saved.
			fragmentTransaction.commitAllowingStateLoss();
			break;
		case REPEATERINSTALLATIONFRAGMENT:
			runOnUiThread(new Runnable() {
				public void run() {
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				}
			});
		
			repeaterInstallationFragment = new RepeaterInstallationFragment();
			currentFragment = repeaterInstallationFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "RepeaterInstallationFragment");
			fragmentTransaction.commitAllowingStateLoss();
			break;	
		case CONNECTWIFIFRAGMENT:
			runOnUiThread(new Runnable() {
				public void run() {
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				}
			});
		
			connectWiFiFragment = new ConnectWiFiFragment();
			currentFragment = connectWiFiFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "ConnectWiFiFragment");
			fragmentTransaction.commit();
			break;
		case WELCOMEBACKFRAGMENT:
			runOnUiThread(new Runnable() {
				public void run() {
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				}
			});
		
			welcomeBackFragment = new WelcomeBackFragment();
			currentFragment = welcomeBackFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "WelcomeBackFragment");
			fragmentTransaction.commit();
			break;
		case REDIRECTEASY123FRAGMENT:
			redirectEasy123Fragment = new RedirectEasy123Fragment();
			currentFragment = redirectEasy123Fragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "RedirectEasy123Fragment");
			fragmentTransaction.commit();
			break;
		case CONNECTIONFRAGMENT:
			connectionFragment = new ConnectionFragment();
			currentFragment = connectionFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "ConnectionFragment");
		
			// Guarded like the login-related cases: with the exit checkbox ticked or the activity
			// finishing, the connection screen is not committed.
			if ((rememberChoice == false) && (isFinishing() == false)) {
				fragmentTransaction.commit();
			}
			break;
		case QRCODESCANNERFRAGMENT:
			qrCodeScannerFragment = new QrCodeScannerFragment();
			currentFragment = qrCodeScannerFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "QrCodeScannerFragment");
			fragmentTransaction.commit();
			break;
		case WANSETUPFRAGMENT:
			wanSetupFragment = new WanSetupFragment();
			currentFragment = wanSetupFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "WanSetupFragment");
			fragmentTransaction.commitAllowingStateLoss();
			break;
		case WANHARDWARETROUBLESHOOTINGFRAGMENT:
			wanHardwareTroubleshootingFragment = new WanHardwareTroubleshootingFragment();
			currentFragment = wanHardwareTroubleshootingFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "WanHardwareTroubleshootingFragment");
			
			if ((rememberChoice == false) && (isFinishing() == false)) {
				fragmentTransaction.commit();
			}
			break;
		case WANINTERNETTROUBLESHOOTINGFRAGMENT:
			wanInternetTroubleshootingFragment = new WanInternetTroubleshootingFragment();
			currentFragment = wanInternetTroubleshootingFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "WanInternetTroubleshootingFragment");
			fragmentTransaction.commit();
			break;
		case ROUTERSETUPDONEFRAGMENT:
			routerSetupDoneFragment = new RouterSetupDoneFragment();
			currentFragment = routerSetupDoneFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "RouterSetupDoneFragment");
			fragmentTransaction.commitAllowingStateLoss();
			break;
		case CONNECTIONCOUNTDOWNFRAGMENT:
			connectionCountDownFragment = new ConnectionCountDownFragment();
			currentFragment = connectionCountDownFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "ConnectionCountDownFragment");
			fragmentTransaction.commit();
			break;
		case PLASTARTHARDWAREINSTALLFRAGMENT:
			startHardwareInstallFragment = new StartHardwareInstallFragment();
			currentFragment = startHardwareInstallFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "PLAStartHardwareInstallFragment");
			fragmentTransaction.commit();
			break;
		case PLAHARDWAREINSTALLFRAGMENT:
			hardwareInstallFragment = new HardwareInstallFragment();
			currentFragment = hardwareInstallFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "PLAHardwareInstallFragment");
			fragmentTransaction.commit();
			break;
		case PLAWIFICLONEFRAGMENT:
			wifiCloneFragment = new WifiCloneFragment();
			currentFragment = wifiCloneFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "PLAWifiCloneFragment");
			fragmentTransaction.commit();
			break;
		case PLALOCATIONASSISTANTFRAGMENT:
			locationAssistantFragment = new LocationAssistantFragment();
			currentFragment = locationAssistantFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "PLALocationAssistantFragment");
			fragmentTransaction.commit();
			break;
		case PLACONNECTIONCHECKFRAGMENT:
			connectionCheckFragment = new ConnectionCheckFragment();
			currentFragment = connectionCheckFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "PLAConnectionCheckFragment");
			fragmentTransaction.commit();
			break;
		case PLATROUBLESHOOTINGFRAGMENT:
			troubleshootingFragment = new TroubleshootingFragment();
			currentFragment = troubleshootingFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "PLATroubleshootingFragment");
			fragmentTransaction.commit();
			break;
		case PLAAPINFOFRAGMENT:
			powerLineApInfoFragment = new PowerLineApInfoFragment();
			currentFragment = powerLineApInfoFragment;
			
			// Declared without braces, so this bundle variable stays in scope for the remaining
			// cases of the switch. PLAAPSETTINGFRAGMENT assigns it again instead of declaring a
			// new one.
			Bundle bundle = new Bundle();
			bundle.putString(preferences.deviceNameKey, AppState.lastMessage);
			powerLineApInfoFragment.setArguments(bundle);
			
			onTitleChanged("", 0);
						
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "PowerLineAPInfoFragment");
			fragmentTransaction.commit();
			break;
		case PLAAPSETTINGFRAGMENT:
			powerLineApSettingFragment = new PowerLineApSettingFragment();
			currentFragment = powerLineApSettingFragment;
			onTitleChanged("", 0);
			
			// Reuses the switch-scope variable declared in the PLAAPINFOFRAGMENT case. It is
			// assigned here before use, as Java requires when control jumps straight to this case.
			bundle = new Bundle();
			bundle.putString(preferences.deviceNameKey, AppState.lastMessage);
			powerLineApSettingFragment.setArguments(bundle);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "PowerLineAPSettingFragment");
			fragmentTransaction.commit(); 
			break; 
		case PLAAPWIFIQRCODEFRAGMENT:
			powerLineApWifiQrCodeFragment = new PowerLineApWifiQrCodeFragment();
			currentFragment = powerLineApWifiQrCodeFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "PowerLineAPWifiQRCodeFragment");
			fragmentTransaction.commit(); 
			break; 
		case DEVICELISTSELECTIONFRAGMENT:
			deviceListSelectionFragment = new DeviceListSelectionFragment();
			currentFragment = deviceListSelectionFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "DeviceListSelectionFragment");
			fragmentTransaction.commit(); 
			break; 
		// Shows the drawer tutorial over the current screen. The current fragment is saved in
		// AppState.currentFragment and removed. currentFragment is not reassigned and
		// onTitleChanged is not called, so the toolbar keeps the previous screen's look.
		case NAVIGATIONDRAWERTUTORIAL:
			Log.d(className, "current fragment = " + currentFragment.getTag());
			AppState.currentFragment = currentFragment;
			fragmentManager.beginTransaction().remove(currentFragment).commit();
			
			walkthroughLayout.setVisibility(View.VISIBLE);
			tutorialPagerAdapter = new NavigationWalkThroughAdapter(this, walkthroughPager);
			walkthroughPager.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					
					return true;
				}
			});
			walkthroughPager.setAdapter(tutorialPagerAdapter);
			walkthroughIndicator.setVisibility(View.VISIBLE);
			walkthroughIndicator.setViewPager(walkthroughPager);
			walkthroughIndicator.notifyDataSetChanged(); 
			break;
		case WIFISELECTIONFRAGMENT:
			wifiSelectionFragment = new WifiSelectionFragment();
			currentFragment = wifiSelectionFragment;
			onTitleChanged("", 0);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "WiFiSelectionFragment");
			fragmentTransaction.commit();
			break;
		// Fragment types without a case, and the tutorial case's missing title update, leave the
		// toolbar and container untouched.
		default:
			break;
		}
	}
	
	/**
	 * This listener callback does nothing. The activity reacts only through onNetworkChanged.
	 */
	@Override
	public void onConnected(NetworkInfo activeNetworkInfo) {
	}

	/**
	 * Opens the schedule creation screen. The device profile, its position, the device type and
	 * the whole list are passed as arguments under the preference key names, so the fragment can
	 * find the device inside the list.
	 */
	@Override
	public void addDevice(int deviceType, final EndDeviceProfile endDeviceProfile,
			final int devicePositon, final ArrayList<EndDeviceProfile> profileList) {

		scheduleCreatingFragment = new ScheduleCreatingFragment();
		currentFragment = scheduleCreatingFragment;
		onTitleChanged("", 0);

		Bundle bundle = new Bundle();
		bundle.putSerializable(preferences.deviceProfileKey, endDeviceProfile);
		bundle.putInt(preferences.devicePositionKey, devicePositon);
		bundle.putInt(preferences.deviceTypeKey, deviceType);
		bundle.putSerializable(preferences.deviceListKey, profileList);
		scheduleCreatingFragment.setArguments(bundle);
	
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_place, scheduleCreatingFragment, "ScheduleCreatingFragment");
		fragmentTransaction.commit();
	}
	
	/**
	 * Like addDevice, but opens the schedule editing screen and also passes the existing
	 * parental-control schedule under scheduleProfileKey.
	 */
	@Override
	public void addDeviceWithParentalControl(int deviceType, final EndDeviceProfile endDeviceProfile, final int devicePositon, 
			final ArrayList<EndDeviceProfile> profileList, ParentalControlProfile scheduleProfile) {

		scheduleEditingFragment = new ScheduleEditingFragment();
		currentFragment = scheduleEditingFragment;
		onTitleChanged("", 0);
		
		Bundle bundle = new Bundle();
		bundle.putSerializable(preferences.deviceProfileKey, endDeviceProfile);
		bundle.putInt(preferences.devicePositionKey, devicePositon);
		bundle.putInt(preferences.deviceTypeKey, deviceType);
		bundle.putSerializable(preferences.deviceListKey, profileList);
		bundle.putSerializable(preferences.scheduleProfileKey, scheduleProfile);
		scheduleEditingFragment.setArguments(bundle);		
		
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_place, currentFragment, "ScheduleEditingFragment");
		fragmentTransaction.commit();
	}

	/**
	 * Chooses the device detail screen from the profile's capability type string. Only "Client",
	 * "L2Device" and "Pure_L2" are handled; any other value leaves the screen unchanged.
	 */
	@Override
	public void updateDevice(final EndDeviceProfile endDeviceProfile,
			final int devicePositon, final ArrayList<EndDeviceProfile> profileList) {

		if (endDeviceProfile.getCapabilityType().equals("Client")) {
			// For a power-line AP, a client opens the AP variant of the client info screen,
			// without the internet-block walkthrough.
			if (AppState.selectedIndex == 1) {
				powerLineApClientDeviceInfoFragment = new PowerLineAPClientDeviceInfoFragment();
				currentFragment = powerLineApClientDeviceInfoFragment;
				onTitleChanged("", 0);
				
				Bundle bundle = new Bundle();
				bundle.putSerializable(preferences.deviceProfileKey, endDeviceProfile);
				bundle.putInt(preferences.devicePositionKey, devicePositon);
				bundle.putSerializable(preferences.deviceListKey, profileList);
				powerLineApClientDeviceInfoFragment.setArguments(bundle);
				
				fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.fragment_place, currentFragment, "PowerLineAPClientDeviceInfoFragment");
				fragmentTransaction.commit();
			}
			else {
				// When isLoginRequired is set, the internet-block walkthrough is shown first if it
				// is still pending. Otherwise the flag is cleared and the client info screen
				// opens, so later calls go straight to the info screen.
				if (AppState.isLoginRequired == true) {
					DeviceSettings.getInstance(this).loadInternetBlockWalkthrough();
					
					if (DeviceSettings.getInstance(this).isInternetBlockWalkthrough() == true) {
						runOnUiThread(new Runnable() {
							public void run() {
								drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
							}
						});
						
						// The toolbar title and navigation icon are blanked while the walkthrough
						// covers the screen. onTitleChanged restyles the toolbar once a fragment
						// is shown again.
						setToolbarTitle(toolbarParams, Gravity.LEFT, "");
						toolbar.setNavigationIcon(null);
						fragmentManager.beginTransaction().remove(currentFragment).commit();
						walkthroughLayout.setVisibility(View.VISIBLE);
						// The adapter receives the profile, position and list, so it can move on
						// to the device screen once the walkthrough pages are done.
						clientDevicePagerAdapter = new InternetBlockWalkthroughAdapter(this, walkthroughPager, endDeviceProfile, devicePositon, profileList);
						walkthroughPager.setOnTouchListener(new View.OnTouchListener() {
							
							public boolean onTouch(View v, MotionEvent event) {
								
								return true;
							}
						});
						walkthroughPager.setAdapter(clientDevicePagerAdapter);
						// Both the pager and the indicator are reset to page 0. The same pager is
						// reused by every walkthrough, and it could otherwise open on the page
						// left by the previous one.
						walkthroughPager.setCurrentItem(0);
						walkthroughIndicator.setVisibility(View.VISIBLE);
						walkthroughIndicator.setViewPager(walkthroughPager);
						walkthroughIndicator.setCurrentItem(0);
						walkthroughIndicator.notifyDataSetChanged(); 
					}
					else {
						AppState.isLoginRequired = false;
						walkthroughLayout.setVisibility(View.GONE);
						Log.d(className, "model type = " + AppState.selectedIndex);
							
						clientDeviceInfoFragment = new ClientDeviceInfoFragment();
						currentFragment = clientDeviceInfoFragment;
						onTitleChanged("", 0);
						
						Bundle bundle = new Bundle();
						bundle.putSerializable(preferences.deviceProfileKey, endDeviceProfile);
						bundle.putInt(preferences.devicePositionKey, devicePositon);
						bundle.putSerializable(preferences.deviceListKey, profileList);
						clientDeviceInfoFragment.setArguments(bundle);							
						
						fragmentTransaction = fragmentManager.beginTransaction();
						fragmentTransaction.replace(R.id.fragment_place, currentFragment, "ClientDeviceInfoFragment");
						fragmentTransaction.commit();
					}
				}
				else {
					walkthroughLayout.setVisibility(View.GONE);
					Log.d(className, "model type = " + AppState.selectedIndex);
					
					clientDeviceInfoFragment = new ClientDeviceInfoFragment();
					currentFragment = clientDeviceInfoFragment;
					onTitleChanged("", 0);
					
					Bundle bundle = new Bundle();
					bundle.putSerializable(preferences.deviceProfileKey, endDeviceProfile);
					bundle.putInt(preferences.devicePositionKey, devicePositon);
					bundle.putSerializable(preferences.deviceListKey, profileList);
					clientDeviceInfoFragment.setArguments(bundle);
					
					fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(R.id.fragment_place, currentFragment, "ClientDeviceInfoFragment");
					fragmentTransaction.commit();
				}
			}
		}
		else if (endDeviceProfile.getCapabilityType().equals("L2Device")) {
			if (AppState.selectedIndex == 1) {
				walkthroughLayout.setVisibility(View.GONE);
				powerLineApL2DeviceInfoFragment = new PowerLineApL2DeviceInfoFragment();
				currentFragment = powerLineApL2DeviceInfoFragment;
				onTitleChanged("", 0);
				
				Bundle bundle = new Bundle();
				bundle.putSerializable(preferences.deviceProfileKey, endDeviceProfile);
				bundle.putInt(preferences.devicePositionKey, devicePositon);
				bundle.putSerializable(preferences.deviceListKey, profileList);
				powerLineApL2DeviceInfoFragment.setArguments(bundle);
				
				fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.fragment_place, currentFragment, "PowerLineAPL2DeviceInfoFragment");
				fragmentTransaction.commit();
			}
			else {
				// With wifiChannel equal to 2, the add-device screen opens instead of the L2 info
				// screen. The channel value itself is passed under addDeviceStackKey, together
				// with the device data.
				if (AppState.wifiChannel == 2) {
					addDeviceFragment = new AddDeviceFragment();
					
					Bundle bundle = new Bundle();
					bundle.putInt(preferences.addDeviceStackKey, AppState.wifiChannel);
					bundle.putSerializable(preferences.deviceProfileKey, endDeviceProfile);
					bundle.putInt(preferences.devicePositionKey, devicePositon);
					bundle.putSerializable(preferences.deviceListKey, profileList);
					addDeviceFragment.setArguments(bundle);
					
					currentFragment = addDeviceFragment;
					onTitleChanged("", 0);
					
					fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(R.id.fragment_place, addDeviceFragment, "AddDeviceFragment");
					fragmentTransaction.commit();
				}
				else {
					// With isGuestWifiOn set, the Wi-Fi feature walkthrough may show first, with the
					// page indicator hidden. Without the walkthrough, maxClients becomes 1 and
					// isGuestWifiOn is cleared. Without the request, maxClients is 0.
					if (AppState.isGuestWifiOn == true) {
						// The walkthrough flag is loaded just before it is read, so a value stored
						// since the last check is used.
						DeviceSettings.getInstance(this).loadAutoConfigWalkthrough();
						
						if (DeviceSettings.getInstance(this).isAutoConfigWalkthrough() == true) {
							setToolbarTitle(toolbarParams, Gravity.LEFT, "");
							toolbar.setNavigationIcon(null);
							fragmentManager.beginTransaction().remove(currentFragment).commit();
							walkthroughLayout.setVisibility(View.VISIBLE);
							
							l2DevicePagerAdapter = new WiFiFeatureWalkthroughAdapter(this, walkthroughPager, endDeviceProfile, devicePositon, profileList);
							walkthroughPager.setOnTouchListener(new View.OnTouchListener() {
								
								public boolean onTouch(View v, MotionEvent event) {
									
									return true;
								}
							});
							
							walkthroughPager.setAdapter(l2DevicePagerAdapter);
							walkthroughIndicator.setVisibility(View.GONE);
						}
						else {
							AppState.maxClients = 1;
							AppState.isGuestWifiOn = false;
							walkthroughLayout.setVisibility(View.GONE);
							l2DeviceInfoFragment = new L2DeviceInfoFragment();
							currentFragment = l2DeviceInfoFragment;
							onTitleChanged("", 0);
							
							Bundle bundle = new Bundle();
							bundle.putSerializable(preferences.deviceProfileKey, endDeviceProfile);
							bundle.putInt(preferences.devicePositionKey, devicePositon);
							bundle.putSerializable(preferences.deviceListKey, profileList);
							l2DeviceInfoFragment.setArguments(bundle);
							
							fragmentTransaction = fragmentManager.beginTransaction();
							fragmentTransaction.replace(R.id.fragment_place, currentFragment, "L2DeviceInfoFragment");
							fragmentTransaction.commit();
						}
					}
					else {
						AppState.maxClients = 0;
						walkthroughLayout.setVisibility(View.GONE);
						l2DeviceInfoFragment = new L2DeviceInfoFragment();
						currentFragment = l2DeviceInfoFragment;
						onTitleChanged("", 0);
						
						Bundle bundle = new Bundle();
						bundle.putSerializable(preferences.deviceProfileKey, endDeviceProfile);
						bundle.putInt(preferences.devicePositionKey, devicePositon);
						bundle.putSerializable(preferences.deviceListKey, profileList);
						l2DeviceInfoFragment.setArguments(bundle);
						
						fragmentTransaction = fragmentManager.beginTransaction();
						fragmentTransaction.replace(R.id.fragment_place, currentFragment, "L2DeviceInfoFragment");
						fragmentTransaction.commit();
					}
				}
			}
		}
		else if (endDeviceProfile.getCapabilityType().equals("Pure_L2")) {
			// Pure L2 devices have a single info screen, whatever selectedIndex is.
			pureL2DeviceInfoFragment = new PureL2DeviceInfoFragment();
			currentFragment = pureL2DeviceInfoFragment;
			onTitleChanged("", 0);
			
			Bundle bundle = new Bundle();
			bundle.putSerializable(preferences.deviceProfileKey, endDeviceProfile);
			bundle.putInt(preferences.devicePositionKey, devicePositon);
			bundle.putSerializable(preferences.deviceListKey, profileList);
			pureL2DeviceInfoFragment.setArguments(bundle);			
			
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_place, currentFragment, "PureL2DeviceInfoFragment");
			fragmentTransaction.commit();
		}
	}
	
	/**
	 * Opens the device settings editor. It gets the same profile, position, type and list
	 * arguments as the schedule screens.
	 */
	@Override
	public void removeDevice(int deviceType, final EndDeviceProfile endDeviceProfile,
			final int devicePositon, final ArrayList<EndDeviceProfile> profileList) {

		machineSettingFragment = new MachineSettingFragment();
		currentFragment = machineSettingFragment;
		onTitleChanged("", 0);
		
		Bundle bundle = new Bundle();
		bundle.putSerializable(preferences.deviceProfileKey, endDeviceProfile);
		bundle.putInt(preferences.devicePositionKey, devicePositon);
		bundle.putInt(preferences.deviceTypeKey, deviceType);
		bundle.putSerializable(preferences.deviceListKey, profileList);
		machineSettingFragment.setArguments(bundle);		
		
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_place, machineSettingFragment, "MachineSettingFragment");
		fragmentTransaction.commit();
	}

	/**
	 * The server list and this activity as callback target are handed to the fragment before it is
	 * committed.
	 */
	@Override
	public void showDevices(ArrayList<ServerInfo> serverInfoList) {
		
		selectServerFragment = new SelectServerFragment();
		selectServerFragment.setServers(serverInfoList, this);
		currentFragment = selectServerFragment;
		onTitleChanged("", 0);
		
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_place, selectServerFragment, "SelectServerFragment");
		fragmentTransaction.commit();
	}

	/**
	 * The speed-test reports are set on the new result fragment directly, not through arguments.
	 */
	@Override
	public void showSpeedTestResults(List<SpeedTestReport> reportList) {
		
		speedTestResultFragment = new SpeedTestResultFragment();
		speedTestResultFragment.setResults(reportList);
		currentFragment = speedTestResultFragment;
		onTitleChanged("", 0);
		
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_place, speedTestResultFragment, "SpeedTestResultFragment");
		fragmentTransaction.commit();
	}
	
	/**
	 * Shows the firmware upgrade result screen, filled with the given records.
	 */
	@Override
	public void showWifiInfo(List<SpeedTestRecord> recordList) {
		
		firmwareUpgradeResultFragment = new FirmwareUpgradeResultFragment();
		firmwareUpgradeResultFragment.setResults(recordList);
		currentFragment = firmwareUpgradeResultFragment;
		onTitleChanged("", 0);
		
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_place, firmwareUpgradeResultFragment, "FirmwareUpgradeResultFragment");
		fragmentTransaction.commit();		
	}

	/**
	 * Reacts to a network change according to the screen being shown. The setup and installation
	 * screens are listed with empty bodies on purpose: on them a network change is ignored instead
	 * of falling into the final branch, which marks the app disconnected and returns to flow
	 * selection.
	 */
	@Override
	public void onNetworkChanged() {
		Log.d(className, "Current Fragment = " + currentFragment.getTag());
		
		if (currentFragment instanceof NbgInstallationFragment) {
			// The NBG installation screen moves on to the connection screen only once
			// isPlaApp is set. Before that, the change is ignored.
			if (AppState.isPlaApp == true) {
				navigateTo(AppState.FragmentType.CONNECTIONFRAGMENT);
			}
		}
		else if (currentFragment instanceof NbgStartInstallFragment) {
		}
		else if (currentFragment instanceof  ConnectionFragment) {
		}
		else if (currentFragment instanceof  ConnectionCountDownFragment) {
			// On the countdown screen, a network change only clears AppState.lastError and does
			// not navigate.
			AppState.lastError = 0;
		}
		else if (currentFragment instanceof ConnectWiFiFragment) {
			// Once the phone has joined the network from ConnectWiFiFragment, lastError is
			// cleared. With cloud enabled the app goes to the countdown screen; otherwise, remote
			// access or not, it goes to the connection screen.
			if (AppState.isCloudEnabled == true) {
				AppState.lastError = 0;
				navigateTo(AppState.FragmentType.CONNECTIONCOUNTDOWNFRAGMENT);
			}
			else if (AppState.isRemoteAccess == true) {
				AppState.lastError = 0;
				navigateTo(AppState.FragmentType.CONNECTIONFRAGMENT);
			}
			else {
				AppState.lastError = 0;
				navigateTo(AppState.FragmentType.CONNECTIONFRAGMENT);
			}
		}
		else if (currentFragment instanceof RepeaterInstallationFragment) { 
			Log.d(className, "current index = " + AppState.wanType);
		}
		else if (currentFragment instanceof RedirectEasy123Fragment) { 
		}
		else if (currentFragment instanceof WellDoneFragment) { 
		}
		else if (currentFragment instanceof WelcomeBackFragment) { 
		}
		else if (currentFragment instanceof QrCodeScannerFragment) { 
		}
		else if (currentFragment instanceof WifiSelectionFragment) { 
		}
		else if (currentFragment instanceof WanSetupFragment) { 
		}
		else if (currentFragment instanceof RouterSetupDoneFragment) { 
		}
		else if (currentFragment instanceof StartHardwareInstallFragment) { 
		}
		else if (currentFragment instanceof HardwareInstallFragment) { 
		}
		else if (currentFragment instanceof WifiCloneFragment) { 
		}
		else if (currentFragment instanceof LocationAssistantFragment) { 
		}
		else if (currentFragment instanceof ConnectionCheckFragment) { 
		}
		else if (currentFragment instanceof TroubleshootingFragment) { 
		}
		else {
			// Any other screen treats the change as a lost gateway session: isConnected is cleared
			// and the drawer's model label is emptied before returning to flow selection.
			AppState.isConnected = false;
			navigationDrawerModel.setText("");
			
			if (currentFragment instanceof DeviceListFragment) {
				navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
			}
			else if ((currentFragment instanceof FirmwareUpgradeFragment) ||
					(currentFragment instanceof PowerLineApFirmwareUpgradeFragment)) {
				// A firmware upgrade screen returns to flow selection only when no login is
				// running, since GatewayLoginTask holds isFirstRun true until its result is
				// handled.
				if (AppState.isFirstRun == false) {
					navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
				}
			}
			else {
				if (currentFragment != null) {
					Log.d(className, "no network handling on 1- 4");
					navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
				}
			}
		}
	}

	/**
	 * Handles a numeric code from the native layer. It records the code in AppState.pageIndex,
	 * sets the isUpdating and isRouterReady flags, then acts according to AppState.isConnected,
	 * which loginGateway sets. onLoginResult clears isUpdating and isRouterReady after each
	 * successful login.
	 */
	@Override
	public void onValueChanged(int errorCode) {
		FirebaseCrash.log(className + "handleEvent:recieved error code " + Integer.toString(errorCode));
		FirebaseCrash.log(className + "isloggingin=" + AppState.isConnected);
		FirebaseCrash.log(className + "current fragment is " + currentFragment.getTag());
		
		Log.d(className, "handleEvent:recieved error code " + Integer.toString(errorCode));
		Log.d(className, "isloggingin=" + AppState.isConnected);
		Log.d(className, "current fragment is " + currentFragment.getTag());
		
		// Every code is stored, including the ones that cause no navigation below.
		AppState.pageIndex = errorCode;
		
		if ((errorCode == -123) || (errorCode == -118)) {
			AppState.isUpdating = true;
		}
		
		if ((errorCode == -2) || (errorCode == -4) || (errorCode == -5) || (errorCode == -356)) {
			AppState.isRouterReady = true;
		}
		
		// Without a session, -120 disables every row, waits two seconds, then chooses a target.
		// With more than one backStack entry the app returns to flow selection. Otherwise it
		// navigates only when not already on the login, connection or countdown screen: to flow
		// selection if WPS is active, else to login.
		if (!AppState.isConnected) {
			if (errorCode == -120) {
				resetDrawerSelection();
				myHomeNetworkLayout.setClickable(false);
				guestWifiLayout.setClickable(false);
				speedTestLayout.setClickable(false);
				diagnosticLayout.setClickable(false);
				moreFeaturesLayout.setClickable(false);
				firmwareUpgradeLayout.setClickable(false);
				settingLayout.setClickable(false);
				gatewayInfoLayout.setClickable(false);
				
				try {
					// Thread.sleep blocks whichever thread delivered the code for two seconds
					// before navigating.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				Log.d(className, "login fragment is destroyed = " + AppState.isWpsActive);

				if (backStack.size() > 1) {
					navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
				} else {
					if (!(currentFragment instanceof LoginFragment) &&
							!(currentFragment instanceof ConnectionFragment) &&
							!(currentFragment instanceof ConnectionCountDownFragment)) {
						if (AppState.isWpsActive == true) {
							navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
						}
						else {
							navigateTo(AppState.FragmentType.LOGINFRAGMENT);
						}
					}
				}

			} else if (errorCode == -4 || errorCode == -5 || errorCode == -2) {
				// isScheduleOn acts as a one-shot latch: the first -2, -4 or -5 navigates and sets
				// it, and later ones are ignored until onValueSelected clears it for the next
				// login. For example, two -4 codes in a row cause one navigation to flow
				// selection.
				if (AppState.isScheduleOn == false) { 
					Log.d(className, "Handle -4 -5 -2 error code on not login status");
					
					if (!(currentFragment instanceof LoginFragment)) {
						navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
						AppState.isScheduleOn = true;
					}
				}
			} else if (errorCode == -356) {
				navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
			}
		} else {
			// With a session, -120 also disables the rows and waits two seconds. With more than
			// one backStack entry it goes to the device list; otherwise, unless the login screen
			// is shown, it restarts the activity when WPS is active or opens the login screen.
			if (errorCode == -120) {
				Log.d(className,
						"Password change from other device or web gui");

				myHomeNetworkLayout.setClickable(false);
				guestWifiLayout.setClickable(false);
				speedTestLayout.setClickable(false);
				diagnosticLayout.setClickable(false);
				moreFeaturesLayout.setClickable(false);
				firmwareUpgradeLayout.setClickable(false);
				settingLayout.setClickable(false);
				gatewayInfoLayout.setClickable(false);

				resetDrawerSelection();
				
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				Log.d(className, "login fragment is destroyed = "
						+ AppState.isWpsActive);

				if (backStack.size() > 1) {
					navigateTo(AppState.FragmentType.DEVICELISTFRAGMENT);
				} else {
					if (!(currentFragment instanceof LoginFragment)) {
						if (AppState.isWpsActive == true) {
							
							// Restarts the activity from its own intent.
							// overridePendingTransition(0, 0) around finish and startActivity,
							// plus FLAG_ACTIVITY_NO_ANIMATION, suppress the transition animations.
							// The new instance builds its own registry in initApp.
							Intent intent = getIntent();
							overridePendingTransition(0, 0);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							finish();
							overridePendingTransition(0, 0);
							startActivity(intent);
						}
						else {
							navigateTo(AppState.FragmentType.LOGINFRAGMENT);
						}
					}
				}

			} else if (errorCode == -4 || errorCode == -5 || errorCode == -2) {
				// The same one-shot latch as above, with more conditions: no navigation while the
				// activity is paused (isLocked, set in onPause) or while a firmware upgrade or
				// repeater installation screen is shown.
				if (AppState.isScheduleOn == false) {
					Log.d(className, "Handle -4 -5 error code on login status");
					Log.d(className, "current fragment is " + currentFragment.getTag());

					if ((AppState.isLocked == false) &&
						!(currentFragment instanceof FirmwareUpgradeFragment) &&
						!(currentFragment instanceof PowerLineApFirmwareUpgradeFragment) &&
						!(currentFragment instanceof RepeaterInstallationFragment) && 
						(currentFragment != null)) {
						navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
						AppState.isScheduleOn = true;
					}
				}
			} else if ((errorCode == -356) && (AppState.isRebooting == false)) {
				// While logged in, -356 navigates only when isRebooting is false. onLoginResult sets
				// isRebooting to false on every successful login.
				navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
			}
		}
	}	

	/**
	 * Picks the toolbar look by flag. Flag 0 gives a transparent toolbar, 1 the action_bg
	 * drawable, 2 the info_bg color, and 3 clears the toolbar but gives the title the web-address
	 * background. Any other value changes nothing. The change is queued on the UI thread.
	 */
	public void setToolbarBackground(int flag) {
		switch (flag) {
		default:
			break;
		case 0:
			runOnUiThread(new Runnable() {
				public void run() {
					// The literal 00000000 is an octal zero, so the title background becomes color
					// 0, which is fully transparent.
					toolbarTitle.setBackgroundColor(00000000);
					toolbar.setBackgroundResource(0);
				}
			});
			break;
		case 1:
			runOnUiThread(new Runnable() {
				public void run() {
					toolbarTitle.setBackgroundColor(00000000);
					toolbar.setBackgroundResource(R.drawable.action_bg);
				}
			});
			break;
		case 2:
			runOnUiThread(new Runnable() {
				public void run() {
					toolbarTitle.setBackgroundColor(00000000);
					toolbar.setBackgroundColor(getResources().getColor(R.color.info_bg));
				}
			});
			break;
		case 3:
			runOnUiThread(new Runnable() {
				public void run() {
					toolbarTitle.setBackgroundColor(getResources().getColor(R.color.webview_address_bg));
					toolbar.setBackgroundResource(0);
				}
			});
			break;
		}
	}

	/**
	 * Logs in to the gateway at this index of AppState.gatewayProfiles. The password stored for
	 * that profile's serial is looked up first, isScheduleOn is cleared so the next -2, -4 or -5
	 * is handled again, and the task gets this activity and the index, autoboxed to the Integer
	 * that loginGateway casts back.
	 */
	@Override
	public void onValueSelected(int index) {
		
		if ((AppState.gatewayProfiles != null) &&
				(AppState.gatewayProfiles.get(index) != null)) {
			Log.d(className,
					"get gateway password from db with model = "
							+ AppState.lastMessage);

			if (AppState.gatewayProfiles.size() > 0) {
				gatewayPassword = passwordStore
						.getPasswordForSerial(AppState.gatewayProfiles.get(index)
								.getSerial());
			} else {
				gatewayPassword = "1234";
			}

			AppState.isScheduleOn = false;
			new GatewayLoginTask().execute(this, index);
		}
	}

	@Override 
	public void onDurationChanged(int milliSeconds) {
		
	}

	/**
	 * Resets the drawer, then highlights the gateway info row. Call it on the UI thread, so the
	 * queued reset runs before the highlight instead of after it.
	 */
	public void highlightGatewayInfo() {
		resetDrawerSelection();
		gatewayInfoText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
		gatewayInfoLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
		gatewayInfoIcon.setBackgroundResource(R.drawable.drawer_icon_09_selected);
	}
	
	/**
	 * Sets up the activity in a fixed order: the content view before any findViewById, decorView
	 * and window stored in AppState before the first hideSystemUi call, the password store before
	 * any login, then initViews, the connectivity monitor and walkthrough notifier, and finally
	 * initApp, which shows the first screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Log.d(className, "onCreate");

		setContentView(R.layout.activity_main);
		
		AppState.sdkVersion = Build.VERSION.SDK_INT;
		decorView = getWindow().getDecorView();
		window = getWindow();
		AppState.decorView = decorView;
		AppState.window = window;
		AppState.hideSystemUi();
		
		inputMethodManager = (InputMethodManager) getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		passwordStore = new FirmwareProfileStore(this);
		// The stored exit preference becomes AppState.isVisible, which decides in onBackPressed
		// whether the home screens ask before closing. After the dialog is confirmed with
		// "remember" ticked, saveExit(false) is stored, so on the next launch back closes at once.
		DeviceSettings.getInstance(this).loadExit();
		AppState.isVisible = DeviceSettings.getInstance(this).isExit();
		Log.d(className, "exit dialog need to show = " + AppState.isVisible);	
		
		initViews();	
		// The monitor gets this activity as both context and NetworkListener. It starts delivering
		// only after register in onStart.
		connectivityMonitor = new ConnectivityMonitor(this, this);
		walkthroughController = new SocketChangeNotifier(this);
		walkthroughController.addObserver(this);
		initApp();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	Log.d(className, "onDestroy");
    	// Unregisters from native events so a destroyed instance gets no more callbacks. initApp
    	// registered it.
    	JNIEventHandler.getJNIEventHandler().removeListener(this);
    	// A newer activity's registry owns the shared socket now; only the current activity closes it.
    	if (dataManager == ownDataManager) {
    		dataManager.closeConnection();
    	}
    }
	
	/**
	 * The join point is logged before super.onPause. isLocked is set so onValueChanged does not
	 * navigate on -2, -4 or -5 while the activity is in the background.
	 */
	@Override
    protected void onPause() {
    	JoinPoint joinPoint = Factory.makeJP(
				onPauseStaticPart, this, this);
		AspectTracer.getInstance().logExit(joinPoint);
		super.onPause();
		
		Log.d(className, "onPause");
		AppState.isLocked = true;
    }
    
    /**
     * Clears isLocked again so error-driven navigation resumes once the activity is in front.
     */
    @Override
    protected void onResume() {
    	JoinPoint joinPoint = Factory.makeJP(
    			onResumeStaticPart, this, this);
		AspectTracer.getInstance().logExit(joinPoint);
		super.onResume();
		
		Log.d(className, "onResume");
		AppState.isLocked = false;		
    }

    /**
     * The connectivity monitor is registered only between onStart and onStop, so network callbacks
     * arrive only while the activity is visible. isLocked is cleared here too.
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	Log.d(className, "onStart");
    	connectivityMonitor.register();
    	AppState.isLocked = false;
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	Log.d(className, "onStop");
    	connectivityMonitor.unregister();
    }
    
    /**
     * Gives fragments the walkthrough notifier created in onCreate, which has this activity
     * registered as an observer.
     */
    public SocketChangeNotifier getWalkthroughController() {
    	
    	return walkthroughController;
    }
    
    /**
     * Collects available firmware updates in the background and applies the result on the UI
     * thread. SpeedTestRecord fields are reused as a generic row: date holds the model name,
     * server the MAC address or "", time the new version, phase the release date and featureList a
     * version string or "". bandwidthUl is 3 for the gateway row and 6 for each L2 row, and
     * bandwidthDl holds an L2 device's upgrade state.
     */
    class FirmwareCheckTask extends AsyncTask {
		
    	private ArrayList<SpeedTestRecord> firmwareItems = new ArrayList<SpeedTestRecord>();
		ArrayList<L2FWEndDeviceProfile> l2FwDevices = new ArrayList<L2FWEndDeviceProfile>();
		ArrayList<EndDeviceProfile> devices = new ArrayList<EndDeviceProfile>();
		SpeedTestRecord gatewayFirmware;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The lists are emptied before each run.
			devices.clear();
			l2FwDevices.clear();
			firmwareItems.clear();
		}

		@Override
		protected void onPostExecute(Object result) {
			applyFirmwareStatus((Boolean) result);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The cast holds because every caller passes a String[] to execute.
			return checkFirmwareUpdates((String[]) params);
		}
    	
		/**
		 * Always returns null. onPostExecute casts that null to Boolean, and applyFirmwareStatus
		 * never reads the parameter.
		 */
		protected Boolean checkFirmwareUpdates(String... params) {
			Log.d(className, "newer gateway firmware = "
					+ dataManager.getDeviceManager().isNewFirmwareAvailable());
			
			// The device manager reports availability as a string, compared case-insensitively
			// with "true". Only then is a gateway row added.
			if (dataManager.getDeviceManager().isNewFirmwareAvailable().equalsIgnoreCase("true")) {
				gatewayFirmware = new SpeedTestRecord();
				gatewayFirmware.setDate(AppState.lastMessage);
				gatewayFirmware.setServer("");
				gatewayFirmware.setPhase(dataManager.getDeviceManager().getNewFirmwareReleaseDate());
				gatewayFirmware.setTime(dataManager.getDeviceManager().getNewFirmwareVersion());
				gatewayFirmware.setBandwidthUl(3);
				
				// Only for the model string "PLA5236" does featureList get a second
				// current-version string. Every other gateway row, and every L2 row, gets "",
				// which applyFirmwareStatus skips.
				if (AppState.lastMessage.equals("PLA5236")) {
					gatewayFirmware.setFeatureList(dataManager.getDeviceManager().getCurrentFirmwareVersion2());
				}
				else {
					gatewayFirmware.setFeatureList("");
				}
				
				Log.d(className, "newer gateway  firmware update status = "
						+ dataManager.getDeviceManager().getNewFirmwareUpdateStatus());
				firmwareItems.add(gatewayFirmware);
			}
			
			// L2 devices are checked only when the selected gateway is not a power-line AP, and a
			// null list adds no rows.
			if (AppState.selectedIndex != 1) {
				devices = dataManager.getServerManager().getEndDevices();
				l2FwDevices = dataManager.getServerManager().getL2DeviceList2();
				if (l2FwDevices != null) {
					Log.d(className, "newer gateway l2 device fw upgrade item size = "
									+ l2FwDevices.size());

					for (int i = 0; i < l2FwDevices.size(); i++) {
						SpeedTestRecord item = new SpeedTestRecord();
						item.setDate(l2FwDevices.get(i).getModelName());
						item.setServer(l2FwDevices.get(i).getMAC());
						item.setTime(l2FwDevices.get(i).getNewFWVersion());
						item.setPhase(l2FwDevices.get(i).getNewFWReleaseDate());
						item.setBandwidthUl(6);
						item.setBandwidthDl(l2FwDevices.get(i).getFWUpgradeState());
						item.setFeatureList("");
						firmwareItems.add(item);
					}
				}
			}

			return null;
		}
		
		/**
		 * Publishes the rows to AppState.speedTestRecords, marks the firmware row and stores the
		 * notification flag, then settles authState. Any value other than "yes" becomes "no", so
		 * after this method authState is always "yes" or "no", which ends the one-second retry
		 * loop in MYHOMENETWORKFRAGMENT.
		 */
		@SuppressWarnings("deprecation")
		protected void applyFirmwareStatus(Boolean result) {
			AppState.speedTestRecords = firmwareItems;
			
			if (firmwareItems.size() > 0) {
				for (int i = 0; i < firmwareItems.size(); i++) {
					// The loop looks for a row whose new version contains "ABFB.3" and whose
					// featureList is not empty. It reads the single character at index 11 of
					// featureList as a digit, so that string needs at least 12 characters with a
					// digit there, or substring or parseInt throws.
					if (firmwareItems.get(i).getTime().contains("ABFB.3")) {
						if (firmwareItems.get(i).getFeatureList().equals("") != true) {
							// For example, a '2' at index 11 gives 2 < 3, which turns a "none"
							// authState into "yes" and forces the upgrade screen. A '5' leaves it
							// alone, and it then becomes "no" below. The loop stops at the first
							// row that passes.
							if (Integer.parseInt(firmwareItems.get(i).getFeatureList().substring(11, 12)) < 3) {
								if (AppState.authState.equals("none")) {
									AppState.authState = "yes";
								}

								break;
							}
						}
					}
				}

				// Any available update, gateway or L2, gives the firmware row its notified look
				// and stores the flag that resetDrawerSelection reads later.
				firmwareUpgradeIcon.setBackgroundResource(R.drawable.drawer_icon_05_notified);
				firmwareUpgradeText.setTextColor(getResources().getColor(R.color.drawer_text_notification));
				DeviceSettings.getInstance(
						getApplicationContext()).setFwNotification(true);
			}
			else {
				firmwareUpgradeIcon.setBackgroundResource(R.drawable.drawer_icon_05);
				firmwareUpgradeText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
				DeviceSettings.getInstance(
						getApplicationContext()).setFwNotification(false);
			}
			
			if (AppState.authState.equals("yes") == false) {
				AppState.authState = "no";
			}
		}
	}	

	/**
	 * Logs in to the gateway in the background. onPreExecute sets isFirstRun, which makes
	 * onBackPressed, selectFrag and the model row ignore input and keeps onNetworkChanged from
	 * leaving a firmware screen. It also sets authState to "none" so the home screen waits for the
	 * firmware check. onLoginResult clears isFirstRun again.
	 */
	class GatewayLoginTask extends AsyncTask {

		private Activity activity;
		int gatewayIndex = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AppState.isFirstRun = true;
			AppState.authState = "none";
		}

		@Override
		protected void onPostExecute(Object result) {
			onLoginResult((Boolean) result);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loginGateway(params);
		}

		@SuppressWarnings("deprecation")
		protected void onLoginResult(Boolean result) {
			super.onPostExecute(result);
			// isFirstRun is cleared first, so back presses and drawer clicks work again on either
			// outcome.
			AppState.isFirstRun = false;

			// On success, the model label and feature info are updated and the update, ready and
			// reboot flags cleared. The gateway's IP is read from the profile at gatewayIndex, and
			// the password is saved to both the password store and the credentials.
			if (result) {
				navigationDrawerModel.setText(AppState.lastMessage);
				AppState.featureInfo = dataManager.getDeviceManager().getAppFeature();
				AppState.isUpdating = false;
				AppState.isRouterReady = false;
				AppState.isRebooting = false;
				
				AppState.defaultGatewayIp = AppState.gatewayProfiles.get(gatewayIndex).getIP();
				Log.d(className, "Gateway IP = " + AppState.defaultGatewayIp);				
					
				passwordStore.savePassword(gatewayPassword);

				DeviceSettings.getInstance(
						getApplicationContext()).saveCredentials(gatewayPassword,
						AppState.lastMessage);

				DeviceSettings.getInstance(
						getApplicationContext()).saveWelcome(false);

				Log.d(className, "app feature version = "
						+ AppState.featureInfo.getAppVersion());
				Log.d(className, "app feature speed test = "
						+ AppState.featureInfo.getSpeedTest());
				Log.d(className, "app feature guest wifi = "
						+ AppState.featureInfo.getGuestWiFi());
				Log.d(className, "app feature firmware upgrade = "
						+ AppState.featureInfo.getFwUpgrade());
				Log.d(className, "app feature flow info = "
						+ AppState.featureInfo.getFlowInfo());
				Log.d(className, "app feature wifi auto cfg apprive = "
						+ AppState.featureInfo.getWiFiAutoCfgApprove());
				Log.d(className, "app feature new device checked = "
						+ AppState.featureInfo.getNewDeviceChecked());
				Log.d(className, "app feature eazy123 = "
						+ AppState.featureInfo.getEazy123());
				Log.d(className, "app feature guest wifi group = "
						+ AppState.featureInfo.getGuestWiFiGroup());
				Log.d(className, "app feature device network control = "
						+ AppState.featureInfo.getDeviceCtrl());

				//check feature version; "1.0" runs no firmware check, so authState is set to "no" here
				if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("1.0")) {
					// Feature version "1.0" shows the more-features and diagnostic rows and hides
					// the firmware row; no firmware check runs for it.
					moreFeaturesLayout.setVisibility(View.VISIBLE);
					diagnosticLayout.setVisibility(View.VISIBLE);
					firmwareUpgradeLayout.setVisibility(View.GONE);
					AppState.authState = "no";
				} else if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.0")) {
					moreFeaturesLayout.setVisibility(View.GONE);
					guestWifiLayout.setVisibility(View.VISIBLE);
					speedTestLayout.setVisibility(View.VISIBLE);
					diagnosticLayout.setVisibility(View.VISIBLE);
					firmwareUpgradeLayout.setVisibility(View.VISIBLE);
					settingLayout.setVisibility(View.VISIBLE);

					new FirmwareCheckTask().execute(new String[0]);
				}
				else if (AppState.featureInfo.getAppVersion().equals("2.3")) {
					// With "2.3", a power-line AP also hides the info row and relabels it for AP
					// information.
					if (AppState.selectedIndex == 1) {
						myHomeNetworkLayout.setVisibility(View.VISIBLE);
						guestWifiLayout.setVisibility(View.GONE);
						speedTestLayout.setVisibility(View.GONE);
						diagnosticLayout.setVisibility(View.GONE);
						firmwareUpgradeLayout.setVisibility(View.VISIBLE);
						settingLayout.setVisibility(View.VISIBLE);
						gatewayInfoLayout.setVisibility(View.GONE);
						gatewayInfoText.setText(getResources().getString(R.string.toolbar_title_pla_ap_information));
					}
					else {
						myHomeNetworkLayout.setVisibility(View.VISIBLE);
						guestWifiLayout.setVisibility(View.VISIBLE);
						speedTestLayout.setVisibility(View.VISIBLE);
						diagnosticLayout.setVisibility(View.VISIBLE);
						firmwareUpgradeLayout.setVisibility(View.VISIBLE);
						settingLayout.setVisibility(View.VISIBLE);
						gatewayInfoLayout.setVisibility(View.VISIBLE);
						gatewayInfoText.setText(getResources().getString(R.string.toolbar_title_gateway_information));
					}

					new FirmwareCheckTask().execute(new String[0]);
				}
				else {
					if (AppState.selectedIndex == 1) {
						myHomeNetworkLayout.setVisibility(View.VISIBLE);
						guestWifiLayout.setVisibility(View.GONE);
						speedTestLayout.setVisibility(View.GONE);
						diagnosticLayout.setVisibility(View.GONE);
						firmwareUpgradeLayout.setVisibility(View.VISIBLE);
						settingLayout.setVisibility(View.VISIBLE);
						gatewayInfoLayout.setVisibility(View.VISIBLE);
					}
					else {
						myHomeNetworkLayout.setVisibility(View.VISIBLE);
						guestWifiLayout.setVisibility(View.VISIBLE);
						speedTestLayout.setVisibility(View.VISIBLE);
						diagnosticLayout.setVisibility(View.VISIBLE);
						firmwareUpgradeLayout.setVisibility(View.VISIBLE);
						settingLayout.setVisibility(View.VISIBLE);
						gatewayInfoLayout.setVisibility(View.VISIBLE);
					}

					new FirmwareCheckTask().execute(new String[0]);
				}

				// Every row is disabled first. Only the paths below that reach a home screen
				// enable them again, so the password-setting screen and the walkthrough keep the
				// drawer inert.
				myHomeNetworkLayout.setClickable(false);
				guestWifiLayout.setClickable(false);
				speedTestLayout.setClickable(false);
				diagnosticLayout.setClickable(false);
				moreFeaturesLayout.setClickable(false);
				firmwareUpgradeLayout.setClickable(false);
				settingLayout.setClickable(false);
				gatewayInfoLayout.setClickable(false);

				// A password equal to the R.string.gateway_default_password resource forces the
				// password-setting screen before anything else.
				if (gatewayPassword.equals(getResources().getString(R.string.gateway_default_password))) {
					myHomeNetworkLayout.setClickable(false);
					guestWifiLayout.setClickable(false);
					speedTestLayout.setClickable(false);
					diagnosticLayout.setClickable(false);
					moreFeaturesLayout.setClickable(false);
					firmwareUpgradeLayout.setClickable(false);
					settingLayout.setClickable(false);
					gatewayInfoLayout.setClickable(false);
					
					navigateTo(AppState.FragmentType.ADMINPASSWORDFRAGMENT);
				} else {
					// For a power-line AP, the rows are enabled before MYHOMENETWORKFRAGMENT runs.
					// While the firmware check is still pending, that navigation retries every
					// second. With feature version "1.0", authState is already "no", so it
					// proceeds at once.
					if (AppState.selectedIndex == 1) {
						myHomeNetworkLayout.setClickable(true);
						guestWifiLayout.setClickable(true);
						speedTestLayout.setClickable(true);
						diagnosticLayout.setClickable(true);
						moreFeaturesLayout.setClickable(true);
						firmwareUpgradeLayout.setClickable(true);
						settingLayout.setClickable(true);
						gatewayInfoLayout.setClickable(true);

						navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
					}
					else {
						// When isUpgradeNeeded is set, the drawer is unlocked and the home screen
						// opened without the walkthrough, as in navigateTo.
						if (AppState.isUpgradeNeeded == true) {
							walkthroughLayout.setVisibility(View.GONE);
							
							runOnUiThread(new Runnable() {
								public void run() {
									drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
									invalidateOptionsMenu();
								}
							});
							
							myHomeNetworkLayout.setClickable(true);
							guestWifiLayout.setClickable(true);
							speedTestLayout.setClickable(true);
							diagnosticLayout.setClickable(true);
							moreFeaturesLayout.setClickable(true);
							firmwareUpgradeLayout.setClickable(true);
							settingLayout.setClickable(true);
							gatewayInfoLayout.setClickable(true);

							navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
						}
						else {
							// If the network walkthrough is pending, it replaces the current
							// fragment using the activity passed in as the first task parameter,
							// and the rows stay disabled.
							DeviceSettings.getInstance(
									getApplicationContext()).loadMyNetworkWalkthrough();
							
							if (DeviceSettings.getInstance(
									getApplicationContext()).isMyNetworkWalkthrough() == true) {
								fragmentManager.beginTransaction().remove(currentFragment).commit();
								walkthroughLayout.setVisibility(View.VISIBLE);
								walkthroughAdapter = new MyNetworkWalkThroughAdapter(activity, walkthroughPager);
								walkthroughPager.setOnTouchListener(new View.OnTouchListener() {
									
									public boolean onTouch(View v, MotionEvent event) {
										
										return true;
									}
								});
								walkthroughPager.setAdapter(walkthroughAdapter);
								walkthroughIndicator.setVisibility(View.VISIBLE);
								walkthroughIndicator.setViewPager(walkthroughPager);
								walkthroughIndicator.notifyDataSetChanged();
							}
							else {
								walkthroughLayout.setVisibility(View.GONE);
								
								runOnUiThread(new Runnable() {
									public void run() {
										drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
										invalidateOptionsMenu();
									}
								});
								
								myHomeNetworkLayout.setClickable(true);
								guestWifiLayout.setClickable(true);
								speedTestLayout.setClickable(true);
								diagnosticLayout.setClickable(true);
								moreFeaturesLayout.setClickable(true);
								firmwareUpgradeLayout.setClickable(true);
								settingLayout.setClickable(true);
								gatewayInfoLayout.setClickable(true);

								navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
							}
						}
					}
				}
			} else {
				// On a failed login, the drawer is reset, every row disabled and the login screen
				// shown.
				resetDrawerSelection();
				myHomeNetworkLayout.setClickable(false);
				guestWifiLayout.setClickable(false);
				speedTestLayout.setClickable(false);
				diagnosticLayout.setClickable(false);
				moreFeaturesLayout.setClickable(false);
				firmwareUpgradeLayout.setClickable(false);
				settingLayout.setClickable(false);
				gatewayInfoLayout.setClickable(false);
				navigateTo(AppState.FragmentType.LOGINFRAGMENT);
			}
		}

		/**
		 * Runs on the background thread. The first parameter is the activity and the second the
		 * gateway index. The login result is stored in AppState.isConnected, which onValueChanged
		 * reads, and returned for onLoginResult.
		 */
		protected Boolean loginGateway(Object... params) {

			activity = (Activity) params[0];
			gatewayIndex = (Integer) params[1];

			AppState.isConnected = dataManager.getDeviceManager().loginDevice2(gatewayIndex, gatewayPassword);

			if (AppState.isConnected) {
				return true;
			}

			return false;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// The system UI is hidden again whenever the window regains focus, for example after a
		// dialog closes.
		if (hasFocus == true) {
			AppState.hideSystemUi();
		}
	}
	
	/**
	 * Ignored completely while a login is running. Otherwise the back press is passed to the
	 * current screen's own handler. The device list, login and password-setting screens close the
	 * activity, and the two home screens ask first when AppState.isVisible is set. Screens without
	 * a branch, such as flow selection, ignore back, since super.onBackPressed is never called.
	 */
	@Override
	public void onBackPressed() {
		if (AppState.isFirstRun == false) {
			// The static field is read once, so every check below sees the same screen.
			Fragment currentFrag = currentFragment;
			AppState.hideSystemUi();
			
			if (currentFrag instanceof DeviceListFragment) {
				finish();
			}
			else if (currentFrag instanceof BundleSelectionFragment) {
				((BundleSelectionFragment) currentFrag).onBackPressed();
			}
			else if (currentFrag instanceof LoginFragment) {
				finish();
			}
			else if (currentFrag instanceof MyHomeNetworkFragment) {
				
				// With the exit prompt enabled the dialog decides; otherwise back closes the app
				// at once.
				if (AppState.isVisible) {
					showExitDialog();
				} else {
					finish();
				}
			}
			else if (currentFrag instanceof GuestWifiInfoFragment) {
				((GuestWifiInfoFragment) currentFrag).goBack();
			} 
			else if (currentFrag instanceof SpeedTestFragment) {
				((SpeedTestFragment) currentFrag).onBackPressed();
			}
			else if (currentFrag instanceof DiagnosticFragment) {
				((DiagnosticFragment) currentFrag).goHome();
			} 
			else if (currentFrag instanceof MoreFeaturesFragment) {
				((MoreFeaturesFragment) currentFrag).onBackPressed();
			}
			else if (currentFrag instanceof SpeedTestResultFragment) {
				((SpeedTestResultFragment) currentFrag).handleBackPressed();
			}
			else if (currentFrag instanceof SelectServerFragment) {
				((SelectServerFragment) currentFrag).goBack();
			}
			else if (currentFrag instanceof AdminPasswordFragment) {
				finish();
			}
			else if (currentFrag instanceof GatewayInfoFragment) {
				((GatewayInfoFragment) currentFrag).onBackPressed();
			}
			else if (currentFrag instanceof GatewaySettingFragment) {
				((GatewaySettingFragment) currentFrag).onBackPressed();
			} 
			else if (currentFrag instanceof MachineSettingFragment) {
				((MachineSettingFragment) currentFrag).submit();
			} 
			else if (currentFrag instanceof ClientDeviceInfoFragment) {
				((ClientDeviceInfoFragment) currentFrag).handleBackPressed();
			} 
			else if (currentFrag instanceof PureL2DeviceInfoFragment) {
				((PureL2DeviceInfoFragment) currentFrag).goBack();
			} 
			else if (currentFrag instanceof L2DeviceInfoFragment) {
				((L2DeviceInfoFragment) currentFrag).onBackPressed();
			} 
			else if (currentFrag instanceof FirmwareUpgradeFragment) {
				((FirmwareUpgradeFragment) currentFrag).returnToHomeNetwork();
			} 
			else if (currentFrag instanceof FirmwareUpgradeResultFragment) {
				((FirmwareUpgradeResultFragment) currentFrag).onBackPressed();
			} 
			else if (currentFrag instanceof GuestWifiEditingFragment) {
				((GuestWifiEditingFragment) currentFrag).goBack();
			}
			else if (currentFrag instanceof ScheduleCreatingFragment) {
				((ScheduleCreatingFragment) currentFrag).handleBackPressed();
			}
			else if (currentFrag instanceof ScheduleEditingFragment) {
				((ScheduleEditingFragment) currentFrag).saveSchedule();
			}
			else if (currentFrag instanceof SettingsFragment) {
				((SettingsFragment) currentFrag).goBack();
			} 
			else if (currentFrag instanceof ProductTourFragment) {
				((ProductTourFragment) currentFrag).onBackPressed();
			}
			else if (currentFrag instanceof AboutFragment) {
				((AboutFragment) currentFrag).goBack();
			}
			else if (currentFrag instanceof GatewayWifiQrCodeFragment) {
				((GatewayWifiQrCodeFragment) currentFrag).onBackPressed();
			}
			else if (currentFrag instanceof GuestWifiQrCodeFragment) {
				((GuestWifiQrCodeFragment) currentFrag).onBackPressed();
			}
			else if (currentFrag instanceof DeviceNetworkFragment) {
				if (AppState.isVisible) {
					showExitDialog();
				} else {
					finish();
				}
			}
			else if (currentFrag instanceof PowerLineApInfoFragment) {
				((PowerLineApInfoFragment) currentFrag).openHomeNetwork();
			}
			else if (currentFrag instanceof PowerLineApSettingFragment) {
				((PowerLineApSettingFragment) currentFrag).navigateBackToInfo();
			}
			else if (currentFrag instanceof PowerLineApWifiQrCodeFragment) {
				((PowerLineApWifiQrCodeFragment) currentFrag).onBackPressed();
			} 
			else if (currentFrag instanceof PowerLineAPClientDeviceInfoFragment) {
				((PowerLineAPClientDeviceInfoFragment) currentFrag).onBackPressed();
			} 
			else if (currentFrag instanceof PowerLineApL2DeviceInfoFragment) {
				((PowerLineApL2DeviceInfoFragment) currentFrag).goBackToHome();
			}
			else if (currentFrag instanceof PowerLineApSpeedTestFragment) {
				((PowerLineApSpeedTestFragment) currentFrag).onBackPressed();
			}
			else if (currentFrag instanceof PowerLineApFirmwareUpgradeFragment) {
				((PowerLineApFirmwareUpgradeFragment) currentFrag).onBackPressed();
			}
			else if (currentFrag instanceof AddDeviceFragment) {
				((AddDeviceFragment) currentFrag).navigateBack();
			}
			else if (currentFrag instanceof DeviceListSelectionFragment) {
				((DeviceListSelectionFragment) currentFrag).onBackPressed();
			}
			else if (currentFrag instanceof NbgInstallationFragment) {
				((NbgInstallationFragment) currentFrag).onBackPressed();
			}
			else if (currentFrag instanceof Easy123Fragment) {
				((Easy123Fragment) currentFrag).onBackPressed();
			}
			else if (currentFrag instanceof QrCodeScannerFragment) {
				((QrCodeScannerFragment) currentFrag).onBackPressed();
			}
			else if (currentFrag instanceof RouterSetupDoneFragment) {
				((RouterSetupDoneFragment) currentFrag).onBackPressed();
			}
			else if (currentFrag instanceof WifiSelectionFragment) {
				((WifiSelectionFragment) currentFrag).onBackPressed();
			}
		}
	}

	/**
	 * Queued on the UI thread, so fragments and background callers can change the title. Gravity,
	 * layout params and text are applied together.
	 */
	public void setToolbarTitle(final Toolbar.LayoutParams params, final int position, final String title) {
		runOnUiThread(new Runnable() {
			public void run() {
				toolbarTitle.setGravity(position);
				toolbarTitle.setLayoutParams(params);
				toolbarTitle.setText(title);
			}
		});
	}
	
	/**
	 * Builds a new, non-cancelable exit dialog each time, so the user must pick OK or Cancel. Any
	 * exception while building it is printed and no dialog appears.
	 */
	public void showExitDialog() {
		try {
			View checkboxLayout=View.inflate(this, R.layout.exit_application_dialog, null);
			CheckBox checkbox=(CheckBox)checkboxLayout.findViewById(R.id.checkbox);
			
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
					JoinPoint joinPoint = Factory.makeJP(
							exitRememberCheckedStaticPart, this, this, buttonView, Conversions
									.booleanObject(isChecked));
					AspectTracer.getInstance().logCallWithArgs(joinPoint);
					// Only records the checkbox state. It takes effect when OK is pressed, and
					// Cancel sets it back to false.
					rememberChoice = isChecked;
				}
			});
			
			checkbox.setText(getResources().getString(R.string.exit_application_remember));
			exitDialogBuilder = new AlertDialog.Builder(this);
			exitDialogBuilder.setCancelable(false);
			exitDialogBuilder.setView(checkboxLayout);
			exitDialogBuilder.setTitle(R.string.exit_application);
			exitDialogBuilder.setPositiveButton(R.string.alertdialog_ok, new DialogInterface.OnClickListener() {
					
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    
						JoinPoint joinPoint = Factory.makeJP(
								exitConfirmClickStaticPart, this, this, dialog, Conversions
										.intObject(which));
						AspectTracer.getInstance().logCallWithArgs(joinPoint);
				        dialog.dismiss();
				        
				        // Ticking "remember" stores saveExit(false), so on the next launch
				        // AppState.isVisible is false and back closes without asking. Without the
				        // tick, saveExit(true) keeps the prompt.
				        if (rememberChoice == true) {
							preferences.saveExit(false);
						}
						else {
							preferences.saveExit(true);
						}
				        
		                finish();
				    }
				});

			exitDialogBuilder.setNegativeButton(R.string.alertdialog_cancel, new DialogInterface.OnClickListener() {
			    
					@Override
					public void onClick(DialogInterface dialog, int which) {
					
						JoinPoint joinPoint = Factory.makeJP(
								exitCancelClickStaticPart, this, this, dialog, Conversions
										.intObject(which));
						AspectTracer.getInstance().logCallWithArgs(joinPoint);
						// Cancel clears the remembered choice, so navigateTo's guarded cases
						// commit again.
						rememberChoice = false;
				        dialog.dismiss();
				    }
				});
	
			exitDialogBuilder.create(); 
		      
			exitDialogBuilder.show();
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}  
	
	   /**
	    * Builds one AspectJ static part per traced method, from the source file, the class, the
	    * declaring type and the parameter signature. The handlers pass these parts to
	    * Factory.makeJP.
	    */
	   private static void initJoinPoints() {
			Factory factory = new Factory("PhoneMainActivity.java", PhoneMainActivity.class);
	        onPauseStaticPart = factory.makeSJP("method-execution", 
		    		factory.makeMethodSig("4", "onPause", "com.telvetor.oneconnect.PhoneMainActivity", "", "", "", "void"), 593);
	        onResumeStaticPart = factory.makeSJP("method-execution", 
		    		factory.makeMethodSig("4", "onResume", "com.telvetor.oneconnect.PhoneMainActivity", "", "", "", "void"), 600);
	        selectFragStaticPart = factory.makeSJP("method-execution", 
		    		factory.makeMethodSig("1", "selectFrag", "com.telvetor.oneconnect.PhoneMainActivity", "android.view.View", "view", "", "void"), 753);
	        navigationClickStaticPart = factory.makeSJP("method-execution",
	        		factory.makeMethodSig("1", "onClick", "com.telvetor.oneconnect.PhoneMainActivity$3", "android.view.View", "v", "", "void"), 629);
	        modelClickStaticPart = factory.makeSJP("method-execution",
	        		factory.makeMethodSig("1", "onClick", "com.telvetor.oneconnect.PhoneMainActivity$4", "android.view.View", "v", "", "void"), 694);
	        exitRememberCheckedStaticPart = factory.makeSJP("method-execution",
	        		factory.makeMethodSig("1", "onCheckedChanged", "com.telvetor.oneconnect.PhoneMainActivity$28",
	        				"android.widget.CompoundButton:boolean", "buttonView:isChecked", "", "void"), 2518);
	        exitConfirmClickStaticPart = factory.makeSJP("method-execution",
	        		factory.makeMethodSig("1", "onClick", "com.telvetor.oneconnect.PhoneMainActivity$29",
	        				"android.content.DialogInterface:int", "dialog:which", "", "void"), 2533);
	        exitCancelClickStaticPart = factory.makeSJP("method-execution",
	        		factory.makeMethodSig("1", "onClick", "com.telvetor.oneconnect.PhoneMainActivity$30",
	        				"android.content.DialogInterface:int", "dialog:which", "", "void"), 2546);
	    }
	   
	static {
		// Runs when the class loads, before any instance exists, so no handler can reach
		// Factory.makeJP with a null static part.
		initJoinPoints();
	} 

	  /**
	   * Handles drawer row clicks. The clicked view is matched by identity against each row found
	   * by id. Each row resets the drawer, navigates, then highlights itself; the highlight comes
	   * after navigateTo because the home-network case may reset the drawer itself. Clicks are
	   * ignored while a login is running.
	   */
	  public void selectFrag(View view) {
		  JoinPoint joinPoint = Factory.makeJP(selectFragStaticPart, this, this, view); 
		  AspectTracer.getInstance().logExit(joinPoint);
		
		Log.d(className, "select Frag method called !!!!!!!!");

		if (AppState.isFirstRun == false) {
			if (view == findViewById(R.id.my_home_network)) {
				resetDrawerSelection();
				AppState.hideSystemUi();
				view.setBackgroundResource(R.drawable.drawer_selected_bg);
				
				// Both branches open the same home case. Only the row label changes, naming the
				// device network for a power-line AP.
				if (AppState.selectedIndex == 1) {
					myHomeNetworkText.setText(getResources().getString(R.string.toolbar_title_device_network));
					navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
				}
				else {
					myHomeNetworkText.setText(getResources().getString(R.string.toolbar_title_my_home_network));
					navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
				}
				
				myHomeNetworkText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
				myHomeNetworkLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
				myHomeNetworkIcon.setBackgroundResource(R.drawable.drawer_icon_01_selected);
			} else if (view == findViewById(R.id.guest_wifi)) {
				resetDrawerSelection();
				AppState.hideSystemUi();
				view.setBackgroundResource(R.drawable.drawer_selected_bg);
				navigateTo(AppState.FragmentType.GUESTWIFIINFOFRAGMENT);
				guestWifiText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
				guestWifiLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
				guestWifiIcon.setBackgroundResource(R.drawable.drawer_icon_02_selected);
			} else if (view == findViewById(R.id.speed_test)) {
				resetDrawerSelection();
				AppState.hideSystemUi();
				view.setBackgroundResource(R.drawable.drawer_selected_bg);
				navigateTo(AppState.FragmentType.SPEEDTESTFRAGMENT);
				speedTestText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
				speedTestLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
				speedTestIcon.setBackgroundResource(R.drawable.drawer_icon_03_selected);
			} else if (view == findViewById(R.id.diagnostic)) {
				resetDrawerSelection();
				AppState.hideSystemUi();
				view.setBackgroundResource(R.drawable.drawer_selected_bg);
				navigateTo(AppState.FragmentType.DIAGNOSTICFRAGMENT);
				diagnosticText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
				diagnosticLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
				diagnosticIcon.setBackgroundResource(R.drawable.drawer_icon_04_selected);
			} else if (view == findViewById(R.id.more_features)) {
				resetDrawerSelection();
				AppState.hideSystemUi();
				view.setBackgroundResource(R.drawable.drawer_selected_bg);
				navigateTo(AppState.FragmentType.MOREFEATUREFRAGMENT);
				moreFeaturesIcon.setBackgroundResource(R.drawable.drawer_icon_07_selected);
				moreFeaturesText.setTextColor(getResources().getColor( R.color.drawer_text_selected));
			} else if (view == findViewById(R.id.firmware_upgrade)) {
				resetDrawerSelection();
				AppState.hideSystemUi();
				view.setBackgroundResource(R.drawable.drawer_selected_bg);
				navigateTo(AppState.FragmentType.FIRMWAREUPGRADEFRAGMENT);
				firmwareUpgradeText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
				firmwareUpgradeLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
				firmwareUpgradeIcon.setBackgroundResource(R.drawable.drawer_icon_05_selected);
			} else if (view == findViewById(R.id.setting)) {
				resetDrawerSelection();
				AppState.hideSystemUi();
				view.setBackgroundResource(R.drawable.drawer_selected_bg);
				navigateTo(AppState.FragmentType.SETTINGFRAGMENT);
				settingText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
				settingLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
				settingIcon.setBackgroundResource(R.drawable.drawer_icon_08_selected);
			} else if (view == findViewById(R.id.gateway_info)) {
				resetDrawerSelection();
				AppState.hideSystemUi();
				view.setBackgroundResource(R.drawable.drawer_selected_bg);
				
				// The info row opens the AP information screen for a power-line AP, and the
				// gateway information screen otherwise.
				if (AppState.selectedIndex == 1) {
					gatewayInfoText.setText(getResources().getString(R.string.toolbar_title_pla_ap_information));
					navigateTo(AppState.FragmentType.PLAAPINFOFRAGMENT);
				}
				else {
					gatewayInfoText.setText(getResources().getString(R.string.toolbar_title_gateway_information));
					navigateTo(AppState.FragmentType.GATEWAYINFOFRAGMENT);
				}
				
				gatewayInfoText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
				gatewayInfoLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
				gatewayInfoIcon.setBackgroundResource(R.drawable.drawer_icon_09_selected);
			}

			// The drawer closes after any click while no login is running, including a click that
			// matched none of the rows.
			drawerLayout.closeDrawers(); 
		} 
	} 
	
	/**
	 * Navigation calls this with an empty title and color 0 only to restyle the toolbar. The
	 * arguments go to super alone; background, title gravity, left margin and text all come from
	 * the type of currentFragment. Types without a branch leave the toolbar as it was.
	 */
	@Override
	protected void onTitleChanged(CharSequence title, int color) { 
		super.onTitleChanged(title, color); 
		
		Fragment currentFragment2 = currentFragment;
		  
		if (currentFragment2 instanceof DeviceListFragment) {
			setToolbarBackground(0);
			setToolbarTitle(toolbarParams, Gravity.LEFT, "");
		} 
		else if (currentFragment2 instanceof FlowSelectionFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, "");
		}
		else if (currentFragment2 instanceof BundleSelectionFragment) {
			setToolbarBackground(0);
			setToolbarTitle(toolbarParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_bundle_selection));
		}
		else if (currentFragment2 instanceof LoginFragment) {
			setToolbarBackground(0);
			setToolbarTitle(toolbarParams, Gravity.CENTER, "");
		}
		else if (currentFragment2 instanceof MyHomeNetworkFragment) {
			setToolbarBackground(0);
		  
			// AppState.connectionType picks the title's left margin by thresholds: 480 and above
			// gives 150, 420–479 gives 130, 240–419 gives 100, and anything lower gives 0. For
			// example, 440 gives 130.
			if (AppState.connectionType >= 480) {
				toolbarParams.leftMargin = 150;
			}
			else if (AppState.connectionType >= 420) {
				toolbarParams.leftMargin = 130;
			}
			else if (AppState.connectionType >= 240) {
				toolbarParams.leftMargin = 100;
			}
			else {
				toolbarParams.leftMargin = 0;
			}
			
			setToolbarTitle(toolbarParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_my_home_network));
		}
		else if (currentFragment2 instanceof GuestWifiInfoFragment) {
			setToolbarBackground(1);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_guest_wifi));
		}
		else if (currentFragment2 instanceof SpeedTestFragment) {
			setToolbarBackground(1);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_speed_test));
		}
		else if (currentFragment2 instanceof DiagnosticFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_diagnostic));
		}
		else if (currentFragment2 instanceof MoreFeaturesFragment) {
			setToolbarBackground(1);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_more_features));
		}
		else if (currentFragment2 instanceof SpeedTestResultFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 10;
			setToolbarTitle(toolbarParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_speed_test_results));
		}
		else if (currentFragment2 instanceof SelectServerFragment) {
			setToolbarBackground(2);
			toolbarParams.leftMargin = 10;
			setToolbarTitle(toolbarParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_speed_available_server));
		}
		else if (currentFragment2 instanceof AdminPasswordFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_set_login_password));
		}
		else if (currentFragment2 instanceof GatewayInfoFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_gateway_information));
		}
		else if (currentFragment2 instanceof GatewaySettingFragment) {
			setToolbarBackground(2);
			toolbarParams.leftMargin = 10;
			setToolbarTitle(toolbarParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_edit_gateway_information));
		}
		else if (currentFragment2 instanceof MachineSettingFragment) {
			setToolbarBackground(2);
			toolbarParams.leftMargin = 10;
			setToolbarTitle(toolbarParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_edit_device_information));
		}
		else if (currentFragment2 instanceof ClientDeviceInfoFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 10;
			setToolbarTitle(toolbarParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_device_information));
		}
		else if (currentFragment2 instanceof PureL2DeviceInfoFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 10;
			setToolbarTitle(toolbarParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_device_information));
		}
		else if (currentFragment2 instanceof L2DeviceInfoFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 10;
			setToolbarTitle(toolbarParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_device_information));
		}
		else if (currentFragment2 instanceof FirmwareUpgradeFragment) {
			setToolbarBackground(1);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_firmware_upgrade));
		}
		else if (currentFragment2 instanceof GuestWifiEditingFragment) {
			setToolbarBackground(2);
			toolbarParams.leftMargin = 10;
			setToolbarTitle(toolbarParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_edit_guest_wifi));
		}
		else if (currentFragment2 instanceof FirmwareUpgradeResultFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 10;
			setToolbarTitle(toolbarParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_firmware_upgrade_result));
		}  
		else if (currentFragment2 instanceof ScheduleCreatingFragment) {
			setToolbarBackground(2);
			toolbarParams.leftMargin = 10;
			setToolbarTitle(toolbarParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_schedule_setting));
		}  
		else if (currentFragment2 instanceof ClientDeviceInfoFragment) {
			toolbarParams.leftMargin = 10;
			setToolbarTitle(toolbarParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_device_information));
		}  
		else if (currentFragment2 instanceof ScheduleEditingFragment) {
			setToolbarBackground(2);
			toolbarParams.leftMargin = 10;
			setToolbarTitle(toolbarParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_schedule_setting));
		}  
		else if (currentFragment2 instanceof SettingsFragment) {
			setToolbarBackground(1);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_setting));
		} 
		else if (currentFragment2 instanceof ProductTourFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 10;
			setToolbarTitle(toolbarParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_product_tour));
		} 
		else if (currentFragment2 instanceof AboutFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 10;
			setToolbarTitle(toolbarParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_about));
		} 
		else if (currentFragment2 instanceof GatewayWifiQrCodeFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 10;
			setToolbarTitle(toolbarParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_gateway_qrcode));
		} 
		else if (currentFragment2 instanceof GuestWifiQrCodeFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 10;
			setToolbarTitle(toolbarParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_guest_wifi_qrcode));
		} 
		else if (currentFragment2 instanceof DeviceNetworkFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_device_network));
		} 
		else if (currentFragment2 instanceof PowerLineApInfoFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_pla_ap_information));
		} 
		else if (currentFragment2 instanceof PowerLineApSettingFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 10;
			setToolbarTitle(toolbarParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_edit_pla_ap_information));
		} 
		else if (currentFragment2 instanceof PowerLineApWifiQrCodeFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 10;
			setToolbarTitle(toolbarParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_gateway_qrcode));
		} 
		else if (currentFragment2 instanceof PowerLineAPClientDeviceInfoFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 10;
			setToolbarTitle(toolbarParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_device_information));
		} 
		else if (currentFragment2 instanceof PowerLineApL2DeviceInfoFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 10;
			setToolbarTitle(toolbarParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_device_information));
		} 
		else if (currentFragment2 instanceof PowerLineApSpeedTestFragment) {
			setToolbarBackground(1);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_speed_test));
		}
		else if (currentFragment2 instanceof PowerLineApFirmwareUpgradeFragment) {
			setToolbarBackground(1);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_firmware_upgrade));
		}
		else if (currentFragment2 instanceof AddDeviceFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_add_device));
		}
		else if (currentFragment2 instanceof DeviceListSelectionFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_device_list));
		}
		else if (currentFragment2 instanceof Easy123Fragment) {
			setToolbarBackground(3);
			toolbarParams.leftMargin = 0;
			
			if (AppState.gatewayProfiles != null) {
				if (AppState.gatewayProfiles.size() > 0) {
					setToolbarTitle(toolbarParams, Gravity.CENTER, "http://" + AppState.gatewayProfiles.get(0).getIP());
				}
			}
		}
		else if (currentFragment2 instanceof WelcomeBackFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, "");
		}
		else if (currentFragment2 instanceof ConnectWiFiFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, "");
		}
		else if (currentFragment2 instanceof WellDoneFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, "");
		}
		else if (currentFragment2 instanceof NbgStartInstallFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, "");
		}
		else if (currentFragment2 instanceof RepeaterInstallationFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, "");
		}
		else if (currentFragment2 instanceof NbgInstallationFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, "");
		}
		else if (currentFragment2 instanceof ConnectionFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, "");
		}
		else if (currentFragment2 instanceof WanSetupFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, "");
		}
		else if (currentFragment2 instanceof WifiSelectionFragment) {
			setToolbarBackground(0);
			toolbarParams.leftMargin = 0;
			setToolbarTitle(toolbarParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_wifi_selection));
		}
	}
}

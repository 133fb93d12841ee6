/*
 * Hosts every screen of the app as a fragment in one container, R.id.fragment_place, and switches
 * between them through navigateTo, which also records the chosen screen in the static
 * currentFragment that back handling, toolbar styling and the network and gateway-event handlers
 * all read. onCreate binds views and helpers, then initData creates the static ControllerRegistry,
 * registers for JNI events and opens flow selection. Choosing a gateway runs GatewayLoginTask on a
 * worker thread; on success it shapes the side menu from the gateway's feature version and starts
 * FirmwareCheckTask, whose result (or the "1.0" branch) moves AppState.authState from "none" to
 * "yes" or "no". The MYHOMENETWORKFRAGMENT route waits on that value, retrying every second while
 * it is "none" and opening the firmware upgrade screen when it is "yes". Most shared state lives
 * in static AppState fields, so fragments and this activity steer each other through flags rather
 * than return values.
 */
package com.telvetor.oneconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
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
import unnamed.BundleSelectionFragment;
import unnamed.ClientDeviceInfoFragment;
import unnamed.ConnectWiFiFragment;
import unnamed.ConnectionCheckFragment;
import unnamed.ConnectionCountDownFragment;
import unnamed.ConnectionFragment;
import unnamed.ChannelListener;
import unnamed.DeviceListFragment;
import unnamed.DeviceListSelectionFragment;
import unnamed.ControllerRegistry;
import unnamed.DeviceNetworkFragment;
import unnamed.DiagnosticFragment;
import unnamed.Easy123Fragment;
import unnamed.SpeedTestRecord;
import unnamed.FirmwareUpgradeFragment;
import unnamed.FirmwareUpgradeResultDialogFragment;
import unnamed.FirmwareUpgradeResultFragment;
import unnamed.FlowSelectionFragment;
import unnamed.GatewayInfoFragment;
import unnamed.GatewaySettingDialogFragment;
import unnamed.GatewaySettingFragment;
import unnamed.GatewayWifiQrCodeDialogFragment;
import unnamed.GatewayWifiQrCodeFragment;
import unnamed.GuestWifiEditingDialogFragment;
import unnamed.GuestWifiEditingFragment;
import unnamed.GuestWifiInfoFragment;
import unnamed.GuestWifiQrCodeDialogFragment;
import unnamed.GuestWifiQrCodeFragment;
import unnamed.HardwareInstallFragment;
import unnamed.InternetBlockWalkthroughAdapter;
import unnamed.L2DeviceInfoFragment;
import unnamed.LocationAssistantFragment;
import unnamed.LoginFragment;
import unnamed.MachineSettingDialogFragment;
import unnamed.MachineSettingFragment;
import unnamed.MainContentFragment;
import unnamed.MoreFeaturesFragment;
import unnamed.MyHomeNetworkFragment;
import unnamed.MyNetworkWalkThroughAdapter;
import unnamed.NavigationWalkThroughAdapter;
import unnamed.NbgInstallationFragment;
import unnamed.NbgStartInstallFragment;
import unnamed.DurationListener;
import unnamed.ValueSelectListener;
import unnamed.DeviceProfileListener;
import unnamed.PasswordChangeNotifier;
import unnamed.FirmwareProfileStore;
import unnamed.PowerLineAPClientDeviceInfoFragment;
import unnamed.PowerLineApFirmwareUpgradeFragment;
import unnamed.PowerLineApInfoFragment;
import unnamed.PowerLineApL2DeviceInfoFragment;
import unnamed.PowerLineApSettingDialogFragment;
import unnamed.PowerLineApSpeedTestFragment;
import unnamed.PowerLineApWifiQrDialogFragment;
import unnamed.ProductTourFragment;
import unnamed.DeviceSettings;
import unnamed.PureL2DeviceInfoFragment;
import unnamed.QrCodeScannerFragment;
import unnamed.RedirectEasy123Fragment;
import unnamed.RepeaterInstallationFragment;
import unnamed.RouterSetupDoneFragment;
import unnamed.ScheduleCreatingDialogFragment;
import unnamed.ScheduleCreatingFragment;
import unnamed.ScheduleEditingDialogFragment;
import unnamed.ScheduleEditingFragment;
import unnamed.SelectServerDialogFragment;
import unnamed.ServerInfo;
import unnamed.SelectServerFragment;
import unnamed.SettingsFragment;
import unnamed.SocketChangeNotifier;
import unnamed.SpeedTestFragment;
import unnamed.SpeedTestReport;
import unnamed.SpeedTestResultDialogFragment;
import unnamed.SpeedTestResultFragment;
import unnamed.StartHardwareInstallFragment;
import unnamed.TroubleshootingFragment;
import unnamed.ValueChangeListener;
import unnamed.WanHardwareTroubleshootingFragment;
import unnamed.WanInternetTroubleshootingFragment;
import unnamed.WanSetupFragment;
import unnamed.WellDoneFragment;
import unnamed.WelcomeBackFragment;
import unnamed.WifiCloneFragment;
import unnamed.WifiSelectionFragment;
import unnamed.WiFiFeatureWalkthroughAdapter;

/**
 * Fragments and dialogs call back into the activity through the listener interfaces it implements.
 * Most of those callbacks follow one pattern: build a new fragment, store it in currentFragment,
 * call onTitleChanged so the toolbar matches it, then replace the content of R.id.fragment_place.
 * Dialog callbacks show a dialog fragment instead and leave currentFragment alone, so back
 * handling and toolbar styling keep following the screen underneath.
 */
public class MainActivity extends AppCompatActivity implements ValueChangeListener, ValueSelectListener, DeviceProfileListener, ChannelListener, DurationListener, ConnectivityMonitor.NetworkListener {

    /**
     * Created in onCreate and reached statically through getDeviceManager. onValueSelected uses it
     * to look up the stored password for a gateway's serial, and a successful login saves the used
     * password back into it. Each new activity instance replaces it in onCreate.
     */
    private static FirmwareProfileStore deviceManager;
    /**
     * Created in initData. GatewayLoginTask and FirmwareCheckTask reach the gateway's device and
     * server managers through it, from worker threads as well as the main thread. Null until
     * initData runs.
     */
    private static ControllerRegistry gatewayManager;
    /**
     * Keeps the registry this instance created so onDestroy can compare it by identity with the
     * static field.
     */
    private ControllerRegistry ownGatewayManager;
    /**
     * Set by navigateTo and updateDevice before the fragment transaction is committed, and in some
     * paths the transaction is never committed or the fragment is removed again, so it is the
     * screen last chosen rather than a guaranteed attached fragment. It stays null until the first
     * navigation assigns it. onBackPressed, onTitleChanged, onNetworkChanged and onValueChanged
     * all branch on its runtime type.
     */
    public static Fragment currentFragment;
    /**
     * Static so fragments can reach it through getToolbar; assigned in initViews.
     */
    public static Toolbar toolbar;
    public static final String TAG = MainActivity.class
            .getSimpleName();
    private static  boolean isExitDialogShown=false;

    // -- Navigation Drawer Items --
    private LinearLayout    navigationDrawerModelLayout,sideMenu,gatewayInfoLayout,settingLayout,firmwareUpgradeLayout,moreFeaturesLayout,diagnosticLayout,speedTestLayout,guestWifiLayout,myHomeNetworkLayout;

    /**
     * Each drawer entry is a layout, an icon and a label. resetDrawerSelection puts all eight back
     * to their unselected look, and selectFrag or the login paths then highlight one and toggle
     * clickability.
     */
    private ImageView       gatewayInfoImg,settingImg,firmwareUpgradeImg,moreFeaturesImg,diagnosticImg,speedTestImg,
                            guestWifiImg,myHomeNetworkImg,navigationDrawerSelect;

    private TextView        gatewayInfoText,settingText,firmwareUpgradeText,moreFeaturesText,diagnosticText,speedTestText,
                            guestWifiText,myHomeNetworkText,navigationDrawerModel;

    private String[] deviceNameArray = null;
    /**
     * onValueChanged compares its size with 1 to decide whether an incoming -120 leads to the
     * device list or flow selection rather than login.
     */
    private ArrayList<String> deviceNames = new ArrayList<String>();
    /**
     * Written on the main thread by onValueSelected just before GatewayLoginTask starts. It is
     * read on the worker thread for the login call and again on the main thread to compare it with
     * the default-password resource.
     */
    private String gatewayPassword;
    /**
     * Starts false, so every guarded commit in navigateTo goes through until the exit dialog's
     * checkbox is ticked.
     */
    private boolean rememberExitChoice = false;


    /**
     * The DeviceSettings singleton, fetched in initViews; initData's loadCredentials and the exit
     * dialog's saveExit depend on it, so initViews must run first.
     */
    private DeviceSettings                      appSettings         = null;
    /**
     * Content screens go through this android.app FragmentManager, while every dialog fragment is
     * shown with getSupportFragmentManager, so screens and dialogs are tracked by two separate
     * managers and tag spaces.
     */
    private FragmentManager                     fragmentManager     = null;
    /**
     * Shared field; each navigation overwrites it with a freshly begun transaction, so it only
     * ever refers to the most recent one.
     */
    private android.app.FragmentTransaction     fragmentTransaction;
    /**
     * One LayoutParams object is reused for every toolbar title. onTitleChanged changes its
     * leftMargin and hands the same instance to setToolbarTitle, so a branch that does not set
     * leftMargin inherits whatever the previous screen left, e.g. 50 after a device information
     * screen.
     */
    private Toolbar.LayoutParams                toolbarLayoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,Toolbar.LayoutParams.WRAP_CONTENT);
    /**
     * Obtained in onCreate before initData, because initData's first navigation calls
     * resetDrawerSelection, which uses it to hide the soft keyboard.
     */
    private InputMethodManager                  inputMethodManager  = null;
    private AlertDialog.Builder                 exitDialogBuilder;
    /**
     * Created in onCreate with this activity as listener, registered in onStart and unregistered
     * in onStop, so onNetworkChanged only fires between those two calls.
     */
    private ConnectivityMonitor                 connectivityMonitor;
    /**
     * Told about -120 codes in onValueChanged and handed to fragments through
     * getWalkthroughHelper.
     */
    private PasswordChangeNotifier              walkthroughHelper;
    /**
     * Told about -2, -4 and -5 codes in onValueChanged and handed to fragments through
     * getErrorHandler.
     */
    private SocketChangeNotifier                errorHandler;
    /**
     * Copied into AppState.window in onCreate so AppState.hideSystemUi can act on this window.
     */
    private Window                              window;
    private View                                decorView;

    private TextView            toolbarTitle;
    /**
     * Overlay shown above the fragment container while a walkthrough runs; the navigation paths
     * that show a screen normally hide it again.
     */
    private FrameLayout         walkthroughLayout;
    /**
     * Each walkthrough installs an OnTouchListener that returns true, which swallows all touches,
     * so users cannot swipe between pages by hand.
     */
    private ViewPager           walkthroughPager;
    private IconPageIndicator   walkthroughIndicator;

    // -- Walkthrough Adapters --
    private MyNetworkWalkThroughAdapter         walkthroughAdapter;
    /**
     * Built per device tap in updateDevice with the tapped device's profile, position and list.
     */
    private WiFiFeatureWalkthroughAdapter       l2DeviceWalkthroughAdapter;
    private InternetBlockWalkthroughAdapter     deviceInfoWalkthroughAdapter;
    /**
     * Built for the NAVIGATIONDRAWERTUTORIAL route.
     */
    private NavigationWalkThroughAdapter        drawerWalkthroughAdapter;

    // -- Fragments --
    private MainContentFragment                 mainContentFragment;
    /**
     * One field per screen type. Every navigation replaces the field with a brand-new instance, so
     * a field holds the last instance built for that type, which is not necessarily the one on
     * screen.
     */
    private MyHomeNetworkFragment               myHomeNetworkFragment;
    private GuestWifiInfoFragment               guestWifiInfoFragment;
    private SpeedTestFragment                   speedTestFragment;
    private DeviceListFragment                  deviceListFragment;
    private DiagnosticFragment                  diagnosticFragment;
    private MoreFeaturesFragment                moreFeatureFragment;
    private AdminPasswordFragment               adminPasswordFragment;
    private  LoginFragment                      loginFragment;
    private ClientDeviceInfoFragment            clientDeviceInfoFragment;
    private PureL2DeviceInfoFragment            pureL2DeviceInfoFragment;
    private L2DeviceInfoFragment                l2DeviceInfoFragment;
    private GatewayInfoFragment                 gatewayInfoFragment;
    private GatewaySettingFragment              gatewaySettingFragment;
    private FirmwareUpgradeFragment             firmwareUpgradeFragment;
    private SettingsFragment                    settingsFragment;
    private ProductTourFragment                 productTourFragment;
    private AboutFragment                       aboutFragment;
    private GuestWifiQrCodeFragment             guestWifiQrCodeFragment;
    private GatewayWifiQrCodeFragment           gatewayWifiQrCodeFragment;
    private GuestWifiQrCodeDialogFragment       guestWifiQrCodeDialogFragment;
    private GatewaySettingDialogFragment        gatewaySettingDialogFragment;
    private GatewayWifiQrCodeDialogFragment     gatewayWifiQrCodeDialogFragment;
    private GuestWifiEditingDialogFragment      guestWifiEditingDialogFragment;
    private MachineSettingDialogFragment        machineSettingDialogFragment;
    private ScheduleCreatingDialogFragment      scheduleCreatingDialogFragment;
    private ScheduleEditingDialogFragment       scheduleEditingDialogFragment;
    private SpeedTestResultDialogFragment       speedTestResultDialogFragment;
    private SelectServerDialogFragment          selectServerDialogFragment;
    private FirmwareUpgradeResultDialogFragment firmwareUpgradeResultDialogFragment;
    private DeviceNetworkFragment deviceNetworkFragment;
    private PowerLineApInfoFragment plaApInfoFragment;
    private PowerLineApSettingDialogFragment plaApSettingDialogFragment;
    private PowerLineApWifiQrDialogFragment plaApWifiQrCodeDialogFragment;
    private PowerLineAPClientDeviceInfoFragment plaClientDeviceInfoFragment;
    private PowerLineApL2DeviceInfoFragment plaL2DeviceInfoFragment;
    private PowerLineApSpeedTestFragment plaSpeedTestFragment;
    private PowerLineApFirmwareUpgradeFragment plaFirmwareUpgradeFragment;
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
    private StartHardwareInstallFragment plaStartHardwareInstallFragment;
    private HardwareInstallFragment plaHardwareInstallFragment;
    private WifiCloneFragment plaWifiCloneFragment;
    private LocationAssistantFragment plaLocationAssistantFragment;
    private ConnectionCheckFragment plaConnectionCheckFragment;
    private TroubleshootingFragment plaTroubleshootingFragment;
    private FlowSelectionFragment flowSelectionFragment;
    private BundleSelectionFragment bundleSelectionFragment;
    private WifiSelectionFragment wifiSelectionFragment;

    /**
     * Returns null until initViews has assigned the toolbar.
     */
    public static Toolbar getToolbar() {
        return toolbar;
    }


    /**
     * Returns null until onCreate has created the store.
     */
    public static FirmwareProfileStore getDeviceManager() {
        return deviceManager;
    }


    /**
     * Returns null until initData has created the registry; a later activity instance replaces it.
     */
    public static ControllerRegistry getGatewayManager() {
        return gatewayManager;
    }


    /**
     * Binds every view this activity touches and fills the container with mainContentFragment. It
     * must run after setContentView and after mainContentFragment is built, since both
     * findViewById and the replace below depend on them. Every drawer entry starts unclickable;
     * only the login and navigation paths make them clickable again.
     */
    private void initViews() {
        appSettings  = DeviceSettings.getInstance(this);
        fragmentManager = getFragmentManager();
        // This first transaction shows mainContentFragment until initData, a few calls later,
        // replaces it with FlowSelectionFragment.
        fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.fragment_place, mainContentFragment, "FragmentMainContent");
        fragmentTransaction.commit();

         // Stored in the static field so getToolbar and other classes can reach it.
         toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolBarTitle);
        // The built-in title and navigation icon are hidden; titles are shown through toolbarTitle
        // instead, by setToolbarTitle.
        toolbar.setNavigationIcon(null);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sideMenu                        = (LinearLayout) findViewById(R.id.sideMenu);
        navigationDrawerModelLayout     = (LinearLayout) findViewById(R.id.navigation_drawer_model_linearlayout);
        navigationDrawerModel           = (TextView) findViewById(R.id.navigation_drawer_model);
        navigationDrawerSelect          = (ImageView) findViewById(R.id.navigation_drawer_select);

        myHomeNetworkLayout = (LinearLayout) findViewById(R.id.my_home_network);
        // Unclickable until a successful login or navigation path enables it; the same applies to
        // each entry below.
        myHomeNetworkLayout.setClickable(false);
        myHomeNetworkImg    = (ImageView) findViewById(R.id.my_home_network_img);
        myHomeNetworkText   = (TextView) findViewById(R.id.my_home_network_text);

        guestWifiLayout = (LinearLayout) findViewById(R.id.guest_wifi);
        guestWifiLayout.setClickable(false);
        guestWifiImg    = (ImageView) findViewById(R.id.guest_wifi_img);
        guestWifiText   = (TextView) findViewById(R.id.guest_wifi_text);

        speedTestLayout = (LinearLayout) findViewById(R.id.speed_test);
        speedTestLayout.setClickable(false);
        speedTestImg    = (ImageView) findViewById(R.id.speed_test_img);
        speedTestText   = (TextView) findViewById(R.id.speed_test_text);

        diagnosticLayout        = (LinearLayout) findViewById(R.id.diagnostic);
        diagnosticLayout.setClickable(false);
        diagnosticImg           = (ImageView) findViewById(R.id.diagnostic_img);
        diagnosticText          = (TextView) findViewById(R.id.diagnostic_text);

        moreFeaturesLayout      = (LinearLayout) findViewById(R.id.more_features);
        moreFeaturesLayout.setClickable(false);
        moreFeaturesImg         = (ImageView) findViewById(R.id.more_features_img);
        moreFeaturesText        = (TextView) findViewById(R.id.more_features_text);

        firmwareUpgradeLayout   = (LinearLayout) findViewById(R.id.firmware_upgrade);
        firmwareUpgradeLayout.setClickable(false);
        firmwareUpgradeImg      = (ImageView) findViewById(R.id.firmware_upgrade_img);
        firmwareUpgradeText     = (TextView) findViewById(R.id.firmware_upgrade_text);

        settingLayout           = (LinearLayout) findViewById(R.id.setting);
        settingLayout.setClickable(false);
        settingImg              = (ImageView) findViewById(R.id.setting_img);
        settingText             = (TextView) findViewById(R.id.setting_text);

        gatewayInfoLayout       = (LinearLayout) findViewById(R.id.gateway_info);
        gatewayInfoLayout.setClickable(false);
        gatewayInfoImg          = (ImageView) findViewById(R.id.gateway_info_img);
        gatewayInfoText         = (TextView) findViewById(R.id.gateway_info_text);

        // The walkthrough overlay and its pager and indicator are shared by every walkthrough
        // route.
        walkthroughLayout   = (FrameLayout) findViewById(R.id.walktrhoughFramelayout);

        walkthroughPager     = (ViewPager) findViewById(R.id.walkthrough_device_pager);
        walkthroughIndicator = (IconPageIndicator) findViewById(R.id.walkthrough_icon_indicator);


        // The model header opens the device list selection. Taps are ignored while
        // AppState.isFirstRun is true, which GatewayLoginTask holds for the whole login. The
        // ADMINPASSWORDFRAGMENT route also disables the header with setEnabled(false), and the
        // logged-in MYHOMENETWORKFRAGMENT route re-enables it.
        navigationDrawerModelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AppState.isFirstRun){
                    // Only logs every known gateway model name; a null list is skipped and does
                    // not block navigation.
                    if (AppState.gatewayProfiles != null) {
                        for (int i = 0; i < AppState.gatewayProfiles.size(); i++) {
                            Log.d(TAG,"model name = "+AppState.gatewayProfiles.get(i).getModelName());
                        }

                    }
                    navigateTo(AppState.FragmentType.DEVICELISTSELECTIONFRAGMENT);
                }
            }
        });

    }


    /**
     * Loads the stored credentials, creates the static ControllerRegistry and registers for JNI events
     * before showing flow selection.
     */
    private void initData() {
        appSettings.loadCredentials();
        // A new registry is created on every activity creation; ownGatewayManager records it so
        // onDestroy can tell whether a later instance has replaced it.
        gatewayManager  = new ControllerRegistry();
        ownGatewayManager = gatewayManager;
        // Paired with removeListener in onDestroy.
        JNIEventHandler.getJNIEventHandler().addListener(this);
        // The first real screen. The navigation calls resetDrawerSelection, which needs
        // inputMethodManager, assigned in onCreate before this runs.
        navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);

    }



    /**
     * Restores all eight drawer entries to the unselected look, reapplies the firmware
     * notification marker and hides the soft keyboard. The work is wrapped in runOnUiThread, which
     * runs it at once when already on the UI thread. Callers such as selectFrag and
     * highlightGatewayInfo can therefore highlight an entry right after calling this without the
     * reset undoing it. From another thread the reset is queued instead.
     */
    private void resetDrawerSelection(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myHomeNetworkImg.setBackgroundResource(R.drawable.drawer_icon_01);
                myHomeNetworkText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
                myHomeNetworkLayout.setBackgroundResource(0);

                guestWifiImg.setBackgroundResource(R.drawable.drawer_icon_02);
                guestWifiText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
                guestWifiLayout.setBackgroundResource(0);

                speedTestImg.setBackgroundResource(R.drawable.drawer_icon_03);
                speedTestText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
                speedTestLayout.setBackgroundResource(0);

                diagnosticImg.setBackgroundResource(R.drawable.drawer_icon_04);
                diagnosticText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
                diagnosticLayout.setBackgroundResource(0);

                moreFeaturesImg.setBackgroundResource(R.drawable.drawer_icon_07);
                moreFeaturesText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
                moreFeaturesLayout.setBackgroundResource(0);

                firmwareUpgradeImg.setBackgroundResource(R.drawable.drawer_icon_05);
                firmwareUpgradeText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
                firmwareUpgradeLayout.setBackgroundResource(0);

                settingImg.setBackgroundResource(R.drawable.drawer_icon_08);
                settingText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
                settingLayout.setBackgroundResource(0);

                gatewayInfoImg.setBackgroundResource(R.drawable.info_device_router);
                gatewayInfoText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
                gatewayInfoLayout.setBackgroundResource(0);



                // The notification flag is reloaded on every reset because FirmwareCheckTask
                // writes it through setFwNotification after each check.
                DeviceSettings.getInstance(getApplicationContext()).loadFwNotification();

                boolean isfwNotify = DeviceSettings.getInstance(getApplicationContext()).isFwNotification();

                // The marked icon appears only when no update is running, the flag is set and
                // guest mode is off. Example: isUpdating false, flag true, isGuestEnabled false
                // gives drawer_icon_05_notified with the notification color; any other combination
                // gives the plain icon and the unselected color.
                if(AppState.isUpdating){
                    firmwareUpgradeImg.setBackgroundResource(R.drawable.drawer_icon_05);
                    firmwareUpgradeText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
                }else {
                    if(isfwNotify){
                        if(AppState.isGuestEnabled) {
                            firmwareUpgradeImg.setBackgroundResource(R.drawable.drawer_icon_05);
                            firmwareUpgradeText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
                        }else {
                            firmwareUpgradeImg.setBackgroundResource(R.drawable.drawer_icon_05_notified);
                            firmwareUpgradeText.setTextColor(getResources().getColor(R.color.drawer_text_notification));
                        }
                    } else {
                        firmwareUpgradeImg.setBackgroundResource(R.drawable.drawer_icon_05);
                        firmwareUpgradeText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
                    }
                }

                // Uses the toolbar's window token so the keyboard is hidden no matter which view
                // holds focus.
                inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
            }
        });
    }


    /**
     * Opens ScheduleCreatingDialogFragment for one device. The profile, its position, its type and
     * the whole list travel in the arguments Bundle as serializables and ints. currentFragment is
     * not changed, so back presses and the toolbar still follow the screen underneath.
     */
    @Override
    public void addDevice(int deviceType,EndDeviceProfile deviceProfile, int devicePosition, ArrayList<EndDeviceProfile> deviceProfiles) {
        scheduleCreatingDialogFragment = new ScheduleCreatingDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(DeviceSettings.deviceProfileKey, deviceProfile);
        args.putInt(DeviceSettings.devicePositionKey, devicePosition);
        args.putInt(DeviceSettings.deviceTypeKey,deviceType);
        args.putSerializable(DeviceSettings.deviceListKey, deviceProfiles);
        scheduleCreatingDialogFragment.setArguments(args);
        fragmentTransaction = fragmentManager.beginTransaction();
        scheduleCreatingDialogFragment.show(getSupportFragmentManager(), "ScheduleCreatingDialogFragment");
    }


    /**
     * Same as addDevice, but it also passes the existing ParentalControlProfile and opens
     * ScheduleEditingDialogFragment.
     */
    @Override
    public void addDeviceWithParentalControl(int deviceType,EndDeviceProfile deviceProfile, int devicePosition, ArrayList<EndDeviceProfile> deviceProfiles, ParentalControlProfile scheduleProfile) {

        scheduleEditingDialogFragment = new ScheduleEditingDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(DeviceSettings.deviceProfileKey,deviceProfile);
        args.putInt(DeviceSettings.devicePositionKey, devicePosition);
        args.putInt(DeviceSettings.deviceTypeKey,deviceType);
        args.putSerializable(DeviceSettings.deviceListKey,deviceProfiles);
        args.putSerializable(DeviceSettings.scheduleProfileKey,scheduleProfile);
        scheduleEditingDialogFragment.setArguments(args);
        fragmentTransaction = fragmentManager.beginTransaction();
        scheduleEditingDialogFragment.show(getSupportFragmentManager(), "ScheduleEditingDialogFragment");
    }

    /**
     * The central router. It first queues AppState.hideSystemUi on the UI thread, then handles the
     * requested type. Content routes build a new fragment, store it in currentFragment before
     * calling onTitleChanged (which reads that field), and replace R.id.fragment_place under a
     * tag. Dialog routes only show a dialog. Commit style differs per route: commit throws if the
     * activity's state is already saved, commitAllowingStateLoss does not. Several routes also
     * skip the commit while rememberExitChoice is set or the activity is finishing. Unknown types
     * reach default and do nothing.
     */
    @Override
    public void navigateTo(AppState.FragmentType fragmentId) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppState.hideSystemUi();
            }
        });
        switch (fragmentId) {

            // The home route first waits for authState. "none" means the firmware check after
            // login has not finished; "yes" forces the firmware upgrade screen; any other value
            // opens the home screen for the current variant.
            case MYHOMENETWORKFRAGMENT:
                Log.d(TAG,"needEnforceFWUpgrade= "+AppState.authState);

                // Polls by re-posting itself. new Handler() binds to the calling thread's Looper,
                // so this route must be called from a thread that has one, such as the main
                // thread. Example: login succeeds at t=0 and FirmwareCheckTask finishes at t=2.5
                // s; the route sees "none" at 0, 1 and 2 s and acts at about 3 s.
                if(AppState.authState.equals("none")){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
                        }
                    },1000);

                }else {

                    // Forced upgrade: the firmware screen is opened and its drawer entry
                    // highlighted after resetDrawerSelection, so the highlight is not overwritten.
                    // Every entry is made visible and clickable, and the model name is shown in
                    // the header.
                    if(AppState.authState.equals("yes")){
                            resetDrawerSelection();
                            AppState.hideSystemUi();
                            // navigateTo itself picks the PowerLineAp upgrade fragment when
                            // selectedIndex is 1.
                            navigateTo(AppState.FragmentType.FIRMWAREUPGRADEFRAGMENT);
                            firmwareUpgradeText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
                            firmwareUpgradeLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
                            firmwareUpgradeImg.setBackgroundResource(R.drawable.drawer_icon_05_selected);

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
                        // With selectedIndex 1, the more features, guest Wi-Fi and diagnostic
                        // entries are hidden and two entries are relabelled for the device
                        // network; otherwise guest Wi-Fi and diagnostic are shown with the
                        // home-network labels.
                        if(AppState.selectedIndex == 1){
                            moreFeaturesLayout.setVisibility(View.GONE);
                            guestWifiLayout.setVisibility(View.GONE);
                            diagnosticLayout.setVisibility(View.GONE);

                            myHomeNetworkText.setText(getResources().getString(R.string.toolbar_title_device_network));
                            gatewayInfoText.setText(getResources().getString(R.string.toolbar_title_pla_ap_information));
                        }else {
                            guestWifiLayout.setVisibility(View.VISIBLE);
                            diagnosticLayout.setVisibility(View.VISIBLE);

                            myHomeNetworkText.setText(getResources().getString(R.string.toolbar_title_my_home_network));
                            gatewayInfoText.setText(getResources().getString(R.string.toolbar_title_gateway_information));
                        }
                    } else {
                        Log.d(TAG,"model name = "+AppState.lastMessage);
                        Log.d(TAG,"model type = "+AppState.selectedIndex);
                        Log.d(TAG,"bundle complete = "+AppState.isUpgradeNeeded);

                        // The normal home path shows the side menu and re-enables the model header
                        // that the admin password route disabled.
                        sideMenu.setVisibility(View.VISIBLE);
                        navigationDrawerModelLayout.setEnabled(true);

                        // selectedIndex 1 opens DeviceNetworkFragment, with only speed test,
                        // firmware upgrade, settings and information entries visible.
                        if(AppState.selectedIndex == 1){
                            walkthroughLayout.setVisibility(View.GONE);
                            resetDrawerSelection();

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
                            myHomeNetworkImg.setBackgroundResource(R.drawable.drawer_icon_01_selected);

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
                            Log.d(TAG,"Model Name = "+AppState.lastMessage);
                            navigationDrawerModel.setText(AppState.lastMessage);
                             Bundle args = new Bundle();
                            // The screen receives the model name from AppState.lastMessage under
                            // deviceNameKey.
                            args.putString(DeviceSettings.deviceNameKey, AppState.lastMessage);
                            deviceNetworkFragment.setArguments(args);
                            currentFragment = deviceNetworkFragment;
                            onTitleChanged("",0);
                            fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.fragment_place, currentFragment, "DeviceNetworkFragment");
                            // While the exit dialog's checkbox is ticked (Cancel resets it),
                            // rememberExitChoice is true and this transaction is built but never committed.
                            // currentFragment has already been switched, so it can name a fragment
                            // that is not on screen. The isFinishing check keeps commits out of an
                            // activity that is closing.
                            if (!rememberExitChoice) {
                                if (isFinishing() == false) {
                                    fragmentTransaction.commitAllowingStateLoss();
                                }
                            }
                        }else {
                            // Outside selectedIndex 1 every entry except more features is shown;
                            // more features keeps whatever visibility the login path gave it.
                            myHomeNetworkLayout.setVisibility(View.VISIBLE);
                            guestWifiLayout.setVisibility(View.VISIBLE);
                            speedTestLayout.setVisibility(View.VISIBLE);
                            diagnosticLayout.setVisibility(View.VISIBLE);
                            firmwareUpgradeLayout.setVisibility(View.VISIBLE);
                            settingLayout.setVisibility(View.VISIBLE);
                            gatewayInfoLayout.setVisibility(View.VISIBLE);

                            // When isUpgradeNeeded is true the my-network walkthrough is never
                            // shown; the home screen opens directly.
                            if(AppState.isUpgradeNeeded){
                                walkthroughLayout.setVisibility(View.GONE);
                                resetDrawerSelection();

                                myHomeNetworkLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
                                myHomeNetworkText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
                                myHomeNetworkText.setText(getResources().getString(R.string.toolbar_title_my_home_network));
                                myHomeNetworkImg.setBackgroundResource(R.drawable.drawer_icon_01_selected);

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
                                Log.d(TAG,"Model Nmae = "+AppState.lastMessage);
                                Log.d(TAG,"Current Fragment = "+currentFragment.getTag());
                                navigationDrawerModel.setText(AppState.lastMessage);
                                Bundle args = new Bundle();
                                args.putString(DeviceSettings.deviceNameKey, AppState.lastMessage);
                                myHomeNetworkFragment.setArguments(args);
                                currentFragment = myHomeNetworkFragment;
                                onTitleChanged("",0);
                                fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.replace(R.id.fragment_place, currentFragment, "MyHomeNetworkFragment");
                                if (!rememberExitChoice) {
                                    if(isFinishing()== false){

                                        // isSpeedTestDone is set by onDestroy and cleared by a
                                        // successful login and by the DEVICELISTFRAGMENT route, so
                                        // while it is true this route finishes the activity
                                        // instead of committing.
                                        if(AppState.isSpeedTestDone==true){
                                            Log.d(TAG,"got you activity is destroyed !!!!");
                                            finish();
                                        } else {
                                            fragmentTransaction.commitAllowingStateLoss();
                                        }

                                    }
                                }
                            }  else {
                                // The walkthrough flag is reloaded from DeviceSettings before each
                                // check. When set, the current screen is removed and the pager
                                // shows MyNetworkWalkThroughAdapter pages over the empty
                                // container, while currentFragment keeps pointing at the removed
                                // fragment.
                                appSettings.loadMyNetworkWalkthrough();
                                if(appSettings.isMyNetworkWalkthrough()){
                                    fragmentManager.beginTransaction().remove(currentFragment).commit();
                                    walkthroughLayout.setVisibility(View.VISIBLE);

                                    walkthroughAdapter = new MyNetworkWalkThroughAdapter(MainActivity.this, walkthroughPager);
                                    walkthroughPager.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            return true;
                                        }
                                    });
                                    walkthroughPager.setAdapter(walkthroughAdapter);
                                    walkthroughIndicator.setVisibility(View.VISIBLE);
                                    walkthroughIndicator.setViewPager(walkthroughPager);
                                    walkthroughIndicator.notifyDataSetChanged();
                                } else {
                                    // Without the walkthrough this does the same as the
                                    // isUpgradeNeeded branch above.
                                    walkthroughLayout.setVisibility(View.GONE);
                                    resetDrawerSelection();

                                    myHomeNetworkLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
                                    myHomeNetworkText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
                                    myHomeNetworkText.setText(getResources().getString(R.string.toolbar_title_my_home_network));
                                    myHomeNetworkImg.setBackgroundResource(R.drawable.drawer_icon_01_selected);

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
                                    Log.d(TAG,"Model Nmae = "+AppState.lastMessage);
                                    Log.d(TAG,"Current Fragment = "+currentFragment.getTag());
                                    navigationDrawerModel.setText(AppState.lastMessage);
                                    Bundle args = new Bundle();
                                    args.putString(DeviceSettings.deviceNameKey, AppState.lastMessage);
                                    myHomeNetworkFragment.setArguments(args);
                                    currentFragment = myHomeNetworkFragment;
                                    onTitleChanged("",0);
                                    fragmentTransaction = fragmentManager.beginTransaction();
                                    fragmentTransaction.replace(R.id.fragment_place, currentFragment, "MyHomeNetworkFragment");
                                    if (!rememberExitChoice) {
                                        if(isFinishing()== false){

                                            if(AppState.isSpeedTestDone==true){
                                                Log.d(TAG,"got you activity is destroyed !!!!");
                                                finish();
                                            } else {
                                                fragmentTransaction.commitAllowingStateLoss();
                                            }

                                        }
                                    }

                                }
                        }



                        }
                    }

                }



                break;

            // Hides the side menu, then opens the login screen. The commit is skipped while
            // rememberExitChoice is set or the activity is finishing.
            case LOGINFRAGMENT:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sideMenu.setVisibility(View.GONE);
                    }
                });
                loginFragment = new LoginFragment();
                currentFragment = loginFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, currentFragment, "LoginFragment");
                if (!rememberExitChoice) {
                    if(isFinishing()== false){
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }
                break;

            // Shows the side menu but disables the model header and clears the selection, so no
            // device switch starts from the password screen. It uses plain commit, guarded only by
            // isFinishing, so unlike LOGINFRAGMENT it ignores rememberExitChoice.
            case ADMINPASSWORDFRAGMENT:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sideMenu.setVisibility(View.VISIBLE);
                    }
                });
                navigationDrawerModelLayout.setEnabled(false);
                resetDrawerSelection();
                adminPasswordFragment = new AdminPasswordFragment();
                currentFragment = adminPasswordFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, currentFragment, "AdminPasswordFragment");
                if(isFinishing()== false){
                    fragmentTransaction.commit();
                }
                break;

            // Flow selection is also the fallback for lost connections. It hides the walkthrough
            // overlay and the side menu and clears the drawer highlight before replacing the
            // screen, so the next login starts from a neutral drawer.
            case FLOWSELECTIONFRAGMENT:
                walkthroughLayout.setVisibility(View.GONE);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sideMenu.setVisibility(View.GONE);
                    }
                });
                resetDrawerSelection();
                flowSelectionFragment = new FlowSelectionFragment();
                currentFragment = flowSelectionFragment;
                onTitleChanged("",0);


                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, flowSelectionFragment, "FlowSelectionFragment");
                if (!rememberExitChoice) {
                    if(isFinishing()== false){
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }

                break;
            // Same preparation as flow selection, committed with plain commit and no guards.
            case BUNDLESELECTIONFRAGMENT:
                walkthroughLayout.setVisibility(View.GONE);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sideMenu.setVisibility(View.GONE);
                    }
                });
                resetDrawerSelection();
                bundleSelectionFragment = new BundleSelectionFragment();
                currentFragment = bundleSelectionFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, bundleSelectionFragment, "BundleSelectionFragment");
                fragmentTransaction.commit();
                break;

            // Hides the drawer, then clears isSpeedTestDone so later home routes commit again
            // instead of finishing the activity.
            case DEVICELISTFRAGMENT:
                walkthroughLayout.setVisibility(View.GONE);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sideMenu.setVisibility(View.GONE);
                    }
                });
                resetDrawerSelection();
                deviceListFragment = new DeviceListFragment();
                currentFragment = deviceListFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place,deviceListFragment,"DeviceListFragment");
                AppState.isSpeedTestDone=false;
                if (isFinishing() == false){
                        if(AppState.isSpeedTestDone==true){
                            Log.d(TAG,"got you activity is destroyed !!!!");
                            finish();
                        } else {
                            fragmentTransaction.commitAllowingStateLoss();
                        }
                }

                break;
            // The plain routes below only build the screen, restyle the toolbar and commit with
            // plain commit.
            case GUESTWIFIINFOFRAGMENT:
                guestWifiInfoFragment = new GuestWifiInfoFragment();
                currentFragment = guestWifiInfoFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place,guestWifiInfoFragment,"GuestWifiInfoFragment");
                fragmentTransaction.commit();
                break;
            // selectedIndex 1 picks the PowerLineAp speed test screen; the two screens use
            // different tags.
            case SPEEDTESTFRAGMENT:
                if(AppState.selectedIndex == 1){
                    plaSpeedTestFragment  = new PowerLineApSpeedTestFragment();
                    currentFragment = plaSpeedTestFragment;
                    onTitleChanged("",0);
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_place,plaSpeedTestFragment,"PowerLineAPSpeedTestFragment");
                    fragmentTransaction.commit();
                } else {
                    speedTestFragment = new SpeedTestFragment();
                    currentFragment = speedTestFragment;
                    onTitleChanged("",0);
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_place,speedTestFragment,"SpeedTestFragment");
                    fragmentTransaction.commit();
                }

                break;
            case GATEWAYINFOFRAGMENT:
                gatewayInfoFragment = new GatewayInfoFragment();
                currentFragment = gatewayInfoFragment;
                onTitleChanged("",0);
                // Gateway information and settings screens receive the model name under
                // deviceNameKey.
                Bundle args = new Bundle();
                args.putString(DeviceSettings.deviceNameKey, AppState.lastMessage);
                gatewayInfoFragment.setArguments(args);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place,gatewayInfoFragment,"GatewayInfoFragment");
                fragmentTransaction.commit();
                break;
            case GATEWAYSETTINGFRAGMENT:
                gatewaySettingFragment = new GatewaySettingFragment();
                currentFragment = gatewaySettingFragment;
                onTitleChanged("",0);
                Bundle args2 = new Bundle();
                args2.putString(DeviceSettings.deviceNameKey, AppState.lastMessage);
                gatewaySettingFragment.setArguments(args2);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place,gatewaySettingFragment,"GatewaySettingFragment");
                fragmentTransaction.commit();
                break;
            case DIAGNOSTICFRAGMENT:
                diagnosticFragment = new DiagnosticFragment();
                currentFragment = diagnosticFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place,diagnosticFragment,"DiagnosticFragment");
                fragmentTransaction.commit();
                break;

            case MOREFEATUREFRAGMENT:
                moreFeatureFragment = new MoreFeaturesFragment();
                currentFragment = moreFeatureFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place,moreFeatureFragment,"MoreFeatureFragment");
                fragmentTransaction.commit();
                break;

            // selectedIndex 1 picks the PowerLineAp upgrade screen, as the forced-upgrade path
            // relies on.
            case FIRMWAREUPGRADEFRAGMENT:
                if(AppState.selectedIndex == 1){
                    plaFirmwareUpgradeFragment = new PowerLineApFirmwareUpgradeFragment();
                    currentFragment = plaFirmwareUpgradeFragment;
                    onTitleChanged("",0);
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_place,plaFirmwareUpgradeFragment,"PowerLineAPFirmwareUpgradeFragment");
                    fragmentTransaction.commit();
                } else {
                    firmwareUpgradeFragment = new FirmwareUpgradeFragment();
                    currentFragment = firmwareUpgradeFragment;
                    onTitleChanged("",0);
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_place,firmwareUpgradeFragment,"FirmwareUpgradeFragment");
                    fragmentTransaction.commit();
                }
                break;

            // The dialog routes below show through the support manager and leave currentFragment
            // unchanged, so back presses and the toolbar still follow the screen behind the
            // dialog.
            case GUESTWIFIEDITINGFRAGMENT:
                guestWifiEditingDialogFragment = new GuestWifiEditingDialogFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                guestWifiEditingDialogFragment.show(getSupportFragmentManager(), "GuestWifiEditingDialogFragment");
                break;

            case SETTINGFRAGMENT:
                settingsFragment = new SettingsFragment();
                currentFragment = settingsFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place,settingsFragment,"SettingsFragment");
                fragmentTransaction.commit();
                break;

            case PRODUCTTOURFRAGMENT:
                productTourFragment = new ProductTourFragment();
                currentFragment = productTourFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place,productTourFragment,"ProductTourFragment");
                fragmentTransaction.commit();
                break;

            case ABOUTFRAGMENT:
                aboutFragment = new AboutFragment();
                currentFragment = aboutFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place,aboutFragment,"AboutFragment");
                fragmentTransaction.commit();
                break;

            case GUESTWIFIQRCODEFRAGMENT:
                guestWifiQrCodeFragment = new GuestWifiQrCodeFragment();
                currentFragment = guestWifiQrCodeFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place,guestWifiQrCodeFragment,"GuestWifiQRCodeFragment");
                fragmentTransaction.commit();
                break;

            case GUESTWIFIQRCODEDIALOGFRAGMENT:
                guestWifiQrCodeDialogFragment = new GuestWifiQrCodeDialogFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                guestWifiQrCodeDialogFragment.show(getSupportFragmentManager(),"GuestWifiQRCodeDialogFragment");
                break;

            case GATEWAYSETTINGDIALOGFRAGMENT:
                gatewaySettingDialogFragment = new GatewaySettingDialogFragment();
                // This dialog receives the model name under deviceNameKey.
                Bundle gatewaySettingArgs = new Bundle();
                gatewaySettingArgs.putString(DeviceSettings.deviceNameKey, AppState.lastMessage);
                gatewaySettingDialogFragment.setArguments(gatewaySettingArgs);
                fragmentTransaction = fragmentManager.beginTransaction();
                gatewaySettingDialogFragment.show(getSupportFragmentManager(),"GatewaySettingDialogFragment");
                break;

            case GATEWAYWIFIQRCODEDIALOGFRAGMENT:
                gatewayWifiQrCodeDialogFragment = new GatewayWifiQrCodeDialogFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                gatewayWifiQrCodeDialogFragment.show(getSupportFragmentManager(),"GatewayWifiQRCodeDialogFragment");
                break;

            case GATEWAYWIFIQRCODEFRAGMENT:
                gatewayWifiQrCodeFragment = new GatewayWifiQrCodeFragment();
                currentFragment = gatewayWifiQrCodeFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place,gatewayWifiQrCodeFragment,"GatewayWifiQRCodeFragment");
                fragmentTransaction.commit();
                break;

            // The arguments are attached before the commit; onTitleChanged only checks the
            // fragment type, so its place among these steps does not matter.
            case PLAAPINFOFRAGMENT:
                plaApInfoFragment = new PowerLineApInfoFragment();
                currentFragment = plaApInfoFragment;
                Bundle plaAPargs = new Bundle();
                plaAPargs.putString(DeviceSettings.deviceNameKey, AppState.lastMessage);
                plaApInfoFragment.setArguments(plaAPargs);
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place,plaApInfoFragment,"PowerLineAPInfoFragment");
                fragmentTransaction.commit();
                break;
            case PLAAPSETTINGDILAOGFRAGMENT:
                plaApSettingDialogFragment = new PowerLineApSettingDialogFragment();
                Bundle plaApSettingArgs = new Bundle();
                plaApSettingArgs.putString(DeviceSettings.deviceNameKey, AppState.lastMessage);
                plaApSettingDialogFragment.setArguments(plaApSettingArgs);
                fragmentTransaction = fragmentManager.beginTransaction();
                plaApSettingDialogFragment.show(getSupportFragmentManager(),"PowerLineAPSettingDialogFragment");
                break;

            case PLAAPWIFIQRCODEDIALOGFRAGMENT:
                plaApWifiQrCodeDialogFragment = new PowerLineApWifiQrDialogFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                plaApWifiQrCodeDialogFragment.show(getSupportFragmentManager(),"PowerLineAPWifiQRCodeDialogFragment");
                break;

            // Opened here without arguments; updateDevice's L2 path opens the same screen with
            // addDeviceStackKey and device data.
            case ADDDEVICEFRAGMENT:
                addDeviceFragment = new AddDeviceFragment();
                currentFragment = addDeviceFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_place,addDeviceFragment,"AddDeviceFragment");
                    fragmentTransaction.commit();
                break;

            // Reached from the model header's click listener in initViews.
            case DEVICELISTSELECTIONFRAGMENT:
                deviceListSelectionFragment = new DeviceListSelectionFragment();
                currentFragment = deviceListSelectionFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place,deviceListSelectionFragment,"DeviceListSelectionFragment");
                fragmentTransaction.commit();
                break;

            // Hides the walkthrough overlay; onTitleChanged then titles the toolbar with the first
            // gateway's IP address.
            case EASY123FRAGMENT:
                walkthroughLayout.setVisibility(View.GONE);
                easy123Fragment = new Easy123Fragment();
                currentFragment = easy123Fragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, easy123Fragment, "Easy123Fragment");
                fragmentTransaction.commit();
                break;
            case WELLDONEFRAGMENT:
                wellDoneFragment = new WellDoneFragment();
                currentFragment = wellDoneFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, wellDoneFragment, "WellDoneFragment");
                fragmentTransaction.commit();
                break;
            case NBGSTARTINSTALLFRAGMENT:
                nbgStartInstallFragment = new NbgStartInstallFragment();
                currentFragment         = nbgStartInstallFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, nbgStartInstallFragment, "NBGStartInstallFragment");
                fragmentTransaction.commit();
                break;
            // These setup routes use commitAllowingStateLoss, so they do not throw when called
            // after the activity has saved its state.
            case NBGINSTALLATIONFRAGMENT:
                nbgInstallationFragment = new NbgInstallationFragment();
                currentFragment         = nbgInstallationFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, nbgInstallationFragment, "NBGInstallationFragment");
                fragmentTransaction.commitAllowingStateLoss();
                break;
            case REPEATERINSTALLATIONFRAGMENT:
                repeaterInstallationFragment = new RepeaterInstallationFragment();
                currentFragment              = repeaterInstallationFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, repeaterInstallationFragment, "RepeaterInstallationFragment");
                fragmentTransaction.commitAllowingStateLoss();
                break;
            case CONNECTWIFIFRAGMENT:
                connectWiFiFragment = new ConnectWiFiFragment();
                currentFragment     = connectWiFiFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, connectWiFiFragment, "ConnectWiFiFragment");
                fragmentTransaction.commit();
                break;
            case WELCOMEBACKFRAGMENT:
                welcomeBackFragment = new WelcomeBackFragment();
                currentFragment     = welcomeBackFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, welcomeBackFragment, "WelcomeBackFragment");
                fragmentTransaction.commit();
                break;
            case REDIRECTEASY123FRAGMENT:
                redirectEasy123Fragment = new RedirectEasy123Fragment();
                currentFragment         = redirectEasy123Fragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, redirectEasy123Fragment, "RedirectEasy123Fragment");
                fragmentTransaction.commit();
                break;
            // Target of onNetworkChanged for NbgInstallationFragment and ConnectWiFiFragment;
            // committed with state loss allowed.
            case CONNECTIONFRAGMENT:
                connectionFragment = new ConnectionFragment();
                currentFragment    = connectionFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, connectionFragment, "ConnectionFragment");
                fragmentTransaction.commitAllowingStateLoss();
                break;

            case QRCODESCANNERFRAGMENT:
                qrCodeScannerFragment = new QrCodeScannerFragment();
                currentFragment       = qrCodeScannerFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, qrCodeScannerFragment, "QrCodeScannerFragment");
                fragmentTransaction.commit();
                break;

            case WANSETUPFRAGMENT:
                wanSetupFragment = new WanSetupFragment();
                currentFragment  = wanSetupFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place,wanSetupFragment,"WanSetupFragment");
                fragmentTransaction.commitAllowingStateLoss();

                break;

            case WANHARDWARETROUBLESHOOTINGFRAGMENT:
                wanHardwareTroubleshootingFragment = new WanHardwareTroubleshootingFragment();
                currentFragment                    = wanHardwareTroubleshootingFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, wanHardwareTroubleshootingFragment, "WanHardwareTroubleshootingFragment");
                fragmentTransaction.commit();
                break;

            case WANINTERNETTROUBLESHOOTINGFRAGMENT:
                wanInternetTroubleshootingFragment = new WanInternetTroubleshootingFragment();
                currentFragment                    = wanInternetTroubleshootingFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, wanInternetTroubleshootingFragment, "WanInternetTroubleshootingFragment");
                fragmentTransaction.commitAllowingStateLoss();
                break;

            case ROUTERSETUPDONEFRAGMENT:
                routerSetupDoneFragment = new RouterSetupDoneFragment();
                currentFragment         = routerSetupDoneFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, routerSetupDoneFragment, "RouterSetupDoneFragment");
                fragmentTransaction.commitAllowingStateLoss();
                break;

            // Target of onNetworkChanged from ConnectWiFiFragment when isCloudEnabled is true;
            // this one uses plain commit.
            case CONNECTIONCOUNTDOWNFRAGMENT:
                connectionCountDownFragment = new ConnectionCountDownFragment();
                currentFragment             = connectionCountDownFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, connectionCountDownFragment, "ConnectionCountDownFragment");
                fragmentTransaction.commit();
                break;

            // The hardware install, Wi-Fi clone, location assistant, connection check and
            // troubleshooting routes below are listed in onNetworkChanged among the screens that
            // ignore network changes.
            case PLASTARTHARDWAREINSTALLFRAGMENT:
                plaStartHardwareInstallFragment = new StartHardwareInstallFragment();
                currentFragment                 = plaStartHardwareInstallFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, plaStartHardwareInstallFragment, "PLAStartHardwareInstallFragment");
                fragmentTransaction.commit();
                break;

            case PLAHARDWAREINSTALLFRAGMENT:
                plaHardwareInstallFragment = new HardwareInstallFragment();
                currentFragment            = plaHardwareInstallFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, plaHardwareInstallFragment, "PLAHardwareInstallFragment");
                fragmentTransaction.commit();
                break;

            case PLAWIFICLONEFRAGMENT:
                plaWifiCloneFragment = new WifiCloneFragment();
                currentFragment      = plaWifiCloneFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, plaWifiCloneFragment, "PLAWifiCloneFragment");
                fragmentTransaction.commit();
                break;

            case PLALOCATIONASSISTANTFRAGMENT:
                plaLocationAssistantFragment = new LocationAssistantFragment();
                currentFragment              = plaLocationAssistantFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, plaLocationAssistantFragment, "PLALocationAssistantFragment");
                fragmentTransaction.commit();
                break;

            case PLACONNECTIONCHECKFRAGMENT:
                plaConnectionCheckFragment = new ConnectionCheckFragment();
                currentFragment            = plaConnectionCheckFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, plaConnectionCheckFragment, "PLAConnectionCheckFragment");
                fragmentTransaction.commit();
                break;

            case PLATROUBLESHOOTINGFRAGMENT:
                plaTroubleshootingFragment = new TroubleshootingFragment();
                currentFragment            = plaTroubleshootingFragment;
                onTitleChanged("",0);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, plaTroubleshootingFragment, "PLATroubleshootingFragment");
                fragmentTransaction.commit();
                break;
            // The fragment being removed is kept in AppState.currentFragment. No replacement fragment
            // is added, so currentFragment still points at the removed fragment while the tutorial
            // pager is shown.
            case NAVIGATIONDRAWERTUTORIAL:
                Log.d(TAG,"current fragment = "+currentFragment.getTag());
                AppState.currentFragment = currentFragment;
                // The removal uses plain commit, unlike the replace routes above.
                fragmentManager.beginTransaction().remove(currentFragment).commit();
                walkthroughLayout.setVisibility(View.VISIBLE);

                // The adapter receives the pager so it can move between pages itself, since touch
                // paging is blocked below.
                drawerWalkthroughAdapter = new NavigationWalkThroughAdapter(MainActivity.this, walkthroughPager);
                walkthroughPager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                walkthroughPager.setAdapter(drawerWalkthroughAdapter);
                walkthroughIndicator.setVisibility(View.VISIBLE);
                walkthroughIndicator.setViewPager(walkthroughPager);
                walkthroughIndicator.notifyDataSetChanged();
                break;
            // WifiSelectionFragment is also in onNetworkChanged's ignore list, and onBackPressed
            // forwards back presses to it.
            case WIFISELECTIONFRAGMENT:
                wifiSelectionFragment   = new WifiSelectionFragment();
                currentFragment         = wifiSelectionFragment;
                onTitleChanged("",0);
                fragmentTransaction     = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, wifiSelectionFragment, "WiFiSelectionFragment");
                fragmentTransaction.commit();
                break;
            default:
                break;
        }
    }




    /**
     * Only logs; lost or changed connectivity is handled in onNetworkChanged.
     */
    @Override
    public void onConnected(NetworkInfo networkInfo) {
        Log.d(TAG, "Network is Available");
    }


    /**
     * Posts to the UI thread so fragments and background callbacks can call it. The LayoutParams
     * object is applied when the Runnable runs, so a change to the shared toolbarLayoutParams made
     * before that moment also takes effect.
     */
    public void setToolbarTitle(final Toolbar.LayoutParams layoutParams, final int gravity, final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toolbarTitle.setGravity(gravity);
                toolbarTitle.setLayoutParams(layoutParams);
                toolbarTitle.setText(title);
            }
        });
    }


    @Override
    public void updateDevice(EndDeviceProfile deviceProfile, int devicePosition, ArrayList<EndDeviceProfile> deviceProfiles) {

        // Opens the detail screen for a tapped device, chosen by its capability type. Only
        // "Client", "L2Device" and "Pure_L2" are handled; any other type does nothing.
        // getCapabilityType must not return null.
        if (deviceProfile.getCapabilityType().equals("Client")) {
            // With selectedIndex 1 the PowerLineAp client screen opens at once, without any
            // walkthrough check.
            if(AppState.selectedIndex == 1) {
                plaClientDeviceInfoFragment = new PowerLineAPClientDeviceInfoFragment();
                currentFragment = plaClientDeviceInfoFragment;
                onTitleChanged("",0);
                Bundle args = new Bundle();
                args.putSerializable(DeviceSettings.deviceProfileKey, deviceProfile);
                args.putInt(DeviceSettings.devicePositionKey, devicePosition);
                args.putSerializable(DeviceSettings.deviceListKey, deviceProfiles);
                plaClientDeviceInfoFragment.setArguments(args);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, plaClientDeviceInfoFragment, "PowerLineAPClientDeviceInfoFragment");
                fragmentTransaction.commit();
            } else {
            // While isLoginRequired is set, the internet-block walkthrough flag is reloaded and
            // checked first. If set, the toolbar is cleared, the current screen removed, and the
            // walkthrough adapter receives the same profile, position and list the client screen
            // would receive.
            if (AppState.isLoginRequired) {
                DeviceSettings.getInstance(this).loadInternetBlockWalkthrough();
                Log.d(TAG, "my internet block walkthrough status = " + DeviceSettings.getInstance(this).isInternetBlockWalkthrough());
                if (DeviceSettings.getInstance(this).isInternetBlockWalkthrough()) {
                    setToolbarTitle(toolbarLayoutParams, Gravity.LEFT, "");
                    toolbar.setNavigationIcon(null);
                    fragmentManager.beginTransaction().remove(currentFragment).commit();
                    walkthroughLayout.setVisibility(View.VISIBLE);

                    deviceInfoWalkthroughAdapter = new InternetBlockWalkthroughAdapter(MainActivity.this, walkthroughPager, deviceProfile, devicePosition, deviceProfiles);
                    walkthroughPager.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                    walkthroughPager.setAdapter(deviceInfoWalkthroughAdapter);
                    // Both the pager and its indicator are reset to page 0 so the walkthrough
                    // starts at its first page even if the shared pager was last left on another
                    // page.
                    walkthroughPager.setCurrentItem(0);

                    walkthroughIndicator.setVisibility(View.VISIBLE);
                    walkthroughIndicator.setViewPager(walkthroughPager);
                    walkthroughIndicator.setCurrentItem(0);
                    walkthroughIndicator.notifyDataSetChanged();
                } else {
                    // Clears isLoginRequired so later taps in this session skip the walkthrough
                    // check and open the client screen directly.
                    AppState.isLoginRequired = false;
                    walkthroughLayout.setVisibility(View.GONE);
                    clientDeviceInfoFragment = new ClientDeviceInfoFragment();
                    currentFragment = clientDeviceInfoFragment;
                    onTitleChanged("",0);
                    Bundle args = new Bundle();
                    args.putSerializable(DeviceSettings.deviceProfileKey, deviceProfile);
                    args.putInt(DeviceSettings.devicePositionKey, devicePosition);
                    args.putSerializable(DeviceSettings.deviceListKey, deviceProfiles);
                    clientDeviceInfoFragment.setArguments(args);
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_place, clientDeviceInfoFragment, "ClientDeviceInfoFragment");
                    fragmentTransaction.commit();
                }
            } else {
                // Without isLoginRequired the client information screen opens directly with the
                // device data as arguments.
                walkthroughLayout.setVisibility(View.GONE);
                clientDeviceInfoFragment = new ClientDeviceInfoFragment();
                currentFragment = clientDeviceInfoFragment;
                onTitleChanged("",0);
                Bundle args = new Bundle();
                args.putSerializable(DeviceSettings.deviceProfileKey, deviceProfile);
                args.putInt(DeviceSettings.devicePositionKey, devicePosition);
                args.putSerializable(DeviceSettings.deviceListKey, deviceProfiles);
                clientDeviceInfoFragment.setArguments(args);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, clientDeviceInfoFragment, "ClientDeviceInfoFragment");
                fragmentTransaction.commit();
            }
        }
        } else if (deviceProfile.getCapabilityType().equals("L2Device")) {
            // With selectedIndex 1 the PowerLineAp L2 screen opens directly, after hiding any
            // walkthrough overlay.
            if(AppState.selectedIndex == 1){
                walkthroughLayout.setVisibility(View.GONE);
                plaL2DeviceInfoFragment  = new PowerLineApL2DeviceInfoFragment();
                currentFragment = plaL2DeviceInfoFragment;
                onTitleChanged("",0);
                Bundle args = new Bundle();
                args.putSerializable(DeviceSettings.deviceProfileKey, deviceProfile);
                args.putInt(DeviceSettings.devicePositionKey, devicePosition);
                args.putSerializable(DeviceSettings.deviceListKey, deviceProfiles);
                plaL2DeviceInfoFragment.setArguments(args);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_place, plaL2DeviceInfoFragment , "PowerLineAPL2DeviceInfoFragment");
                fragmentTransaction.commit();
            } else{
                // When wifiChannel is 2, L2 devices open AddDeviceFragment instead, with wifiChannel
                // passed under addDeviceStackKey.
                if (AppState.wifiChannel == 2) {
                    addDeviceFragment = new AddDeviceFragment();
                    Bundle argss = new Bundle();
                    argss.putInt(DeviceSettings.addDeviceStackKey, AppState.wifiChannel);
                    argss.putSerializable(DeviceSettings.deviceProfileKey, deviceProfile);
                    argss.putInt(DeviceSettings.devicePositionKey, devicePosition);
                    argss.putSerializable(DeviceSettings.deviceListKey, deviceProfiles);
                    addDeviceFragment.setArguments(argss);
                    currentFragment = addDeviceFragment;
                    onTitleChanged("",0);
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_place, addDeviceFragment, "AddDeviceFragment");
                    fragmentTransaction.commit();
                } else{
                    // With isGuestWifiOn set, the auto-config walkthrough flag decides between a
                    // walkthrough and the L2 screen. This walkthrough hides the page indicator,
                    // unlike the others.
                    if (AppState.isGuestWifiOn) {

                        DeviceSettings.getInstance(this).loadAutoConfigWalkthrough();
                        Log.d(TAG, "my wifi features walkthrough status = " + DeviceSettings.getInstance(this).isAutoConfigWalkthrough());
                        if (DeviceSettings.getInstance(this).isAutoConfigWalkthrough()) {
                            setToolbarTitle(toolbarLayoutParams, Gravity.LEFT, "");
                            toolbar.setNavigationIcon(null);
                            fragmentManager.beginTransaction().remove(currentFragment).commit();
                            walkthroughLayout.setVisibility(View.VISIBLE);

                            l2DeviceWalkthroughAdapter = new WiFiFeatureWalkthroughAdapter(MainActivity.this, walkthroughPager, deviceProfile, devicePosition, deviceProfiles);
                            walkthroughPager.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return true;
                                }
                            });
                            walkthroughPager.setAdapter(l2DeviceWalkthroughAdapter);
                            walkthroughIndicator.setVisibility(View.GONE);
                        } else {
                            // Sets maxClients to 1 and clears isGuestWifiOn before opening the L2
                            // screen. Example: first tap with guest Wi-Fi on and no walkthrough
                            // gives maxClients 1; the next L2 tap then takes the else branch below
                            // and sets maxClients 0.
                            AppState.maxClients = 1;
                            AppState.isGuestWifiOn = false;
                            walkthroughLayout.setVisibility(View.GONE);
                            l2DeviceInfoFragment = new L2DeviceInfoFragment();
                            currentFragment = l2DeviceInfoFragment;
                            onTitleChanged("",0);
                            Bundle args = new Bundle();
                            args.putSerializable(DeviceSettings.deviceProfileKey, deviceProfile);
                            args.putInt(DeviceSettings.devicePositionKey, devicePosition);
                            args.putSerializable(DeviceSettings.deviceListKey, deviceProfiles);
                            l2DeviceInfoFragment.setArguments(args);
                            fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.fragment_place, l2DeviceInfoFragment, "L2DeviceInfoFragment");
                            fragmentTransaction.commit();
                        }
                    } else {
                        AppState.maxClients = 0;
                        walkthroughLayout.setVisibility(View.GONE);
                        l2DeviceInfoFragment = new L2DeviceInfoFragment();
                        currentFragment = l2DeviceInfoFragment;
                        onTitleChanged("",0);
                        Bundle args = new Bundle();
                        args.putSerializable(DeviceSettings.deviceProfileKey, deviceProfile);
                        args.putInt(DeviceSettings.devicePositionKey, devicePosition);
                        args.putSerializable(DeviceSettings.deviceListKey, deviceProfiles);
                        l2DeviceInfoFragment.setArguments(args);
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_place, l2DeviceInfoFragment, "L2DeviceInfoFragment");
                        fragmentTransaction.commit();
                    }
                }
            }
        } else if (deviceProfile.getCapabilityType().equals("Pure_L2")) {
            // Pure_L2 devices always open PureL2DeviceInfoFragment, whatever the variant or
            // walkthrough flags.
            pureL2DeviceInfoFragment = new PureL2DeviceInfoFragment();
            currentFragment = pureL2DeviceInfoFragment;
            onTitleChanged("",0);
            Bundle args = new Bundle();
            args.putSerializable(DeviceSettings.deviceProfileKey, deviceProfile);
            args.putInt(DeviceSettings.devicePositionKey, devicePosition);
            args.putSerializable(DeviceSettings.deviceListKey, deviceProfiles);
            pureL2DeviceInfoFragment.setArguments(args);
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_place, pureL2DeviceInfoFragment, "PureL2DeviceInfoFragment");
            fragmentTransaction.commit();
        }
    }


    /**
     * The dialog receives the server list plus this activity as its callback target, then is shown
     * through the support manager.
     */
    @Override
    public void showDevices(ArrayList<ServerInfo> serverProfiles) {
        selectServerDialogFragment = new SelectServerDialogFragment();
        selectServerDialogFragment.setServers(serverProfiles, this);
        fragmentTransaction =   fragmentManager.beginTransaction();
        selectServerDialogFragment.show(getSupportFragmentManager(),"SelectServerDialogFragment");
    }


    /**
     * The dialog receives the report list before it is shown.
     */
    @Override
    public void showSpeedTestResults(List<SpeedTestReport> speedTestReports) {
        speedTestResultDialogFragment = new SpeedTestResultDialogFragment();
        speedTestResultDialogFragment.setReports(speedTestReports);
        fragmentTransaction = fragmentManager.beginTransaction();
        speedTestResultDialogFragment.show(getSupportFragmentManager(), "SpeedTestResultDialogFragment");
    }

    // -- For handling network availability status --
    @Override
    public void onNetworkChanged() {

        // Reacts to network changes based on the type of the current screen. The order of the
        // instanceof checks matters: the install, connection and setup screens either redirect or
        // ignore the change. Every other screen is treated as having lost the gateway: isConnected
        // is cleared, the header label emptied and flow selection opened.
        Log.d(TAG, "Current Fragment = " + currentFragment.getTag());

        // NbgInstallationFragment moves on to the connection screen only when AppState.isPlaApp is
        // true; otherwise nothing happens.
        if (currentFragment instanceof NbgInstallationFragment) {
            if (AppState.isPlaApp) {
                navigateTo(AppState.FragmentType.CONNECTIONFRAGMENT);
            }
        } else if (currentFragment instanceof NbgStartInstallFragment || currentFragment instanceof ConnectionFragment) {
            // do nothing when network change
        } else if (currentFragment instanceof ConnectionCountDownFragment) {
            // On the countdown screen only lastError is reset; the screen stays.
            AppState.lastError = 0;
        } else if (currentFragment instanceof ConnectWiFiFragment) {

            Log.d(TAG, "incorrect SSID connection = " + AppState.isCloudEnabled);
            Log.d(TAG, "incorrect Bundle SSID  connection = " + AppState.isRemoteAccess);

            // ConnectWiFiFragment goes to the countdown when isCloudEnabled is true; otherwise
            // lastError is reset to 0 and the connection screen opens, which both remaining
            // branches do the same way.
            if (AppState.isCloudEnabled) {
                navigateTo(AppState.FragmentType.CONNECTIONCOUNTDOWNFRAGMENT);
            } else if (AppState.isRemoteAccess) {
                AppState.lastError = 0;
                navigateTo(AppState.FragmentType.CONNECTIONFRAGMENT);
            } else {
                AppState.lastError = 0;
                navigateTo(AppState.FragmentType.CONNECTIONFRAGMENT);
            }
        } else if (currentFragment instanceof RepeaterInstallationFragment) {
            // RepeaterInstallationFragment only logs AppState.wanType.
            Log.d(TAG, "current index = " + AppState.wanType);
        } else if (currentFragment instanceof RedirectEasy123Fragment ||
                currentFragment instanceof WellDoneFragment ||
                currentFragment instanceof WelcomeBackFragment ||
                currentFragment instanceof QrCodeScannerFragment ||
                currentFragment instanceof WifiSelectionFragment ||
                currentFragment instanceof WanSetupFragment ||
                currentFragment instanceof RouterSetupDoneFragment ||
                currentFragment instanceof StartHardwareInstallFragment ||
                currentFragment instanceof HardwareInstallFragment ||
                currentFragment instanceof WifiCloneFragment ||
                currentFragment instanceof LocationAssistantFragment ||
                currentFragment instanceof ConnectionCheckFragment ||
                currentFragment instanceof TroubleshootingFragment) {
            // do nothing for these fragments when network change
        } else {
            // Fallback. Every sub-branch ends in flow selection except two: a firmware upgrade
            // screen while isFirstRun is true, and a null currentFragment. In both of those only
            // the flag and the label are cleared.
            AppState.isConnected = false;
            navigationDrawerModel.setText("");
            if (currentFragment instanceof DeviceListFragment) {
                navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);

            } else if (currentFragment != null) {
                if (currentFragment instanceof FirmwareUpgradeFragment ||
                        currentFragment instanceof PowerLineApFirmwareUpgradeFragment) {
                    if (!AppState.isFirstRun)
                        navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
                } else if (currentFragment instanceof DiagnosticFragment) {
                    navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
                } else {
                    Log.d(TAG, "no network handling on 1- 4");
                    navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
                }
            }
        }


    }


    /**
     * value is an index into AppState.gatewayProfiles, so it must be in range whenever the list is
     * non-empty. The password stored for that gateway's serial is used; an empty list falls back
     * to a fixed literal. The activity and the index are then handed to GatewayLoginTask.
     */
    @Override
    public void onValueSelected(int value) {
        if (AppState.gatewayProfiles.size() > 0) {
            gatewayPassword = deviceManager.getPasswordForSerial(AppState.gatewayProfiles.get(value).getSerial());
        } else {
            gatewayPassword = "1234";
        }
        // The raw AsyncTask takes Object varargs, so the activity and the boxed index arrive in
        // doInBackground as params[0] and params[1].
        new GatewayLoginTask().execute(MainActivity.this,value);
    }

    /**
     * Logs in to the chosen gateway on a worker thread, then on the main thread shapes the drawer
     * and picks the first screen. While it runs, isFirstRun blocks back presses, drawer taps and
     * the model header, and authState "none" makes the home route wait.
     */
    class GatewayLoginTask extends AsyncTask {

        /**
         * The activity passed in params[0], later used to build the my-network walkthrough
         * adapter.
         */
        private Activity context;
        /**
         * The gateway index passed in params[1]; onPostExecute reads the profile at this index for
         * the gateway IP.
         */
        int deviceIndex = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the worker starts so onBackPressed, selectFrag and the header listener
            // ignore input from the first moment.
            AppState.isFirstRun = true;
            // Resets the firmware gate so the home route polls until FirmwareCheckTask or the
            // "1.0" branch gives it a final value.
            AppState.authState = "none";
        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            context = (Activity) params[0];
            deviceIndex = (int) params[1];
            // Runs on the worker thread. The result is stored in AppState.isConnected, which
            // onValueChanged later reads to choose its logged-in or logged-out handling.
            AppState.isConnected = gatewayManager.getDeviceManager().loginDevice2(deviceIndex, gatewayPassword);
            return AppState.isConnected ? true : false;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Cleared before the routing below so the screens it opens accept input.
            AppState.isFirstRun = false;
            if ((Boolean) o) {
                Log.d(TAG, "onDeviceSelect login successuflly");

                // Fresh per-session flags; clearing isSpeedTestDone lets the home route commit
                // instead of finishing.
                AppState.isSpeedTestDone = false;
                AppState.isRouterReady = false;
                AppState.isRebooting = false;
                AppState.defaultGatewayIp = AppState.gatewayProfiles.get(deviceIndex).getIP();
                Log.d(TAG, "Gateway IP = " + AppState.defaultGatewayIp);

                navigationDrawerModel.setVisibility(View.VISIBLE);
                navigationDrawerModel.setText(AppState.lastMessage);
                // The feature info returned by the device manager; getAppVersion decides the
                // drawer layout below.
                AppState.featureInfo = gatewayManager.getDeviceManager().getAppFeature();
                AppState.isUpdating = false;
                // The password is stored only after a successful login: in the FirmwareProfileStore, and
                // together with the model name through DeviceSettings.saveCredentials.
                // saveWelcome(false) is written at the same time.
                deviceManager.savePassword(gatewayPassword);
                DeviceSettings.getInstance(MainActivity.this.getApplicationContext()).saveCredentials(gatewayPassword, AppState.lastMessage);
                DeviceSettings.getInstance(MainActivity.this.getApplicationContext()).saveWelcome(false);
                Log.d(TAG, "app feature version = " + AppState.featureInfo.getAppVersion());
                Log.d(TAG, "app feature speed test = " + AppState.featureInfo.getSpeedTest());
                Log.d(TAG, "app feature guest wifi = " + AppState.featureInfo.getGuestWiFi());
                Log.d(TAG, "app feature firmware upgrade = " + AppState.featureInfo.getFwUpgrade());
                Log.d(TAG, "app feature flow info = " + AppState.featureInfo.getFlowInfo());
                Log.d(TAG, "app feature new device checked = " + AppState.featureInfo.getNewDeviceChecked());
                Log.d(TAG, "app feature eazy123 = " + AppState.featureInfo.getEazy123());

                // The gateway's feature app version decides which drawer items exist. "1.0" and
                // "2.0" are compared ignoring case, "2.3" exactly. Every branch except "1.0"
                // starts FirmwareCheckTask, which moves authState off "none"; "1.0" has no check and sets "no".
                if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("1.0")) {
                    // "1.0" shows more features and diagnostic, hides firmware upgrade, and sets
                    // authState to "no" at once because no firmware check runs.
                    moreFeaturesLayout.setVisibility(View.VISIBLE);
                    diagnosticLayout.setVisibility(View.VISIBLE);
                    firmwareUpgradeLayout.setVisibility(View.GONE);
                    AppState.authState = "no";
                } else if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.0")) {
                    // "2.0" hides more features and shows the other entries, then starts the
                    // firmware check.
                    moreFeaturesLayout.setVisibility(View.GONE);
                    guestWifiLayout.setVisibility(View.VISIBLE);
                    speedTestLayout.setVisibility(View.VISIBLE);
                    diagnosticLayout.setVisibility(View.VISIBLE);
                    firmwareUpgradeLayout.setVisibility(View.VISIBLE);
                    settingLayout.setVisibility(View.VISIBLE);
                    // execute receives a String[] as its varargs array, so doInBackground's params
                    // is that String[] at runtime and the cast in checkFirmware succeeds.
                    new FirmwareCheckTask().execute(new String[0]);
                } else if (AppState.featureInfo.getAppVersion().equals("2.3")) {

                    // "2.3" with selectedIndex 1 hides guest Wi-Fi, speed test and diagnostic and
                    // relabels the information entry for the PowerLineAp variant.
                    if(AppState.selectedIndex == 1){
                        myHomeNetworkLayout.setVisibility(View.VISIBLE);
                        guestWifiLayout.setVisibility(View.GONE);
                        speedTestLayout.setVisibility(View.GONE);
                        diagnosticLayout.setVisibility(View.GONE);
                        firmwareUpgradeLayout.setVisibility(View.VISIBLE);
                        settingLayout.setVisibility(View.VISIBLE);
                        gatewayInfoLayout.setVisibility(View.VISIBLE);
                        gatewayInfoText.setText(getResources().getString(R.string.toolbar_title_pla_ap_information));
                    } else {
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
                } else {

                    if(AppState.selectedIndex == 1){
                        myHomeNetworkLayout.setVisibility(View.VISIBLE);
                        guestWifiLayout.setVisibility(View.GONE);
                        speedTestLayout.setVisibility(View.GONE);
                        diagnosticLayout.setVisibility(View.GONE);
                        firmwareUpgradeLayout.setVisibility(View.VISIBLE);
                        settingLayout.setVisibility(View.VISIBLE);
                        gatewayInfoLayout.setVisibility(View.VISIBLE);
                    } else {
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

                // Every entry is locked first; the routing below unlocks them only on the paths
                // that open a working screen.
                myHomeNetworkLayout.setClickable(false);
                guestWifiLayout.setClickable(false);
                speedTestLayout.setClickable(false);
                diagnosticLayout.setClickable(false);
                moreFeaturesLayout.setClickable(false);
                firmwareUpgradeLayout.setClickable(false);
                settingLayout.setClickable(false);
                gatewayInfoLayout.setClickable(false);

                // When the used password equals the default-password resource, the drawer stays
                // locked and the admin password screen opens, so the user must set a new password
                // first.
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

                    Log.d(TAG,"mode type = "+AppState.selectedIndex);


                    // selectedIndex 1 unlocks the drawer and goes straight to the home route,
                    // without the walkthrough or isUpgradeNeeded checks.
                    if(AppState.selectedIndex == 1){
                        myHomeNetworkLayout.setClickable(true);
                        guestWifiLayout.setClickable(true);
                        speedTestLayout.setClickable(true);
                        diagnosticLayout.setClickable(true);
                        moreFeaturesLayout.setClickable(true);
                        firmwareUpgradeLayout.setClickable(true);
                        settingLayout.setClickable(true);
                        gatewayInfoLayout.setClickable(true);

                        navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);

                    } else {
                        // isUpgradeNeeded true skips the walkthrough check and opens the home
                        // route with the drawer unlocked.
                        if(AppState.isUpgradeNeeded){
                            walkthroughLayout.setVisibility(View.GONE);
                            myHomeNetworkLayout.setClickable(true);
                            guestWifiLayout.setClickable(true);
                            speedTestLayout.setClickable(true);
                            diagnosticLayout.setClickable(true);
                            moreFeaturesLayout.setClickable(true);
                            firmwareUpgradeLayout.setClickable(true);
                            settingLayout.setClickable(true);
                            gatewayInfoLayout.setClickable(true);

                            navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
                        } else  {
                            // With the my-network walkthrough flag set, the current screen is
                            // removed and the walkthrough is shown while the drawer stays locked.
                            // Without it, the drawer is unlocked and the home route opens.
                            DeviceSettings.getInstance(MainActivity.this.getApplicationContext()).loadMyNetworkWalkthrough();
                            Log.d(TAG,"my network walkthrough status = "+DeviceSettings.getInstance(MainActivity.this.getApplicationContext()).isMyNetworkWalkthrough());
                            if(DeviceSettings.getInstance(MainActivity.this.getApplicationContext()).isMyNetworkWalkthrough()){
                                fragmentManager.beginTransaction().remove(currentFragment).commit();
                                walkthroughLayout.setVisibility(View.VISIBLE);

                                walkthroughAdapter = new MyNetworkWalkThroughAdapter(context, walkthroughPager);
                                walkthroughPager.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        return true;
                                    }
                                });
                                walkthroughPager.setAdapter(walkthroughAdapter);
                                walkthroughIndicator.setVisibility(View.VISIBLE);
                                walkthroughIndicator.setViewPager(walkthroughPager);
                                walkthroughIndicator.notifyDataSetChanged();
                            }  else {
                                walkthroughLayout.setVisibility(View.GONE);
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
                // Failed login: the drawer is reset and locked, and the login screen opens.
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
    }

    /**
     * Opens MachineSettingDialogFragment with the device profile, position, type and list in its
     * arguments; currentFragment is not changed.
     */
    @Override
    public void removeDevice(int deviceType,EndDeviceProfile deviceProfile,int devicePosition,ArrayList<EndDeviceProfile> deviceProfiles) {
        machineSettingDialogFragment = new MachineSettingDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(DeviceSettings.deviceProfileKey, deviceProfile);
        args.putInt(DeviceSettings.devicePositionKey, devicePosition);
        args.putInt(DeviceSettings.deviceTypeKey,deviceType);
        args.putSerializable(DeviceSettings.deviceListKey, deviceProfiles);
        machineSettingDialogFragment.setArguments(args);
        fragmentTransaction = fragmentManager.beginTransaction();
        machineSettingDialogFragment.show(getSupportFragmentManager(),"MachineSettingDialogFragment");
    }

    /**
     * The dialog receives the records before it is shown.
     */
    @Override
    public void showWifiInfo(List<SpeedTestRecord> firmwareInfos) {
        firmwareUpgradeResultDialogFragment = new FirmwareUpgradeResultDialogFragment();
        firmwareUpgradeResultDialogFragment.setResults(firmwareInfos);
        fragmentTransaction = fragmentManager.beginTransaction();
        firmwareUpgradeResultDialogFragment.show(getSupportFragmentManager(),"FirmwareUpgradeResultDialogFragment");
    }


    // -- Error Handler for handling gateway connection status --
    @Override
    public void onValueChanged(int errorCode) {
        // Handles integer codes from the gateway event source. The code is always recorded in
        // AppState.pageIndex, some codes set flags, and routing then depends on
        // AppState.isConnected. Only -120, -2, -4, -5 and -356 lead to routing; any other code
        // only updates pageIndex and, for -123 and -118, isUpdating.
        FirebaseCrash.log(TAG + "handleEvent:recieved error code " + Integer.toString(errorCode));
        FirebaseCrash.log(TAG + "isloggingin=" + AppState.isConnected);
        FirebaseCrash.log(TAG + "current fragment is " + currentFragment.getTag());

        Log.d(TAG, "handleEvent:recieved error code " + Integer.toString(errorCode));
        Log.d(TAG, "isloggingin=" + AppState.isConnected);
        Log.d(TAG, "current fragment is " + currentFragment.getTag());
        AppState.pageIndex = errorCode;

        // isUpdating makes resetDrawerSelection show the plain firmware icon even when a
        // notification is pending.
        if (errorCode == -123 || errorCode == -118) {
            AppState.isUpdating = true;
        }

        if (errorCode == -2 || errorCode == -4 || errorCode == -5 || errorCode == -356) {
            AppState.isRouterReady = true;
        }


        // Not logged in: -120 resets the password observers and routes to a login-type screen,
        // -2/-4/-5 notify the socket observers and open flow selection, and -356 opens flow
        // selection.
        if (!AppState.isConnected) {
            if (errorCode == -120) {
                // The notifier is told first, then its observer list is cleared and this activity
                // is registered again.
                walkthroughHelper.notifyPasswordChanged(errorCode);
                // clearObservers runs after notifyPasswordChanged, in both login states.
                walkthroughHelper.clearObservers();
                walkthroughHelper.addObserver(this);
                resetDrawerSelection();
                try {
                    // Blocks the calling thread for 2000 ms; an interrupt only prints the trace
                    // and processing continues. resetDrawerSelection was queued through
                    // runOnUiThread, so when the caller is not the UI thread the reset can run
                    // during the sleep.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "login fragment is destroyed = " + AppState.isWpsActive);
                myHomeNetworkLayout.setClickable(false);
                guestWifiLayout.setClickable(false);
                speedTestLayout.setClickable(false);
                diagnosticLayout.setClickable(false);
                moreFeaturesLayout.setClickable(false);
                firmwareUpgradeLayout.setClickable(false);
                settingLayout.setClickable(false);
                gatewayInfoLayout.setClickable(false);
                // More than one known device name opens the device list. Otherwise, unless the
                // login or a connection screen is already shown, flow selection opens when
                // isWpsActive is true and login opens when it is false.
                if (deviceNames.size() > 1) {
                    navigateTo(AppState.FragmentType.DEVICELISTFRAGMENT);
                } else {

                    if (!(currentFragment instanceof LoginFragment) &&
                            !(currentFragment instanceof ConnectionFragment) &&
                            !(currentFragment instanceof ConnectionCountDownFragment)) {

                        if (AppState.isWpsActive) {
                            navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
                        } else {
                            navigateTo(AppState.FragmentType.LOGINFRAGMENT);

                        }

                    }
                }


            } else if (errorCode == -4 || errorCode == -5 || errorCode == -2) {
                Log.d(TAG, "Handle -4 -5 -2 error code on not login status");
                // The socket observers are notified before the navigation here; in the logged-in
                // branch the order is reversed.
                errorHandler.notifySocketChanged(errorCode);
                navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
            } else if (errorCode == -356) {
                navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);

            }

        } else {

            // Logged in: the same observer reset as above, but the drawer is locked before the
            // 2000 ms sleep, and more than one device name leads to flow selection instead of the
            // device list.
            if (errorCode == -120) {
                Log.d(TAG, "Password change from other device or web gui");
                walkthroughHelper.notifyPasswordChanged(errorCode);
                walkthroughHelper.clearObservers();
                walkthroughHelper.addObserver(this);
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
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "login fragment is destroyed = " + AppState.isWpsActive);
                if (deviceNames.size() > 1) {
                    navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
                } else {
                    if (!(currentFragment instanceof LoginFragment)) {
                        // With isWpsActive set, the activity restarts itself: the launching intent
                        // is reused with FLAG_ACTIVITY_NO_ANIMATION, this instance finishes and a
                        // new one starts, and overridePendingTransition(0, 0) around finish
                        // suppresses both transitions. The new instance's onCreate creates its own
                        // registry.
                        if (AppState.isWpsActive) {
                            // restart the activity without transition animation
                            Intent intent = getIntent();
                            overridePendingTransition(0, 0);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            finish();
                            overridePendingTransition(0, 0);
                            startActivity(intent);
                        } else {
                            navigateTo(AppState.FragmentType.LOGINFRAGMENT);

                        }
                    }
                }

            } else if (errorCode == -4 || errorCode == -5 || errorCode == -2) {
                // The drawer is reset and seven entries are locked. Navigation happens only while
                // AppState.isLocked is false, which onResume and onStart set and onPause clears,
                // and only with a known currentFragment. Example: paused activity, isLocked true,
                // gives only the observer notification below.
                Log.d(TAG, "Handle -4 -5 -2 error code on login status");
                resetDrawerSelection();
                myHomeNetworkLayout.setClickable(false);
                guestWifiLayout.setClickable(false);
                speedTestLayout.setClickable(false);
                diagnosticLayout.setClickable(false);
                moreFeaturesLayout.setClickable(false);
                firmwareUpgradeLayout.setClickable(false);
                settingLayout.setClickable(false);
                if (!AppState.isLocked && currentFragment != null) {
                    // The device list and both firmware upgrade screens, and separately
                    // diagnostic, go to flow selection only when isFirstRun is false; any other
                    // screen always does.
                    if (currentFragment instanceof DeviceListFragment ||
                            currentFragment instanceof FirmwareUpgradeFragment ||
                            currentFragment instanceof PowerLineApFirmwareUpgradeFragment) {
                        if (AppState.isFirstRun == false) {
                            navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
                        }
                    } else {
                        if (currentFragment instanceof DiagnosticFragment) {
                            if (AppState.isFirstRun == false) {
                                navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
                            }
                        } else {
                            navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
                        }
                    }
                }

                // Notified after any navigation, whether or not one happened.
                errorHandler.notifySocketChanged(errorCode);
            } else if (errorCode == -356) {

                // While isRebooting is true the code is ignored; otherwise flow selection opens.
                if (!AppState.isRebooting) {
                    navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
                }

            }
        }
    }

    /**
     * No action; kept to satisfy ChannelListener.
     */
    @Override
    public void onChannelChanged(int channel) {

    }

    /**
     * No action; kept to satisfy DurationListener.
     */
    @Override
    public void onDurationChanged(int duration) {

    }

    // 0: no background, 1: action_bg drawable, 2: info_bg color, 3: address bar colored title
    public void setToolbarBackground(final int backgroundStyle) {
        // Posted to the UI thread. Styles 0 to 2 change only the toolbar and clear the title's
        // background; style 3 colors only the title view and removes the toolbar background. Any
        // other value leaves both unchanged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (backgroundStyle) {
                    case 0:
                        toolbarTitle.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                        toolbar.setBackgroundResource(0);
                        break;

                    case 1:
                        toolbarTitle.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                        toolbar.setBackgroundResource(R.drawable.action_bg);
                        break;

                    case 2:
                        toolbarTitle.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                        toolbar.setBackgroundColor(getResources().getColor(R.color.info_bg));
                        break;

                    case 3:
                        toolbarTitle.setBackgroundColor(getResources().getColor(R.color.webview_address_bg));
                        toolbar.setBackgroundResource(0);
                        break;

                    default:
                        break;
                }
            }
        });

    }

    // -- To highlight gateway info in navigation drawer while fragment is loading --
    public void highlightGatewayInfo() {
        // The reset runs first so that, when called on the UI thread, only the gateway information
        // entry ends up highlighted.
        resetDrawerSelection();
        gatewayInfoText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
        gatewayInfoLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
        gatewayInfoImg.setBackgroundResource(R.drawable.drawer_icon_09_selected);
    }


    /**
     * Builds the non-cancelable exit dialog around a layout with a remember checkbox. OK saves the
     * inverse of the checkbox (ticked stores false, unticked stores true) and finishes the
     * activity; Cancel clears rememberExitChoice and only dismisses. Any exception while building
     * the dialog is printed, and then no dialog appears.
     */
    public void showExitDialog(){

        try{
            View view = View.inflate(this, R.layout.exit_application_dialog, null);
            CheckBox rememberChoice = (CheckBox) view.findViewById(R.id.checkbox);

            rememberChoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override

                public void onCheckedChanged(CompoundButton buttonView,

                                             boolean isChecked) {

                    // rememberExitChoice follows the checkbox as soon as it is toggled, not only
                    // when OK is pressed, and Cancel resets it. navigateTo skips commits
                    // on several paths while it is true.
                    rememberExitChoice = isChecked;

                }

            });
            rememberChoice.setText(getResources().getString(R.string.exit_application_remember));
            exitDialogBuilder = new AlertDialog.Builder(this);
            // Not cancelable, so the dialog closes only through its two buttons and cannot be
            // dismissed by back or outside taps.
            exitDialogBuilder.setCancelable(false);
            exitDialogBuilder.setView(view);
            exitDialogBuilder.setTitle(R.string.exit_application);
            exitDialogBuilder.setPositiveButton(R.string.alertdialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (rememberExitChoice) {
                        appSettings.saveExit(false);
                    } else
                        appSettings.saveExit(true);
                    finish();
                }
            });
            exitDialogBuilder.setNegativeButton(R.string.alertdialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    rememberExitChoice = false;
                    dialog.dismiss();
                }
            });
            exitDialogBuilder.create();
            exitDialogBuilder.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lets fragments register with the same PasswordChangeNotifier that onValueChanged notifies.
     */
    public PasswordChangeNotifier getWalkthroughHelper(){
        return walkthroughHelper;
    }

    // -- To handle fragment stack while onBack pressed --
    @Override
    public void onBackPressed() {

        // Back is ignored entirely while isFirstRun is true. Otherwise the device list, login and
        // admin password screens finish the activity, the two home screens ask through the exit
        // dialog while AppState.isVisible is true, and the other listed screens delegate to their
        // own back method. Any other fragment type gets no handling, and super.onBackPressed is
        // never called.
        if(!AppState.isFirstRun){
            // A local copy of the static field, so every instanceof check sees the same screen.
            Fragment currentFragment = MainActivity.currentFragment;
            AppState.hideSystemUi();
            if (currentFragment instanceof DeviceListFragment) {
                finish();
            } else if (currentFragment instanceof BundleSelectionFragment) {
                BundleSelectionFragment fragment = (BundleSelectionFragment) currentFragment;
                fragment.onBackPressed();
            }  else if (currentFragment instanceof LoginFragment) {
                finish();
            } else if (currentFragment instanceof MyHomeNetworkFragment) {
                // AppState.isVisible comes from DeviceSettings.isExit(), loaded in onCreate. The
                // exit dialog stores false there when its checkbox is ticked, so after a
                // remembered choice the next launch closes without asking.
                if(AppState.isVisible){
                    showExitDialog();
                }else
                finish();
            } else if (currentFragment instanceof GuestWifiInfoFragment) {
                GuestWifiInfoFragment fragment = (GuestWifiInfoFragment) currentFragment;
                fragment.goBack();
            } else if (currentFragment instanceof SpeedTestFragment) {
                SpeedTestFragment fragment = (SpeedTestFragment) currentFragment;
                fragment.onBackPressed();
            } else if (currentFragment instanceof DiagnosticFragment) {
                DiagnosticFragment fragment = (DiagnosticFragment) currentFragment;
                fragment.goHome();
            } else if (currentFragment instanceof MoreFeaturesFragment) {
                MoreFeaturesFragment fragment = (MoreFeaturesFragment) currentFragment;
                fragment.onBackPressed();
            } else if (currentFragment instanceof SpeedTestResultFragment) {
                SpeedTestResultFragment fragment = (SpeedTestResultFragment) currentFragment;
                fragment.handleBackPressed();
            } else if (currentFragment instanceof SelectServerFragment) {
                SelectServerFragment fragment = (SelectServerFragment) currentFragment;
                fragment.goBack();
            } else if (currentFragment instanceof AdminPasswordFragment) {
                finish();
            } else if (currentFragment instanceof GatewayInfoFragment) {
                GatewayInfoFragment fragment = (GatewayInfoFragment) currentFragment;
                fragment.onBackPressed();
            } else if (currentFragment instanceof GatewaySettingFragment) {
                GatewaySettingFragment fragment = (GatewaySettingFragment) currentFragment;
                fragment.onBackPressed();
            } else if (currentFragment instanceof MachineSettingFragment) {
                // For the machine setting screen, back calls submit.
                MachineSettingFragment fragment = (MachineSettingFragment) currentFragment;
                fragment.submit();
            } else if (currentFragment instanceof ClientDeviceInfoFragment) {
                ClientDeviceInfoFragment fragment = (ClientDeviceInfoFragment) currentFragment;
                fragment.handleBackPressed();
            } else if (currentFragment instanceof PureL2DeviceInfoFragment) {
                PureL2DeviceInfoFragment fragment = (PureL2DeviceInfoFragment) currentFragment;
                fragment.goBack();
            } else if (currentFragment instanceof L2DeviceInfoFragment) {
                L2DeviceInfoFragment fragment = (L2DeviceInfoFragment) currentFragment;
                fragment.onBackPressed();
            } else if (currentFragment instanceof FirmwareUpgradeFragment) {
                FirmwareUpgradeFragment fragment = (FirmwareUpgradeFragment) currentFragment;
                fragment.returnToHomeNetwork();
            } else if (currentFragment instanceof FirmwareUpgradeResultFragment) {
                FirmwareUpgradeResultFragment fragment = (FirmwareUpgradeResultFragment) currentFragment;
                fragment.onBackPressed();
            } else if (currentFragment instanceof GuestWifiEditingFragment) {
                GuestWifiEditingFragment fragment = (GuestWifiEditingFragment) currentFragment;
                fragment.goBack();
            }else if (currentFragment instanceof ScheduleCreatingFragment) {
                ScheduleCreatingFragment fragment = (ScheduleCreatingFragment) currentFragment;
                fragment.handleBackPressed();
            } else if (currentFragment instanceof ScheduleEditingFragment){
                ScheduleEditingFragment fragment =  (ScheduleEditingFragment) currentFragment;
                // For the schedule editing screen, back calls saveSchedule.
                fragment.saveSchedule();
            } else if (currentFragment instanceof SettingsFragment) {
                SettingsFragment fragment = (SettingsFragment) currentFragment;
                fragment.goBack();
            } else if (currentFragment instanceof ProductTourFragment) {
                ProductTourFragment fragment = (ProductTourFragment) currentFragment;
                fragment.onBackPressed();
            } else if (currentFragment instanceof AboutFragment) {
                AboutFragment fragment = (AboutFragment) currentFragment;
                fragment.onBackPressed();
            } else if (currentFragment instanceof GatewayWifiQrCodeFragment) {
                GatewayWifiQrCodeFragment fragment = (GatewayWifiQrCodeFragment) currentFragment;
                fragment.onBackPressed();
            } else if (currentFragment instanceof GuestWifiQrCodeFragment) {
                GuestWifiQrCodeFragment fragment = (GuestWifiQrCodeFragment) currentFragment;
                fragment.onBackPressed();
            } else if (currentFragment instanceof DeviceNetworkFragment) {
                if(AppState.isVisible){
                    showExitDialog();
                }else
                finish();
            } else if (currentFragment instanceof PowerLineApInfoFragment) {
                PowerLineApInfoFragment fragment = (PowerLineApInfoFragment) currentFragment;
                // For the PowerLineAp information screen, back calls openHomeNetwork.
                fragment.openHomeNetwork();
            } else if (currentFragment instanceof PowerLineAPClientDeviceInfoFragment) {
                PowerLineAPClientDeviceInfoFragment fragment = (PowerLineAPClientDeviceInfoFragment) currentFragment;
                fragment.onBackPressed();
            } else if (currentFragment instanceof PowerLineApL2DeviceInfoFragment) {
                PowerLineApL2DeviceInfoFragment fragment = (PowerLineApL2DeviceInfoFragment) currentFragment;
                fragment.goBackToHome();
            } else if (currentFragment instanceof PowerLineApSpeedTestFragment) {
                PowerLineApSpeedTestFragment fragment = (PowerLineApSpeedTestFragment) currentFragment;
                fragment.onBackPressed();
            } else if (currentFragment instanceof PowerLineApFirmwareUpgradeFragment) {
                PowerLineApFirmwareUpgradeFragment fragment = (PowerLineApFirmwareUpgradeFragment) currentFragment;
                fragment.onBackPressed();
            } else if (currentFragment instanceof AddDeviceFragment) {
                AddDeviceFragment fragment = (AddDeviceFragment) currentFragment;
                fragment.navigateBack();
            } else if (currentFragment instanceof DeviceListSelectionFragment) {
                DeviceListSelectionFragment fragment = (DeviceListSelectionFragment) currentFragment;
                fragment.onBackPressed();
            }else if (currentFragment instanceof Easy123Fragment) {
                Easy123Fragment fragment =(Easy123Fragment) currentFragment;
                fragment.onBackPressed();
            }else if(currentFragment instanceof WifiSelectionFragment){
                WifiSelectionFragment fragment = (WifiSelectionFragment) currentFragment;
                fragment.onBackPressed();
            }
        }
    }



    // -- Activity Life cycle methods --
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters here. setContentView comes before any findViewById.
        // mainContentFragment, the window references and the FirmwareProfileStore must exist before
        // initViews. The notifiers must exist before initData registers this activity for events.
        super.onCreate(savedInstanceState);
        // Must come first so initViews can find the views and the fragment container.
        setContentView(R.layout.activity_main);
        mainContentFragment = new MainContentFragment();
        // Stored for code that reads AppState.sdkVersion.
        AppState.sdkVersion = Build.VERSION.SDK_INT;
        decorView = getWindow().getDecorView();
        window = getWindow();
        // Both window references go into AppState before the hideSystemUi call just below, which
        // acts on them.
        AppState.decorView = decorView;
        AppState.window = window;
        AppState.hideSystemUi();
        // Assigned before initData's first navigation, whose resetDrawerSelection hides the
        // keyboard through it.
        inputMethodManager  = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Created before initViews and initData; onValueSelected and GatewayLoginTask use it.
        deviceManager = new FirmwareProfileStore(this);
        // The saved exit choice is loaded once here into AppState.isVisible; onBackPressed reads
        // it on the home screens.
        DeviceSettings.getInstance(this).loadExit();
        AppState.isVisible = DeviceSettings.getInstance(this).isExit();
        Log.d(TAG,"exit dialog need to show = "+AppState.isVisible);
        initViews();
        // Initialize connectivity monitoring
        connectivityMonitor = new ConnectivityMonitor(this, this);

        // Both notifiers get this activity as their first observer before initData starts
        // listening for events.
        walkthroughHelper = new PasswordChangeNotifier(this);
        walkthroughHelper.addObserver(this);

        errorHandler = new SocketChangeNotifier(this);
        errorHandler.addObserver(this);
        // Last step, so every field initData and its first navigation touch already exists.
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"Main Activity is onDestroy");
        // Marks the activity as gone for navigateTo, which then finishes instead of committing
        // home screens. The shared gateway connection is then closed, but only if a newer
        // activity has not replaced the static registry (e.g. after a self-restart).
        AppState.isSpeedTestDone=true;
        // Stops JNI events reaching this instance; pairs with addListener in initData.
        JNIEventHandler.getJNIEventHandler().removeListener(this);
        if (gatewayManager == ownGatewayManager) {
            gatewayManager.closeConnection();
        }
    }

    /**
     * isLocked true makes onValueChanged's logged-in socket-code branch skip navigation while the
     * activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppState.isLocked = true;
    }

    /**
     * Clears the lock when the activity returns to the foreground.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        AppState.isLocked = false;
    }


    /**
     * Registers the monitor for the visible lifetime and clears the lock.
     */
    @Override
    protected void onStart() {
        super.onStart();
        connectivityMonitor.register();
        AppState.isLocked = false;
    }


    /**
     * Unregisters the monitor so onNetworkChanged is not called while the activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        connectivityMonitor.unregister();
    }



    /**
     * Framework hook that navigateTo and updateDevice also call directly with ("", 0) after
     * changing currentFragment. After the super call the arguments are ignored; the toolbar
     * background, title gravity, left margin and text are chosen from currentFragment's type, and
     * the first matching branch wins. A type with no branch, such as ConnectionCountDownFragment
     * or QrCodeScannerFragment, leaves the toolbar as the previous screen left it.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        Fragment currentFragment = MainActivity.currentFragment;

        if (currentFragment instanceof DeviceListFragment) {
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, "");
        } else if(currentFragment instanceof FlowSelectionFragment){
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, "");
        } else if (currentFragment instanceof BundleSelectionFragment) {
            setToolbarBackground(0);
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_bundle_selection));
        } else if (currentFragment instanceof LoginFragment) {
            setToolbarBackground(0);
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, "");
        } else if (currentFragment instanceof MyHomeNetworkFragment) {
            setToolbarBackground(0);
            // From a connectionType (density dpi) of 320 up, the home title gets a left margin of 50 px; below
            // that it gets none.
            if(AppState.connectionType >= 320){
                toolbarLayoutParams.leftMargin = 50;
            }else {
                toolbarLayoutParams.leftMargin = 0;
            }
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER,getResources().getString(R.string.toolbar_title_my_home_network));
        } else if (currentFragment instanceof GuestWifiInfoFragment) {
            setToolbarBackground(1);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_guest_wifi));
        } else if (currentFragment instanceof SpeedTestFragment) {
            setToolbarBackground(1);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_speed_test));
        } else if (currentFragment instanceof DiagnosticFragment) {
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_diagnostic));
        } else if (currentFragment instanceof MoreFeaturesFragment) {
            setToolbarBackground(1);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_more_features));
        } else if (currentFragment instanceof SpeedTestResultFragment) {
            setToolbarBackground(1);
            toolbarLayoutParams.leftMargin = 50;
            setToolbarTitle(toolbarLayoutParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_speed_test_results));
        } else if (currentFragment instanceof SelectServerFragment) {
            setToolbarBackground(2);
            toolbarLayoutParams.leftMargin = 50;
            setToolbarTitle(toolbarLayoutParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_speed_available_server));
        } else if (currentFragment instanceof AdminPasswordFragment) {
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_set_login_password));
        } else if (currentFragment instanceof GatewayInfoFragment) {
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_gateway_information));
        } else if (currentFragment instanceof GatewaySettingFragment) {
            setToolbarBackground(2);
            toolbarLayoutParams.leftMargin = 50;
            setToolbarTitle(toolbarLayoutParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_edit_gateway_information));
        } else if (currentFragment instanceof MachineSettingFragment) {
            setToolbarBackground(2);
            toolbarLayoutParams.leftMargin = 50;
            setToolbarTitle(toolbarLayoutParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_edit_device_information));
        } else if (currentFragment instanceof ClientDeviceInfoFragment) {
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 50;
            setToolbarTitle(toolbarLayoutParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_device_information));
        } else if (currentFragment instanceof PureL2DeviceInfoFragment) {
            toolbarLayoutParams.leftMargin = 50;
            setToolbarTitle(toolbarLayoutParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_device_information));
        } else if(currentFragment instanceof L2DeviceInfoFragment){
            toolbarLayoutParams.leftMargin = 50;
            setToolbarTitle(toolbarLayoutParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_device_information));
        } else if (currentFragment instanceof FirmwareUpgradeFragment) {
            setToolbarBackground(1);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_firmware_upgrade));
        } else if (currentFragment instanceof GuestWifiEditingFragment) {
            setToolbarBackground(2);
            toolbarLayoutParams.leftMargin = 50;
            setToolbarTitle(toolbarLayoutParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_edit_guest_wifi));
        } else if (currentFragment instanceof FirmwareUpgradeResultFragment) {
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 50;
            setToolbarTitle(toolbarLayoutParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_firmware_upgrade_result));
        } else if (currentFragment instanceof ScheduleCreatingFragment) {
            setToolbarBackground(2);
            toolbarLayoutParams.leftMargin = 50;
            setToolbarTitle(toolbarLayoutParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_schedule_setting));
        } else if (currentFragment instanceof ClientDeviceInfoFragment) {
            toolbarLayoutParams.leftMargin = 50;
            setToolbarTitle(toolbarLayoutParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_device_information));
        } else if (currentFragment instanceof ScheduleEditingFragment) {
            setToolbarBackground(2);
            toolbarLayoutParams.leftMargin = 50;
            setToolbarTitle(toolbarLayoutParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_schedule_setting));
        } else if (currentFragment instanceof SettingsFragment) {
            setToolbarBackground(1);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams,Gravity.CENTER,getResources().getString(R.string.toolbar_title_setting));
        } else if (currentFragment instanceof  ProductTourFragment) {
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 50;
            setToolbarTitle(toolbarLayoutParams,Gravity.LEFT,getResources().getString(R.string.toolbar_title_product_tour));
        } else if (currentFragment instanceof GatewayWifiQrCodeFragment) {
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 50;
            setToolbarTitle(toolbarLayoutParams,Gravity.LEFT,getResources().getString(R.string.toolbar_title_gateway_qrcode));
        } else if (currentFragment instanceof AboutFragment){
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 50;
            setToolbarTitle(toolbarLayoutParams, Gravity.LEFT,getResources().getString(R.string.toolbar_title_about));
        } else if (currentFragment instanceof GuestWifiQrCodeFragment) {
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 50;
            setToolbarTitle(toolbarLayoutParams,Gravity.LEFT,getResources().getString(R.string.toolbar_title_guest_wifi_qrcode));
        } else if (currentFragment instanceof DeviceNetworkFragment) {
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams,Gravity.CENTER,getResources().getString(R.string.toolbar_title_device_network));
        } else if(currentFragment instanceof PowerLineApInfoFragment){
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams,Gravity.CENTER,getResources().getString(R.string.toolbar_title_pla_ap_information));
        } else if (currentFragment instanceof PowerLineAPClientDeviceInfoFragment){
            toolbarLayoutParams.leftMargin = 50;
            setToolbarTitle(toolbarLayoutParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_device_information));
        } else if (currentFragment instanceof PowerLineApL2DeviceInfoFragment){
            setToolbarBackground(0);
            // This screen alone uses a left margin of 10.
            toolbarLayoutParams.leftMargin = 10;
            setToolbarTitle(toolbarLayoutParams, Gravity.LEFT, getResources().getString(R.string.toolbar_title_device_information));
        } else if (currentFragment instanceof PowerLineApSpeedTestFragment){
            setToolbarBackground(1);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_speed_test));
        } else if (currentFragment instanceof PowerLineApFirmwareUpgradeFragment){
            setToolbarBackground(1);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_firmware_upgrade));
        } else if (currentFragment instanceof AddDeviceFragment){
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_add_device));
        } else if (currentFragment instanceof DeviceListSelectionFragment){
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_device_list));
        }else if (currentFragment instanceof Easy123Fragment) {
            // Style 3 colors the title like an address bar. The title is the first gateway
            // profile's IP with an http scheme prefix; with no profiles the title text is left
            // unchanged.
            setToolbarBackground(3);
            toolbarLayoutParams.leftMargin = 0;
            if(AppState.gatewayProfiles!=null && AppState.gatewayProfiles.size()>0) {
                setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, "http://" + AppState.gatewayProfiles.get(0).getIP());
            }
        } else if (currentFragment instanceof WelcomeBackFragment) {
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, "");
        } else if (currentFragment instanceof WellDoneFragment) {
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, "");
        } else if (currentFragment instanceof ConnectWiFiFragment) {
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, "");
        } else if (currentFragment instanceof RepeaterInstallationFragment) {
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, "");
        } else if (currentFragment instanceof NbgStartInstallFragment) {
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, "");
        } else if (currentFragment instanceof NbgInstallationFragment) {
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, "");
        } else if (currentFragment instanceof ConnectionFragment) {
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, "");
        } else if (currentFragment instanceof WanSetupFragment) {
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, "");
        }else if (currentFragment instanceof WifiSelectionFragment) {
            setToolbarBackground(0);
            toolbarLayoutParams.leftMargin = 0;
            setToolbarTitle(toolbarLayoutParams, Gravity.CENTER, getResources().getString(R.string.toolbar_title_wifi_selection));
        }
    }


    // -- To change navigation multiOption Status --
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Each time the window regains focus, for example after a dialog closes, the system bars
        // are hidden again.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            AppState.hideSystemUi();
        }
    }


    /**
     * Lets fragments register with the same SocketChangeNotifier that onValueChanged notifies.
     */
    public SocketChangeNotifier getErrorHandler(){
        return errorHandler;
    }


    // -- Navigation drawer item click handler --
    public void selectFrag(View view) {
        // Drawer click handler, ignored while isFirstRun is true. The clicked entry is found by
        // comparing the view with findViewById results. Each branch resets the drawer, navigates,
        // and only then highlights its entry, so a reset done inside navigateTo (as the home route
        // does) cannot undo the highlight.
        Log.d(TAG,"select Frag method called !!!!!!!!");
        if(!AppState.isFirstRun){
            if(view == findViewById(R.id.my_home_network)) {
                resetDrawerSelection();
                AppState.hideSystemUi();
                view.setBackgroundResource(R.drawable.drawer_selected_bg);
                // Both variants open the same route; only the entry's label differs.
                if(AppState.selectedIndex == 1){
                    myHomeNetworkText.setText(getResources().getString(R.string.toolbar_title_device_network));
                    navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
                }else {
                    myHomeNetworkText.setText(getResources().getString(R.string.toolbar_title_my_home_network));
                    navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
                }
                myHomeNetworkText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
                myHomeNetworkLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
                myHomeNetworkImg.setBackgroundResource(R.drawable.drawer_icon_01_selected);


            } else if(view == findViewById(R.id.guest_wifi)) {
                resetDrawerSelection();
                AppState.hideSystemUi();
                view.setBackgroundResource(R.drawable.drawer_selected_bg);
                navigateTo(AppState.FragmentType.GUESTWIFIINFOFRAGMENT);
                guestWifiText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
                guestWifiLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
                guestWifiImg.setBackgroundResource(R.drawable.drawer_icon_02_selected);
            } else if(view == findViewById(R.id.speed_test)) {
                resetDrawerSelection();
                AppState.hideSystemUi();
                view.setBackgroundResource(R.drawable.drawer_selected_bg);
                navigateTo(AppState.FragmentType.SPEEDTESTFRAGMENT);
                speedTestText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
                speedTestLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
                speedTestImg.setBackgroundResource(R.drawable.drawer_icon_03_selected);
            } else if(view == findViewById(R.id.diagnostic)) {
                resetDrawerSelection();
                AppState.hideSystemUi();
                view.setBackgroundResource(R.drawable.drawer_selected_bg);
                navigateTo(AppState.FragmentType.DIAGNOSTICFRAGMENT);
                diagnosticText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
                diagnosticLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
                diagnosticImg.setBackgroundResource(R.drawable.drawer_icon_04_selected);

            }  else if(view == findViewById(R.id.more_features)) {
                resetDrawerSelection();
                AppState.hideSystemUi();
                view.setBackgroundResource(R.drawable.drawer_selected_bg);
                navigateTo(AppState.FragmentType.MOREFEATUREFRAGMENT);
                moreFeaturesImg.setBackgroundResource(R.drawable.drawer_icon_07_selected);
                moreFeaturesText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
            } else if(view == findViewById(R.id.firmware_upgrade)) {
                resetDrawerSelection();
                AppState.hideSystemUi();
                view.setBackgroundResource(R.drawable.drawer_selected_bg);
                navigateTo(AppState.FragmentType.FIRMWAREUPGRADEFRAGMENT);
                firmwareUpgradeText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
                firmwareUpgradeLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
                firmwareUpgradeImg.setBackgroundResource(R.drawable.drawer_icon_05_selected);
            } else if(view == findViewById(R.id.setting)) {
                resetDrawerSelection();
                AppState.hideSystemUi();
                view.setBackgroundResource(R.drawable.drawer_selected_bg);
                navigateTo(AppState.FragmentType.SETTINGFRAGMENT);
                settingText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
                settingLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
                settingImg.setBackgroundResource(R.drawable.drawer_icon_08_selected);
            } else if(view == findViewById(R.id.gateway_info)) {
                resetDrawerSelection();
                AppState.hideSystemUi();
                view.setBackgroundResource(R.drawable.drawer_selected_bg);
                // selectedIndex 1 opens the PowerLineAp information screen with its own label;
                // otherwise the gateway information screen opens.
                if(AppState.selectedIndex == 1){
                    gatewayInfoText.setText(getResources().getString(R.string.toolbar_title_pla_ap_information));
                    navigateTo(AppState.FragmentType.PLAAPINFOFRAGMENT);
                }else {
                    gatewayInfoText.setText(getResources().getString(R.string.toolbar_title_gateway_information));
                    navigateTo(AppState.FragmentType.GATEWAYINFOFRAGMENT);
                }
                gatewayInfoText.setTextColor(getResources().getColor(R.color.drawer_text_selected));
                gatewayInfoLayout.setBackgroundResource(R.drawable.drawer_selected_bg);
                gatewayInfoImg.setBackgroundResource(R.drawable.drawer_icon_09_selected);
            }
        }
    }

    /**
     * Checks the gateway, and outside the PowerLineAp variant also its L2 devices, for newer
     * firmware. It then updates AppState.speedTestRecords, the drawer's firmware item and
     * authState on the main thread. It is started after every successful login except when the
     * feature app version is "1.0".
     */
    class FirmwareCheckTask extends AsyncTask {
        /**
         * The gateway entry, built only when the gateway reports newer firmware.
         */
        SpeedTestRecord gatewayFirmware;

        ArrayList<L2FWEndDeviceProfile> l2DeviceProfiles  = new ArrayList<L2FWEndDeviceProfile>();
        ArrayList<EndDeviceProfile> endDeviceProfiles     = new ArrayList<EndDeviceProfile>();

        /**
         * Collects every pending update. applyFirmwareResult hands this same list to
         * AppState.speedTestRecords.
         */
        private ArrayList<SpeedTestRecord> firmwareItems = new ArrayList<SpeedTestRecord>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
           // Every list starts empty before the worker runs.
           endDeviceProfiles.clear();
            l2DeviceProfiles.clear();
            firmwareItems.clear();

        }
        @Override
        protected Boolean doInBackground(Object[] params) {
            // The cast relies on the caller passing a String[], as the login task does with new
            // String[0]; any other array type would throw ClassCastException here.
            return checkFirmware((String[]) params);
        }
        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread, so applyFirmwareResult can update the drawer views
            // directly.
            applyFirmwareResult((Boolean) o);

        }

        /**
         * Runs on the AsyncTask worker thread and builds one SpeedTestRecord per pending update. The
         * setter names do not match what they hold. setDate stores the model name, setServer the
         * MAC (empty for the gateway), setTime the new version, setPhase the release date, and
         * setBandwidthDl the L2 upgrade state. The gateway entry gets setBandwidthUl(3) and L2
         * entries get 6. The method always returns true.
         */
        protected Boolean checkFirmware(String[] strings) {

            Log.d(TAG,"newer gateway firmware = "+ MainActivity.gatewayManager.getDeviceManager().isNewFirmwareAvailable());
            // isNewFirmwareAvailable returns a string, compared with "true" ignoring case. Any other value
            // adds no gateway entry.
            if (MainActivity.gatewayManager.getDeviceManager().isNewFirmwareAvailable().equalsIgnoreCase("true")){
                gatewayFirmware = new SpeedTestRecord();
                gatewayFirmware.setDate(AppState.lastMessage);
                gatewayFirmware.setServer("");
                gatewayFirmware.setPhase(MainActivity.gatewayManager.getDeviceManager().getNewFirmwareReleaseDate());
                gatewayFirmware.setTime(MainActivity.gatewayManager.getDeviceManager().getNewFirmwareVersion());
                gatewayFirmware.setBandwidthUl(3);

                // Only when the model name equals "PLA5236" does featureList get the current
                // firmware version; otherwise it is empty, and applyFirmwareResult skips records
                // with an empty featureList.
                if(AppState.lastMessage.equals("PLA5236")){
                    gatewayFirmware.setFeatureList(MainActivity.gatewayManager.getDeviceManager().getCurrentFirmwareVersion2());
                } else {
                gatewayFirmware.setFeatureList("");
                }
                Log.d(TAG,"newer gateway firmware update status = "+MainActivity.gatewayManager.getDeviceManager().getNewFirmwareUpdateStatus());
                firmwareItems.add(gatewayFirmware);
            }

            // L2 devices are checked only outside selectedIndex 1; a null L2 list adds no entries.
            if(AppState.selectedIndex != 1){

                endDeviceProfiles = MainActivity.gatewayManager.getServerManager().getEndDevices();
                l2DeviceProfiles  = MainActivity.gatewayManager.getServerManager().getL2DeviceList2();

                if (l2DeviceProfiles != null) {
                    Log.d(TAG,"newer gateway l2 device fw upgrade item size = "+l2DeviceProfiles.size());

                    // One entry per L2 device in the list, with its model, MAC, new version,
                    // release date and upgrade state.
                    for (int i = 0; i < l2DeviceProfiles.size(); i++) {

                        SpeedTestRecord info = new SpeedTestRecord();
                        info.setDate(l2DeviceProfiles.get(i).getModelName());
                        info.setServer(l2DeviceProfiles.get(i).getMAC());
                        info.setTime(l2DeviceProfiles.get(i).getNewFWVersion());
                        info.setPhase(l2DeviceProfiles.get(i).getNewFWReleaseDate());
                        info.setBandwidthUl(6);
                        info.setBandwidthDl(l2DeviceProfiles.get(i).getFWUpgradeState());
                        info.setFeatureList("");
                        firmwareItems.add(info);
                    }
                }
            }
            return true;
        }

        /**
         * Publishes the records, may set authState to "yes", updates the drawer's firmware marker
         * and the stored notification flag, and finally turns any other authState into "no". That
         * last step guarantees the home route's one-second polling ends.
         */
        protected void applyFirmwareResult(Boolean status) {
            AppState.speedTestRecords = firmwareItems;
            if(firmwareItems.size()>0){
                        for (int i = 0; i < firmwareItems.size(); i++) {

                            // A record qualifies when its new version contains "ABFB.3" and its
                            // featureList is non-empty. Then the single character at index 11 is
                            // parsed; featureList must be at least 12 characters long with a digit
                            // there, or substring or parseInt throws on the main thread. Example:
                            // digit 2 gives 2 < 3, so a "none" authState becomes "yes" and the
                            // loop stops; digit 3 leaves it unchanged.
                            if (firmwareItems.get(i).getTime().contains("ABFB.3")) {
                                if(!firmwareItems.get(i).getFeatureList().equals("")){
                                    if(Integer.parseInt(firmwareItems.get(i).getFeatureList().substring(11,12)) < 3){
                                        if(AppState.authState.equals("none")){
                                            AppState.authState = "yes";
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                // Any record at all marks the firmware entry, whatever isUpdating or
                // isGuestEnabled say; the next resetDrawerSelection reapplies those checks using
                // the flag set here.
                firmwareUpgradeImg.setBackgroundResource(R.drawable.drawer_icon_05_notified);
                firmwareUpgradeText.setTextColor(getResources().getColor(R.color.drawer_text_notification));
                // Stored in DeviceSettings, which resetDrawerSelection reloads through
                // loadFwNotification.
                DeviceSettings.getInstance(getApplicationContext()).setFwNotification(true);
            }else {

                firmwareUpgradeImg.setBackgroundResource(R.drawable.drawer_icon_05);
                firmwareUpgradeText.setTextColor(getResources().getColor(R.color.drawer_text_unselected));
                DeviceSettings.getInstance(getApplicationContext()).setFwNotification(false);
            }

            // Example: authState is "none" and no record qualifies, so it becomes "no" and the
            // next home-route poll opens the home screen; a "yes" set above is kept and the poll
            // opens the upgrade screen.
            if(!AppState.authState.equals("yes")){
                AppState.authState = "no";
            }
          }
    }
}

/*
 * Global mutable state and small view helpers shared across the app's screens. Every field is
 * public and static, so any class can read or overwrite it and each value lasts as long as the
 * process. AppState.isConfigured, for example, decides in SpeedTestResultFragment which host
 * activity type is cast to and which manager and toolbar are fetched. FragmentType names the
 * screens a host can switch to through DeviceProfileListener.navigateTo. hideSystemUi reads
 * decorView and sdkVersion, which must be assigned first, while expandTouchArea and
 * isAirplaneModeOn work only on their arguments.
 */
package unnamed;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.view.TouchDelegate;
import android.view.View;
import android.view.Window;

import com.telvetor.android.jni.model.AppFeatureInfoProfile;
import com.telvetor.android.jni.model.GatewayProfile;

import java.util.ArrayList;

public class AppState {
    /**
     * These three start null and stay null until other code assigns them; nothing in this class
     * creates the lists.
     */
    public static ArrayList<GatewayProfile> gatewayProfiles;
    public static AppFeatureInfoProfile featureInfo;
    public static ArrayList<SpeedTestRecord> speedTestRecords;

    /**
     * Most flags start false, but isSupported, isEnabled, isVisible, isPolling, isConfigured and
     * isAutoSave start true, and a fresh process sees these values until something writes them.
     */
    public static boolean isFirstRun = false;
    public static boolean isConnected = false;
    public static boolean isUpdating = false;
    public static boolean isRouterReady = false;
    public static boolean isRefreshing = false;
    public static boolean isSupported = true;
    public static boolean isEnabled = true;
    public static boolean isVisible = true;
    public static boolean isPolling = true;
    public static boolean isLocked = false;
    /**
     * Because this defaults to true, SpeedTestResultFragment.onAttach casts its host to
     * PhoneMainActivity unless some code first sets it to false, in which case it casts to
     * MainActivity instead.
     */
    public static boolean isConfigured = true;
    public static boolean isSetupDone = false;
    public static boolean isGuestEnabled = false;
    public static boolean isWpsActive = false;
    public static boolean isDeviceFound = false;
    public static boolean isMeshMode = false;
    public static boolean isBusy = false;
    public static boolean isDirty = false;
    public static boolean isTestRunning = false;
    public static boolean isSpeedTestDone = false;
    public static boolean isAirplaneMode = false;
    public static boolean isLoginRequired = false;
    public static boolean isGuestWifiOn = false;
    public static boolean isParentalOn = false;
    public static boolean isFirmwareUpdating = false;
    public static boolean isScheduleOn = false;
    public static boolean isQrVisible = false;
    public static boolean isBackPressed = false;
    public static boolean isPlaApp = false;
    public static boolean isRepeaterMode = false;
    public static boolean isNbgMode = false;
    public static boolean isWanConnected = false;
    public static boolean isDiagnosing = false;
    public static boolean isRebooting = false;
    public static boolean isAutoSave = true;
    public static boolean isTourShown = false;
    public static boolean isNotificationOn = false;
    public static boolean isCloudEnabled = false;
    public static boolean isRemoteAccess = false;
    public static boolean isDualBand = false;
    public static boolean isUpgradeNeeded = false;
    public static boolean isLoggedOut = false;
    public static boolean settingsBusy = false;

    public static int retryCount = 0;
    public static int errorCode = 0;
    public static int statusCode = 0;
    public static int selectedIndex = 0;
    public static int stepNumber = 1;
    public static int totalSteps = 1;
    public static float scaleFactor = 1.0f;
    public static int connectionType = 1;
    public static int selectedBand = 1;
    public static int uploadSpeed = 0;
    public static int wifiChannel = 0;
    public static int clientCount = 0;
    public static int maxClients = 0;
    public static int bandwidthLimit = 0;
    public static int currentFlow = -1;
    public static int networkMode = 1;
    public static int wanType = 0;
    public static int retryDelay = 0;
    public static int lastError = 0;

    /**
     * Strings declared without an initializer, including the download and upload value strings at
     * the end of this block, start null, so readers need a null check; the others carry defaults.
     */
    public static String gatewayAddress;
    public static String wanAddress;
    public static String wifiName;
    public static String wifiPassword;
    public static String modelName;
    public static String firmwareVersion;
    public static String hostName;
    public static String userName;
    public static String lastMessage = "";
    public static String selectedName = "";
    public static String pendingAction = "";
    public static String defaultGatewayIp = "192.168.1.1";
    public static String gatewayName = "";
    public static String gatewayPassword = "";
    public static String serverAddress = "";
    public static String authState = "none";
    public static String clientGatewayDownload;
    public static String clientToGatewayDownloadValue, clientToGatewayUploadValue;
    public static String clientToInternetDownloadValue, clientToInternetUploadValue;
    public static String gatewayToInternetDownloadValue, gatewayToInternetUploadValue;

    /**
     * Shared by every caller; text appended to these builders stays until some code clears them.
     */
    public static StringBuilder requestLog = new StringBuilder();
    public static StringBuilder responseLog = new StringBuilder();
    public static StringBuilder eventLog = new StringBuilder();

    /**
     * Null until a host assigns them; hideSystemUi dereferences decorView directly, so it must be
     * set before that call.
     */
    public static View decorView = null;
    public static Window window = null;
    public static Fragment currentFragment = null;

    /**
     * Resolves to the simple class name, AppState.
     */
    public static final String TAG = AppState.class.getSimpleName();

    public static int pageIndex = 0;
    /**
     * Defaults to 0, which is below KITKAT, so hideSystemUi does nothing until this is assigned a
     * real API level.
     */
    public static int sdkVersion;

    /**
     * Each constant names a screen a host can be asked to show; SpeedTestResultFragment passes
     * SPEEDTESTFRAGMENT from both its back-press path and its toolbar navigation icon.
     */
    public static enum FragmentType {
        FRAGMENTNAVIGATIONDRAWER, LOGINFRAGMENT, ADMINPASSWORDFRAGMENT, DEVICELISTFRAGMENT, MYHOMENETWORKFRAGMENT, GUESTWIFIINFOFRAGMENT, GUESTWIFISETTINGFRAGMENT,
        SPEEDTESTFRAGMENT, SELECTSERVERFRAGMENT, SPEEDTESTRESULTFRAGMENT, DIAGNOSTICFRAGMENT, MOREFEATUREFRAGMENT, FIRMWAREUPGRADEFRAGMENT,
        GATEWAYINFOFRAGMENT, GATEWAYSETTINGFRAGMENT, GUESTWIFIEDITINGFRAGMENT, FIRMWAREUPGRADERESULTFRAGMENT, SCHEDULESETTINGFRAGMENT, CLIENTDEVICEINFOFRAGMENT, SETTINGFRAGMENT,
        PRODUCTTOURFRAGMENT, ABOUTFRAGMENT, GUESTWIFIQRCODEFRAGMENT, GATEWAYWIFIQRCODEFRAGMENT, GATEWAYSETTINGDIALOGFRAGMENT,
        GUESTWIFIQRCODEDIALOGFRAGMENT, SELECTSERVERDIALOGFRAGMENT, SCHEDULESETTINGDIALOGFRAGMENT, GATEWAYWIFIQRCODEDIALOGFRAGMENT, DEVICENETWORKFRAGMENT,
        PLAAPINFOFRAGMENT, PLAAPSETTINGFRAGMENT, PLAAPSETTINGDILAOGFRAGMENT, PLAAPWIFIQRCODEFRAGMENT, PLAAPWIFIQRCODEDIALOGFRAGMENT, PLAAPCLIENTINFOFRAGMENT,
        PLAAPSPEEDTESTFRAGMENT, PLAAPFIRMWAREUPGRADEFRAGMENT, ADDDEVICEFRAGMENT, DEVICELISTSELECTIONFRAGMENT, REMOTELOGINFRAGMENT,
        WELLDONEFRAGMENT, EASY123FRAGMENT, NBGSTARTINSTALLFRAGMENT, NBGINSTALLATIONFRAGMENT, WRE6606INSTALLATIONFRAGMENT, REPEATERINSTALLATIONFRAGMENT,
        REPEATERWPSPROCESSINGFRAGMENT, CONNECTWIFIFRAGMENT, WELCOMEBACKFRAGMENT, REDIRECTEASY123FRAGMENT, CONNECTIONFRAGMENT, CONNECTIONCOUNTDOWNFRAGMENT,
        QRCODESCANNERFRAGMENT, WANSETUPFRAGMENT, WANHARDWARETROUBLESHOOTINGFRAGMENT, WANINTERNETTROUBLESHOOTINGFRAGMENT,
        ROUTERSETUPDONEFRAGMENT, PLASTARTHARDWAREINSTALLFRAGMENT, PLAHARDWAREINSTALLFRAGMENT, PLAWIFICLONEFRAGMENT, PLALOCATIONASSISTANTFRAGMENT,
        PLACONNECTIONCHECKFRAGMENT, PLATROUBLESHOOTINGFRAGMENT, NAVIGATIONDRAWERTUTORIAL, FLOWSELECTIONFRAGMENT, BUNDLESELECTIONFRAGMENT, WIFISELECTIONFRAGMENT
    }

    /**
     * Sets immersive sticky mode: the status and navigation bars are hidden, and a swipe from the
     * edge shows them only briefly before they hide again. The LAYOUT flags lay content out as if
     * the bars were absent, so it does not shift when they appear.
     */
    public static void hideSystemUi(){
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public static void expandTouchArea(final View parentView, final View childView, final int extraTouchArea) {
        // Posted to the parent's queue so it runs after a layout pass, when getHitRect returns the
        // child's real bounds in the parent's coordinates rather than an empty rectangle.
        parentView.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                childView.getHitRect(rect);

                // Grows every side by the same amount: a child at left 10, top 20, right 50,
                // bottom 60 with extraTouchArea 8 becomes 2, 12, 58, 68. A negative value shrinks
                // the area instead.
                rect.top -= extraTouchArea;
                rect.left -= extraTouchArea;
                rect.right += extraTouchArea;
                rect.bottom += extraTouchArea;

                // A view holds a single TouchDelegate, so calling this again for another child of
                // the same parent replaces the earlier expansion.
                parentView.setTouchDelegate(new TouchDelegate(rect, childView));
            }
        });
    }

    public static boolean isAirplaneModeOn(Context context) {
        // Returns false when the setting is missing, because of the 0 default, and true for any
        // nonzero stored value.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}

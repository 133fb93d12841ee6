/*
 * Keeps device and app preferences both in fields and in the private SharedPreferences file named
 * by settingsFileName. Reads go through the in-memory fields, which only the load methods fill
 * from the file, each with its default, so a caller must load before an is or get method returns
 * stored values. The save methods write the file only and leave the field unchanged until the next
 * load. The walkthrough set methods change the field only, while the bandwidth setters,
 * setFwNotification and saveCredentials change both. One shared instance comes from getInstance.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

public class DeviceSettings {
    /**
     * These strings are the file and key names on disk; renaming one makes earlier saved values
     * unreachable, and the matching load then falls back to its default.
     */
    public static String settingsFileName = "device_setting";
    public static String passwordKey = "password";
    public static String deviceNameKey = "device_name";
    public static String deviceListKey = "device_list";
    public static String welcomeKey = "welcome";
    public static String exitKey = "exit";
    public static String deviceProfileKey = "device_profile";
    public static String devicePositionKey = "device_position";
    public static String deviceTypeKey = "device_type";
    public static String scheduleProfileKey = "schedule_profile";

    public static String bandwidthPlanDlKey = "bandwidth_plan_dl";
    public static String bandwidthPlanUlKey = "bandwidth_plan_ul";
    public static String fwNotificationKey = "fw_notification";
    public static String myNetworkWalkthroughKey = "my_network_walkthrough";
    public static String autoConfigWalkthroughKey = "auto_config_walkthrough";
    public static String internetBlockWalkthroughKey = "internet_block_walkthrough";
    public static String navigationGwWalkthroughKey = "navigation_gw_walkthrough";
    public static String addDeviceStackKey = "add_device_stack";
    private static final String logTag = DeviceSettings.class.getSimpleName();
    /**
     * Created on the first getInstance call; the constructor is also public, so separate instances
     * can exist with their own fields over the same file.
     */
    private static DeviceSettings instance;

    private String deviceName, password;
    /**
     * These defaults hold until the matching load method runs: fwNotification starts false, the
     * others true.
     */
    private boolean fwNotification, welcomeEnabled = true, exitEnabled = true;
    private boolean myNetworkWalkthrough = true, autoConfigWalkthrough = true, internetBlockWalkthrough = true, navigationGwWalkthrough = true;
    private HashMap<String, String> cache = new HashMap<String, String>();
    private int bandwidthPlanDl, bandwidthPlanUl;
    private SharedPreferences prefs;

    public DeviceSettings(Context context) {
        prefs = context.getSharedPreferences(settingsFileName, 0);
    }

    public static DeviceSettings getInstance(Context context) {
        // Only the first caller's context is used; later contexts are ignored once the instance
        // exists.
        if (instance == null) {
            instance = new DeviceSettings(context);
        }
        return instance;
    }

    public void setBandwidthPlanDl(int value) {
        bandwidthPlanDl = value;
        // commit writes synchronously, so this call blocks until the value is stored.
        prefs.edit().putInt(bandwidthPlanDlKey, bandwidthPlanDl).commit();
    }

    public void saveCredentials(String pass, String name) {
        deviceName = name;
        password = pass;

        prefs.edit().putString(deviceNameKey, deviceName).commit();
        prefs.edit().putString(passwordKey, password).commit();
    }

    public void setMyNetworkWalkthrough(boolean enabled) {
        // Changes only the in-memory flag; saveMyNetworkWalkthrough is needed to persist it.
        myNetworkWalkthrough = enabled;
    }

    public boolean isMyNetworkWalkthrough() {
        return myNetworkWalkthrough;
    }

    public void loadMyNetworkWalkthrough() {
        myNetworkWalkthrough = prefs.getBoolean(myNetworkWalkthroughKey, true);
    }

    public void setBandwidthPlanUl(int value) {
        bandwidthPlanUl = value;
        prefs.edit().putInt(bandwidthPlanUlKey, bandwidthPlanUl).commit();
    }

    public void saveMyNetworkWalkthrough(boolean enabled) {
        // Writes only the file; isMyNetworkWalkthrough keeps returning the old value until
        // loadMyNetworkWalkthrough runs.
        prefs.edit().putBoolean(myNetworkWalkthroughKey, enabled).commit();
    }

    public void setAutoConfigWalkthrough(boolean enabled) {
        autoConfigWalkthrough = enabled;
    }

    public boolean isAutoConfigWalkthrough() {
        return autoConfigWalkthrough;
    }

    public void loadAutoConfigWalkthrough() {
        autoConfigWalkthrough = prefs.getBoolean(autoConfigWalkthroughKey, true);
    }

    public void saveAutoConfigWalkthrough(boolean enabled) {
        prefs.edit().putBoolean(autoConfigWalkthroughKey, enabled).commit();
    }

    public void setInternetBlockWalkthrough(boolean enabled) {
        internetBlockWalkthrough = enabled;
    }

    public boolean isInternetBlockWalkthrough() {
        return internetBlockWalkthrough;
    }

    public void loadInternetBlockWalkthrough() {
        internetBlockWalkthrough = prefs.getBoolean(internetBlockWalkthroughKey, true);
    }

    public void saveInternetBlockWalkthrough(boolean enabled) {
        prefs.edit().putBoolean(internetBlockWalkthroughKey, enabled).commit();
    }

    public void saveNavigationGwWalkthrough(boolean enabled) {
        // There is no setter for this flag, so its field changes only through
        // loadNavigationGwWalkthrough.
        prefs.edit().putBoolean(navigationGwWalkthroughKey, enabled).commit();
    }

    public boolean isNavigationGwWalkthrough() {
        return navigationGwWalkthrough;
    }

    public void loadNavigationGwWalkthrough() {
        navigationGwWalkthrough = prefs.getBoolean(navigationGwWalkthroughKey, true);
    }

    public void saveExit(boolean enabled) {
        // Like saveWelcome, this leaves exitEnabled unchanged until loadExit reads it back.
        prefs.edit().putBoolean(exitKey, enabled).commit();
    }

    public void saveWelcome(boolean enabled) {
        prefs.edit().putBoolean(welcomeKey, enabled).commit();
    }

    public boolean isExit() {
        return exitEnabled;
    }

    public void setFwNotification(boolean enabled) {
        fwNotification = enabled;
        prefs.edit().putBoolean(fwNotificationKey, fwNotification).commit();
    }

    public boolean isWelcome() {
        return welcomeEnabled;
    }

    public int getBandwidthPlanDl() {
        return bandwidthPlanDl;
    }

    public int getBandwidthPlanUl() {
        return bandwidthPlanUl;
    }

    public boolean isFwNotification() {
        return fwNotification;
    }

    public void loadFwNotification() {
        // Unlike the other boolean flags, this one defaults to false when never stored.
        fwNotification = prefs.getBoolean(fwNotificationKey, false);
    }

    public void loadBandwidthPlans() {
        // Both plans read as 0 when never stored.
        bandwidthPlanDl = prefs.getInt(bandwidthPlanDlKey, 0);
        bandwidthPlanUl = prefs.getInt(bandwidthPlanUlKey, 0);
    }

    public void loadExit() {
        exitEnabled = prefs.getBoolean(exitKey, true);
    }

    public void loadWelcome() {
        welcomeEnabled = prefs.getBoolean(welcomeKey, true);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getPassword() {
        Log.d(logTag, "get password");
        return password;
    }

    public void loadCredentials() {
        // Falls back to an empty name and a fixed default password when nothing was saved, so both
        // getters return non-null after this runs.
        deviceName = prefs.getString(deviceNameKey, "");
        password = prefs.getString(passwordKey, "1234");
    }
}

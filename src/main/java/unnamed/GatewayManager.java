/*
 * Thin facade over the native gateway library instance from getInstance(): most methods forward
 * one call and return its result unchanged. A few add conversions. Booleans become "TRUE"/"FALSE"
 * strings or 1/0 flags, status strings are parsed or compared to "true", and untyped native lists
 * are cast to model types or reduced to their first element. The error-code callback is registered
 * on each construction.
 */
package unnamed;

import android.util.Log;

import com.telvetor.android.jni.corelibinterface.JNIGatewayLib;
import com.telvetor.android.jni.model.AppFeatureInfoProfile;
import com.telvetor.android.jni.model.DeviceInfoProfile;
import com.telvetor.android.jni.model.GatewayHostInfoProfile;
import com.telvetor.android.jni.model.GatewayProfile;
import com.telvetor.android.jni.model.IPV4ForwardingProfile;
import com.telvetor.android.jni.model.NewDeviceCheckedProfile;
import com.telvetor.android.jni.model.RouteHopProfile;
import com.telvetor.android.jni.model.WanInfoProfile;
import com.telvetor.android.jni.model.WiFiAutoConfigApproveProfile;

import java.util.ArrayList;
import java.util.Arrays;

public class GatewayManager {

    public static final String TAG = GatewayManager.class.getSimpleName();

    /**
     * Every new GatewayManager registers the native error-code callback again, so creating several
     * instances repeats the registration.
     */
    public GatewayManager() {
        registerErrorCodeCallback();
    }

    public int getWpsWithPbcStatus() {

        return JNIGatewayLib.getInstance().getWPSWithPBCStatus();
    }


    public int getWanHwConnection() {

        return JNIGatewayLib.getInstance().getWanHWConnection();
    }

    public int getWanInternetConnection2() {

        return JNIGatewayLib.getInstance().getWanInternetConnection();
    }

    /**
     * The port is passed straight through, and the library's int status comes back unchanged.
     */
    public int setClientSpeedTestEnable(int port) {

        return JNIGatewayLib.getInstance().setClient2GatewaySpeedTestEnable(port);
    }

    /**
     * GatewayFilter calls this before getGatewayList, so a search runs before the list is read.
     */
    public void searchGateways() {

        Log.d(TAG, "response search method called !!!!!!!!!!!");

        JNIGatewayLib.getInstance().search();
    }

    public void setPppoeCredentials(String user, String password) {

        // User and password are passed unchanged to the library's PPPoE setter.
        JNIGatewayLib.getInstance().SetEaZy123PPPoE(user, password);
    }

    public void speedTestGatewayToInternet(String gwMAC, boolean enable) {

        Log.d(TAG, "g2i server = " + gwMAC);

        // The enable flag reaches the library as 1 for true and 0 for false, with the MAC passed
        // unchanged.
        if (enable) {

            JNIGatewayLib.getInstance().setGateway2InternetSpeedTest(gwMAC, 1);
        } else {

            JNIGatewayLib.getInstance().setGateway2InternetSpeedTest(gwMAC, 0);
        }

    }

    public void addAutoConfigApproveProfiles(ArrayList<WiFiAutoConfigApproveProfile> approveProfileArrayList) {

        JNIGatewayLib.getInstance().addAutoConfigApproveProfileListToBuffer(approveProfileArrayList);
    }

    public void addNewDeviceCheckedProfiles(ArrayList<NewDeviceCheckedProfile> newDeviceCheckedProfileArrayList,
                                            boolean isWCarry) {

        JNIGatewayLib.getInstance().addNewDeviceCheckedProfileListToBuffer(newDeviceCheckedProfileArrayList, isWCarry);
    }

    /**
     * The library takes the flag as the uppercase strings "TRUE" or "FALSE", the same encoding
     * addL2WiFiAutoConfigEnable uses.
     */
    public void addWiFiAutoConfigEnable(boolean enable) {

        String enableStatus;

        if (enable) {

            enableStatus = "TRUE";
        } else {

            enableStatus = "FALSE";
        }

        JNIGatewayLib.getInstance().addWiFiAutoConfigEnableToBuffer(enableStatus);
    }

    public boolean loginDevice2(int port, String password) {

        return JNIGatewayLib.getInstance().loginDevice(port, password);
    }

    public String[] queryDeviceList2(String l2SSID) {

        return JNIGatewayLib.getInstance().queryDeviceList(l2SSID);
    }

    public int getL2FwUpgradingStatus(String l2SSID) {

        return JNIGatewayLib.getInstance().getL2FWUpgradingStatus(l2SSID);
    }

    public ArrayList<GatewayProfile> getGatewayList() {

        return JNIGatewayLib.getInstance().queryGatewayList();
    }

    public void addAutoConfigApprove(int approve) {

        JNIGatewayLib.getInstance().setAutoConfigApproveToBuffer(approve);
    }

    /**
     * Per-SSID variant of addWiFiAutoConfigEnable, with the same "TRUE"/"FALSE" encoding.
     */
    public void addL2WiFiAutoConfigEnable(String l2SSID, boolean enable) {

        String enableStatus;

        if (enable) {

            enableStatus = "TRUE";
        } else {

            enableStatus = "FALSE";
        }

        JNIGatewayLib.getInstance().addL2WiFiAutoConfigEnableBuffer(l2SSID, enableStatus);
    }

    /**
     * band is passed as a raw int; its meaning is set by the library.
     */
    public int setWpsWithPbcByBand(int band) {

        return JNIGatewayLib.getInstance().setWPSWithPBCByBand(band);
    }

    public int getGateway2ClientRssi(String data) {

        return JNIGatewayLib.getInstance().getGateway2ClientRSSI(data);
    }

    public AppFeatureInfoProfile getAppFeature() {

        // Only the first entry of the feature list is used; an empty list throws
        // IndexOutOfBoundsException, and an entry of another type throws ClassCastException.
        return (AppFeatureInfoProfile) JNIGatewayLib.getInstance().getAppFeatureList().get(0);
    }

    /**
     * Returns true whatever the library does; wCarry selects flag 1 or 0.
     */
    public boolean setL2FirmwareConfig(String l2SSID, boolean wCarry) {

        if (wCarry) {
            JNIGatewayLib.getInstance().setL2ControlFirmwareConfig(l2SSID, 1);
        } else {
            JNIGatewayLib.getInstance().setL2ControlFirmwareConfig(l2SSID, 0);
        }

        return true;
    }

    public String isNewFirmwareAvailable() {

        return JNIGatewayLib.getInstance().isNewGatewayFirmwareAvailable();
    }

    public void addDevicePassword(String password) {

        JNIGatewayLib.getInstance().addDevicePasswordToBuffer(password);
    }

    public int checkL2DevFwUpgradeSuccess(String l2SSID) {

        return JNIGatewayLib.getInstance().checkL2DevCtrlFWUpgradeSuccess(l2SSID);
    }

    public String getNewFirmwareVersion() {

        return JNIGatewayLib.getInstance().getNewGatewayFirmwareVersion();
    }

    public String getNewFirmwareReleaseDate() {

        return JNIGatewayLib.getInstance().getNewGatewayFirmwareReleaseDate();
    }

    public int getNewFirmwareUpdateStatus() {

        // The status arrives as a string and is parsed as a decimal int, so a non-numeric or null
        // value throws NumberFormatException.
        return Integer.parseInt(JNIGatewayLib.getInstance().getNewGatewayFirmwareUpdateStatus());
    }

    public boolean isWiFiAutoConfigEnabled() {

        // Only a case-insensitive "true" yields true and any other text is false; a null status is
        // logged, then throws NullPointerException at the comparison.
        String status = JNIGatewayLib.getInstance().getWiFiAutoConfigEnable();

        Log.d(TAG, "Auto Config = " + status);

        if (status.equalsIgnoreCase("true")) {

            return true;
        } else {

            return false;
        }
    }

    public String getDevicePassword2() {

        return JNIGatewayLib.getInstance().getDevicePassword();
    }

    public String getGatewayLanIp() {

        return JNIGatewayLib.getInstance().getGatewayLanIP();
    }

    public WanInfoProfile getWanInfo2() {

        // The library's result is cast directly; a different type throws ClassCastException.
        return (WanInfoProfile) JNIGatewayLib.getInstance().getWanInfo();
    }

    public DeviceInfoProfile getDeviceInfo2() {

        return (DeviceInfoProfile) JNIGatewayLib.getInstance().getDeviceInfo();
    }

    public ArrayList<RouteHopProfile> getTraceRouteHops() {

        // Returns null, not an empty list, when the library reports no hops, so callers must check
        // for null. Otherwise each hop is cast to RouteHopProfile in library order; a null list
        // from the library throws at size().
        ArrayList traceRouterHops = JNIGatewayLib.getInstance().getTraceRouterResult();

        ArrayList<RouteHopProfile> routeHopProfileArrayList = new ArrayList<>();

        if (traceRouterHops.size() <= 0) {

            routeHopProfileArrayList = null;
        } else {

            for (int index = 0; index < traceRouterHops.size(); index++) {

                routeHopProfileArrayList.add((RouteHopProfile) traceRouterHops.get(index));
            }
        }

        return routeHopProfileArrayList;
    }

    public ArrayList<IPV4ForwardingProfile> getIpv4ForwardingList() {

        // Same shape as getTraceRouteHops: null for an empty result, otherwise a typed copy of
        // every forwarding entry.
        ArrayList ipv4ForwardingList = JNIGatewayLib.getInstance().getIPV4Forwarding();

        ArrayList<IPV4ForwardingProfile> ipv4ForwardingProfileArrayList = new ArrayList<>();

        if (ipv4ForwardingList.size() <= 0) {

            ipv4ForwardingProfileArrayList = null;
        } else {

            for (int index = 0; index < ipv4ForwardingList.size(); index++) {

                ipv4ForwardingProfileArrayList.add((IPV4ForwardingProfile) ipv4ForwardingList.get(index));
            }
        }

        return ipv4ForwardingProfileArrayList;
    }

    public String getGateway2InternetDownload2() {

        return JNIGatewayLib.getInstance().getGateway2InternetDownload();
    }

    public String getGateway2InternetUpload2() {

        return JNIGatewayLib.getInstance().getGateway2InternetUpload();
    }

    public int getClient2GatewaySpeedTestPort2() {

        return JNIGatewayLib.getInstance().getClient2GatewaySpeedTestPort();
    }

    public boolean isAutoConfigApproved() {

        // Unlike the string-based enable getters, the approve state already arrives as a boolean.
        return JNIGatewayLib.getInstance().getAutoConfigApprove();
    }

    public int setApWiFiAutoConfig() {

        return JNIGatewayLib.getInstance().setAPWiFiAutoConfig();
    }

    public void addReboot() {

        // Queues a reboot request through the library's buffer call; nothing is returned to report
        // its outcome.
        JNIGatewayLib.getInstance().addRebootToBuffer();
    }

    public void upgradeGatewayFirmware() {

        JNIGatewayLib.getInstance().setGatewayFirmwareUpgrade();
    }

    public String getCurrentFirmwareVersion2() {

        return JNIGatewayLib.getInstance().getCurrentFirmwareVersion();
    }

    public void registerErrorCodeCallback() {

        JNIGatewayLib.getInstance().registerErrorCodeBackFunction();
    }

    public GatewayHostInfoProfile getGatewayHostInfo2() {

        // The first host entry is logged and returned, with get(0) read twice; an empty list
        // throws before any logging.
        ArrayList<Object> gatewayHostInfoList = JNIGatewayLib.getInstance().getGatewayHostInfo();

        GatewayHostInfoProfile gatewayHostInfoProfile = (GatewayHostInfoProfile) gatewayHostInfoList.get(0);

        Log.d(TAG, "Gateway Host Info Name = " + gatewayHostInfoProfile.getHostName());
        Log.d(TAG, "Gateway Host Info MAC = " + gatewayHostInfoProfile.getHostMAC());
        Log.d(TAG, "Gateway Host Info Auto Config Enalbe = " + gatewayHostInfoProfile.isAutoConfigEnable());

        return (GatewayHostInfoProfile) gatewayHostInfoList.get(0);
    }

    public void setDhcp() {

        JNIGatewayLib.getInstance().SetEaZy123DHCP();
    }

    public String getEazyWanType() {

        return JNIGatewayLib.getInstance().getEazy123WanType();
    }


    /**
     * The regular status query: the devices the gateway lists, as one line.
     */
    public String getQueryResult() {

        // queryDeviceList2 is asked with "All" as its SSID argument, and Arrays.toString joins the
        // array: {"a", "b"} becomes "[a, b]", and a null array becomes "null".
        return Arrays.toString(queryDeviceList2("All"));
    }
}

/*
 * Stand-in for the gl2jni native library behind JNIGatewayLib: discovery, login, admin password,
 * reboot, firmware (gateway and L2), Wi-Fi auto-configuration and approval, host info,
 * diagnostics, WAN, router setup (Eazy123), WPS and the speed tests, answered from GatewayStandIn.
 */
package com.telvetor.standin;

import static com.telvetor.standin.GatewayStandIn.byKey;
import static com.telvetor.standin.GatewayStandIn.fill;
import static com.telvetor.standin.GatewayStandIn.now;
import static com.telvetor.standin.GatewayStandIn.queue;
import static com.telvetor.standin.GatewayStandIn.read;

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

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(JNIGatewayLib.class)
public class ShadowJNIGatewayLib {

    /** Firmware job codes: 0 failed, 1 ok, 2 downloading, 3 downloaded, 4 upgrading, 5 done. */
    private static final int FAILED = 0, OK = 1, DOWNLOADING = 2, DOWNLOADED = 3, UPGRADING = 4, DONE = 5;

    // ---- discovery and login ----

    /** Discovery answers at once: the gateways present are found. */
    @Implementation
    protected void search() {
    }

    @Implementation
    protected ArrayList<GatewayProfile> queryGatewayList() {
        return read(session -> {
            ArrayList<GatewayProfile> list = new ArrayList<>();
            for (JSONObject gw : GatewayStandIn.found()) list.add(fill(GatewayProfile.class, gw.getJSONObject("profile")));
            return list;
        });
    }

    /** Model names of the gateways found, all of them for "All", else those of that model. */
    @Implementation
    protected String[] queryDeviceList(String xml) {
        List<String> names = new ArrayList<>();
        for (JSONObject gw : GatewayStandIn.found()) {
            String model = gw.optJSONObject("profile").optString("ModelName");
            if ("All".equalsIgnoreCase(xml) || model.equals(xml)) names.add(model);
        }
        return names.toArray(new String[0]);
    }

    @Implementation
    protected boolean loginDevice(int UID, String privateCode) {
        return GatewayStandIn.login(UID, privateCode);
    }

    /** Events reach the app through GatewayStandIn.raise(code). */
    @Implementation
    protected void registerErrorCodeBackFunction() {
    }

    @Implementation
    protected ArrayList<Object> getAppFeatureList() {
        return read(gw -> list(fill(AppFeatureInfoProfile.class, gw.getJSONObject("features"))));
    }

    // ---- admin password and reboot ----

    @Implementation
    protected void addRebootToBuffer() {
        queue(GatewayStandIn::reboot);
    }

    /** 4..30 characters without ' ` " < > ^ $, as the gateway accepts; anything else is refused. */
    @Implementation
    protected void addDevicePasswordToBuffer(String password) {
        queue(gw -> {
            if (password != null && password.matches("[^'`\"<>^$]{4,30}")) gw.put("password", password);
        });
    }

    @Implementation
    protected String getDevicePassword() {
        return read(gw -> gw.optString("password"));
    }

    // ---- gateway firmware ----

    @Implementation
    protected String getCurrentFirmwareVersion() {
        return read(gw -> gw.getJSONObject("profile").optString("FirmwareVersion"));
    }

    @Implementation
    protected String isNewGatewayFirmwareAvailable() {
        return read(gw -> String.valueOf(hasNewFirmware(gw)));
    }

    @Implementation
    protected String getNewGatewayFirmwareVersion() {
        return read(gw -> firmware(gw).optString("newVersion"));
    }

    @Implementation
    protected String getNewGatewayFirmwareReleaseDate() {
        return read(gw -> firmware(gw).optString("releaseDate"));
    }

    /** Each poll reports the job's stage and moves it on one: 2, 3, 4 (flashed, reboots), 5. */
    @Implementation
    protected String getNewGatewayFirmwareUpdateStatus() {
        return read(gw -> {
            JSONObject fw = firmware(gw);
            int status = fw.optInt("status", OK);
            if (status == UPGRADING) installFirmware(gw);
            if (status >= DOWNLOADING && status < DONE) fw.put("status", status + 1);
            return String.valueOf(status);
        });
    }

    @Implementation
    protected void setGatewayFirmwareUpgrade() {
        now(gw -> firmware(gw).put("status", hasNewFirmware(gw) ? DOWNLOADING : FAILED));
    }

    // ---- L2 firmware ----

    /** Value 1 starts the upgrade of that L2 device to the version of its L2 firmware entry. */
    @Implementation
    protected void setL2ControlFirmwareConfig(String Mac, int Error) {
        now(gw -> {
            if (Error != 1) return;
            JSONObject entry = byKey(gw.optJSONArray("l2Firmware"), "MAC", Mac);
            l2Jobs(gw).put(Mac.toUpperCase(), entry == null ? FAILED : DOWNLOADING);
            if (entry != null) entry.put("FWUpgradeState", DOWNLOADING);
        });
    }

    /**
     * Each poll reports the L2 job's stage and moves it on one: 2, 3 (the image reached the device,
     * which then flashes and reboots by itself), 4, 5; without a job 1.
     */
    @Implementation
    protected int getL2FWUpgradingStatus(String MAC) {
        return read(gw -> {
            JSONObject jobs = l2Jobs(gw);
            int status = jobs.optInt(MAC.toUpperCase(), OK);
            if (status == DOWNLOADED) finishL2(gw, MAC);
            if (status >= DOWNLOADING && status < DONE) {
                jobs.put(MAC.toUpperCase(), status + 1);
                JSONObject entry = byKey(gw.optJSONArray("l2Firmware"), "MAC", MAC);
                if (entry != null) entry.put("FWUpgradeState", status + 1);
            }
            return status;
        });
    }

    /** The controller's result file: 1 once the image reached the device (stage 3 reported). */
    @Implementation
    protected int checkL2DevCtrlFWUpgradeSuccess(String Mac) {
        return read(gw -> l2Jobs(gw).optInt(Mac.toUpperCase(), FAILED) > DOWNLOADED ? 1 : 0);
    }

    // ---- speed test and signal ----

    @Implementation
    protected String getGateway2InternetDownload() {
        return read(gw -> gw.optString("g2iDownload", "0"));
    }

    @Implementation
    protected String getGateway2InternetUpload() {
        return read(gw -> gw.optString("g2iUpload", "0"));
    }

    @Implementation
    protected void setGateway2InternetSpeedTest(String Server, int Type) {
        now(gw -> SpeedTestService.startInternetTest(gw, Server, Type));
    }

    @Implementation
    protected int getClient2GatewaySpeedTestPort() {
        return SpeedTestService.port();
    }

    @Implementation
    protected int setClient2GatewaySpeedTestEnable(int value) {
        now(gw -> gw.put("c2gEnabled", value == 1));
        return 1;
    }

    /** Raw signal of a device as the gateway hears it (the UI shows raw - 95 dBm); 0 if unknown. */
    @Implementation
    protected int getGateway2ClientRSSI(String MAC) {
        return read(gw -> {
            JSONObject d = byKey(gw.optJSONArray("devices"), "MAC", MAC);
            return d == null ? 0 : d.optInt("RSSI");
        });
    }

    // ---- Wi-Fi auto-configuration and approval ----

    @Implementation
    protected String getWiFiAutoConfigEnable() {
        return read(gw -> String.valueOf(gw.getJSONObject("profile").optInt("AutoConfigEnable") == 1));
    }

    @Implementation
    protected void addWiFiAutoConfigEnableToBuffer(String value) {
        queue(gw -> gw.getJSONObject("profile").put("AutoConfigEnable", "TRUE".equalsIgnoreCase(value) ? 1 : 0));
    }

    @Implementation
    protected boolean getAutoConfigApprove() {
        return read(gw -> gw.optBoolean("autoConfigApprove"));
    }

    @Implementation
    protected void setAutoConfigApproveToBuffer(int value) {
        queue(gw -> gw.put("autoConfigApprove", value == 1));
    }

    /** Action "1" approves the L2 device for Wi-Fi auto-configuration, "0" leaves it unapproved. */
    @Implementation
    protected void addAutoConfigApproveProfileListToBuffer(ArrayList<WiFiAutoConfigApproveProfile> list) {
        List<JSONObject> approvals = GatewayStandIn.toJson(list);
        queue(gw -> {
            for (JSONObject approval : approvals) {
                JSONObject d = byKey(gw.optJSONArray("devices"), "MAC", approval.optString("mac"));
                if (d != null) d.put("WiFiAutoConfigApprove", "1".equals(approval.optString("action")) ? 1 : 0);
            }
        });
    }

    /** The listed devices are no longer new; active = true marks every L2 device as seen. */
    @Implementation
    protected void addNewDeviceCheckedProfileListToBuffer(ArrayList<NewDeviceCheckedProfile> list, boolean active) {
        List<JSONObject> checked = GatewayStandIn.toJson(list);
        queue(gw -> {
            JSONArray devices = gw.optJSONArray("devices");
            for (JSONObject c : checked) {
                JSONObject d = byKey(devices, "MAC", c.optString("mac"));
                if (d != null) d.put("NewDeviceFlag", 0);
            }
            for (int i = 0; active && i < devices.length(); i++) {
                JSONObject d = devices.getJSONObject(i);
                if ("L2Device".equals(d.optString("CapabilityType"))) d.put("NewDeviceFlag", 0);
            }
        });
    }

    @Implementation
    protected void addL2WiFiAutoConfigEnableBuffer(String MAC, String Enable) {
        queue(gw -> {
            JSONObject d = byKey(gw.optJSONArray("devices"), "MAC", MAC);
            if (d != null) d.put("L2AutoConfigEnable", "TRUE".equalsIgnoreCase(Enable) ? 1 : 0);
        });
    }

    /** Pushes the gateway's Wi-Fi to the approved L2 devices; answers how many got it. */
    @Implementation
    protected int setAPWiFiAutoConfig() {
        return read(gw -> {
            int count = 0;
            JSONArray devices = gw.optJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                JSONObject d = devices.getJSONObject(i);
                if ("L2Device".equals(d.optString("CapabilityType")) && d.optInt("WiFiAutoConfigApprove") == 1
                        && !d.optString("MAC").equalsIgnoreCase(gw.getJSONObject("host").optString("hostMAC"))) {
                    d.put("wifiApplied", gw.getJSONObject("wifi").getJSONObject("1").optString("ssid"));
                    count++;
                }
            }
            return count;
        });
    }

    // ---- host, diagnostics and WAN ----

    @Implementation
    protected ArrayList<Object> getGatewayHostInfo() {
        return read(gw -> {
            JSONObject host = new JSONObject(gw.getJSONObject("host").toString());
            host.put("autoConfigEnable", gw.getJSONObject("profile").optInt("AutoConfigEnable"));
            return list(fill(GatewayHostInfoProfile.class, host));
        });
    }

    @Implementation
    protected String getGatewayLanIP() {
        return read(gw -> gw.getJSONObject("profile").optString("IP"));
    }

    @Implementation
    protected ArrayList<Object> getIPV4Forwarding() {
        return read(gw -> listOf(IPV4ForwardingProfile.class, gw.optJSONArray("forwarding")));
    }

    @Implementation
    protected ArrayList<Object> getTraceRouterResult() {
        return read(gw -> listOf(RouteHopProfile.class, gw.optJSONArray("traceRoute")));
    }

    @Implementation
    protected Object getDeviceInfo() {
        return read(gw -> new DeviceInfoProfile(gw.getJSONObject("deviceInfo").optInt("CPU_Usage"),
                GatewayStandIn.systemTime(gw), GatewayStandIn.upTime(gw)));
    }

    @Implementation
    protected Object getWanInfo() {
        return read(gw -> fill(WanInfoProfile.class, gw.getJSONObject("wan")));
    }

    @Implementation
    protected int getWanHWConnection() {
        return read(gw -> gw.getJSONObject("wan").optInt("hw"));
    }

    @Implementation
    protected int getWanInternetConnection() {
        return read(gw -> gw.getJSONObject("wan").optInt("internet"));
    }

    // ---- router setup (Eazy123) and WPS ----

    @Implementation
    protected String getEazy123WanType() {
        return read(gw -> gw.getJSONObject("wan").optString("type", "DHCP"));
    }

    @Implementation
    protected void SetEaZy123DHCP() {
        now(gw -> setUp(gw, "DHCP", true));
    }

    /** Connects when the account is the ISP's (wan.pppoeAccount/pppoePassword, if the data sets them). */
    @Implementation
    protected void SetEaZy123PPPoE(String Account, String Password) {
        now(gw -> {
            JSONObject wan = gw.getJSONObject("wan");
            wan.put("pppoeUser", Account);
            boolean accepted = Account != null && !Account.isEmpty() && Password != null && !Password.isEmpty()
                    && wan.optString("pppoeAccount", Account).equals(Account)
                    && wan.optString("pppoePassword", Password).equals(Password);
            setUp(gw, "PPPoE", accepted);
        });
    }

    /** Band 0 is what the app sends; WPS then runs for wps.polls status calls. */
    @Implementation
    protected int setWPSWithPBCByBand(int value) {
        now(gw -> {
            JSONObject wps = gw.getJSONObject("wps");
            wps.put("state", "running");
            wps.put("calls", 0);
        });
        return 1;
    }

    /** 0 idle, 1 running, then the data's result (2 success, 4 failure); a joining device is added. */
    @Implementation
    protected int getWPSWithPBCStatus() {
        return read(gw -> {
            JSONObject wps = gw.getJSONObject("wps");
            String state = wps.optString("state", "idle");
            if (state.equals("idle")) return 0;
            if (state.equals("running")) {
                wps.put("calls", wps.optInt("calls") + 1);
                if (wps.optInt("calls") < wps.optInt("polls")) return 1;
                wps.put("state", "done");
                JSONObject joins = wps.optJSONObject("joins");
                if (wps.optInt("result") == 2 && joins != null
                        && byKey(gw.getJSONArray("devices"), "MAC", joins.optString("MAC")) == null) {
                    gw.getJSONArray("devices").put(new JSONObject(joins.toString()));
                }
            }
            return wps.optInt("result");
        });
    }

    // ---- helpers ----

    private static ArrayList<Object> list(Object element) {
        ArrayList<Object> list = new ArrayList<>();
        list.add(element);
        return list;
    }

    static ArrayList<Object> listOf(Class<?> type, JSONArray array) {
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(fill(type, array.optJSONObject(i)));
        return list;
    }

    private static JSONObject firmware(JSONObject gw) throws Exception {
        if (!gw.has("firmware")) gw.put("firmware", new JSONObject());
        return gw.getJSONObject("firmware");
    }

    private static boolean hasNewFirmware(JSONObject gw) throws Exception {
        String version = firmware(gw).optString("newVersion");
        return !version.isEmpty() && !version.equals(gw.getJSONObject("profile").optString("FirmwareVersion"));
    }

    /** The gateway runs its new firmware (also in its own device entry) after a reboot. */
    static void installFirmware(JSONObject gw) throws Exception {
        String version = firmware(gw).optString("newVersion");
        gw.getJSONObject("profile").put("FirmwareVersion", version);
        JSONObject self = byKey(gw.optJSONArray("devices"), "MAC", gw.getJSONObject("host").optString("hostMAC"));
        if (self != null) self.put("SoftwareVersion", version);
        GatewayStandIn.reboot(gw);
    }

    private static JSONObject l2Jobs(JSONObject gw) throws Exception {
        if (!gw.has("l2Jobs")) gw.put("l2Jobs", new JSONObject());
        return gw.getJSONObject("l2Jobs");
    }

    /** The L2 device runs its new firmware and leaves the L2 firmware list. */
    private static void finishL2(JSONObject gw, String mac) throws Exception {
        JSONArray entries = gw.optJSONArray("l2Firmware");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            if (entries.getJSONObject(i).optString("MAC").equalsIgnoreCase(mac)) {
                JSONObject d = byKey(gw.optJSONArray("devices"), "MAC", mac);
                if (d != null) d.put("SoftwareVersion", entries.getJSONObject(i).optString("NewFWVersion"));
                entries.remove(i);
                return;
            }
        }
    }

    /**
     * Applies the WAN type; the line connects when it is the ISP's type (wan.isp, if the data sets
     * it) and the ISP accepts. The router is then set up (InitFlag 1) and reboots.
     */
    private static void setUp(JSONObject gw, String type, boolean accepted) throws Exception {
        JSONObject wan = gw.getJSONObject("wan");
        wan.put("type", type);
        boolean connected = accepted && wan.optString("isp", type).equals(type) && wan.optInt("hw") == 1;
        wan.put("internet", connected ? 1 : 0);
        wan.put("WanIP", wan.optInt("internet") == 1 ? wan.optString("assignedIP") : "");
        wan.put("WanStatus", wan.optInt("internet") == 1 ? "Enable" : "Down");
        gw.getJSONObject("profile").put("InitFlag", 1);
        GatewayStandIn.reboot(gw);
    }
}

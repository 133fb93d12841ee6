/*
 * Stand-in for the gl2jni native library behind JNIGatewayWiFiLib: the session's gateway's Wi-Fi
 * per band (1 = 2.4 GHz, 2 = 5 GHz; the calls without a band mean 2.4 GHz) from GatewayStandIn;
 * writes are queued until JNILib.sendBuffer(), and band 0 writes both bands.
 */
package com.telvetor.standin;

import static com.telvetor.standin.GatewayStandIn.queue;
import static com.telvetor.standin.GatewayStandIn.read;

import com.telvetor.android.jni.corelibinterface.JNIGatewayWiFiLib;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JNIGatewayWiFiLib.class)
public class ShadowJNIGatewayWiFiLib {

    private static final String[] SECURITY = {"none", "WEP64Bits", "WEP128Bits", "WPAPSK", "WPA2PSK"};

    @Implementation
    protected String getWiFiSSID() {
        return get(1, "ssid");
    }

    @Implementation
    protected String getWiFiSSIDByBand(int band) {
        return get(band, "ssid");
    }

    @Implementation
    protected String getWiFiSecurity() {
        return get(1, "security");
    }

    @Implementation
    protected String getWiFiSecurityByBand(int band) {
        return get(band, "security");
    }

    @Implementation
    protected String getWiFiPassword() {
        return get(1, "password");
    }

    @Implementation
    protected String getWiFiPasswordByBand(int Band) {
        return get(Band, "password");
    }

    @Implementation
    protected String getWiFiEnableByBand(int Band) {
        return read(gw -> String.valueOf(band(gw, Band).optBoolean("enabled")));
    }

    @Implementation
    protected void addWiFiSSIDToBuffer(String SSID) {
        set(1, "ssid", SSID);
    }

    @Implementation
    protected void addWiFiSSIDByBandToBuffer(int Band, String SSID) {
        set(Band, "ssid", SSID);
    }

    @Implementation
    protected void addWiFiSecurityToBuffer(String security) {
        set(1, "security", canonical(security));
    }

    @Implementation
    protected void addWiFiSecurityByBandToBuffer(int Band, String Security) {
        set(Band, "security", canonical(Security));
    }

    @Implementation
    protected void addWiFiPasswordToBuffer(String Password) {
        set(1, "password", Password);
    }

    @Implementation
    protected void addWiFiPasswordByBandToBuffer(int Band, String Password) {
        set(Band, "password", Password);
    }

    @Implementation
    protected void addWiFiEnableByBandToBuffer(int Band, String Enable) {
        set(Band, "enabled", "TRUE".equalsIgnoreCase(Enable));
    }

    /** Security values in the gateway's spelling, whatever letter case was written. */
    static String canonical(String security) {
        for (String s : SECURITY) if (s.equalsIgnoreCase(security)) return s;
        return security == null ? "" : security;
    }

    private static String get(int band, String key) {
        return read(gw -> band(gw, band).optString(key));
    }

    private static void set(int band, String key, Object value) {
        queue(gw -> {
            if (band == 0 || band == 1) band(gw, 1).put(key, value);
            if (band == 0 || band == 2) band(gw, 2).put(key, value);
        });
    }

    private static JSONObject band(JSONObject gw, int band) throws Exception {
        return gw.getJSONObject("wifi").getJSONObject(band == 2 ? "2" : "1");
    }
}

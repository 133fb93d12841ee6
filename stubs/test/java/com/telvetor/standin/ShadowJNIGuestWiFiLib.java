/*
 * Stand-in for the gl2jni native library behind JNIGuestWiFiLib: the session's gateway's guest
 * Wi-Fi from GatewayStandIn. Writes are queued until JNILib.sendBuffer(); the timer counts down on
 * Robolectric's clock and turns guest Wi-Fi off when it runs out.
 */
package com.telvetor.standin;

import static com.telvetor.standin.GatewayStandIn.queue;
import static com.telvetor.standin.GatewayStandIn.read;

import com.telvetor.android.jni.corelibinterface.JNIGuestWiFiLib;
import com.telvetor.android.jni.model.GuestWiFiTimerProfile;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(JNIGuestWiFiLib.class)
public class ShadowJNIGuestWiFiLib {

    @Implementation
    protected String getGuestWiFiSSID() {
        return read(gw -> guest(gw).optString("ssid"));
    }

    @Implementation
    protected String getGuestWiFiSecurity() {
        return read(gw -> guest(gw).optString("security"));
    }

    @Implementation
    protected String getGuestWiFiPassword() {
        return read(gw -> guest(gw).optString("password"));
    }

    @Implementation
    protected String getGuestWiFiEnable() {
        return read(gw -> String.valueOf(tick(gw).optBoolean("enabled")));
    }

    /** Time left, e.g. hours "1" minutes "30"; "0","0" when no timer runs. */
    @Implementation
    protected Object getGuestWiFiTimer() {
        return read(gw -> {
            long end = tick(gw).optLong("timerEnd");
            long minutes = end == 0 ? 0 : (end - GatewayStandIn.clock() + 59_999) / 60_000;
            JSONObject timer = new JSONObject();
            timer.put("hours", String.valueOf(minutes / 60));
            timer.put("minutes", String.valueOf(minutes % 60));
            return GatewayStandIn.fill(GuestWiFiTimerProfile.class, timer);
        });
    }

    @Implementation
    protected void addGuestWiFiSSIDToBuffer(String value) {
        set("ssid", value);
    }

    @Implementation
    protected void addGuestWiFiSecurityToBuffer(String value) {
        set("security", ShadowJNIGatewayWiFiLib.canonical(value));
    }

    @Implementation
    protected void addGuestWiFiPasswordToBuffer(String value) {
        set("password", value);
    }

    @Implementation
    protected void addGuestWiFiEnableToBuffer(String value) {
        set("enabled", "TRUE".equalsIgnoreCase(value));
    }

    /** One profile: hours "0".."23", minutes "0"/"00"/"30"; "0","0" means no timer, any other turns guest Wi-Fi on. */
    @Implementation
    protected void addGuestWiFiTimerToBuffer(ArrayList<GuestWiFiTimerProfile> list) {
        List<JSONObject> timers = GatewayStandIn.toJson(list);
        queue(gw -> {
            if (timers.isEmpty()) return;
            int minutes = number(timers.get(0).optString("hours")) * 60 + number(timers.get(0).optString("minutes"));
            guest(gw).put("timerEnd", minutes == 0 ? 0 : GatewayStandIn.clock() + minutes * 60_000L);
            if (minutes > 0) guest(gw).put("enabled", true);
        });
    }

    private static int number(String text) {
        return text.trim().isEmpty() ? 0 : Integer.parseInt(text.trim());
    }

    private static void set(String key, Object value) {
        queue(gw -> guest(gw).put(key, value));
    }

    private static JSONObject guest(JSONObject gw) throws Exception {
        return gw.getJSONObject("guest");
    }

    /** Ends a timer that ran out: guest Wi-Fi goes off. */
    private static JSONObject tick(JSONObject gw) throws Exception {
        JSONObject guest = guest(gw);
        long end = guest.optLong("timerEnd");
        if (end != 0 && GatewayStandIn.clock() >= end) {
            guest.put("timerEnd", 0);
            guest.put("enabled", false);
        }
        return guest;
    }
}

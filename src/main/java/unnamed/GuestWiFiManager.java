/*
 * Reads and stages guest Wi-Fi settings through the native guest Wi-Fi library instance from
 * getInstance(). Setters pass values to the library's buffer calls, and the enable setter encodes
 * its boolean as "TRUE"/"FALSE". String getters turn the library's "N/A" into an empty string.
 */
package unnamed;

import com.telvetor.android.jni.corelibinterface.JNIGuestWiFiLib;
import com.telvetor.android.jni.model.GuestWiFiTimerProfile;

import java.util.ArrayList;

public class GuestWiFiManager {

    public static final String TAG = GuestWiFiManager.class.getSimpleName();

    public void addGuestWiFiSsid(String ssid) {

        JNIGuestWiFiLib.getInstance().addGuestWiFiSSIDToBuffer(ssid);
    }

    public void addGuestWiFiEnable(boolean enable) {

        String status;

        if (enable) {

            status = "TRUE";
        } else {

            status = "FALSE";
        }

        JNIGuestWiFiLib.getInstance().addGuestWiFiEnableToBuffer(status);
    }

    /**
     * Null-tolerant, unlike the other getters: a null or non-"true" reply counts as disabled.
     */
    public boolean isGuestWiFiEnabled() {

        String enable = JNIGuestWiFiLib.getInstance().getGuestWiFiEnable();

        return enable != null && enable.equalsIgnoreCase("true");
    }

    /**
     * Always returns true; the outcome of the library call is not reported.
     */
    public boolean addGuestWiFiTimers(ArrayList<GuestWiFiTimerProfile> guestWiFiTimerProfiles) {

        JNIGuestWiFiLib.getInstance().addGuestWiFiTimerToBuffer(guestWiFiTimerProfiles);

        return true;
    }

    public String getGuestWiFiSsid() {

        String ssid = JNIGuestWiFiLib.getInstance().getGuestWiFiSSID();

        // "N/A" in any letter case maps to "", so callers see empty text for an unset value, and a
        // null reply throws NullPointerException here. The security and password getters follow
        // the same rule.
        if (ssid.equalsIgnoreCase("N/A")) {

            ssid = "";
        }

        return ssid;
    }

    public void addGuestWiFiSecurity(String security) {

        JNIGuestWiFiLib.getInstance().addGuestWiFiSecurityToBuffer(security);
    }

    public String getGuestWiFiSecurity2() {

        String security = JNIGuestWiFiLib.getInstance().getGuestWiFiSecurity();

        if (security.equalsIgnoreCase("N/A")) {

            security = "";
        }

        return security;
    }

    public void addGuestWiFiPassword(String password) {

        JNIGuestWiFiLib.getInstance().addGuestWiFiPasswordToBuffer(password);
    }

    public String getGuestWiFiPassword2() {

        String password = JNIGuestWiFiLib.getInstance().getGuestWiFiPassword();

        if (password.equalsIgnoreCase("N/A")) {

            password = "";
        }

        return password;
    }

    public GuestWiFiTimerProfile getGuestWiFiTimer2() {

        // Cast directly; a result of another type throws ClassCastException.
        return (GuestWiFiTimerProfile) JNIGuestWiFiLib.getInstance().getGuestWiFiTimer();
    }

}

/*
 * Reads and stages the gateway's main Wi-Fi settings through the native gateway Wi-Fi library
 * instance, both overall and per band given as an int. Setters forward values to the library's
 * buffer calls, and the enable setter sends "TRUE"/"FALSE". Security and password getters map
 * "N/A" to an empty string, while both SSID getters return the library's value as is.
 */
package unnamed;

import com.telvetor.android.jni.corelibinterface.JNIGatewayWiFiLib;

public class WiFiManager {

    public static final String TAG = WiFiManager.class.getSimpleName();

    public String getWiFiSsid() {

        return JNIGatewayWiFiLib.getInstance().getWiFiSSID();
    }

    public void addWiFiSsidByBand(int band, String ssid) {

        JNIGatewayWiFiLib.getInstance().addWiFiSSIDByBandToBuffer(band, ssid);
    }

    /**
     * The band's enable flag travels as the uppercase string "TRUE" or "FALSE", matching what
     * isWiFiEnabledByBand compares against case-insensitively.
     */
    public void addWiFiEnableByBand(int band, boolean enable) {

        String status;

        if (enable) {

            status = "TRUE";
        } else {

            status = "FALSE";
        }

        JNIGatewayWiFiLib.getInstance().addWiFiEnableByBandToBuffer(band, status);
    }

    public void addWiFiSsid(String ssid) {

        JNIGatewayWiFiLib.getInstance().addWiFiSSIDToBuffer(ssid);
    }

    public boolean isWiFiEnabledByBand(int band) {

        // Only a case-insensitive "true" gives true and any other text is false; a null status
        // throws NullPointerException.
        String status = JNIGatewayWiFiLib.getInstance().getWiFiEnableByBand(band);

        if (status.equalsIgnoreCase("true")) {

            return true;
        } else {

            return false;
        }
    }

    public String getWiFiSecurity2() {

        String security = JNIGatewayWiFiLib.getInstance().getWiFiSecurity();

        // "N/A" in any case becomes "", so an unset value reads as empty, and a null reply throws
        // NullPointerException. The band and password getters repeat this.
        if (security.equalsIgnoreCase("N/A")) {

            security = "";
        }

        return security;
    }

    public String getWiFiSsidByBand(int band) {

        // No "N/A" mapping here, unlike the security and password getters.
        return JNIGatewayWiFiLib.getInstance().getWiFiSSIDByBand(band);
    }

    public void addWiFiSecurityByBand(int band, String security) {

        JNIGatewayWiFiLib.getInstance().addWiFiSecurityByBandToBuffer(band, security);
    }

    public void addWiFiSecurity(String security) {

        JNIGatewayWiFiLib.getInstance().addWiFiSecurityToBuffer(security);
    }

    public String getWiFiPassword2() {

        String password = JNIGatewayWiFiLib.getInstance().getWiFiPassword();

        if (password.equalsIgnoreCase("N/A")) {

            password = "";
        }

        return password;
    }

    public String  getWiFiSecurityByBand2(int band) {

        String security;

        security = JNIGatewayWiFiLib.getInstance().getWiFiSecurityByBand(band);

        if (security.equalsIgnoreCase("N/A")) {

            security = "";
        }

        return security;
    }

    public void addWiFiPasswordByBand(int band, String password) {

        JNIGatewayWiFiLib.getInstance().addWiFiPasswordByBandToBuffer(band, password);
    }

    public void addWiFiPassword(String password) {

        JNIGatewayWiFiLib.getInstance().addWiFiPasswordToBuffer(password);
    }

    public String getWiFiPasswordByBand2(int band) {

        String password;

        password = JNIGatewayWiFiLib.getInstance().getWiFiPasswordByBand(band);

        if (password.equalsIgnoreCase("N/A")) {

            password = "";
        }

        return password;
    }

}

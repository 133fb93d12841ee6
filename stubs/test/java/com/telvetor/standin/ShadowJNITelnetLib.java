/*
 * Stand-in for the gl2jni native library behind JNITelnetLib: a telnet session to a gateway found
 * at that IP (port 23, its telnetUser, its admin password), used to download and install the
 * gateway's new firmware, all in GatewayStandIn's state.
 */
package com.telvetor.standin;

import static com.telvetor.standin.GatewayStandIn.read;

import com.telvetor.android.jni.corelibinterface.JNITelnetLib;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JNITelnetLib.class)
public class ShadowJNITelnetLib {

    /** 1 when a gateway found at IP takes the login, else 0. */
    @Implementation
    protected int loginWithTelnet(String IP, int Port, String Username, String Password) {
        return read(any -> {
            int result = 0;
            for (JSONObject gw : GatewayStandIn.found()) {
                boolean accepted = result == 0 && gw.getJSONObject("profile").optString("IP").equals(IP) && Port == 23
                        && gw.optString("telnetUser", "root").equals(Username) && gw.optString("password").equals(Password);
                gw.put("telnetSession", accepted);
                if (accepted) result = 1;
            }
            return result;
        });
    }

    /** 1 when the telnet gateway is that model, else 0. */
    @Implementation
    protected int getModelNameWithTelnet(String Name) {
        return read(any -> {
            JSONObject session = session();
            return session != null && session.getJSONObject("profile").optString("ModelName").equals(Name) ? 1 : 0;
        });
    }

    /** Starts the download of the gateway's new firmware; 1 when there is one. */
    @Implementation
    protected int setNewFirmwareDownloadWithTelnet() {
        return read(any -> {
            JSONObject session = session();
            if (session == null) return 0;
            JSONObject fw = session.optJSONObject("firmware");
            String version = fw == null ? "" : fw.optString("newVersion");
            if (version.isEmpty() || version.equals(session.getJSONObject("profile").optString("FirmwareVersion"))) return 0;
            session.put("telnetDownload", "downloading");
            return 1;
        });
    }

    /** Each call moves a running download on; 1 once downloaded. */
    @Implementation
    protected int getNewFirmwareDownloadStatusWithTelnet() {
        return read(any -> {
            JSONObject session = session();
            if (session == null || session.optString("telnetDownload").isEmpty()) return 0;
            session.put("telnetDownload", "downloaded");
            return 1;
        });
    }

    /** Installs the downloaded firmware and reboots; 1 when there was one. */
    @Implementation
    protected int setNewFirmwareUpgradeWithTelnet() {
        return read(any -> {
            JSONObject session = session();
            if (session == null || !session.optString("telnetDownload").equals("downloaded")) return 0;
            session.remove("telnetDownload");
            ShadowJNIGatewayLib.installFirmware(session);
            return 1;
        });
    }

    /** The gateway of the telnet login, if any. */
    private static JSONObject session() {
        for (JSONObject gw : GatewayStandIn.found()) if (gw.optBoolean("telnetSession")) return gw;
        return null;
    }
}

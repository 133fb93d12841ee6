/*
 * Forwards firmware download, upgrade, model-name and login requests to the native Telnet library
 * instance, returning its int status codes unchanged.
 */
package unnamed;

import com.telvetor.android.jni.corelibinterface.JNITelnetLib;

public class TelnetManager {

    public static final String TAG = TelnetManager.class.getSimpleName();

    public int startNewFirmwareDownload() {

        return JNITelnetLib.getInstance().setNewFirmwareDownloadWithTelnet();
    }

    public int getModelName(String path) {

        return JNITelnetLib.getInstance().getModelNameWithTelnet(path);
    }

    /**
     * Server address, port, user and password go through unaltered, with no checks here.
     */
    public int loginTelnet(String serverIp, int port, String user, String password) {

        return JNITelnetLib.getInstance().loginWithTelnet(serverIp, port, user, password);
    }

    public int getNewFirmwareDownloadStatus() {

        return JNITelnetLib.getInstance().getNewFirmwareDownloadStatusWithTelnet();
    }

    public int startNewFirmwareUpgrade() {

        return JNITelnetLib.getInstance().setNewFirmwareUpgradeWithTelnet();
    }

}

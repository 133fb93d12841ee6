/*
 * Stand-in for the gl2jni native library behind JNIEndDevicePoolLib: the devices the session's
 * gateway knows (clients, L2 devices, pure L2) and the L2 firmware list, from GatewayStandIn;
 * renames, icons, blocking and L2 controls are queued and take effect on JNILib.sendBuffer().
 */
package com.telvetor.standin;

import static com.telvetor.standin.GatewayStandIn.byKey;
import static com.telvetor.standin.GatewayStandIn.queue;
import static com.telvetor.standin.GatewayStandIn.read;

import com.telvetor.android.jni.corelibinterface.JNIEndDevicePoolLib;
import com.telvetor.android.jni.model.EndDeviceProfile;
import com.telvetor.android.jni.model.L2FWEndDeviceProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

@Implements(JNIEndDevicePoolLib.class)
public class ShadowJNIEndDevicePoolLib {

    @Implementation
    protected ArrayList<Object> getTotalEndDevice() {
        return read(gw -> ShadowJNIGatewayLib.listOf(EndDeviceProfile.class, gw.optJSONArray("devices")));
    }

    @Implementation
    protected ArrayList<Object> getL2DeviceList() {
        return read(gw -> ShadowJNIGatewayLib.listOf(L2FWEndDeviceProfile.class, gw.optJSONArray("l2Firmware")));
    }

    @Implementation
    protected void addNewDeviceNameToBuffer(String MAC, String Name) {
        change(MAC, "UserDefineName", Name);
    }

    @Implementation
    protected void addNewDeviceTypeToBuffer(String MAC, int Type) {
        if (Type >= 1 && Type <= 12) change(MAC, "HostType", Type);
    }

    @Implementation
    protected void addBlockDeviceToBuffer(String MAC) {
        change(MAC, "Blocking", "Blocking");
    }

    @Implementation
    protected void addNonBlockDeviceToBuffer(String MAC) {
        change(MAC, "Blocking", "Non-Blocking");
    }

    @Implementation
    protected void addL2ControlWiFiOnToBuffer(String MAC) {
        change(MAC, "L2WifiStatus", 1);
    }

    @Implementation
    protected void addL2ControlWiFiOffToBuffer(String MAC) {
        change(MAC, "L2WifiStatus", 0);
    }

    /** The L2 device restarts; its reboot count goes up. */
    @Implementation
    protected void addL2ControlRebootToBuffer(String MAC) {
        queue(gw -> {
            var d = byKey(gw.optJSONArray("devices"), "MAC", MAC);
            if (d != null) d.put("reboots", d.optInt("reboots") + 1);
        });
    }

    private static void change(String mac, String field, Object value) {
        queue(gw -> {
            var d = byKey(gw.optJSONArray("devices"), "MAC", mac);
            if (d != null) d.put(field, value);
        });
    }
}

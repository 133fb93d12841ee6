/*
 * Reads and stages client-device data through the native end-device pool returned by
 * getInstance(). getEndDevices copies the pool's untyped list into a typed one and logs every
 * entry's fields, and getL2DeviceList2 returns the pool's L2 list under a raw cast. The remaining
 * methods pass a MAC address or an L2 SSID straight to the matching ToBuffer call, with no checks
 * of their own.
 */
package unnamed;

import android.util.Log;

import com.telvetor.android.jni.corelibinterface.JNIEndDevicePoolLib;
import com.telvetor.android.jni.model.EndDeviceProfile;
import com.telvetor.android.jni.model.L2FWEndDeviceProfile;

import java.util.ArrayList;

public class EndDeviceManager {

    public static final String TAG = EndDeviceManager.class.getSimpleName();

    /**
     * Always returns a new list, empty when the pool reports null or no devices, so callers need
     * no null check; the order matches the pool's list.
     */
    public ArrayList<EndDeviceProfile> getEndDevices() {

        ArrayList<EndDeviceProfile> endDeviceProfileArrayList = new ArrayList<>();

        ArrayList<Object> deviceList = JNIEndDevicePoolLib.getInstance().getTotalEndDevice();

        if (deviceList != null) {

            for (int index = 0; index < deviceList.size(); index++) {

                // Every element is expected to be an EndDeviceProfile; any other object makes this
                // cast throw ClassCastException and the whole call fails.
                EndDeviceProfile endDeviceProfile = (EndDeviceProfile) deviceList.get(index);

                endDeviceProfileArrayList.add(endDeviceProfile);

                // Logged once per device at debug level, reading the public fields plus the rate,
                // band, channel and new-device getters.
                Log.d(TAG, "End Device Index = " + index +
                        " --> End Device Name = " +
                        endDeviceProfile.Name + " --> End Device MAC = " +
                        endDeviceProfile.MAC + " --> End Device HostType = " +
                        endDeviceProfile.HostType + " --> End Device Active = " +
                        endDeviceProfile.Active + " --> End Device Blocking = " +
                        endDeviceProfile.Blocking + " --> End Device IPAddress = " +
                        endDeviceProfile.IPAddress + " --> End Device RX = " +
                        endDeviceProfile.getDLRate() + " --> End Device TX = " +
                        endDeviceProfile.getULRate() + " --> End Device Band = " +
                        endDeviceProfile.getBand() + " --> End Device 2.4G Channel = " +
                        endDeviceProfile.getChannel24G() + " --> End Device 5G Channel = " +
                        endDeviceProfile.getChannel5G() + " --> End Device New Device = " +
                        endDeviceProfile.getNewDeviceFlag() + " --> End Device Guest Group = " +
                        endDeviceProfile.GuestGroup);

            }
        }

        return endDeviceProfileArrayList;
    }

    public void addL2ControlReboot(String l2SSID) {

        JNIEndDevicePoolLib.getInstance().addL2ControlRebootToBuffer(l2SSID);
    }

    public void addNewDeviceType(String macAddress, int hostType) {

        JNIEndDevicePoolLib.getInstance().addNewDeviceTypeToBuffer(macAddress, hostType);
    }

    public void addNewDeviceName(String macAddress, String deviceName) {

        JNIEndDevicePoolLib.getInstance().addNewDeviceNameToBuffer(macAddress, deviceName);
    }

    public ArrayList<L2FWEndDeviceProfile> getL2DeviceList2() {

        // The raw cast checks no elements, so an entry that is not an L2FWEndDeviceProfile only
        // fails where the caller reads it; no copy is made here.
        return (ArrayList) JNIEndDevicePoolLib.getInstance().getL2DeviceList();
    }

    public void addL2ControlWiFiOn(String l2SSID) {

        JNIEndDevicePoolLib.getInstance().addL2ControlWiFiOnToBuffer(l2SSID);
    }

    public void addL2ControlWiFiOff(String l2SSID) {

        JNIEndDevicePoolLib.getInstance().addL2ControlWiFiOffToBuffer(l2SSID);
    }

    public void addBlockDevice(String macAddress) {

        JNIEndDevicePoolLib.getInstance().addBlockDeviceToBuffer(macAddress);
    }

    public void addNonBlockDevice(String macAddress) {

        JNIEndDevicePoolLib.getInstance().addNonBlockDeviceToBuffer(macAddress);
    }

}

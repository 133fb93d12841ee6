/*
 * Callbacks a host activity implements so fragments can have it switch screens or refresh its
 * device, server and speed test displays. SpeedTestResultFragment casts its activity to this type
 * in onAttach and calls navigateTo. The device add, remove and update calls pass the changed
 * profile, an item type and the full new list.
 */
package unnamed;

import com.telvetor.android.jni.model.EndDeviceProfile;
import com.telvetor.android.jni.model.ParentalControlProfile;

import java.util.ArrayList;
import java.util.List;

public interface DeviceProfileListener {
    void navigateTo(AppState.FragmentType type);
    void showDevices(ArrayList<ServerInfo> serverInfos);
    void removeDevice(int position, EndDeviceProfile profile, int itemType, ArrayList<EndDeviceProfile> newList);
    void addDevice(int position, EndDeviceProfile endDeviceProfile, int itemType, ArrayList<EndDeviceProfile> newList);
    void addDeviceWithParentalControl(int position, EndDeviceProfile endDeviceProfile, int itemType, ArrayList<EndDeviceProfile> newList, ParentalControlProfile profile);
    void updateDevice(EndDeviceProfile profile, int itemType, ArrayList<EndDeviceProfile> newList);
    void showWifiInfo(List<SpeedTestRecord> records);
    void showSpeedTestResults(List<SpeedTestReport> reports);
}

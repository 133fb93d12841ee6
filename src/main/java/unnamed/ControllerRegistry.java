/*
 * Lazily builds and caches one instance of each of seven manager classes, handing the same object
 * back on every later call. It also forwards socket close and buffer send requests to the JNILib
 * singleton. The constructor creates nothing, so a manager exists only once its getter has run.
 */
package unnamed;

import com.telvetor.android.jni.corelibinterface.JNILib;

public class ControllerRegistry {

	public static final String TAG = 
			ControllerRegistry.class.getSimpleName();

	private GatewayManager deviceManager;
	private WiFiManager networkManager;
	private GuestWiFiManager wifiManager;
	private EndDeviceManager serverManager; 
	private ParentalControlManager speedTestManager;
	private WiFiRadioManager profileManager;
	private TelnetManager socketManager;

	public ControllerRegistry() {

	}

	/**
	 * Each getter works the same way: the first call creates the manager and stores it, and later
	 * calls return that stored instance. The field names differ from the types they hold, so go by
	 * each getter's declared return type.
	 */
	public GatewayManager getDeviceManager() {
		if (deviceManager == null) {
			deviceManager = new GatewayManager();
		}
		return deviceManager;
	}

	public WiFiManager getNetworkManager() {
		if (networkManager == null) {
			networkManager = new WiFiManager();
		}
		return networkManager;
	}

	public GuestWiFiManager getWifiManager() {
		if (wifiManager == null) {
			wifiManager = new GuestWiFiManager();
		}
		return wifiManager;
	}

	public EndDeviceManager getServerManager() {
		if (serverManager == null) {
			serverManager = new EndDeviceManager();
		}
		return serverManager;
	}

	public ParentalControlManager getSpeedTestManager() {
		if (speedTestManager == null) {
			speedTestManager = new ParentalControlManager();
		}
		return speedTestManager;
	}

	public WiFiRadioManager getProfileManager() {
		if (profileManager == null) {
			profileManager = new WiFiRadioManager();
		}
		return profileManager;
	}
	
	public TelnetManager getSocketManager() {
		if (socketManager == null) {
			socketManager = new TelnetManager();
		}
		return socketManager;
	}
	
	/**
	 * Both methods call straight through to JNILib.getInstance() and take no arguments, so any
	 * socket or buffer they act on is chosen inside JNILib.
	 */
	public void closeConnection()	{
		JNILib.getInstance().closeSocket();
	}
	
	public void sendData()	{
		JNILib.getInstance().sendBuffer();
	}
	
}

/*
 * Declares the gateway-level native calls: search and login, reboot and password, firmware version
 * and upgrade queries, speed tests, WAN and LAN status, WPS, automatic WiFi configuration, and L2
 * device firmware control. Every method is native and bound to gl2jni when the class initializes,
 * and the Java side keeps no state besides the shared instance. The add...ToBuffer setters return
 * nothing. Many queries return plain strings or ints whose meaning is set on the native side. List
 * queries mostly come back as ArrayList<Object>, which callers must cast.
 */
package com.telvetor.android.jni.corelibinterface;

import android.util.Log;

import com.telvetor.android.jni.model.GatewayProfile;
import com.telvetor.android.jni.model.NewDeviceCheckedProfile;
import com.telvetor.android.jni.model.WiFiAutoConfigApproveProfile;

import java.util.ArrayList;

public class JNIGatewayLib {
	// debugging
	private final static String TAG = JNIGatewayLib.class.getSimpleName();

	static {
		try {
			// Each wrapper class loads the same library, and System.loadLibrary ignores later
			// calls with a name that is already loaded, so these classes can initialize in any
			// order.
			System.loadLibrary("gl2jni");
		} catch (UnsatisfiedLinkError e) {
			Log.d(TAG, e.toString());
		}
	}

	private static JNIGatewayLib instance;

	/**
	 * The instance is created on first use and the same object is returned afterwards; the class
	 * has no fields, so the instance only serves as the receiver for the native methods.
	 */
	public static JNIGatewayLib getInstance() {
		if (instance == null) {
			instance = new JNIGatewayLib();
		}
		return instance;
	}

	public native void search();

	public native String[] queryDeviceList(String xml);

	/**
	 * Only this list query is typed to a model class; getGatewayHostInfo, getIPV4Forwarding and
	 * the other list calls return ArrayList<Object>.
	 */
	public native ArrayList<GatewayProfile> queryGatewayList();

	public native boolean loginDevice(int UID, String privateCode);
	
	public native void registerErrorCodeBackFunction();

	public native void addRebootToBuffer();

	public native void addDevicePasswordToBuffer(String password);
	
	public native String getCurrentFirmwareVersion();

	public native String isNewGatewayFirmwareAvailable();

	public native String getNewGatewayFirmwareVersion();

	public native String getNewGatewayFirmwareReleaseDate();

	public native String getNewGatewayFirmwareUpdateStatus();

	public native void setGatewayFirmwareUpgrade();

	public native String getGateway2InternetUpload();

	public native String getGateway2InternetDownload();

	public native String getDevicePassword();

	public native int getGateway2ClientRSSI(String MAC);

	public native void setGateway2InternetSpeedTest(String Server, int Type);

	public native int getClient2GatewaySpeedTestPort();

	public native int setClient2GatewaySpeedTestEnable(int value);

	public native String getWiFiAutoConfigEnable();

	public native void addWiFiAutoConfigEnableToBuffer(String value);

	public native boolean getAutoConfigApprove();

	public native void setAutoConfigApproveToBuffer(int value);
	
	public native ArrayList<Object> getGatewayHostInfo();

	public native void addAutoConfigApproveProfileListToBuffer(ArrayList<WiFiAutoConfigApproveProfile> list);

	public native int setWPSWithPBCByBand(int value);

	public native String getGatewayLanIP();
	
	public native ArrayList<Object> getIPV4Forwarding();

	public native ArrayList<Object> getTraceRouterResult();
	
	public native void SetEaZy123DHCP();

	public native void SetEaZy123PPPoE(String Account, String Password);

	public native String getEazy123WanType();

	
	public native int setAPWiFiAutoConfig();

	/**
	 * The whole list is passed in one call together with a single active flag that applies to that
	 * call.
	 */
	public native void addNewDeviceCheckedProfileListToBuffer(
			ArrayList<NewDeviceCheckedProfile> list, boolean active);

	public native ArrayList<Object> getAppFeatureList();

	public native int getWPSWithPBCStatus();


	public native int getWanInternetConnection();
	
	public native int getWanHWConnection();
	
	public native Object getWanInfo();
	
	public native Object getDeviceInfo();
	

	public native void addL2WiFiAutoConfigEnableBuffer(String MAC, String Enable);
	
	public native int checkL2DevCtrlFWUpgradeSuccess(String Mac);
	
	public native int getL2FWUpgradingStatus(String MAC);
	
	//L2 Device Control
	public native void setL2ControlFirmwareConfig(String Mac, int Error);
	

}

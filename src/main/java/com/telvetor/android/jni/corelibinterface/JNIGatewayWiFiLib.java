/*
 * Declares native getters and add...ToBuffer setters for the main WiFi SSID, security mode,
 * password and enable flag. SSID, security and password each have a plain form and a per-band form
 * that takes an int band. Every value crosses the native boundary as a String, and calls go
 * through the shared instance once gl2jni is loaded.
 */
package com.telvetor.android.jni.corelibinterface;

import android.util.Log;

public class JNIGatewayWiFiLib {
	// debugging
	private final static String TAG = JNIGatewayWiFiLib.class.getSimpleName();

	static {
		try {
			System.loadLibrary("gl2jni");
		} catch (UnsatisfiedLinkError e) {
			Log.d(TAG, e.toString());
		}
	}

	private static JNIGatewayWiFiLib instance;

	public static JNIGatewayWiFiLib getInstance() {
		if (instance == null) {
			instance = new JNIGatewayWiFiLib();
		}
		return instance;
	}
	
	public native void addWiFiSSIDToBuffer(String SSID);

	public native void addWiFiSSIDByBandToBuffer(int Band, String SSID);

	public native String getWiFiSSID();

	public native String getWiFiSSIDByBand(int band);

	public native String getWiFiSecurity();

	public native String getWiFiSecurityByBand(int band);

	public native void addWiFiSecurityToBuffer(String security);
	
	public native void addWiFiSecurityByBandToBuffer(int Band, String Security);

	public native String getWiFiPassword();

	public native void addWiFiPasswordToBuffer(String Password);

	public native String getWiFiPasswordByBand(int Band);

	public native void addWiFiPasswordByBandToBuffer(int Band, String Password);

	/**
	 * Enable exists only in the per-band form and travels as a String, not a boolean.
	 */
	public native String getWiFiEnableByBand(int Band);

	public native void addWiFiEnableByBandToBuffer(int Band, String Enable);

}

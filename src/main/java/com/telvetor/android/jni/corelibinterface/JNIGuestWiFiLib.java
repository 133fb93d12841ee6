/*
 * Declares native getters and add...ToBuffer setters for the guest WiFi SSID, security, password
 * and enable flag, all passed as strings, plus a timer schedule. Library loading and the shared
 * instance follow the same pattern as the other wrappers.
 */
package com.telvetor.android.jni.corelibinterface;

import android.util.Log;

import com.telvetor.android.jni.model.GuestWiFiTimerProfile;

import java.util.ArrayList;

public class JNIGuestWiFiLib {
	// debugging
	private final static String TAG = JNIGuestWiFiLib.class.getSimpleName();

	static {
		try {
			System.loadLibrary("gl2jni");
		} catch (UnsatisfiedLinkError e) {
			Log.d(TAG, e.toString());
		}
	}

	private static JNIGuestWiFiLib instance;

	public static JNIGuestWiFiLib getInstance() {
		if (instance == null) {
			instance = new JNIGuestWiFiLib();
		}
		return instance;
	}

	public native String getGuestWiFiSSID();

	public native void addGuestWiFiSSIDToBuffer(String value);

	public native String getGuestWiFiSecurity();

	public native void addGuestWiFiSecurityToBuffer(String value);

	public native String getGuestWiFiPassword();

	public native void addGuestWiFiPasswordToBuffer(String value);

	public native String getGuestWiFiEnable();

	public native void addGuestWiFiEnableToBuffer(String value);

	/**
	 * The timer comes back as a bare Object but goes in as a list of GuestWiFiTimerProfile, so
	 * callers cast the result themselves.
	 */
	public native Object getGuestWiFiTimer();
	
	public native void addGuestWiFiTimerToBuffer(ArrayList<GuestWiFiTimerProfile> list);

}

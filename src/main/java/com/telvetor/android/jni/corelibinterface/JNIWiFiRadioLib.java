/*
 * Loads the native library when the class initializes and hands out one shared instance, through
 * which Java asks native code for the Wi-Fi radio profile.
 */
package com.telvetor.android.jni.corelibinterface;

import android.util.Log;

import java.util.ArrayList;

public class JNIWiFiRadioLib {
	// debugging
	private final static String TAG = JNIWiFiRadioLib.class.getSimpleName();

	static {
		try {
			System.loadLibrary("gl2jni");
		} catch (UnsatisfiedLinkError e) {
			// A missing library is only logged here, so the failure shows up later, when a native
			// method is called.
			Log.d(TAG, e.toString());
		}
	}

	private static JNIWiFiRadioLib instance;

	public static JNIWiFiRadioLib getInstance() {
		if (instance == null) {
			instance = new JNIWiFiRadioLib();
		}
		return instance;
	}

	/**
	 * Element 0 is a WiFiRadioProfile.
	 */
	public native ArrayList<Object> getWiFiRadioProfile();

}

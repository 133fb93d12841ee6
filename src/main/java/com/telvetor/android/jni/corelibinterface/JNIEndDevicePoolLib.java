/*
 * Declares native calls that act on one end device each, keyed by a MAC string, and two calls that
 * return device lists as ArrayList<Object> whose elements callers must cast. Callers reach them
 * through the shared instance, and the gl2jni library is loaded when the class initializes.
 */
package com.telvetor.android.jni.corelibinterface;

import android.util.Log;

import java.util.ArrayList;

public class JNIEndDevicePoolLib {
	// debugging
	private final static String TAG = JNIEndDevicePoolLib.class.getSimpleName();

	static {
		// A failed load is only logged, so the class still initializes and the failure appears
		// later as UnsatisfiedLinkError on the first native call.
		try {
			System.loadLibrary("gl2jni");
		} catch (UnsatisfiedLinkError e) {
			Log.d(TAG, e.toString());
		}
	}

	private static JNIEndDevicePoolLib instance;

	public static JNIEndDevicePoolLib getInstance() {
		if (instance == null) {
			instance = new JNIEndDevicePoolLib();
		}
		return instance;
	}
	
	//Device Control
	public native void addNewDeviceNameToBuffer(String MAC, String Name);
	public native void addNewDeviceTypeToBuffer(String MAC, int Type);
	public native void addBlockDeviceToBuffer(String MAC);
	public native void addNonBlockDeviceToBuffer(String MAC);
	public native void addL2ControlWiFiOnToBuffer(String MAC);
	public native void addL2ControlWiFiOffToBuffer(String MAC);
	public native void addL2ControlRebootToBuffer(String MAC);
	
	public native ArrayList<Object> getTotalEndDevice();
	public native ArrayList<Object> getL2DeviceList();

}

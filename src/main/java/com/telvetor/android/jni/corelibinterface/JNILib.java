/*
 * Declares two native calls, sendBuffer and closeSocket, which take no arguments, return nothing
 * and are reached through the shared instance after gl2jni is loaded.
 */
package com.telvetor.android.jni.corelibinterface;

import android.util.Log;

public class JNILib {
	// debugging
	private final static String TAG = JNILib.class.getSimpleName();

	static {
		try {
			System.loadLibrary("gl2jni");
		} catch (UnsatisfiedLinkError e) {
			Log.d(TAG, e.toString());
		}
	}

	private static JNILib instance;

	public static JNILib getInstance() {
		if (instance == null) {
			instance = new JNILib();
		}
		return instance;
	}

	public native void sendBuffer();

	public native void closeSocket();


}

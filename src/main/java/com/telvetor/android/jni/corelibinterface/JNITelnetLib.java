/*
 * Declares native telnet calls that log in, query a model name, and start or check a firmware
 * download and upgrade; each call returns an int status whose values are defined natively.
 */
package com.telvetor.android.jni.corelibinterface;

import android.util.Log;

public class JNITelnetLib {
	// debugging
	private final static String TAG = JNITelnetLib.class.getSimpleName();

	static {
		try {
			System.loadLibrary("gl2jni");
		} catch (UnsatisfiedLinkError e) {
			Log.d(TAG, e.toString());
		}
	}

	private static JNITelnetLib instance;

	public static JNITelnetLib getInstance() {
		if (instance == null) {
			instance = new JNITelnetLib();
		}
		return instance;
	}
	
	/**
	 * Only this call takes a host, port and credentials; the other calls take at most a name.
	 */
	public native int loginWithTelnet(String IP, int Port, String Username, String Password);
	
	public native int getModelNameWithTelnet(String Name);
	
	public native int setNewFirmwareUpgradeWithTelnet();
	
	public native int setNewFirmwareDownloadWithTelnet();
	
	public native int getNewFirmwareDownloadStatusWithTelnet();
	
	
}

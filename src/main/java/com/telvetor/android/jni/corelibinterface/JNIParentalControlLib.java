/*
 * Declares native calls that add, modify or eliminate parental-control rules, each taking a whole
 * ArrayList of ParentalControlProfile, and one call that reads the rules back. Loading and the
 * shared instance match the other wrappers.
 */
package com.telvetor.android.jni.corelibinterface;

import android.util.Log;

import com.telvetor.android.jni.model.ParentalControlProfile;

import java.util.ArrayList;

public class JNIParentalControlLib {
	// debugging
	private final static String TAG = JNIParentalControlLib.class.getSimpleName();

	static {
		try {
			System.loadLibrary("gl2jni");
		} catch (UnsatisfiedLinkError e) {
			Log.d(TAG, e.toString());
		}
	}

	private static JNIParentalControlLib instance;

	public static JNIParentalControlLib getInstance() {
		if (instance == null) {
			instance = new JNIParentalControlLib();
		}
		return instance;
	}
	
    /* Parental Control */
    public native void addNewParentalControlRuleToBuffer(ArrayList<ParentalControlProfile> list);
    public native void addModifyParentalControlRuleToBuffer(ArrayList<ParentalControlProfile> list);
    public native void addEliminateParentalControlRuleToBuffer(ArrayList<ParentalControlProfile> list);
    /**
     * The read returns ArrayList<Object>, not ParentalControlProfile, so each element needs a
     * cast.
     */
    public native ArrayList<Object> getParentalControlProfile();
}

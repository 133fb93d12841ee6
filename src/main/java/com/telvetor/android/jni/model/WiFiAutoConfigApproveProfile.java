/*
 * Pairs a MAC string with an action string; both stay null until their setters run.
 */
package com.telvetor.android.jni.model;

public class WiFiAutoConfigApproveProfile {
	String action;
	String mac;

	public String getAction() {
		return action;
	}

	public String getMac() {
		return mac;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

}

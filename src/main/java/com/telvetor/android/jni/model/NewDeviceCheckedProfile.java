package com.telvetor.android.jni.model;

/**
 * The MAC of a device the user has seen, so the gateway stops flagging it as new.
 */
public class NewDeviceCheckedProfile {

	String mac;

	public void setMac(String mac) {
		this.mac = mac;
	}

}

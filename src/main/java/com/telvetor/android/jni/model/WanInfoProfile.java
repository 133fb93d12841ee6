package com.telvetor.android.jni.model;

/**
 * The gateway's WAN port. WanStatus is "Enable", "Disable", "Down" or "LinkDown"; WanRX and WanTX
 * are in bytes per second.
 */
public class WanInfoProfile {

	String WanStatus, WanIP, WanMAC;
	long WanRX, WanTX;

	public String getWanStatus() {
		return WanStatus;
	}

	public String getWanIP() {
		return WanIP;
	}

	public String getWanMAC() {
		return WanMAC;
	}

	public long getWanRX() {
		return WanRX;
	}

	public long getWanTX() {
		return WanTX;
	}

}

/*
 * Holds one host's name, a MAC string and an int auto-configuration flag, with public fields and
 * plain accessors; the flag getter returns the int unchanged.
 */
package com.telvetor.android.jni.model;

public class GatewayHostInfoProfile {
	public String hostName;
	public String hostMAC;
	public int autoConfigEnable;
	
	public String getHostMAC() {
		return hostMAC;
	}
	public String getHostName() {
		return hostName;
	}
	public int isAutoConfigEnable() {
		return autoConfigEnable;
	}
	public void setAutoConfigEnable(int isAutoConfigEnable) {
		this.autoConfigEnable = isAutoConfigEnable;
	}
	public void setHostMAC(String hostMAC) {
		this.hostMAC = hostMAC;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	
}

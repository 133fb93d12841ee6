/*
 * Describes one route hop as three strings, host, host address and round-trip times text, set
 * through the constructor or the setters and read back through the getters.
 */
package com.telvetor.android.jni.model;

public class RouteHopProfile {

	String Host, HostAddress, RTTimes;

	public RouteHopProfile() {

	}

	public RouteHopProfile(String Host, String HostAddress, String RTTimes) {
		this.Host = Host;
		this.HostAddress = HostAddress;
		this.RTTimes = RTTimes;
	}

	public String getHost() {
		return Host;
	}

	public String getHostAddress() {
		return HostAddress;
	}

	/**
	 * Returns RTTimes as one string, in whatever form the caller stored it.
	 */
	public String getRTTimes() {
		return RTTimes;
	}

	public void setHost(String Host) {
		this.Host = Host;
	}

	public void setHostAddress(String HostAddress) {
		this.HostAddress = HostAddress;
	}

	public void setRTTimes(String RTTimes) {
		this.RTTimes = RTTimes;
	}

}

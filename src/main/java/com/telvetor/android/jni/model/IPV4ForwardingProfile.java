/*
 * Holds one IPv4 forwarding entry as four strings (destination address, destination subnet mask,
 * gateway address, interface), filled through the four-argument constructor or the setters and
 * read back through the matching getters.
 */
package com.telvetor.android.jni.model;

public class IPV4ForwardingProfile {

	String DestIPAddress, DestSubnetMask;
	String GatewayIPAddress, Interface;

	/**
	 * Leaves all four fields null until the setters run.
	 */
	public IPV4ForwardingProfile() {

	}

	/**
	 * Custom IPV4ForwardingProfile Constructor
	 */
	public IPV4ForwardingProfile(String DestIPAddress, String DestSubnetMask, String GatewayIPAddress, String Interface) {
		// Values are stored exactly as given, with no parsing or format check, so null or
		// malformed text passes through unchanged.
		this.DestIPAddress = DestIPAddress;
		this.DestSubnetMask = DestSubnetMask;
		this.GatewayIPAddress = GatewayIPAddress;
		this.Interface = Interface;
	}

	public String getDestIPAddress() {
		return DestIPAddress;
	}

	public String getDestSubnetMask() {
		return DestSubnetMask;
	}

	public String getGatewayIPAddress() {
		return GatewayIPAddress;
	}

	public String getInterface() {
		return Interface;
	}

	public void setDestIPAddress(String DestIPAddress) {
		this.DestIPAddress = DestIPAddress;
	}

	public void setDestSubnetMask(String DestSubnetMask) {
		this.DestSubnetMask = DestSubnetMask;
	}

	public void setGatewayIPAddress(String GatewayIPAddress) {
		this.GatewayIPAddress = GatewayIPAddress;
	}

	public void setInterface(String Interface) {
		this.Interface = Interface;
	}

}

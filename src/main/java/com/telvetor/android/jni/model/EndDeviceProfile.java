/*
 * A plain data carrier: the native side writes the public fields directly by name, and app code
 * reads them back through matching getters, which hold no logic of their own.
 */
package com.telvetor.android.jni.model;

import java.io.Serializable;

/**
 * One device the gateway knows: a client, an L2 device or a pure L2 device. The native side fills
 * the fields by name. It travels in Bundles, so it is Serializable.
 */
public class EndDeviceProfile implements Serializable {

	/**
	 * Active and Blocking are strings rather than booleans, so any test on them has to compare
	 * their text values.
	 */
	public String Name, MAC, UserDefineName, IPAddress, Active, Blocking;
	public String CapabilityType, ConnectionType, Manufacturer, Neighbor, SoftwareVersion;
	/**
	 * These flags and codes are plain ints; nothing in this class checks or limits their range.
	 */
	public int HostType, GuestGroup, PhyRate, SignalStrength;
	public int WiFiAutoConfigApprove, NewDeviceFlag, L2AutoConfigEnable, L2WifiStatus;
	/**
	 * DLRate and ULRate are the only long fields, so rates beyond the int range are kept whole.
	 */
	public long DLRate, ULRate;
	public String Band, Channel24G, Channel5G;

	public String getName() {
		return Name;
	}

	public String getMAC() {
		return MAC;
	}

	/**
	 * setMAC is the only setter; every other field changes only through direct field access.
	 */
	public void setMAC(String MAC) {
		this.MAC = MAC;
	}

	public String getUserDefineName() {
		return UserDefineName;
	}

	public String getIPAddress() {
		return IPAddress;
	}

	public String getCapabilityType() {
		return CapabilityType;
	}

	public String getConnectionType() {
		return ConnectionType;
	}

	public String getBlocking() {
		return Blocking;
	}

	public String getManufacturer() {
		return Manufacturer;
	}

	public String getNeighbor() {
		return Neighbor;
	}

	public String getSoftwareVersion() {
		return SoftwareVersion;
	}

	public int getHostType() {
		return HostType;
	}

	public int getPhyRate() {
		return PhyRate;
	}

	public int getGuestGroup() {
		return GuestGroup;
	}

	public int getSignalStrength() {
		return SignalStrength;
	}

	public int getWiFiAutoConfigApprove() {
		return WiFiAutoConfigApprove;
	}

	public int getNewDeviceFlag() {
		return NewDeviceFlag;
	}

	public int getL2AutoConfigEnable() {
		return L2AutoConfigEnable;
	}

	public int getL2WifiStatus() {
		return L2WifiStatus;
	}

	public long getDLRate() {
		return DLRate;
	}

	public long getULRate() {
		return ULRate;
	}

	public String getBand() {
		return Band;
	}

	public String getChannel24G() {
		return Channel24G;
	}

	public String getChannel5G() {
		return Channel5G;
	}

}

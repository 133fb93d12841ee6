/*
 * Carries firmware update details: an int that says whether newer firmware exists, plus that
 * firmware's version and release date as strings. The public fields can be set together by the
 * constructor or one at a time.
 */
package com.telvetor.android.jni.model;

public class GatewayFWProfile {
	public String newFirmwareVersion;
	public String newFirmwareReleaseDate;
	public int hasNewFirmware;

	public GatewayFWProfile() {
		super();
	}

	/**
	 * Argument order differs from field order: the int flag comes first, then the version, then
	 * the date.
	 */
	public GatewayFWProfile(int hasNewFirmware, String newFirmwareVersion, String newFirmwareReleaseDate) {
		super();
		this.hasNewFirmware = hasNewFirmware;
		this.newFirmwareVersion = newFirmwareVersion;
		this.newFirmwareReleaseDate = newFirmwareReleaseDate;
	}

	public String getNewFirmwareReleaseDate() {
		return newFirmwareReleaseDate;
	}

	public String getNewFirmwareVersion() {
		return newFirmwareVersion;
	}

	/**
	 * Returns the raw int, not a boolean, despite the is prefix; callers decide which values count
	 * as true.
	 */
	public int isHasNewFirmware() {
		return hasNewFirmware;
	}

	public void setHasNewFirmware(int hasNewFirmware) {
		this.hasNewFirmware = hasNewFirmware;
	}

	public void setNewFirmwareReleaseDate(String newFirmwareReleaseDate) {
		this.newFirmwareReleaseDate = newFirmwareReleaseDate;
	}

	public void setNewFirmwareVersion(String newFirmwareVersion) {
		this.newFirmwareVersion = newFirmwareVersion;
	}

}

/*
 * Holds one parental control schedule tied to an end device MAC: an ID, an enable value, a profile
 * name, the scheduling days and the start and stop hour and minute, all kept as strings with no
 * range or format check. Two accessor pairs have names that differ from their fields: getMAC and
 * setMAC work on EndDeviceMAC, and getStatus and setStatus work on Enable.
 */
package com.telvetor.android.jni.model;

import java.io.Serializable;

/**
 * Java serialization derives this class's default serial version ID from its shape, so adding,
 * removing or renaming a field makes previously serialized instances fail to load.
 */
public class ParentalControlProfile implements Serializable {

	public String EndDeviceMAC;
	public String Enable;
	public String ID;
	public String ProfileName;
	public String SchedulingDays;
	public String SchedulingTimeStartHour;
	public String SchedulingTimeStartMin;
	public String SchedulingTimeStopHour;
	public String SchedulingTimeStopMin;

	public ParentalControlProfile() {

	}

	/**
	 * The arguments come in a different order from the field declarations, with ID first and then
	 * EndDeviceMAC and Enable, so positional calls must follow this order.
	 */
	public ParentalControlProfile(String ID, String EndDeviceMAC, String Enable, String ProfileName, String SchedulingDays, String SchedulingTimeStartHour, String SchedulingTimeStartMin, String SchedulingTimeStopHour, String SchedulingTimeStopMin) {
		this.ID = ID;
		this.EndDeviceMAC = EndDeviceMAC;
		this.Enable = Enable;
		this.ProfileName = ProfileName;
		this.SchedulingDays = SchedulingDays;
		this.SchedulingTimeStartHour = SchedulingTimeStartHour;
		this.SchedulingTimeStartMin = SchedulingTimeStartMin;
		this.SchedulingTimeStopHour = SchedulingTimeStopHour;
		this.SchedulingTimeStopMin = SchedulingTimeStopMin;
	}

	public String getID() {
		return ID;
	}

	public String getMAC() {
		return EndDeviceMAC;
	}

	public String getProfileName() {
		return ProfileName;
	}

	public String getSchedulingDays() {
		return SchedulingDays;
	}

	public String getSchedulingTimeStartHour() {
		return SchedulingTimeStartHour;
	}

	public String getSchedulingTimeStartMin() {
		return SchedulingTimeStartMin;
	}

	public String getSchedulingTimeStopHour() {
		return SchedulingTimeStopHour;
	}

	public String getSchedulingTimeStopMin() {
		return SchedulingTimeStopMin;
	}

	public String getStatus() {
		return Enable;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public void setMAC(String EndDeviceMAC) {
		this.EndDeviceMAC = EndDeviceMAC;
	}

	public void setProfileName(String ProfileName) {
		this.ProfileName = ProfileName;
	}

	public void setSchedulingDays(String SchedulingDays) {
		this.SchedulingDays = SchedulingDays;
	}

	public void setSchedulingTimeStartHour(String SchedulingTimeStartHour) {
		this.SchedulingTimeStartHour = SchedulingTimeStartHour;
	}

	public void setSchedulingTimeStartMin(String SchedulingTimeStartMin) {
		this.SchedulingTimeStartMin = SchedulingTimeStartMin;
	}

	public void setSchedulingTimeStopHour(String SchedulingTimeStopHour) {
		this.SchedulingTimeStopHour = SchedulingTimeStopHour;
	}

	public void setSchedulingTimeStopMin(String SchedulingTimeStopMin) {
		this.SchedulingTimeStopMin = SchedulingTimeStopMin;
	}

	public void setStatus(String Enable) {
		this.Enable = Enable;
	}

}

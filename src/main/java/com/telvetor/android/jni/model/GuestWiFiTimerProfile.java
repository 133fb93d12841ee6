package com.telvetor.android.jni.model;

/**
 * How long guest Wi-Fi stays on. "0" hours and "0" minutes means no timer.
 */
public class GuestWiFiTimerProfile {

	String hours, minutes;

	public String getHours() {
		return hours;
	}

	public String getMinutes() {
		return minutes;
	}

	public void setHours(String hours) {
		this.hours = hours;
	}

	public void setMinutes(String minutes) {
		this.minutes = minutes;
	}

}

/*
 * Carries CPU usage, a system time string and uptime, set either all at once by the three-argument
 * constructor or one at a time through the setters; the fields are public, so they can also be
 * read and written directly.
 */
package com.telvetor.android.jni.model;

public class DeviceInfoProfile {
	public int CPU_Usage;
	public String SystemTime;
	public int UpTime;

	public DeviceInfoProfile() {
		super();
	}

	public DeviceInfoProfile(int CPU_Usage, String SystemTime, int UpTime) {
		super();
		this.CPU_Usage = CPU_Usage;
		this.SystemTime = SystemTime;
		this.UpTime = UpTime;
	}

	public int getCPUUsage() {
		return CPU_Usage;
	}

	public String getSystemTime() {
		return SystemTime;
	}

	public int getUpTime() {
		return UpTime;
	}

	public void setCPUUsage(int cPU_Usage) {
		CPU_Usage = cPU_Usage;
	}

	public void setSystemTime(String systemTime) {
		SystemTime = systemTime;
	}

	public void setUpTime(int upTime) {
		UpTime = upTime;
	}

}

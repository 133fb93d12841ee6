package com.telvetor.android.jni.model;

/**
 * One gateway found by discovery, or one row of the saved gateway table. The native side fills the
 * fields by name. Type 0 is a router and 1 a powerline access point; InitFlag 1 means it has been
 * set up.
 */
public class GatewayProfile {

	String ModelName, IP, Serial, FirmwareVersion, Password;
	int Type, InitFlag, AutoConfigEnable;

	public String getModelName() {
		return ModelName;
	}

	public String getIP() {
		return IP;
	}

	public String getSerial() {
		return Serial;
	}

	public String getFirmwareVersion() {
		return FirmwareVersion;
	}

	public String getPassword() {
		return Password;
	}

	public int getType() {
		return Type;
	}

	public int getInitFlag() {
		return InitFlag;
	}

	public int getAutoConfigEnable() {
		return AutoConfigEnable;
	}

	public void setModelName(String ModelName) {
		this.ModelName = ModelName;
	}

	public void setFirmwareVersion(String FirmwareVersion) {
		this.FirmwareVersion = FirmwareVersion;
	}

	public void setIP(String IP) {
		this.IP = IP;
	}

	public void setSerial(String Serial) {
		this.Serial = Serial;
	}

	public void setPassword(String Password) {
		this.Password = Password;
	}

}

/*
 * Holds twenty int feature flags and an app version string, with plain getters and setters and no
 * logic. The fields are package-private, so code outside this package uses the accessors. The ints
 * carry whatever meaning the code that fills them assigns, and each starts at 0 until it is set.
 */
package com.telvetor.android.jni.model;

public class AppFeatureInfoProfile {
	int DeviceInfo;
	int Login;
	int LEDOnOff;
	int WiFiOnOff;
	int SpeedTest;
	int GatewayInfo;
	int FlowInfo;
	int NetTopology;
	int L2DeviceCtrl;
	int CloudService;
	int Diagnostic;
	int FwUpgrade;
	int Eazy123;
	int GuestWiFi;
	int GuestWiFiGroup;
	int DevIcon;
	int WiFiAutoCfg;
	int DeviceCtrl;
	int WiFiAutoCfgApprove;
	int NewDeviceChecked;
	/**
	 * Unlike the int flags, this field is null until it is set.
	 */
	String AppVersion;
	
	
	/**
	 * Accessors appear in alphabetical order rather than field order; each one reads or writes
	 * only its same-named field.
	 */
	public String getAppVersion() {
		return AppVersion;
	}
	public int getCloudService() {
		return CloudService;
	}
	public int getDevIcon() {
		return DevIcon;
	}
	public int getDeviceCtrl() {
		return DeviceCtrl;
	}
	public int getDeviceInfo() {
		return DeviceInfo;
	}
	public int getDiagnostic() {
		return Diagnostic;
	}
	public int getEazy123() {
		return Eazy123;
	}
	public int getFlowInfo() {
		return FlowInfo;
	}
	public int getFwUpgrade() {
		return FwUpgrade;
	}
	public int getGatewayInfo() {
		return GatewayInfo;
	}
	public int getGuestWiFi() {
		return GuestWiFi;
	}
	public int getGuestWiFiGroup() {
		return GuestWiFiGroup;
	}
	public int getL2DeviceCtrl() {
		return L2DeviceCtrl;
	}
	public int getLEDOnOff() {
		return LEDOnOff;
	}
	public int getLogin() {
		return Login;
	}
	public int getNetTopology() {
		return NetTopology;
	}
	public int getNewDeviceChecked() {
		return NewDeviceChecked;
	}
	public int getSpeedTest() {
		return SpeedTest;
	}
	public int getWiFiAutoCfg() {
		return WiFiAutoCfg;
	}
	public int getWiFiAutoCfgApprove() {
		return WiFiAutoCfgApprove;
	}
	public int getWiFiOnOff() {
		return WiFiOnOff;
	}
	/**
	 * Setters store the value as given, with no range check, so any int, including a negative one,
	 * is kept.
	 */
	public void setAppVersion(String appVersion) {
		AppVersion = appVersion;
	}
	public void setCloudService(int cloudService) {
		CloudService = cloudService;
	}
	public void setDevIcon(int devIcon) {
		DevIcon = devIcon;
	}
	public void setDeviceCtrl(int deviceCtrl) {
		DeviceCtrl = deviceCtrl;
	}
	public void setDeviceInfo(int deviceInfo) {
		DeviceInfo = deviceInfo;
	}
	public void setDiagnostic(int diagnostic) {
		Diagnostic = diagnostic;
	}
	public void setEazy123(int eazy123) {
		Eazy123 = eazy123;
	}
	public void setFlowInfo(int flowInfo) {
		FlowInfo = flowInfo;
	}
	public void setFwUpgrade(int fwUpgrade) {
		FwUpgrade = fwUpgrade;
	}
	public void setGatewayInfo(int gatewayInfo) {
		GatewayInfo = gatewayInfo;
	}
	public void setGuestWiFi(int guestWiFi) {
		GuestWiFi = guestWiFi;
	}
	public void setGuestWiFiGroup(int guestWiFiGroup) {
		GuestWiFiGroup = guestWiFiGroup;
	}
	public void setL2DeviceCtrl(int l2DeviceCtrl) {
		L2DeviceCtrl = l2DeviceCtrl;
	}
	public void setLEDOnOff(int lEDOnOff) {
		LEDOnOff = lEDOnOff;
	}
	public void setLogin(int login) {
		Login = login;
	}
	public void setNetTopology(int netTopology) {
		NetTopology = netTopology;
	}
	public void setNewDeviceChecked(int newDeviceChecked) {
		NewDeviceChecked = newDeviceChecked;
	}
	public void setSpeedTest(int speedTest) {
		SpeedTest = speedTest;
	}
	public void setWiFiAutoCfg(int wiFiAutoCfg) {
		WiFiAutoCfg = wiFiAutoCfg;
	}
	public void setWiFiAutoCfgApprove(int wiFiAutoCfgApprove) {
		WiFiAutoCfgApprove = wiFiAutoCfgApprove;
	}
	public void setWiFiOnOff(int wiFiOnOff) {
		WiFiOnOff = wiFiOnOff;
	}	
	
	
	
}

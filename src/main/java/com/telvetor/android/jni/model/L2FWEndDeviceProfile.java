/*
 * Carries firmware-upgrade details for one end device: MAC, model name, new firmware version and
 * release date as text, plus an integer upgrade state, reachable both as public fields and through
 * getters and setters.
 */
package com.telvetor.android.jni.model;

public class L2FWEndDeviceProfile {

	/**
	 * Starts at 0 until set; this class defines no meaning for its values.
	 */
	public int FWUpgradeState;
	public String MAC, ModelName;
	public String NewFWReleaseDate, NewFWVersion;

	public int getFWUpgradeState() {
		return FWUpgradeState;
	}

	public String getMAC() {
		return MAC;
	}

	public String getModelName() {
		return ModelName;
	}

	public String getNewFWReleaseDate() {
		return NewFWReleaseDate;
	}

	public String getNewFWVersion() {
		return NewFWVersion;
	}

	public void setFWUpgradeState(int FWUpgradeState) {
		this.FWUpgradeState = FWUpgradeState;
	}

	public void setMAC(String MAC) {
		this.MAC = MAC;
	}

	public void setModelName(String ModelName) {
		this.ModelName = ModelName;
	}

	public void setNewFWReleaseDate(String NewFWReleaseDate) {
		this.NewFWReleaseDate = NewFWReleaseDate;
	}

	public void setNewFWVersion(String NewFWVersion) {
		this.NewFWVersion = NewFWVersion;
	}

}

// Stand-in for the Baidu location SDK's LocationClientOption: how a LocationClient locates.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode { Hight_Accuracy }

	boolean openGps;
	String addrType = "";
	int scanSpan;
	boolean cacheDisabled;

	// Mode, coordinate type, priority and notify change nothing here: one provider, one coordinate system.
	public void setLocationMode(LocationMode mode) {
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** "all" asks for the address (here: the city) with each fix. */
	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setCoorType(String coorType) {
	}

	public void setPriority(int priority) {
	}

	/** Interval between fixes in ms; below 1000 only one fix is reported. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void disableCache(boolean disable) {
		cacheDisabled = disable;
	}

	public void setLocationNotify(boolean notify) {
	}
}

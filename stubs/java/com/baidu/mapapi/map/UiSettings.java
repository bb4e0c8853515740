// Stand-in for the Baidu map SDK's UiSettings: which map gestures and widgets are on.
package com.baidu.mapapi.map;

public class UiSettings {
	/**
	 * These are only stored: no map is drawn, so no gesture or compass changes.
	 */
	private volatile boolean compassEnabled = true, overlookingGesturesEnabled = true, rotateGesturesEnabled = true;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setOverlookingGesturesEnabled(boolean enabled) {
		overlookingGesturesEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public boolean isCompassEnabled() {
		return compassEnabled;
	}

	public boolean isOverlookingGesturesEnabled() {
		return overlookingGesturesEnabled;
	}

	public boolean isRotateGesturesEnabled() {
		return rotateGesturesEnabled;
	}
}

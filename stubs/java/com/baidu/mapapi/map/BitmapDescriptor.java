// Stand-in for the Baidu map SDK's BitmapDescriptor: names the drawable resource an overlay icon comes from.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
	private final int resourceId;
	private volatile boolean recycled;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void recycle() {
		recycled = true;
	}

	public boolean isRecycled() {
		return recycled;
	}
}

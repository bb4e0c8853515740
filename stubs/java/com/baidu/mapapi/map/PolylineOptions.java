// Stand-in for the Baidu map SDK's PolylineOptions: width, points and one colour per point of a line.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import com.baidu.mapapi.model.LatLng;

public class PolylineOptions extends OverlayOptions {
	int width = 5;
	List<LatLng> points = new ArrayList<LatLng>();
	List<Integer> colors = new ArrayList<Integer>();

	public PolylineOptions width(int width) {
		this.width = width;
		return this;
	}

	public PolylineOptions points(List<LatLng> points) {
		this.points = new ArrayList<LatLng>(points);
		return this;
	}

	public PolylineOptions colorsValues(List<Integer> colors) {
		this.colors = new ArrayList<Integer>(colors);
		return this;
	}

	@Override
	Overlay newOverlay() {
		return new Polyline(this);
	}
}

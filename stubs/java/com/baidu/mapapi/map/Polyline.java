// Stand-in for the Baidu map SDK's Polyline: a line overlay through points, coloured per point.
package com.baidu.mapapi.map;

import java.util.List;

import com.baidu.mapapi.model.LatLng;

public class Polyline extends Overlay {
	private final int width;
	private final List<LatLng> points;
	private final List<Integer> colors;

	Polyline(PolylineOptions options) {
		width = options.width;
		points = options.points;
		colors = options.colors;
	}

	public int getWidth() {
		return width;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public List<Integer> getColorsValues() {
		return colors;
	}
}

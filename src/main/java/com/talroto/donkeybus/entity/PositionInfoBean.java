/*
 * Holds one saved place: name, address, longitude, latitude and a sort number. compareTo orders
 * places by sort number in descending order, so sorting a list puts the highest number first.
 */
package com.talroto.donkeybus.entity;

/**
 * 地点历史记录，按序号排序，序号大（后保存）的在前
 */
public class PositionInfoBean implements Comparable<PositionInfoBean> {

	private int sortNo;
	private String positionName;
	private String positionAddress;
	private double lng;
	private double lat;

	@Override
	public int compareTo(PositionInfoBean another) {
		// Example: comparing 3 with 5 gives 5 - 3 = 2, a positive result, so 3 sorts after 5.
		// Equal numbers give 0.
		return another.sortNo - this.sortNo;
	}

	public void setSortNo(int sortNo) {
		this.sortNo = sortNo;
	}

	public String getPositionName() {
		return positionName;
	}

	public void setPositionName(String positionName) {
		this.positionName = positionName;
	}

	public String getPositionAddress() {
		return positionAddress;
	}

	public void setPositionAddress(String positionAddress) {
		this.positionAddress = positionAddress;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}
}

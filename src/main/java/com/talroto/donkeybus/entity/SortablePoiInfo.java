/*
 * Wraps a Baidu PoiInfo so it can be ordered by name: the constructor copies the listed fields
 * from the given PoiInfo, and compareTo compares names, returning 0 when the comparison throws.
 * Inside a TreeSet, a result of 0 means two entries with the same name keep only one.
 */
package com.talroto.donkeybus.entity;

import com.baidu.mapapi.search.core.PoiInfo;

/**
 * 自定义排序的poiInfo
 * 
 */
public class SortablePoiInfo extends PoiInfo implements Comparable<PoiInfo> {

	public SortablePoiInfo(PoiInfo poiInfo) {
		this.address = poiInfo.address ;
		this.city = poiInfo.city ;
		this.hasCaterDetails = poiInfo.hasCaterDetails ;
		this.isPano = poiInfo.isPano ;
		this.location = poiInfo.location ;
		this.name = poiInfo.name ;
		this.phoneNum = poiInfo.phoneNum ;
		this.postCode = poiInfo.postCode ;
		this.type = poiInfo.type ;
		this.uid = poiInfo.uid ;
	}

	@Override
	public int compareTo(PoiInfo another) {
		int result = 0 ;
		try {
			result = this.name.compareTo(another.name) ;
		} catch (Exception e) {
			
		}
		return result;
	}

}

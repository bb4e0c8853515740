package com.talroto.donkeybus.map;

import com.baidu.location.BDLocation;

/**
 * 定位接口
 * 
 */
public interface IMapPositioning {
	
	/**
	 * 定位成功后回调函数，直接填充数据到相关控件
	 * @param location
	 */
	public void doPositioningCallback(BDLocation location);
	
}

/*
 * Forwards location fixes to an IMapPositioning while a callback budget lasts.
 */
package com.talroto.donkeybus.listener;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.talroto.donkeybus.map.IMapPositioning;

/**
 * 定位监听：把定位结果交给IMapPositioning。times是回调次数，-1表示每次定位都回调
 */
public class LocationPositionListener implements BDLocationListener {

	private IMapPositioning positioning;
	private int times;

	public LocationPositionListener(IMapPositioning positioning, int times) {
		this.positioning = positioning;
		this.times = times;
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// Example: times 2 forwards two fixes and ignores every later one. A negative count is
		// never decremented, so it forwards every fix.
		if (times == 0) {
			return;
		}
		if (times > 0) {
			times--;
		}
		positioning.doPositioningCallback(location);
	}
}

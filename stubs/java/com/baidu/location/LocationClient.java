// Stand-in for the Baidu location SDK's LocationClient: fixes come from Android's LocationManager, city from the nearest place.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.model.LatLng;

public class LocationClient {
	private final LocationManager locationManager;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final LocationListener androidListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			report(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/** Listens to the GPS provider (network when GPS is off in the option); a last known fix is reported at once. */
	public synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		String provider = option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		// Fixes come only from this one Android provider, while Baidu's client combines GPS, Wi-Fi
		// and cell data.
		locationManager.requestLocationUpdates(provider, Math.max(option.scanSpan, 0), 0, androidListener, Looper.getMainLooper());
		final Location last = option.cacheDisabled ? null : locationManager.getLastKnownLocation(provider);
		if (last != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					report(last);
				}
			});
		}
	}

	public synchronized void stop() {
		started = false;
		locationManager.removeUpdates(androidListener);
	}

	private void report(Location fix) {
		synchronized (this) {
			if (!started) {
				return;
			}
		}
		BDLocation location = new BDLocation();
		location.setLatitude(fix.getLatitude());
		location.setLongitude(fix.getLongitude());
		if ("all".equals(option.addrType)) {
			// Baidu fills the city from its own address lookup; this stub takes the city of the
			// nearest place in PoiSearch's data file, or null when that file lists no places.
			location.setCity(nearestCity(new LatLng(fix.getLatitude(), fix.getLongitude())));
		}
		for (BDLocationListener listener : listeners) {
			listener.onReceiveLocation(location);
		}
		if (option.scanSpan < 1000) {
			stop();
		}
	}

	private static String nearestCity(LatLng here) {
		PoiInfo nearest = null;
		for (PoiInfo p : PoiSearch.places()) {
			if (nearest == null || PoiSearch.distance(here, p.location) < PoiSearch.distance(here, nearest.location)) {
				nearest = p;
			}
		}
		return nearest == null ? null : nearest.city;
	}
}

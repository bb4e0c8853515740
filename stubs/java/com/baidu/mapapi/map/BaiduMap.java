// Stand-in for the Baidu map SDK's BaiduMap: keeps status, overlays, info window and listeners; listeners run on the main looper.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import com.baidu.mapapi.model.LatLng;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);
		void onMapStatusChange(MapStatus status);
		void onMapStatusChangeFinish(MapStatus status);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private MapStatus status = new MapStatus(new LatLng(0, 0), 12);
	private InfoWindow infoWindow;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private MyLocationConfiguration myLocationConfiguration;
	private OnMarkerClickListener markerClickListener;
	private OnMapStatusChangeListener statusChangeListener;

	BaiduMap() {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public synchronized void setMapType(int type) {
		mapType = type;
	}

	public synchronized int getMapType() {
		return mapType;
	}

	public synchronized void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public synchronized boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public synchronized void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		myLocationConfiguration = configuration;
	}

	public synchronized MyLocationConfiguration getMyLocationConfiguration() {
		return myLocationConfiguration;
	}

	public synchronized MapStatus getMapStatus() {
		return status;
	}

	/** Moves the map at once; the listener then hears start, change and finish on the main looper, as after a drag. */
	public void setMapStatus(MapStatusUpdate update) {
		final MapStatus from, to;
		synchronized (this) {
			from = status;
			to = status = update.applyTo(status);
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				OnMapStatusChangeListener listener = getOnMapStatusChangeListener();
				if (listener != null) {
					listener.onMapStatusChangeStart(from);
					listener.onMapStatusChange(to);
					listener.onMapStatusChangeFinish(to);
				}
			}
		});
	}

	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public synchronized void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusChangeListener = listener;
	}

	synchronized OnMapStatusChangeListener getOnMapStatusChangeListener() {
		return statusChangeListener;
	}

	public synchronized void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/** A tap on a marker that is on the map, as the user would make it (call on the main thread). */
	public boolean clickMarker(Marker marker) {
		OnMarkerClickListener listener;
		synchronized (this) {
			if (!overlays.contains(marker)) {
				return false;
			}
			listener = markerClickListener;
		}
		return listener != null && listener.onMarkerClick(marker);
	}

	public synchronized Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.newOverlay();
		overlay.map = this;
		overlays.add(overlay);
		return overlay;
	}

	synchronized void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
	}

	/** The overlays now on the map, in the order they were added. */
	public synchronized List<Overlay> getOverlays() {
		return new ArrayList<Overlay>(overlays);
	}

	public synchronized void clear() {
		overlays.clear();
		infoWindow = null;
	}

	public synchronized void showInfoWindow(InfoWindow window) {
		infoWindow = window;
	}

	public synchronized void hideInfoWindow() {
		infoWindow = null;
	}

	/** The info window now shown, or null. */
	public synchronized InfoWindow getInfoWindow() {
		return infoWindow;
	}
}

// Stand-in for the Baidu place search SDK's PoiSearch: searches the places in /stubdata/places.json.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

public class PoiSearch {
	private static List<PoiInfo> places;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	/** Releases the search: its listener gets no more results. */
	public void destroy() {
		listener = null;
	}

	/** Places whose name or address holds the keyword, in the given city. */
	public boolean searchInCity(PoiCitySearchOption option) {
		if (option.city == null || option.keyword == null) {
			return false;
		}
		List<PoiInfo> found = new ArrayList<PoiInfo>();
		for (PoiInfo p : places()) {
			// Matching is plain substring search, unlike Baidu's server search; a city matches
			// when either name contains the other, so "Beijing" also finds places in "Beijing
			// City".
			if (matches(p, option.keyword) && (p.city.contains(option.city) || option.city.contains(p.city))) {
				found.add(p);
			}
		}
		deliver(found, option.pageNum, option.pageCapacity);
		return true;
	}

	/** Places whose name or address holds the keyword, within the radius (metres) of the location. */
	public boolean searchNearby(final PoiNearbySearchOption option) {
		if (option.location == null || option.keyword == null) {
			return false;
		}
		List<PoiInfo> found = new ArrayList<PoiInfo>();
		for (PoiInfo p : places()) {
			if (matches(p, option.keyword) && distance(p.location, option.location) <= option.radius) {
				found.add(p);
			}
		}
		if (option.sortType == PoiSortType.distance_from_near_to_far) {
			Collections.sort(found, new Comparator<PoiInfo>() {
				@Override
				public int compare(PoiInfo a, PoiInfo b) {
					return Double.compare(distance(a.location, option.location), distance(b.location, option.location));
				}
			});
		}
		deliver(found, option.pageNum, option.pageCapacity);
		return true;
	}

	private static boolean matches(PoiInfo p, String keyword) {
		return p.name.contains(keyword) || p.address.contains(keyword);
	}

	private void deliver(List<PoiInfo> found, int pageNum, int pageCapacity) {
		int from = pageNum * pageCapacity, to = Math.min(found.size(), from + pageCapacity);
		final PoiResult result = new PoiResult(from < to ? new ArrayList<PoiInfo>(found.subList(from, to)) : null);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				OnGetPoiSearchResultListener l = listener;
				if (l != null) {
					l.onGetPoiResult(result);
				}
			}
		});
	}

	/** Distance in metres between two points. */
	public static double distance(LatLng a, LatLng b) {
		// This helper belongs to this stub, not to Baidu's PoiSearch; it gives the haversine
		// distance on a sphere of radius 6,371 km.
		double la1 = Math.toRadians(a.latitude), la2 = Math.toRadians(b.latitude);
		double h = Math.pow(Math.sin((la2 - la1) / 2), 2)
				+ Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(b.longitude - a.longitude) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** Every place of the data file, read once. */
	public static synchronized List<PoiInfo> places() {
		// This method is also only in this stub; LocationClient's city lookup shares the list, and
		// a missing or malformed file throws RuntimeException on first use.
		if (places == null) {
			try (InputStream in = PoiSearch.class.getResourceAsStream("/stubdata/places.json")) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					bytes.write(buf, 0, n);
				}
				JSONArray array = new JSONArray(bytes.toString("UTF-8"));
				List<PoiInfo> list = new ArrayList<PoiInfo>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					PoiInfo p = new PoiInfo();
					p.uid = "place" + i;
					p.name = o.getString("name");
					p.address = o.getString("address");
					p.city = o.getString("city");
					p.location = new LatLng(o.getDouble("lat"), o.getDouble("lng"));
					p.type = PoiInfo.POITYPE.POINT;
					list.add(p);
				}
				places = Collections.unmodifiableList(list);
			} catch (Exception e) {
				throw new RuntimeException("cannot read /stubdata/places.json", e);
			}
		}
		return places;
	}
}

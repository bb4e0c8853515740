/*
 * Shows an electronic ticket's bus route on a Baidu map, along with the user's live position and
 * the bus's live position. onCreate sets up the map and starts three flows. A background thread
 * fetches the route and stations over HTTP and draws them. The location client feeds fixes into
 * doPositioningCallback. A bound BusPostionService reports bus coordinates through a callback. The
 * route thread and the service callback both pass UI work to MyHandler as messages: what 1 hides
 * the loading dialog, and what 0 carries the bus LatLng. Station markers are kept in a
 * synchronized map so that marker clicks can tell them apart and open a name bubble.
 */
package com.talroto.donkeybus.activity.ticket;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.talroto.donkeybus.R;
import com.talroto.donkeybus.listener.LocationPositionListener;
import com.talroto.donkeybus.map.IMapPositioning;
import com.talroto.donkeybus.service.BusPostionService;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.utils.StringUtil;
import com.talroto.donkeybus.widget.ActionBarUtil;
import com.talroto.donkeybus.widget.CustomProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * @类名 : EleTicketMapActivity
 * @功能 : 电子车票地图Activity
 */
public class EleTicketMapActivity extends Activity implements IMapPositioning {
	/**
	 * Map controller taken from bMap; overlays are added to it from the UI thread and from the
	 * route-loading thread.
	 */
	private BaiduMap mBaiduMap;
	/**定位对象*/
	private LocationClient locClient;
	/**是否第一次进入应用*/
	private boolean isFirst;
	/**
	 * Icon shared by the location layer and the marker that doPositioningCallback redraws on each
	 * fix.
	 */
	private BitmapDescriptor postionSignIcon;
	private BitmapDescriptor busSignIcon;
	/**
	 * Removed and re-added on every fix, so at most one position marker from this field is on the
	 * map.
	 */
	private Marker currentMarker;
	/**
	 * Replaced on every bus update from the service, which keeps a single bus marker.
	 */
	private Marker busMarker;
	private MapView bMap;
	
	/**
	 * Shown in onCreate, hidden through MyHandler once route data is handled, and dismissed in
	 * onDestroy.
	 */
	private CustomProgressDialog loadingDialog;
	
	/**
	 * Keyed by the server's station id and filled on the route thread, while the click listener
	 * reads it on the UI thread; hence the synchronized wrapper.
	 */
	private Map<String,Marker> stationMarkers;
	
	private static final int MESSAGETYPE_LOADINGDIALOG_CLOSE = 1;
	private Handler handler;
	
	/**
	 * Created in onCreate on the main thread, so its messages are handled on that thread whichever
	 * thread sent them.
	 */
	private class MyHandler extends Handler{
		public MyHandler() {
			super();
		}
		
		@Override 
		public void handleMessage(Message msg){
			switch(msg.what){
				case MESSAGETYPE_LOADINGDIALOG_CLOSE:
					loadingDialog.hide();
					break;
				case 0:
					// A what-0 message whose obj is not a LatLng is ignored.
					if(msg.obj instanceof LatLng){
						if(busMarker!=null)
							busMarker.remove();
						OverlayOptions option = new MarkerOptions()
								.position((LatLng)msg.obj)
								.icon(busSignIcon);
						busMarker = (Marker) mBaiduMap.addOverlay(option);
					}
					break;
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ele_ticket_map);
		ActionBarUtil.setSubPageActionBarLayout("查看路线", getActionBar(), this);
		loadingDialog = new CustomProgressDialog(this, "正在加载数据...", R.anim.frame);
		loadingDialog.show();
		handler = new MyHandler();
		stationMarkers = Collections.synchronizedMap(new HashMap<String, Marker>());
		bMap = (MapView) findViewById(R.id.eleticket_bmapView);
		mBaiduMap = bMap.getMap();
		//地图控件相关设置
		UiSettings mUiSettings = mBaiduMap.getUiSettings();
		mUiSettings.setCompassEnabled(false);
		mUiSettings.setOverlookingGesturesEnabled(false);
		mUiSettings.setRotateGesturesEnabled(false);
		//不显示地图上的缩放按钮
		bMap.showZoomControls(false);				
		//地图类型设置为普通地图
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		//开启地图的定位图层
	    mBaiduMap.setMyLocationEnabled(true);	
	    initCurrentLocation();
	    //加载定位图标图片
	    postionSignIcon = BitmapDescriptorFactory.fromResource(R.drawable.dot);
	    busSignIcon = BitmapDescriptorFactory.fromResource(R.drawable.bubble);
	    mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
	    		MyLocationConfiguration.LocationMode.NORMAL, true, postionSignIcon));
	    initBusLineData();
	    // Copies the launching intent's "type", "scheduleId" and "busNO" extras into the service
	    // intent under "scheduleType", "scheduleId" and "busNo".
	    Intent intent = new Intent(this,BusPostionService.class);
	    intent.putExtra("scheduleType", getIntent().getStringExtra("type"));
	    intent.putExtra("scheduleId", getIntent().getStringExtra("scheduleId"));
	    intent.putExtra("busNo", getIntent().getStringExtra("busNO"));  
	    // BIND_AUTO_CREATE starts the service if it is not running; conn installs the bus callback
	    // once it connects.
	    bindService(intent,conn,Service.BIND_AUTO_CREATE);
	    bindEventListener();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Reset on every resume, so the first fix after returning recenters the map once.
		isFirst = true;
	}
	
	private void bindEventListener(){
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker arg0) {
				// Only station markers open a bubble, so clicks on the user or bus marker do
				// nothing here; returning false leaves the click to the map's default handling.
				if(stationMarkers.containsValue(arg0)){
					showBubble(arg0);
				}
				return false;
			}
		});
	}
	
	/**
	 * 初始化当前车辆线路数据
	 */
	private void initBusLineData(){
		// The HTTP post blocks, so the request and parsing run off the main thread.
		Thread initBusLineThread = new Thread(new Runnable(){
			@Override
			public void run() {
				Map<String,String> params = new HashMap<String,String>();
				params.put("ticketId", getIntent().getStringExtra("ticketId"));
				JSONObject rtnObj = HttpRequestUtils.httpPost(getResources().getString(R.string.baseurlWithoutApp)+"/appSearchInfo/getRouteAndStationInfoByTicketId", JSONObject.fromObject(params));
				// A null reply skips all drawing and falls through to the final dialog-close
				// message.
				if(rtnObj!=null){
					JSONArray routeArray = JSONArray.fromObject(rtnObj.get("route"));
					//0放大等级,1线路中心点纬度(double),2线路中心点经度(double),3地图中每个点的纬度(double),4地图中每个点的经度(double)
					//5线颜色(16进制数)
					JSONObject extra = JSONObject.fromObject(routeArray.get(0));
					// Goes through String.valueOf so zoomLevel parses whether the JSON holds a
					// number or a string.
					int level = StringUtil.strToInt(String.valueOf(extra.get("zoomLevel")));
					mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(extra.getDouble("centerLatitude"),extra.getDouble("centerLongitude")),level));
					Iterator iter = routeArray.iterator();
					List<LatLng> pointsArray = new ArrayList<LatLng>();  //路线
					List<Integer> colorArray = new ArrayList<Integer>();
				    while(iter.hasNext()) {
						JSONObject json = JSONObject.fromObject(iter.next());
						LatLng pointer = new LatLng(json.getDouble("pointLatitude"), json.getDouble("pointLongitude"));
		                pointsArray.add(pointer);
		                // One colour per point; Color.parseColor accepts strings like "#FF0000"
		                // and throws IllegalArgumentException on text it cannot parse.
		                colorArray.add(Color.parseColor(json.getString("lineColor")));
					}
					//线路drawer
					OverlayOptions ooPolyline = new PolylineOptions().width(10).colorsValues(colorArray).points(pointsArray);
					Polyline mPolyline = (Polyline) mBaiduMap.addOverlay(ooPolyline);
					//station 站点信息drawer
					JSONArray stationArray = JSONArray.fromObject(rtnObj.get("station"));
					iter = stationArray.iterator();
					// Decoded once outside the loop and shared by every type-3 station marker.
					BitmapDescriptor tuijing = BitmapDescriptorFactory.fromResource(R.drawable.tujing);
					while(iter.hasNext()) {
						JSONObject json = JSONObject.fromObject(iter.next());
						Map<String,String> stationMap = new HashMap<String,String>();
						// Turns every value into its String.valueOf text, e.g. 30.5 becomes
						// "30.5", which parseDouble then reads back.
						for(Object key : json.keySet()){
							stationMap.put(String.valueOf(key), String.valueOf(json.get(key)));
						}
						LatLng mPoint = new LatLng(Double.parseDouble(stationMap.get("stationLatitude")), Double.parseDouble(stationMap.get("stationLongitude")));
						BitmapDescriptor bdA = null;
						// Types "1", "2" and "3" choose an icon; any other type leaves bdA null.
						if(stationMap.get("stationType").equals("1")){ 
							bdA = BitmapDescriptorFactory.fromResource(R.drawable.zuobiao);
						}else if(stationMap.get("stationType").equals("2")){
							bdA = BitmapDescriptorFactory.fromResource(R.drawable.tishi);
						}else if(stationMap.get("stationType").equals("3")){
							bdA = tuijing;
						}
						OverlayOptions option = new MarkerOptions()
							    .position(mPoint)
							    .icon(bdA);
						Marker stationMark = (Marker)mBaiduMap.addOverlay(option);
						// showBubble compares this title with the stationStart and stationEnd
						// extras.
						stationMark.setTitle(stationMap.get("stationName"));
						// If an id repeats, the map entry is replaced, but the earlier marker
						// stays on the map and no longer opens a bubble.
						stationMarkers.put(stationMap.get("id"), stationMark);
						// Sent after each station, so the dialog hides as soon as the first
						// station is drawn.
						Message msg = handler.obtainMessage();
						msg.what = MESSAGETYPE_LOADINGDIALOG_CLOSE;
						handler.sendMessage(msg);
					}
				}
				// Also hides the dialog when no reply or no station came.
				handler.sendEmptyMessage(MESSAGETYPE_LOADINGDIALOG_CLOSE);
			}
		});
		initBusLineThread.start();
	}
	
	@Override
	public void doPositioningCallback(BDLocation loc) {
		// Passes longitude first to match doMoveMapToNewPoint's parameter order.
		double lnt = loc.getLongitude();
		double lat = loc.getLatitude();
		doMoveMapToNewPoint(lnt, lat);
	}
	
	private void doMoveMapToNewPoint(double lnt,double lat){
		// LatLng takes latitude first, so the order is swapped back here.
		LatLng latlng = new LatLng(lat, lnt);
		//移除当前Marker标记
		if(currentMarker!=null)
			currentMarker.remove();
		//将地图移动到最新的坐标点
		if(isFirst){
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(latlng));
			isFirst = false;
		}
	    OverlayOptions option = new MarkerOptions().position(latlng).icon(postionSignIcon);
	    currentMarker = (Marker) mBaiduMap.addOverlay(option);
	}
	
	private void initCurrentLocation(){
		locClient =  new LocationClient(getApplicationContext());
		LocationClientOption locClientOption = new LocationClientOption();
		// The listener is built with this activity, whose doPositioningCallback receives the
		// fixes.
		locClient.registerLocationListener(new LocationPositionListener(this, -1));
		locClientOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		locClientOption.setOpenGps(true);
		locClientOption.setAddrType("all");
		locClientOption.setCoorType("bd09ll");
		locClientOption.setPriority(1);
		// Requests a fix every 5000 ms, i.e. every five seconds.
		locClientOption.setScanSpan(5000);
		locClientOption.disableCache(false);
		locClientOption.setLocationNotify(true);
		locClient.setLocOption(locClientOption);
		locClient.start();
	}
	
    /**
     * Activity onStop的时候同时 stop 定位sdk
     */
    @Override
    protected void onStop() {
        // Paired with onRestart, which restarts the client, so location updates pause while the
        // activity is not visible.
        if (locClient != null) {
            locClient.stop();
        }
        super.onStop();
    }
    
    /**
     * Activity onRestart的时候同时启动locClient定位
     */
    @Override
    protected void onRestart() {
        if (locClient != null) {
            locClient.start();
        }
        super.onRestart();
    }
    
    /**
	 * Activity销毁，移除定位相关资源
	 */
	@Override
	protected void onDestroy() {
		bMap.onDestroy();
		// Unbinds the connection made in onCreate; the bus callback set on the service was built
		// against this activity's handler.
		unbindService(conn);
		if(locClient!=null){
			locClient.stop();
	    }
		loadingDialog.dismiss();
		super.onDestroy();
	}
	
	/**气泡信息卡
	 * @param marker Marker对象*/
	private void showBubble(Marker marker) {
		// Closes any bubble already open, so only one is shown at a time.
		mBaiduMap.hideInfoWindow();
		final double latitude = marker.getPosition().latitude;
        final double longitude = marker.getPosition().longitude;
        //动态创建气泡需要真实的Context，不能用getApplicationContext()
        View view = LayoutInflater.from(this).inflate(R.layout.route__detail_bubble, null);
        TextView text = (TextView)view.findViewById(R.id.routedetail_bubble_text);
        // Moves the anchor slightly north and east of the marker: a marker at (30.0, 120.0) places
        // the bubble at (30.0004, 120.00005).
        LatLng pt=new LatLng((latitude+0.0004),(longitude+0.00005));
        // Titles matching the boarding station get the "(上车)" (get on) suffix, and titles matching
        // the alighting station get "(下车)" (get off).
        if(getIntent().getStringExtra("stationStart").equals(marker.getTitle())){
        	text.setText(marker.getTitle()+"(上车)");
        }else if(getIntent().getStringExtra("stationEnd").equals(marker.getTitle())){
        	text.setText(marker.getTitle()+"(下车)");
        }else{
        	text.setText(marker.getTitle());
        }
        // Passes -100 as the vertical offset, so the bubble sits above the anchor point.
        InfoWindow mInfoWindow = new InfoWindow(view, pt, -100);
        mBaiduMap.showInfoWindow(mInfoWindow);
	}
	
	/**
	 * 与BusPostionService通信的Service服务对象
	 */
	private final ServiceConnection conn = new ServiceConnection() {
		// Left empty: the callback set on the service stays in place after a disconnect.
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		
		/**获取到BusPostionService绑定服务对象*/
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast holds only when the service returns its MyBinder, meaning it runs in this
			// process.
			BusPostionService.MyBinder myBinder = (BusPostionService.MyBinder)service;
			BusPostionService busService = myBinder.getService();
			busService.setCallback(new BusPostionService.Callback() {
				@Override
				public void onDataChange(double latitude, double longitude) {
					// Whatever thread the service calls this on, the marker update runs in
					// MyHandler on the main thread.
					Message msg = new Message();
					LatLng pointer = new LatLng(latitude, longitude);
					msg.obj = pointer;
					msg.what = 0;
					//更新指示当前站的车标位置
					handler.sendMessage(msg);
				}
			});
		}
	};
}

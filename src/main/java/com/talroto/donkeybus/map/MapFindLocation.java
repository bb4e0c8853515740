/*
 * Activity that lets the user pick a nearby place on a Baidu map and hand it back to the activity
 * that started it. onCreate centres the map on the coordinates passed in the launching Intent.
 * When either coordinate is 0, it instead starts a LocationClient, and doPositioningCallback then
 * moves the map. Each camera move that ends at a new centre starts a nearby POI search.
 * onGetPoiResult collects the hits into the shared TreeSet, and doRefreshPositionList turns them
 * into list rows and empties the set. Tapping a row through itemClick drops a marker and shows
 * that row's button, and doSelectConfirm then returns the row's name and coordinates. A
 * search-by-text child activity can return a result instead, and that result is forwarded as is.
 */
package com.talroto.donkeybus.map;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActionBar.LayoutParams;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.talroto.donkeybus.R;
import com.talroto.donkeybus.constents.CommonConstents;
import com.talroto.donkeybus.entity.SortablePoiInfo;
import com.talroto.donkeybus.listener.LocationPositionListener;
import com.talroto.donkeybus.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 *  查找位置的界面
 *
 */
public class MapFindLocation extends Activity implements OnGetPoiSearchResultListener,IMapPositioning{
	
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private PoiSearch poiSearch ;
	/** 保存当前屏幕内进行的Poi搜索结果数据  */
	private TreeSet<SortablePoiInfo> poiDataOfList = new TreeSet<SortablePoiInfo>();
	/** 当前的地图中心点经纬度  */
	private LatLng currentCenter ;
	/** 当前地图定位的百度Map标记  */
	private Marker currentMarker ;
	/** 百度定位客户端  */
	private LocationClient locClient;
	/**  百度地图定位图标，经过图上大头针的图标  */
	private BitmapDescriptor postionSignIcon;
	/** 地址POI列表  */
	private ListView polistionList ;
	/**  当前选择的状态按钮  */
	private Button currentActiveButton;
	/**  当前选择的状态布局  */
	private RelativeLayout currentRelativeLayout ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//获取地图控件引用  
		setContentView(R.layout.map_findlocation);
		//自己改变默认的ActionBar布局
		this.setActionBarLayout(R.layout.actionbar_mapfindlocation);
		
		// Loaded once and reused for every marker itemClick adds; it is recycled in onDestroy.
		postionSignIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_postionsign) ;
		
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		UiSettings mUiSettings = mBaiduMap.getUiSettings();
		//设置指南针是否可用 ，true，显示；false，不显示
		mUiSettings.setCompassEnabled(false);
		//设置百度地图是否支持俯仰角。true，允许；false，不允许
		mUiSettings.setOverlookingGesturesEnabled(false);
		//设置是否允许旋转手势。true，允许；false，不允许
		mUiSettings.setRotateGesturesEnabled(false);
//		去掉缩小放大按钮啊
		mMapView.showZoomControls(false);
		
		// Zoom 17 is also the level itemClick brings the map back to when the user has zoomed in
		// further.
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(17);
		mBaiduMap.setMapStatus(msu);
		
		// Starting at (0,0) means the first camera move that ends anywhere else counts as a new
		// centre and starts a search.
		currentCenter = new LatLng(0, 0);
		
		//初始化POI检索
		poiSearch = PoiSearch.newInstance();  
		// Search results are delivered asynchronously to onGetPoiResult on this activity.
		poiSearch.setOnGetPoiSearchResultListener(this);
		
		//地址列表处理
		polistionList = (ListView) findViewById(R.id.map_findlocation_positionlist);
		
		Intent requestData = getIntent() ;
		// The launching Intent must carry extras; getExtras() returns null otherwise and the next
		// line would throw.
		Bundle extras = requestData.getExtras();
		//  获取从上一个页面请求过来的经纬度数据
		String requestLngStr = extras.getString("locationLng") ;
		String requestLatStr = extras.getString("locationLat") ;
		double requestLng = StringUtil.strToDouble(requestLngStr) ;
		double requestLat = StringUtil.strToDouble(requestLatStr) ;
		
		//如果经纬度全为0，那么认为没有从其他界面提供经纬度，否则可以定位到这边
		if ( requestLng != 0 && requestLat != 0) {
			// Both values must be non-zero to be used: lng 116.4 with lat 0 still falls through to
			// device location.
			this.doMoveMapToNewPoint(requestLng, requestLat);
		} else {
			//用来定位当前所在位置
			this.initCurrentLocation();
		}
		
		// Searches start only from this listener, so the list fills only after a camera move ends
		// at a new centre.
		addMapMoveListener() ;
	}
	
	
	/**
	 * 按照特定的id，为操作栏设置合适的样式
	 * @param layouId 为ActionBar设置的布局样式ID
	 */
	@SuppressLint("NewApi")
	public void setActionBarLayout(int layouId) {  
		// getActionBar() is null when the theme has no action bar, and then the custom layout is
		// simply not applied.
		ActionBar actionBar = getActionBar() ;
		if (actionBar != null) {  
			actionBar.setDisplayShowHomeEnabled(false) ;
			actionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater inflator = (LayoutInflater) this .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View customView = inflator.inflate(layouId, null);
			LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(customView, layout);  
		}  
	}  
	
	
	/**
	 * 添加地图移动监听
	 */
	private void addMapMoveListener() {
		//开启二次查询搜索
		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			@Override
			public void onMapStatusChangeStart(MapStatus status) {
			}

			@Override
			public void onMapStatusChangeFinish(MapStatus mapNewStatus) {
				LatLng newLatLng = mapNewStatus.target ;
				
				Log.d("mapMsg", "当前地图中心点经度："+String.valueOf(newLatLng.longitude)
						+"纬度："+String.valueOf(newLatLng.latitude)+" 地图缩放度:"+mapNewStatus.zoom) ;
				
				//先判断中心点是否发生了改变
				if ( currentCenter.longitude != newLatLng.longitude 
						|| currentCenter.latitude != newLatLng.latitude ) {
					
					// Stored before searching, so a zoom-only change, which keeps the same target,
					// does not repeat the search.
					currentCenter = newLatLng ;
					
					// The keyword is fixed, so only places matching it around the new centre are
					// searched.
					PoiNearbySearchOption bySearchOption = createNearBySearchOptions(newLatLng,"公交站");
					
					// Asynchronous; the results arrive in onGetPoiResult.
					poiSearch.searchNearby(bySearchOption);
				}
			}

			@Override
			public void onMapStatusChange(MapStatus status) {
			}
		});
	}

	/**
	 * 构造POI查询的条件数据
	 * @param center
	 * @param keyWords
	 * @return
	 */
	private PoiNearbySearchOption createNearBySearchOptions(LatLng center, String keyWords) {
		// Asks for the first page of up to 50 matches within 500 m of the centre, nearest first.
		PoiNearbySearchOption poiSearchOption = new PoiNearbySearchOption();   //设置发起检索的参数
		//设置检索类型为  检索半径由近及远
		poiSearchOption.sortType(PoiSortType.distance_from_near_to_far);
		//设置检索中心点位置
		poiSearchOption.location(center);
		//设置检索周边  类型
		poiSearchOption.keyword(keyWords);  
		//设置检索半径为500米
		poiSearchOption.radius(500);  
		//设置每一页最多50个数据
		poiSearchOption.pageCapacity(50);   
		//设置分页的页码，从零开始，0表示第一页
		poiSearchOption.pageNum(0);
		return poiSearchOption;
	}



	/**
	 * 刷新下面的位置列表
	 */
	@SuppressWarnings("deprecation")
	private void doRefreshPositionList() {
		//清空之前点击时留下定位结果
		if (currentMarker != null) {
			// The old marker belongs to a row that is about to be replaced.
			currentMarker.remove() ;
		}
		
		// One map per row, keyed by the names that the SimpleAdapter below binds to view ids.
		List<Map<String, String>> itemData = new ArrayList<Map<String,String>>();
		Map<String, String> tempDataMap = null ;
		// Rows come out in TreeSet order, which is name order from SortablePoiInfo.compareTo, and
		// POIs with equal names appear once.
		for (SortablePoiInfo sortablePoiInfo : poiDataOfList) {
			tempDataMap= new HashMap<String, String>();
			//对展示的名称、地址长度进行控制
			if (sortablePoiInfo.name.length() > 13) {
				tempDataMap.put("mf_listitem_name",
						sortablePoiInfo.name.substring(0, 13)+"...") ;
			} else {
				tempDataMap.put("mf_listitem_name",
						sortablePoiInfo.name) ;
			}
			// Addresses are cut the same way at 20 characters.
			if (sortablePoiInfo.address.length() > 20) {
				tempDataMap.put("mf_listitem_address",
						sortablePoiInfo.address.substring(0, 20)+"...") ;
			} else {
				tempDataMap.put("mf_listitem_address",
						sortablePoiInfo.address) ;
			}
			// The coordinates travel as text in the row's views; itemClick and doSelectConfirm
			// parse them back from there.
			tempDataMap.put("mf_listitem_lng",
					String.valueOf(sortablePoiInfo.location.longitude)) ;
			tempDataMap.put("mf_listitem_lat",
					String.valueOf(sortablePoiInfo.location.latitude)) ;
			itemData.add(tempDataMap) ;
		}
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, itemData, 
				R.layout.map_findlocation_listitem, 
				new String[] {"mf_listitem_name","mf_listitem_address","mf_listitem_lng","mf_listitem_lat"},
				new int[]{R.id.mf_listitem_name,R.id.mf_listitem_address,R.id.mf_listitem_lng,R.id.mf_listitem_lat}) ;
		// A fresh adapter is built on every refresh, so the list shows only this search's hits.
		polistionList.setAdapter(simpleAdapter);
		// Emptied after binding, because the rows already hold their own maps; the next search
		// then starts from an empty set.
		poiDataOfList.clear() ;
	}

	/**
	 * 初始化定位客户端，定位当前所在位置
	 */
	@SuppressWarnings("deprecation")
	private void initCurrentLocation() {
		// Created only on this path, which is why onDestroy checks it for null.
		locClient = new LocationClient(getApplicationContext());	
		
		//注册监听函数
		LocationPositionListener positionListener = new LocationPositionListener(this,1);
		
		locClient.registerLocationListener(positionListener);
		LocationClientOption option = new LocationClientOption();
		//打开gps
		option.setOpenGps(true) ; 
		//设置返回地址信息，默认无地址信息
		option.setAddrType("all");
		//设置坐标类型
		option.setCoorType("bd09ll");
		//设置定位优先级  1,表示定位SDK优先使用Gps定位，仅当手机处于飞行模式或无Gps设备且非省电模式时使用网络定位，信息会稍有延迟，但比单独使用网络定位更精确。
		option.setPriority(1) ;
		// 设置发起定位请求的时间间隔，ms为单位。如果设置为小于1000，则定位1000ms之后就不再定位，设置为大于1000,则按照该时间间隔进行二次查询。
		option.setScanSpan(5000);
		//允许使用缓存定位
		option.disableCache(false);
		locClient.setLocOption(option);
		// Runs until onDestroy stops it.
		locClient.start();
	}
	
	

	@Override
	protected void onPause() {
		// Forwards lifecycle events to the MapView, as the Baidu map SDK requires.
		mMapView.onPause();
	    super.onPause(); 
	}
	
	@Override
	protected void onResume() {
		mMapView.onResume(); 
		super.onResume();
	}
	
	@Override  
	protected void onDestroy() {  
		//在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理  
		mMapView.onDestroy();  
		
		//回收定位图片的引用
		postionSignIcon.recycle();
		
		if (locClient != null) {
			locClient.stop();
		}
		// Releases the search instance created in onCreate.
		poiSearch.destroy();
		super.onDestroy(); 
	}


	/**
	 * 点击列表记录后回调事件
	 * @param view
	 */
	public void itemClick(View view) {
		//点击列表记录后，自动使小屏幕缩小到17倍
		if (view != null && view instanceof RelativeLayout) {
			// Only zooms out: at zoom 19 the map animates to 17, while at 15 it stays at 15.
			float currentZoom = mBaiduMap.getMapStatus().zoom ;
			if ( currentZoom > 17 ) {
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomTo(17));
			}
		}
		
		if (view != null && view instanceof RelativeLayout) {
			RelativeLayout relativeLayout = (RelativeLayout) view ;
			// Removes every overlay from the map before the new marker is added.
			mBaiduMap.clear() ;
			if (currentMarker != null) {
				currentMarker.remove() ;
			}
			// The hidden coordinate fields are filled by doRefreshPositionList with String.valueOf
			// of the POI's doubles.
			TextView lngStr = (TextView) relativeLayout.findViewById(R.id.mf_listitem_lng) ;
			TextView latStr = (TextView) relativeLayout.findViewById(R.id.mf_listitem_lat) ;
			double lng = StringUtil.strToDouble(lngStr.getText().toString()) ;
			double lat = StringUtil.strToDouble(latStr.getText().toString()) ;
			
			OverlayOptions oop = new MarkerOptions() ;
            ((MarkerOptions) oop).position(new LatLng(lat, lng));
            ((MarkerOptions) oop).icon(this.postionSignIcon);
            ((MarkerOptions) oop).zIndex(9);
            ((MarkerOptions) oop).draggable(false);
			
            // Kept so that a later click, list refresh or map move can remove it.
            currentMarker = (Marker) mBaiduMap.addOverlay(oop);
            
            // Hides the previous row's button, so only the tapped row shows one.
            if (currentActiveButton != null) {
            	currentActiveButton.setVisibility(View.INVISIBLE);
			}
            
            // The layout may start this button as INVISIBLE; it is shown for the tapped row.
            Button confirmBtn = (Button) relativeLayout.findViewById(R.id.mf_listitem_button);
            if ( View.INVISIBLE == confirmBtn.getVisibility()) {
            	confirmBtn.setVisibility(View.VISIBLE);
			}
            
            currentActiveButton = confirmBtn;
            // doSelectConfirm reads the chosen row from this reference.
            currentRelativeLayout = relativeLayout ;
		}
	}

	/**
	 * 按下选择 选项，则把当前数据，返回到上一个页面
	 * @param view
	 */
	public void doSelectConfirm(View view) {
		// Must run after itemClick: until then currentRelativeLayout is null and the findViewById
		// calls below would throw.
		Intent responseData = new Intent() ;
		
		Bundle bundle = new Bundle() ;
		
		//从上一个界面获取传递过来的数据
		Intent requestData = getIntent() ;
		// positionType is passed back unchanged, so the caller knows which of its positions this
		// result fills.
		bundle.putInt("positionType", requestData.getExtras().getInt("positionType")) ;
		
		TextView positionNameTV = (TextView) currentRelativeLayout.findViewById(R.id.mf_listitem_name) ;
		TextView lngTV = (TextView) currentRelativeLayout.findViewById(R.id.mf_listitem_lng) ;
		TextView latTV = (TextView) currentRelativeLayout.findViewById(R.id.mf_listitem_lat) ;
		
		// The name is the displayed text, so a long name comes back cut to 13 characters plus
		// "...".
		bundle.putString("positionName", positionNameTV.getText().toString()) ;
		bundle.putString("positionLng",  lngTV.getText().toString()) ;
		bundle.putString("positionLat",  latTV.getText().toString()) ;
		
		//将选择的数据绑定到返回的内容中
		responseData.putExtras(bundle) ;
		//将定位的数据返回
		this.setResult(Activity.RESULT_OK, responseData);
		//结束当前Activity
		this.finish() ;
	}  
	
	/**
	 * 将地图移动到指定点
	 * @param lnt
	 * @param lat
	 */
	private void doMoveMapToNewPoint(double lnt,double lat) {
		// LatLng takes latitude first, while this method takes longitude first.
		LatLng latlng = new LatLng(lat, lnt);
		// When the animation ends at a new centre, the map-status listener starts a nearby search
		// there.
		mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(latlng));
		if (currentMarker != null) {
			currentMarker.remove() ;
		}
	}
	
	
	/* 
	 * 以下函数为Poi位置查找的监听函数
	 */
	@Override
	public void onGetPoiDetailResult(PoiDetailResult arg0) {
	}

	@Override
	public void onGetPoiIndoorResult(PoiIndoorResult arg0) {
	}

	@Override
	public void onGetPoiResult(PoiResult poiResult) {
		// On null or not-found, the method returns before refreshing, so the list keeps its
		// previous rows. Other error codes still reach the refresh below.
		if (poiResult == null ||  SearchResult.ERRORNO.RESULT_NOT_FOUND == poiResult.error) {  
		    return ;  
		}
		List<PoiInfo> poiList = poiResult.getAllPoi() ;
		if (poiList != null && !poiList.isEmpty()) {
			for (PoiInfo poiInfo : poiList) {
				// Each hit is wrapped so the TreeSet can order it by name.
				SortablePoiInfo tempPoiInfo = new SortablePoiInfo(poiInfo) ;
				poiDataOfList.add(tempPoiInfo) ;
			}
		}
		//刷新poi列表
		this.doRefreshPositionList();
	}

	/**
	 * 点击页面 收回按钮后，不进行位置存储，
	 * @param view
	 */
	public void doBackWithoutResult(View view) {
		// No setResult call here, so the caller receives RESULT_CANCELED.
		this.finish() ;
	}

	/**
	 * 点击输入框，跳转到 输入信息搜索地址的界面
	 */
	public void jumpToSearchByInputAct(View view) {
		//隐式调用
		Intent intent = new Intent("com.talroto.donkeybus.map.SearchByInputActivity");
		
		// The child activity receives the same positionType this activity was launched with.
		Bundle bundle = new Bundle() ;
		Intent requestData = getIntent() ;
		//填写位置类型
		bundle.putInt("positionType", requestData.getExtras().getInt("positionType")) ;
		intent.putExtras(bundle) ;
		
		// The child's reply is handled in onActivityResult.
		this.startActivityForResult(intent, CommonConstents.REQUESTCODE_SEARCHBYINPUT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The child's Intent is passed upward untouched. A cancelled child, or any other request
		// code, leaves this activity open.
		if ( requestCode == CommonConstents.REQUESTCODE_SEARCHBYINPUT && resultCode == RESULT_OK ) {
			//将从查询根据输入文本查找的位置信息，返回到上一个界面
			this.setResult(Activity.RESULT_OK, data);
			//结束当前Activity
			this.finish() ;
		}
	}

	/**
	 *  定位位置完成后，把位置信息填充到当前页面
	 */
	@Override
	public void doPositioningCallback(BDLocation location) {
		// A location fix moves the map, and the map-status listener then searches around the new
		// point.
		double lnt = location.getLongitude() ;
		double lat = location.getLatitude() ;
		this.doMoveMapToNewPoint(lnt, lat) ;
	}

}

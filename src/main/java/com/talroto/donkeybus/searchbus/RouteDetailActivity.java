/*
 * Shows one bus route on a map beside a drawer listing its stations, using the route summary
 * passed in the "param" intent extra. onCreate fills the header views and starts a worker thread
 * that posts the route and station-group ids. The reply's route points are drawn as one
 * multi-coloured polyline, and each station becomes a marker. The station rows and the start
 * marker go to MyHandler, which fills the drawer list and opens a bubble. Markers are stored by
 * station id so that map taps and list taps both reach showBubble. A buy button passes the same
 * extras on to a date picker, and the menu shares a route link to WeChat.
 */
package com.talroto.donkeybus.searchbus;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.talroto.donkeybus.R;
import com.talroto.donkeybus.activity.pay.ChooseDateActivity;
import com.talroto.donkeybus.adapter.RouteDetailListAdapter;
import com.talroto.donkeybus.utils.Base64Encoder;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.utils.LoginUtil;
import com.talroto.donkeybus.utils.StringUtil;
import com.talroto.donkeybus.widget.ActionBarUtil;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class RouteDetailActivity extends Activity {
	// 微信的业务
	private IWXAPI api;
	// 保存坐标点
	private List<LatLng> points;
	// 保存站点marker
	private Map<String, Marker> stationMarkers;
	// 父布局
	private DrawerLayout drawerLayout;
	// 左侧站点列表
	private ListView leftMenu;
	private RouteDetailListAdapter listAdapter;
	/**
	 * Backing list of listAdapter, one string map per station; MyHandler is the only code shown
	 * that fills it.
	 */
	private List<Map<String, String>> data;
	// 界面控件
	private TextView startTime;
	private TextView startLocation;
	private TextView endLocation;
	private TextView discount;
	private TextView bottom;
	private ImageView leftImg;
	// 百度地图
	private MapView bMap;
	private BaiduMap mBaiduMap;
	private Handler handler;
	
	private Button buyTicketBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置ActionBar
		ActionBarUtil.setSubPageActionBarLayout(
				getResources().getString(R.string.search_bus_detail),
				getActionBar(), this);
		setContentView(R.layout.route_detail);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		points = new ArrayList<LatLng>();
		stationMarkers = Collections.synchronizedMap(new HashMap<String, Marker>());
		drawerLayout = (DrawerLayout) findViewById(R.id.routedetail_drawerlayout);
		leftMenu = (ListView) findViewById(R.id.routedetail_left);
		data = new ArrayList<Map<String, String>>();
		listAdapter = new RouteDetailListAdapter(RouteDetailActivity.this, data);
		leftMenu.setAdapter(listAdapter);

		startTime = (TextView) findViewById(R.id.routedetail_startTime);
		startLocation = (TextView) findViewById(R.id.routedetail_startLocation);
		endLocation = (TextView) findViewById(R.id.routedetail_endLocation);
		discount = (TextView) findViewById(R.id.routedetail_discount);
		bottom = (TextView) findViewById(R.id.routedetail_bottom);
		bMap = (MapView) findViewById(R.id.routedetail_bmapView);

		leftImg = (ImageView) findViewById(R.id.routedetail_leftbtn);
		handler = new MyHandler();
		buyTicketBtn = (Button) findViewById(R.id.routedetail_buyticket_btn);
		// initData must run before bindEventListener, because mBaiduMap is first assigned in
		// initData and bindEventListener registers the marker click listener on it.
		initData();
		bindEventListener();
	}

	/**
	 * 显示数据
	 */
	private void initData() {
		// 获取上一个页面传过来的值
		final HashMap<String, String> params = (HashMap<String, String>) getIntent()
				.getSerializableExtra("param");
		startTime.setText(params.get("startDate"));
		startLocation.setText(params.get("stationNameStart"));
		endLocation.setText(params.get("stationNameEnd"));
		// The yuan sign is appended after the value, e.g. "12" shows as "12￥".
		discount.setText(params.get("discount") + "￥");
		// Wraps the minutes as "about N minutes", e.g. useTime "45" gives "约45分钟".
		bottom.setText("约" + params.get("useTime") + "分钟");

		mBaiduMap = bMap.getMap();
		UiSettings mUiSettings = mBaiduMap.getUiSettings();
		mUiSettings.setCompassEnabled(false);// 设置没有指南针
		mUiSettings.setOverlookingGesturesEnabled(false);// 不允许设置俯视（地图做2D效果的时候，效果更好）
		mUiSettings.setRotateGesturesEnabled(false);// 地图禁止旋转
		bMap.showZoomControls(false);// 关闭地图的缩放
		// 请求路线信息，画路线和station
		final String stationGroupId = params.get("stationGroupId");
		final String routeId = params.get("routeId");
		// The network call runs off the UI thread; list updates are handed back through handler.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("stationGroupId", stationGroupId);
				param.put("routeId", routeId);
				JSONObject object = HttpRequestUtils.httpPost(getResources()
						.getString(R.string.baseurlWithoutApp)
						+ "/appSearchInfo/getRouteAndStationInfoById",
						JSONObject.fromObject(param));
				// On a null reply nothing is drawn and the drawer list stays empty.
				if (object != null) {
					// 根据routeid查询相应的路信息、站点信息，并显示
					// 画路
					JSONArray routeArray = JSONArray.fromObject(object
							.get("route"));
					// The first route element alone supplies the map centre and zoom, so the reply
					// must hold at least one route element.
					JSONObject firstRoute = JSONObject.fromObject(routeArray
							.get(0));
					int zoomLevel = StringUtil.strToInt(String
							.valueOf(firstRoute.get("zoomLevel")));
					// 将地图缩放到合适的位置
					mBaiduMap
							.animateMapStatus(MapStatusUpdateFactory
									.newLatLngZoom(
											new LatLng(firstRoute
													.getDouble("centerLatitude"),
													firstRoute
															.getDouble("centerLongitude")),
											zoomLevel));
					Iterator routeIterator = routeArray.iterator();
					// Each route element adds exactly one vertex and one colour in the same order,
					// keeping points and colors the same length for colorsValues.
					List<LatLng> points = new ArrayList<LatLng>();
					List<Integer> colors = new ArrayList<Integer>();
					while (routeIterator.hasNext()) {
						JSONObject value = JSONObject.fromObject(routeIterator
								.next());
						points.add(new LatLng(value
								.getDouble("pointLatitude"), value
								.getDouble("pointLongitude")));
						// Color.parseColor accepts strings such as "#FF0000" and throws
						// IllegalArgumentException on a format it does not know.
						colors.add(Color.parseColor(value.getString("lineColor")));
					}
					// 构造折线的属性
					OverlayOptions ooPolyline = new PolylineOptions().width(10)
							.colorsValues(colors).points(points);
					Polyline polyline = (Polyline) mBaiduMap
							.addOverlay(ooPolyline);

					// 处理站点信息，并画站点
					JSONArray stationArray = JSONArray.fromObject(object
							.get("station"));
					Iterator it = stationArray.iterator();
					Marker firstMarker = null;
					BitmapDescriptor bitmapTujin = null;
					// The type-3 icon is built once before the loop and shared by every type-3
					// marker.
					bitmapTujin = BitmapDescriptorFactory
							.fromResource(R.drawable.tujing);
					Marker marker;
					ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
					while (it.hasNext()) {
						JSONObject value = JSONObject.fromObject(it.next());
						// 将站点数据放在map中，存储的都是字符串类型
						Map<String, String> paramTmp = new HashMap<String, String>();
						// Every JSON value is stringified so the row fits Map<String, String>; a
						// numeric latitude 39.9 becomes "39.9" and is parsed back below.
						for (Object key : value.keySet()) {
							paramTmp.put(String.valueOf(key),
									String.valueOf(value.get(key)));
						}
						// 将paramTmp添加在listview中
						rows.add(paramTmp);
						LatLng point = new LatLng(Double.parseDouble(paramTmp
								.get("stationLatitude")),
								Double.parseDouble(paramTmp
										.get("stationLongitude")));
						BitmapDescriptor bitmap = null;
						// Types "1", "2" and "3" pick three icons; any other type leaves bitmap
						// null.
						if (paramTmp.get("stationType").equals("1")) {
							bitmap = BitmapDescriptorFactory
									.fromResource(R.drawable.zuobiao);
						} else if (paramTmp.get("stationType").equals("2")) {
							bitmap = BitmapDescriptorFactory
									.fromResource(R.drawable.tishi);
						} else if (paramTmp.get("stationType").equals("3")) {
							bitmap = bitmapTujin;
						}
						OverlayOptions option = new MarkerOptions()
								.position(point).icon(bitmap);
						marker = (Marker) mBaiduMap.addOverlay(option);
						marker.setTitle(paramTmp.get("stationName"));
						// A repeated id replaces the earlier map entry, while the earlier marker
						// stays drawn on the map.
						stationMarkers.put(paramTmp.get("id"), marker);
						// If several stations have type "1", the last one wins and gets the
						// initial bubble.
						if (paramTmp.get("stationType").equals("1")) {
							firstMarker = marker;
						}
					}
					// what = 0 is the only case MyHandler handles. It adds the rows to the list,
					// refreshes it and opens the bubble for firstMarker on the handler's thread.
					Message msg = new Message();
					msg.obj = firstMarker;
					Bundle bundle = new Bundle();
					bundle.putSerializable("rows", rows);
					msg.setData(bundle);
					msg.what = 0;
					handler.sendMessage(msg);
				}
			}
		});
		thread.start();

	}

	/**
	 * 绑定事件监听器
	 */
	private void bindEventListener() {
		leftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
					drawerLayout.closeDrawer(Gravity.LEFT);
				} else {
					drawerLayout.openDrawer(Gravity.LEFT);
				}
			}
		});
		buyTicketBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When LoginUtil returns null the click does nothing and no screen opens.
				SharedPreferences sp = LoginUtil
						.getLoginData(RouteDetailActivity.this);
				if (sp != null) {
					String userPhone = sp.getString("userPhone", "");
					Intent intent = new Intent(RouteDetailActivity.this,
							ChooseDateActivity.class);
					HashMap<String, String> params = (HashMap<String, String>) getIntent()
					.getSerializableExtra("param");
					// The route extras are forwarded together with the phone under the key
					// "chooseDate_data".
					params.put("userPhone", userPhone);
					intent.putExtra("chooseDate_data", params);
					startActivity(intent);
				}
			}
		});
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener()
		{
			@Override
			public boolean onMarkerClick(Marker arg0)
			{
				// Only markers registered as stations open a bubble.
				if (stationMarkers.containsValue(arg0)){
					showBubble(arg0);
				}
				return false;
			}
		});
		leftMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Relies on each row view's tag being a RouteDetailItem whose id matches the keys
				// of stationMarkers; ids with no marker are ignored.
				RouteDetailListAdapter.RouteDetailItem item = (RouteDetailListAdapter.RouteDetailItem)arg1.getTag();
				if (stationMarkers.containsKey(item.id)) {
					showBubble(stationMarkers.get(item.id));
					drawerLayout.closeDrawer(Gravity.LEFT);
					mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(stationMarkers.get(item.id).getPosition()));
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Called before inflate so that the overflow menu items show their icons.
		setIconEnable(menu, true);
		getMenuInflater().inflate(R.menu.share_wx, menu);
		return true;
	}

	/**
	 * 设置MenuItem的图标
	 * 
	 * @param menu
	 * @param enable
	 */
	private void setIconEnable(Menu menu, boolean enable) {
		try {
			// Reaches a platform-internal class by reflection; any failure is printed and the menu
			// simply appears without icons.
			Class<?> clazz = Class
					.forName("com.android.internal.view.menu.MenuBuilder");
			Method m = clazz.getDeclaredMethod("setOptionalIconsVisible",
					boolean.class);
			m.setAccessible(true);

			// MenuBuilder实现Menu接口，创建菜单时，传进来的menu其实就是MenuBuilder对象(java的多态特征)
			m.invoke(menu, enable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 处理选中事件 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.share_WXSceneSession:
			share2Weixin(SendMessageToWX.Req.WXSceneSession);
			break;
		case R.id.share_WXSceneTimeline:
			share2Weixin(SendMessageToWX.Req.WXSceneTimeline);
			break;
		default:
			break;
		}
		// Returns true for every item, including ids not handled above.
		return true;
	}

	/**
	 * 分享到微信
	 */
	private void share2Weixin(int flag) {
		if (api.isWXAppInstalled()) {
			// 读取线路信息（id，startTime，start，end，price，distance，costTime，departureTime）
			HashMap<String, String> params = (HashMap<String, String>) getIntent()
					.getSerializableExtra("param");
			// Builds a query string such as "lineid=..&startTime=..&start=.." from the extras;
			// keys missing from the extras come out as the text "null".
			String paramOfShare = "";
			paramOfShare += "lineid=" + params.get("id");
			paramOfShare += "&startTime=" + params.get("startDate");
			paramOfShare += "&start=" + params.get("stationNameStart");
			paramOfShare += "&end=" + params.get("stationNameEnd");
			paramOfShare += "&price=" + params.get("price");
			paramOfShare += "&distance=" + params.get("mileage");
			paramOfShare += "&costTime=" + params.get("useTime");
			paramOfShare += "&departureTime=" + params.get("departureTime");
			// 分享的参数用base64编码
			String tempMsg = getResources().getString(R.string.baseurl)
					+ "app/index.html?pageType=1&paramList=";
			// The whole query string is encoded by Base64Encoder and appended as the single
			// paramList value.
			tempMsg += Base64Encoder.doParamEncode(paramOfShare);
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = tempMsg;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = "小驴巴士";
			msg.description = "快来跟我一起坐小驴巴士【" + params.get("stationNameStart")
					+ "-" + params.get("stationNameEnd") + "】";
			Bitmap thumb = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon);

			// 压缩位图
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 has no effect; the bitmap is recycled
			// right after and must not be used again.
			thumb.compress(Bitmap.CompressFormat.PNG, 100, output);
			thumb.recycle();
			byte[] result = output.toByteArray();
			try {
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			msg.thumbData = result;
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction(null);
			req.message = msg;
			req.scene = flag;// 0表示会话分享（WXSceneSession）,1表示朋友圈（WXSceneTimeline）
			api.sendReq(req);
		} else {
			Toast.makeText(RouteDetailActivity.this, "您还未安装微信客户端",
					Toast.LENGTH_SHORT).show();
		}
	}

	private String buildTransaction(final String type) {
		// A null type yields the bare millisecond time; a type such as "webpage" yields "webpage"
		// followed by the time.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	@Override
	protected void onDestroy() {
		// The MapView is destroyed before the activity's own teardown.
		bMap.onDestroy();
		super.onDestroy();
	}

	// 气泡
	private void showBubble(Marker marker) {
		// 首先让所有的气泡消失
		mBaiduMap.hideInfoWindow();
		// 隐藏之后在显示
		double latitude = marker.getPosition().latitude;
		double longitude = marker.getPosition().longitude;
		View view = LayoutInflater.from(this).inflate(
				R.layout.route__detail_bubble, null);
		TextView textView = (TextView) view
				.findViewById(R.id.routedetail_bubble_text);
		// The anchor is moved 0.0004 degrees north and 0.00005 degrees east of the marker, and the
		// -50 y offset lifts the bubble further so it clears the icon.
		LatLng pt = new LatLng(latitude + 4e-4, longitude + 5e-5);
		textView.setText(marker.getTitle());
		InfoWindow mInfoWindow = new InfoWindow(view, pt, -50);
		mBaiduMap.showInfoWindow(mInfoWindow);
	}

	/**
	 * 点击back收起菜单
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back press closes an open drawer and consumes the key; only with the drawer
		// closed does Back reach the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
				drawerLayout.closeDrawer(Gravity.LEFT);
			} else {
				return super.onKeyDown(keyCode, event);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 线程之间的通信
	 * 
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The rows are appended rather than replacing data; this runs on the main thread
				// because the handler was created in onCreate.
				data.addAll((List<Map<String, String>>) msg.getData().getSerializable("rows"));
				listAdapter.notifyDataSetChanged();
				// firstMarker is null when no station has type "1", and then no bubble opens.
				if (msg.obj != null && msg.obj instanceof Marker) {
					showBubble((Marker) msg.obj);
				}
				break;
			default:
				break;
			}
		};
	};

}

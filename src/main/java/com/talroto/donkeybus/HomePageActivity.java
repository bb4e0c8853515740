/*
 * Home tab screen: the user picks start and destination points through the map picker, can swap
 * them, and launches a bus search; a grid menu opens the carpool, tourism and chartered screens.
 * Six EditTexts hold each point's name and two coordinates; map picker results write them, and the
 * swap and search handlers read them. initHotLine fetches hot routes on a worker thread, fills
 * result, then sends message 0, and MyHandler binds the list on the main thread. onCreate also
 * schedules a single update check six seconds later, and a second back press within two seconds
 * closes the screen.
 */
package com.talroto.donkeybus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.talroto.donkeybus.activity.carpool.CarpoolActivity;
import com.talroto.donkeybus.activity.chartered.CharteredActivity;
import com.talroto.donkeybus.activity.tourism.TourismActivity;
import com.talroto.donkeybus.adapter.HotLineListViewAdapter;
import com.talroto.donkeybus.constents.CommonConstents;
import com.talroto.donkeybus.helper.SizeHelper;
import com.talroto.donkeybus.map.MapFindLocation;
import com.talroto.donkeybus.ninegridview.MyGridAdapter;
import com.talroto.donkeybus.searchbus.RouteDetailActivity;
import com.talroto.donkeybus.searchbus.SearchBusActivity;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.utils.LoginUtil;
import com.talroto.donkeybus.utils.NetworkUtil;
import com.talroto.donkeybus.utils.StringUtil;
import com.talroto.donkeybus.utils.UpdateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 首页Activity
 * 
 */
public class HomePageActivity extends Activity {
	// 判断是否返回键
	private long mExitTime;
	// 起点位置
	private EditText startLocation;
	// 起点位置经度值
	private EditText startLocaionDetailX;
	// 起点位置纬度值
	private EditText startLocaionDetailY;
	// 终点位置
	private EditText destination;
	// 终点位置经度值
	private EditText destinationDetailX;
	// 终点位置纬度值
	private EditText destinationDetailY;
	// 切换起终点按钮
	private ImageView changeImage;
	// 热门线路列表
	private ListView hotLineList;
	// 搜公交按钮
	private Button searchBusBtn;
	// 基地址
	private String baseUrl;
	// 热门线路结果集
	private List<Map<String, Object>> result;
	// 整个页面的布局容器
	private ScrollView scrollView;
	/**
	 * Created in onCreate on the main thread, so messages sent from the hot-line worker thread are
	 * handled on the UI thread.
	 */
	private Handler handler;

	// 菜单处理
	private GridView gridView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homepage);
		Timer timer = new Timer();
		scrollView = (ScrollView) this.findViewById(R.id.homepage_scrollview);

		// Final because the timer task below captures it; the check itself runs on the timer
		// thread six seconds later.
		final UpdateManager mng=new UpdateManager(this);
		PushManager.getInstance().initialize(this.getApplicationContext());
		// Must be assigned before initHotLine starts its worker, which calls
		// handler.sendEmptyMessage once the data has arrived.
		handler = new MyHandler();

		// 菜单显示
		gridView = (GridView) findViewById(R.id.gridview);
		// 新建适配器
              
		gridView.setAdapter(new MyGridAdapter(HomePageActivity.this));
		// 添加点击事件
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Grid positions 0, 1 and 2 open the carpool, tourism and chartered screens; any
				// other position does nothing.
				if(position==0){
					Intent it = new Intent(HomePageActivity.this,CarpoolActivity.class);  
					HomePageActivity.this.startActivity(it);
				} else if(position==1){
					Intent it = new Intent(HomePageActivity.this,TourismActivity.class);  
					HomePageActivity.this.startActivity(it);
					
				} else if(position==2 ){
					// The chartered screen opens only when LoginUtil returns non-null login data;
					// otherwise the tap has no effect here.
					if (LoginUtil.getLoginData(HomePageActivity.this)!=null){
						Intent it = new Intent(HomePageActivity.this,CharteredActivity.class);  
						HomePageActivity.this.startActivity(it);
					}	
				}
				
			 
			}
		});

		startLocation = (EditText) this.findViewById(R.id.startLocation);
		startLocaionDetailX = (EditText) this
				.findViewById(R.id.startLocaionDetailX_homepage);
		startLocaionDetailY = (EditText) this
				.findViewById(R.id.startLocaionDetailY_homepage);
		destination = (EditText) this.findViewById(R.id.destination);
		destinationDetailX = (EditText) this
				.findViewById(R.id.destinationDetailX_homepage);
		destinationDetailY = (EditText) this
				.findViewById(R.id.destinationDetailY_homepage);
		Drawable drawableShang = getResources().getDrawable(R.drawable.shang);
		// setCompoundDrawables draws with the drawable's own bounds, so these must be set first;
		// this gives a 35 by 58 pixel icon, offset 5 right and 2 down.
		drawableShang.setBounds(5, 2, 40, 60);
		this.startLocation.setCompoundDrawables(drawableShang, null, null, null);
		Drawable drawableXia = getResources().getDrawable(R.drawable.xia);
		drawableXia.setBounds(5, 2, 40, 60);
		this.destination.setCompoundDrawables(drawableXia, null, null, null);

		changeImage = (ImageView) this.findViewById(R.id.changeLocation);
		searchBusBtn = (Button) this.findViewById(R.id.searchbus_button);
		hotLineList = (ListView) this.findViewById(R.id.hot_listView);
		result = new ArrayList<Map<String, Object>>();
		// Hot lines are loaded below whether or not this connectivity check passes.
		if (!NetworkUtil.isNetworkConn(getApplicationContext())) {
			NetworkUtil.setNetworkMethod(this);
		}
		initHotLine();
		bindEventListener();

		// Runs once, 6000 ms after onCreate, on the Timer's own background thread.
		timer.schedule(new TimerTask() {
			public void run() {
				// A timer thread has no Looper. prepare gives it one so checkUpdate can use a
				// Looper; quit() lets loop() return at once, and the timer is then cancelled,
				// so this thread ends after its one check.
				Looper.prepare();
				mng.checkUpdate();
				Looper.myLooper().quit();
				Looper.loop();
				timer.cancel();
			}
		}, 6000);

	}

	/**
	 * 绑定事件监听器
	 */
	private void bindEventListener() {

		startLocation.setOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(HomePageActivity.this,
						MapFindLocation.class);
				// positionType 1 marks the start point; the picker sends it back so
				// setPositionResultInfo knows which fields to fill. The current coordinates go
				// along with it.
				Bundle bundle = new Bundle();
				// 集合中存放着要传递的数据
				bundle.putInt("positionType", 1);
				bundle.putString("locationLng", startLocaionDetailX.getText()
						.toString());
				bundle.putString("locationLat", startLocaionDetailY.getText()
						.toString());

				// 将Bundle添加到intent这个Intent中去
				intent.putExtras(bundle);
				startActivityForResult(intent, CommonConstents.REQUESTCODE_MAPFINDLOCATION);
			}
		});

		destination.setOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(HomePageActivity.this,
						MapFindLocation.class);
				Bundle bundle = new Bundle();
				// 2 marks the destination and is matched by the fromType == 2 branch in
				// setPositionResultInfo.
				bundle.putInt("positionType", 2);
				bundle.putString("locationLng", destinationDetailX.getText()
						.toString());
				bundle.putString("locationLat", destinationDetailY.getText()
						.toString());

				intent.putExtras(bundle);
				startActivityForResult(intent, CommonConstents.REQUESTCODE_MAPFINDLOCATION);

			}
		});

		// 起点终点位置互换
		changeImage.setOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View v) {
				// All six values are read before any is written; writing first would overwrite the
				// start fields, and the swap would then copy them back unchanged.
				String startLocationStr = HomePageActivity.this.startLocation
						.getText().toString();
				String startLocaionDetailXStr = HomePageActivity.this.startLocaionDetailX
						.getText().toString();
				String startLocaionDetailYStr = HomePageActivity.this.startLocaionDetailY
						.getText().toString();
				String destinationStr = HomePageActivity.this.destination
						.getText().toString();
				String destinationDetailXStr = HomePageActivity.this.destinationDetailX
						.getText().toString();
				String destinationDetailYStr = HomePageActivity.this.destinationDetailY
						.getText().toString();
				HomePageActivity.this.startLocation.setText(destinationStr);
				HomePageActivity.this.startLocaionDetailX
						.setText(destinationDetailXStr);
				HomePageActivity.this.startLocaionDetailY
						.setText(destinationDetailYStr);
				HomePageActivity.this.destination
						.setText(startLocationStr);
				HomePageActivity.this.destinationDetailX
						.setText(startLocaionDetailXStr);
				HomePageActivity.this.destinationDetailY
						.setText(startLocaionDetailYStr);
			}
		});

		// 搜公交事件处理
		searchBusBtn.setOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View v) {
				// Values go to SearchBusActivity as they are, with no check for empty fields; this
				// screen sends orderType "1".
				String startLocationStr = HomePageActivity.this.startLocation
						.getText().toString();
				String startLocaionDetailXStr = HomePageActivity.this.startLocaionDetailX
						.getText().toString();
				String startLocaionDetailYStr = HomePageActivity.this.startLocaionDetailY
						.getText().toString();
				String destinationStr = HomePageActivity.this.destination
						.getText().toString();
				String destinationDetailXStr = HomePageActivity.this.destinationDetailX
						.getText().toString();
				String destinationDetailYStr = HomePageActivity.this.destinationDetailY
						.getText().toString();
				Intent intent = new Intent(HomePageActivity.this,
						SearchBusActivity.class);
				Bundle bundle = new Bundle();
				// 集合中存放着要传递的数据
				bundle.putString("startLocationStr", startLocationStr);
				bundle.putString("startLocaionDetailXStr",
						startLocaionDetailXStr);
				bundle.putString("startLocaionDetailYStr",
						startLocaionDetailYStr);
				bundle.putString("destinationStr", destinationStr);
				bundle.putString("destinationDetailXStr", destinationDetailXStr);
				bundle.putString("destinationDetailYStr", destinationDetailYStr);
				bundle.putString("orderType", "1");

				// 将Bundle添加到intent这个Intent中去
				intent.putExtras(bundle);

				// 启动SearchBusActivity
				startActivity(intent);

			}
		});

		// 热门线路列表点击事件处理
		hotLineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Only rows whose view tag is a HotLine holder open the route details.
				if (arg1.getTag() instanceof HotLineListViewAdapter.HotLine) {

					// The row item is a map built in initHotLine, and all its values are Strings,
					// so the cast holds; orderType is then added to it before it is passed on.
					HashMap<String, String> map = (HashMap<String, String>) HomePageActivity.this.hotLineList
							.getItemAtPosition(arg2);
					map.put("orderType", "1");
					Intent intent = new Intent(HomePageActivity.this,
							RouteDetailActivity.class);
					intent.putExtra("param", map);
					startActivity(intent);
				}
			}
		});

	}

	// 处理地图选点页面返回的结果
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the map picker's request code is handled; other results are ignored.
		if (requestCode == CommonConstents.REQUESTCODE_MAPFINDLOCATION) {

			setPositionResultInfo(resultCode, data);

		}
	}

	/**
	 * 根据返回的结果设置起终点位置值和经纬度值
	 * 
	 * @param resultCode
	 * @param data
	 */
	private void setPositionResultInfo(int resultCode, Intent data) {

		// A cancelled picker leaves all fields unchanged. The reply's positionType chooses which
		// three fields are written, and a value other than 1 or 2 changes nothing.
		if (resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			int fromType = bundle.getInt("positionType");
			if (fromType == 1) {
				String stratName = bundle.getString("positionName");
				String startLng = bundle.getString("positionLng");
				String startLat = bundle.getString("positionLat");
				startLocation.setText(stratName);
				startLocaionDetailX.setText(startLng);
				startLocaionDetailY.setText(startLat);
			} else if (fromType == 2) {
				String endName = bundle.getString("positionName");
				String endLng = bundle.getString("positionLng");
				String endLat = bundle.getString("positionLat");
				destination.setText(endName);
				destinationDetailX.setText(endLng);
				destinationDetailY.setText(endLat);

			}

		}

	}
        
	private void initHotLine() {

		// Set before the worker starts, because the worker reads this field.
		baseUrl = getResources().getString(R.string.baseurlWithoutApp);

		Thread myThread = new Thread(new Runnable() {

			
			@Override
			public void run() {
				// Runs off the main thread because it is a blocking HTTP POST; a null reply leaves
				// the list empty and sends no message.
				JSONArray jsons = HttpRequestUtils
						.httpPostForJSONArrayResult(baseUrl
								+ "/appSearchInfo/getHotSearchResult", null,
								false);

				if (jsons != null) {
					Iterator it = jsons.iterator();
					while (it.hasNext()) {
						JSONObject json = JSONObject.fromObject(it
								.next());
						Map<String, Object> param = new HashMap<String, Object>();
						for (Object key : json.keySet()) {
							param.put(String.valueOf(key),
									String.valueOf(json.get(key)));
						}
						// The ids are joined with hyphens in this fixed order into one key, stored
						// under "id".
						String id = param.get("lineId") + "-"
								+ param.get("routeId") + "-"
								+ param.get("routeId") + "-"
								+ param.get("stationGroupId") + "-"
								+ param.get("stationStartId") + "-"
								+ param.get("stationEndId");
						// Example: a mileage of 12500 becomes 12.5 after dividing by 1000, and
						// Math.round turns that into 13; bottom then gives about 13 km for the
						// whole trip and useTime minutes.
						String mileage = String.valueOf(Math
								.round(StringUtil.objToDouble(param
										.get("mileage")) / 1000));
						String bottom = "全程约" + mileage + "公里，约"
								+ param.get("useTime") + "分钟";
						param.put("id", id);
						param.put("bottom", bottom);
						// result is filled on this worker thread, and MyHandler reads it only
						// after the message below.
						result.add(param);
					}

					// Message 0 is sent once, after every row has been added.
					handler.sendEmptyMessage(0);

				}
			}

		});

		myThread.start();

	}

	// 返回键事件处理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isReturn = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {//如果是返回键
			 // mExitTime starts at 0, so the first back press always shows the hint. With presses
			 // at t and t+1500 the screen finishes; at t and t+2500 the hint shows again and the
			 // timer restarts.
			 if((System.currentTimeMillis()-mExitTime) > 2000){    
				   Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();                
				   mExitTime = System.currentTimeMillis();     
			}else {  
				HomePageActivity.this.finish();  
			} 
			
		}else{
			// Keys other than back get the default handling.
			isReturn = super.onKeyDown(keyCode, event);
		}
		
		return isReturn;
    }

	/**
	 * Bound to the Looper of the thread that constructs it, which is the main thread in onCreate.
	 */
	class MyHandler extends Handler {
		public MyHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			// 消息处理

			if (msg.what == 0) {
				// The list sits inside the scroll view, so SizeHelper sizes it to fit all its
				// rows, and the page is then scrolled back to the top.
				HomePageActivity.this.hotLineList
						.setAdapter(new HotLineListViewAdapter(
								HomePageActivity.this, result));
				SizeHelper
						.setListViewHeightBasedOnChildren(HomePageActivity.this.hotLineList);
				HomePageActivity.this.scrollView.scrollTo(0, 0);

			}

		}

	}

}

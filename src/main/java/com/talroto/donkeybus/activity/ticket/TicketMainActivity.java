/*
 * Shows the signed-in user's tickets in four swipeable tabs, each with its own pull-to-refresh
 * list, and opens a ticket screen when a row is tapped. Selecting a tab, pulling to refresh or
 * scrolling to load more starts a background thread that posts userId, start and end to one of
 * four ticket endpoints. buildData turns the returned JSON rows into display maps and sends them,
 * with a result code, to the handler. MyHandler runs on the UI thread and is the only code that
 * changes the four backing lists, their adapters and the no-data footers. Each tab keeps a start
 * offset that a first load or refresh resets to 0 and a load-more raises by 10; a loading dialog
 * is shown before each fetch and hidden by the handler.
 */
package com.talroto.donkeybus.activity.ticket;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talroto.donkeybus.R;
import com.talroto.donkeybus.adapter.MyFragmentPagerAdapter;
import com.talroto.donkeybus.enums.OrderTypeEnum;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.utils.LoginUtil;
import com.talroto.donkeybus.utils.SwipeRefreshUtil;
import com.talroto.donkeybus.widget.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Hosts the four ticket tabs. A tab's index, 0 to 3, is the same in the header listeners, the
 * pager pages, currIndex and the bottom line positions.
 */
public class TicketMainActivity extends FragmentActivity {

	private static final String TAG = "MainActivity";
	/**
	 * Tab headers in pager order, index 0 to 3. MyOnPageChangeListener draws the selected header
	 * in default_color and turns the one it leaves back to black.
	 */
	private TextView tvTabActivity;
	private TextView tvTabGroups;
	private TextView tvTabFriends;
	private TextView tvTabChat;
	// TextView 上的线条
	private ImageView ivBottomLine;
	private int bottomLineWidth;

	private ViewPager mPager;// Viewpager控件

	/**
	 * Page views handed to MyFragmentPagerAdapter. Their order decides which ticket list each tab
	 * index shows.
	 */
	private ArrayList<View> fragmentsList;// Viewpager的数据源

	// 以下变量用于计算线条移动的位置
	private int currIndex = 0;// 当前页卡编号
	private int offset = 0;// 线条的起始偏移
	/**
	 * X offsets of the bottom line for tabs 1, 2 and 3, set by initWidth to one, two and three
	 * quarters of the screen width. Tab 0 sits at offset, which is 0.
	 */
	private int position_one, position_two, position_three; // 4个Tab页面总的移动距离

	private Resources resources; // 用于导入颜色值

	/**
	 * Every fetch thread reads userId from here. A missing value is sent as an empty string.
	 */
	private SharedPreferences loginData;

	/**
	 * Prefix joined with the /app/ticket/... paths to build each request URL.
	 */
	private String basePath;

	/**
	 * One footer view shared by all four lists. The handler first removes it from every list, then
	 * adds it back only to a list whose data ended up empty.
	 */
	private View nodataImg;

	/**
	 * Shown before each fetch and hidden by MyHandler when a result code arrives.
	 */
	private CustomProgressDialog loading;

	// 用于判断返回键短时间内按两次退出应用程序
	private long mExitTime;

	private final boolean hasCreate = true;

	// 公共车票
	private SwipeRefreshUtil listView_go_back_work;
	/**
	 * Binds the time, price, busNO, date, fromTo, state and id keys of each row map to the item
	 * layout views, as wired in InitViewPager.
	 */
	private SimpleAdapter listView_go_back_work_adapter;

	/**
	 * This list backs the adapter directly. The fetch thread only passes its rows in the message;
	 * the handler clears or appends to this list right before notifyDataSetChanged.
	 */
	private final List<Map<String, String>> listView_go_back_work_data = new ArrayList<Map<String, String>>();
	/**
	 * Result codes MyHandler reads for this tab. ok means the response held 10 or more rows, empty
	 * means a null or empty response, and apart means 1 to 9 rows. The codes of all four tabs must
	 * stay distinct. These fields must also stay final with constant values, so they remain usable
	 * as case labels.
	 */
	private final int listView_go_back_work_ok = 0;
	private final int listView_go_back_work_empty = 100;
	private final int listView_go_back_work_apart = 1000;
	/**
	 * Sent as start. A first load or refresh resets it to 0, and each load-more adds 10, so the
	 * third page asks for start 20.
	 */
	private int listView_go_back_work_start = 0;
	/**
	 * Sent as end, unchanged on every request. Its 10 matches the step added to start and the size
	 * test in buildData, so all three must change together.
	 */
	private final int listView_go_back_work_end = 10;

	// 定制车票
	private SwipeRefreshUtil listView_tourism;
	private SimpleAdapter listView_tourism_adapter;
	private final List<Map<String, String>> listView_tourism_data = new ArrayList<Map<String, String>>();
	/**
	 * Same scheme as the go-back-work codes, one step along: 1, 200 and 2000. Chartered uses 2,
	 * 300 and 3000, and carpool uses 3, 400 and 4000.
	 */
	private final int listView_tourism_ok = 1;
	private final int listView_tourism_empty = 200;
	private final int listView_tourism_apart = 2000;
	private int listView_tourism_start = 0;
	private final int listView_tourism_end = 10;
	
	// 包租车票
	private SwipeRefreshUtil listView_chartered;
	private SimpleAdapter listView_chartered_adapter;
	private final List<Map<String, String>> listView_chartered_data = new ArrayList<Map<String, String>>();
	private final int listView_chartered_ok = 2;
	private final int listView_chartered_empty = 300;
	private final int listView_chartered_apart = 3000;
	private int listView_chartered_start = 0;
	private final int listView_chartered_end = 10;

	
	// 实时乘车
	private SwipeRefreshUtil listView_Carpool;
	private SimpleAdapter listView_Carpool_adapter;
	private final List<Map<String, String>> listView_Carpool_data = new ArrayList<Map<String, String>>();
	private final int listView_Carpool_ok = 3;
	private final int listView_Carpool_empty = 400;
	private final int listView_Carpool_apart = 4000;
	private int listView_Carpool_start = 0;
	private final int listView_Carpool_end = 10;
	
	/**
	 * Lists inside the four pages. Item clicks index the tab's data list by the clicked position,
	 * which lines up because no header view is added to any of these lists.
	 */
	private ListView list_work, list_tourism, list_chareted, list_carpool;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects a window feature request once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ticket_main);
		resources = getResources();
		loginData = LoginUtil.getLoginData(getBaseContext());
		basePath = getResources().getString(R.string.baseurlWithoutApp);
		loading = new CustomProgressDialog(this, "正在加载数据...", R.anim.frame);

		// Inflated without a parent so it can be attached later as a list footer.
		nodataImg = LayoutInflater.from(this).inflate(R.layout.list_view_footer_nodata_img, null, false);

		initWidth();
		InitTextView();
		InitViewPager();
		getDatas();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPager.setCurrentItem(0);
	}

	/**
	 * 初始化文本控件
	 */
	private void InitTextView() {

		tvTabActivity = (TextView) findViewById(R.id.tv_tab_activity);
		tvTabGroups = (TextView) findViewById(R.id.tv_tab_groups);
		tvTabFriends = (TextView) findViewById(R.id.tv_tab_friends);
		tvTabChat = (TextView) findViewById(R.id.tv_tab_chat);

		tvTabActivity.setOnClickListener(new MyOnClickListener(0));
		tvTabGroups.setOnClickListener(new MyOnClickListener(1));
		tvTabFriends.setOnClickListener(new MyOnClickListener(2));
		tvTabChat.setOnClickListener(new MyOnClickListener(3));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 去掉底部的图片
	 *
	 * @param lst
	 */
	private void removeFooter(ListView lst) {
		lst.removeFooterView(nodataImg);
	}

	/**
	 * Runs in MyHandler on the UI thread: arg1 1 clears the list, obj holds the fetched rows.
	 */
	@SuppressWarnings("unchecked")
	private void fillData(List<Map<String, String>> data, Message msg) {
		// arg1 is 1 for a first load or refresh and 0 for load-more. A refresh therefore replaces
		// the rows, while load-more appends to them.
		if (msg.arg1 == 1) {
			data.clear();
		}
		// Empty-result messages carry no obj, so only the clear step applies to them. A refresh
		// that returns nothing leaves the list empty.
		if (msg.obj != null) {
			data.addAll((List<Map<String, String>>) msg.obj);
		}
	}

	/**
	 * 获取公共车票数据
	 */
	private void getGoBackWorkData(final String type, final int ticketType) {
		Thread goBackWorkThread = new Thread(new Runnable() {
			@SuppressWarnings({ "unchecked" })
			@Override
			public void run() {
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("userId", loginData.getString("userId", ""));
				param.put("start", listView_go_back_work_start);
				param.put("end", listView_go_back_work_end);
				JSONArray dataArr = HttpRequestUtils.httpPostForJSONArrayResult(basePath + "/app/ticket/getGoWorkTicketData",
						JSONObject.fromObject(param), false);
				if (dataArr != null && !dataArr.isEmpty()) {
					buildData(dataArr, ticketType, type.equals("load") ? 0 : 1);
				} else {
					// obtainMessage with only what, arg1 and arg2 leaves obj null, which fillData
					// treats as no rows.
					handler.obtainMessage(listView_go_back_work_empty, type.equals("load") ? 0 : 1, 0).sendToTarget();
				}
			}
		});
		goBackWorkThread.start();
	}

	/**
	 * 获取定制车票数据
	 */
	private void getTourismData(final String type, final int ticketType) {
		Thread tourismThread = new Thread(new Runnable() {
			@SuppressWarnings("unused")
			@Override
			public void run() {
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("userId", loginData.getString("userId", ""));
				param.put("start", listView_tourism_start);
				param.put("end", listView_tourism_end);
				JSONArray dataArr = HttpRequestUtils.httpPostForJSONArrayResult(basePath + "/app/ticket/getTourismTicketData",
						JSONObject.fromObject(param), false);
				if (dataArr != null && !dataArr.isEmpty()) {
					buildData(dataArr, ticketType, type.equals("load") ? 0 : 1);
				} else {
					handler.obtainMessage(listView_tourism_empty, type.equals("load") ? 0 : 1, 0).sendToTarget();
				}
			}
		});
		tourismThread.start();
	}

	/**
	 * 获取包租车票数据
	 */
	private void getCharetedData(final String type, final int ticketType) {
		Thread charetedThread = new Thread(new Runnable() {
			@SuppressWarnings("unused")
			@Override
			public void run() {
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("userId", loginData.getString("userId", ""));
				param.put("start", listView_chartered_start);
				param.put("end", listView_chartered_end);
				JSONArray dataArr = HttpRequestUtils.httpPostForJSONArrayResult(basePath + "/app/ticket/getCharteredTicketData",
						JSONObject.fromObject(param), false);
				if (dataArr != null && !dataArr.isEmpty()) {
					buildData(dataArr, ticketType, type.equals("load") ? 0 : 1);
				} else {
					handler.obtainMessage(listView_chartered_empty, type.equals("load") ? 0 : 1, 0).sendToTarget();
				}
			}
		});
		charetedThread.start();
	}

	/**
	 * 获取实时乘车车票数据
	 */
	private void getCarpoolData(final String type, final int ticketType) {
		Thread carpoolThread = new Thread(new Runnable() {
			@SuppressWarnings("unused")
			@Override
			public void run() {
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("userId", loginData.getString("userId", ""));
				param.put("start", listView_Carpool_start);
				param.put("end", listView_Carpool_end);
				JSONArray dataArr = HttpRequestUtils.httpPostForJSONArrayResult(basePath + "/app/ticket/getCarpoolTicketData",
						JSONObject.fromObject(param), false);
				if (dataArr != null && !dataArr.isEmpty()) {
					buildData(dataArr, ticketType, type.equals("load") ? 0 : 1);
				} else {
					handler.obtainMessage(listView_Carpool_empty, type.equals("load") ? 0 : 1, 0).sendToTarget();
				}
			}
		});
		carpoolThread.start();
	}

	/**
	 * 组装数据
	 *
	 * @param arr
	 * @param type
	 * @param clear
	 */
	@SuppressWarnings("unchecked")
	private void buildData(JSONArray arr, int type, int clear) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		Iterator<JSONObject> iterator = arr.iterator();
		while (iterator.hasNext()) {
			JSONObject temp_json = iterator.next();
			Map<String, String> data_map = new HashMap<String, String>();
			// Keeps the hours and minutes of ridedate: the part after the first space, cut before
			// its last colon, so a time part of 08:30:00 becomes 08:30. ridedate needs a space,
			// and a colon after it, or this line throws on the fetch thread.
			String time = String.valueOf(temp_json.get("ridedate")).split(" ")[1].substring(0, String.valueOf(temp_json.get("ridedate")).split(" ")[1].lastIndexOf(":"));
			data_map.put("time", time);
			data_map.put("busNO", String.valueOf(temp_json.get("busNumber")));
			data_map.put("id", String.valueOf(temp_json.get("id")));
			// The part before the first space of ridedate is shown as the date.
			data_map.put("date", String.valueOf(temp_json.get("ridedate")).split(" ")[0]);
			// Go-back-work and real-time rows show lastPrice, and every other type shows amount.
			if (type == OrderTypeEnum.GoAndBackWork.getIntValue() || type == OrderTypeEnum.RealTimeRide.getIntValue()) {
				data_map.put("price", String.valueOf(temp_json.get("lastPrice")));
			} else {
				data_map.put("price", String.valueOf(temp_json.get("amount")));
			}
			if (type == OrderTypeEnum.Tourism.getIntValue()) {
				// Tourism rows show a name and a pickup place instead of a route, and carry no
				// stationStart or stationEnd. Only the go-back-work and carpool clicks read those two keys.
				data_map.put("fromTo", String.valueOf(temp_json.get("name") + "(上车地点:" + temp_json.get("placeName")) + ")");
			} else {
				data_map.put("fromTo", String.valueOf(temp_json.get("startingPoint") + "--" + temp_json.get("endingPoint")));
				data_map.put("stationStart", temp_json.getString("startingPoint"));
				data_map.put("stationEnd", temp_json.getString("endingPoint"));
			}
			// The label built here is also what a row click passes to the ticket screen as the
			// state extra.
			data_map.put("state", convertTicketState(temp_json.get("state"), temp_json.get("score")));
			// Each row built for a known type is collected. For any other type the row is
			// discarded.
			switch (type) {
			case 1:
				rows.add(data_map);
				break;
			case 3:
				rows.add(data_map);
				break;
			case 4:
				rows.add(data_map);
				break;
			case 6:
				rows.add(data_map);
				break;
			default:
				break;
			}
		}
		// The page-full test uses the raw array size. A response of 10 or more rows sends ok,
		// which keeps load-more on; 1 to 9 rows send apart, which turns it off.
		switch (type) {
		case 1:
			if (arr.size() < 10) {
				handler.obtainMessage(listView_go_back_work_apart, clear, 0, rows).sendToTarget();
			} else {
				handler.obtainMessage(listView_go_back_work_ok, clear, 0, rows).sendToTarget();
			}
			break;
		case 3:
			if (arr.size() < 10) {
				handler.obtainMessage(listView_tourism_apart, clear, 0, rows).sendToTarget();
			} else {
				handler.obtainMessage(listView_tourism_ok, clear, 0, rows).sendToTarget();
			}
			break;
		case 4:
			if (arr.size() < 10) {
				handler.obtainMessage(listView_Carpool_apart, clear, 0, rows).sendToTarget();
			} else {
				handler.obtainMessage(listView_Carpool_ok, clear, 0, rows).sendToTarget();
			}
			break;
		case 6:
			if (arr.size() < 10) {
				handler.obtainMessage(listView_chartered_apart, clear, 0, rows).sendToTarget();
			} else {
				handler.obtainMessage(listView_chartered_ok, clear, 0, rows).sendToTarget();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 票状态转换
	 *
	 * @param value
	 * @param score
	 * @return
	 */
	private String convertTicketState(Object value, Object score) {
		int state = Integer.parseInt(String.valueOf(value));
		String result = "";
		switch (state) {
		case 0:
			result = "未验票";
			break;
		case 1:
			if (score == null) {
				result = "未评价";
			} else {
				result = "已评价";
			}
			break;
		case 2:
			result = "已退票";
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * 重新加载数据
	 */
	private void getDatas() {
		loading.show();
		Thread dataThread = new Thread(new Runnable() {
			@Override
			public void run() {
				getGoBackWorkData("first", OrderTypeEnum.GoAndBackWork.getIntValue());
			}
		});
		dataThread.start();
	}

	/**
	 * 初始化Viewpager页
	 */
	private void InitViewPager() {
		LayoutInflater inflater = getLayoutInflater();
		mPager = (ViewPager) findViewById(R.id.vPager);
		fragmentsList = new ArrayList<View>();

		// 公共车票
		View go_back_work_view = inflater.inflate(R.layout.ticket_go_back_work, null);
		listView_go_back_work = (SwipeRefreshUtil) go_back_work_view.findViewById(R.id.swipe_layout_ticket);
		listView_go_back_work_adapter = new SimpleAdapter(this, listView_go_back_work_data, R.layout.ticket_go_back_work_item, new String[] { "time", "price", "busNO", "date", "fromTo", "state", "id" },
				new int[] { R.id.ticket_go_back_work_listview_time, R.id.ticket_go_back_work_listview_price, R.id.ticket_go_back_work_listview_busno, R.id.ticket_go_back_work_listview_date,
						R.id.ticket_go_back_work_listview_from_to, R.id.ticket_go_back_work_listview_state, R.id.ticket_go_back_work_listview_id });
		list_work = (ListView) go_back_work_view.findViewById(R.id.ticket_go_back_work_listview);
		list_work.setAdapter(listView_go_back_work_adapter);

		// Id and state come from the row's bound TextViews. The stations are not bound to any
		// view, so they are read from the data list at the clicked position.
		list_work.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent it = new Intent(TicketMainActivity.this, EleTicketActivity.class);
				TextView id_view = (TextView) arg1.findViewById(R.id.ticket_go_back_work_listview_id);
				TextView tv_state = (TextView) arg1.findViewById(R.id.ticket_go_back_work_listview_state);
				it.putExtra("state", String.valueOf(tv_state.getText()));
				it.putExtra("id", String.valueOf(id_view.getText())); // 车票ID
				it.putExtra("type", OrderTypeEnum.GoAndBackWork.getIntValue());// 车票类别
				it.putExtra("stationStart", listView_go_back_work_data.get(arg2).get("stationStart")); // 起点站
				it.putExtra("stationEnd", listView_go_back_work_data.get(arg2).get("stationEnd")); // 终点站
				startActivityForResult(it, 1);
			}
		});

		// Refresh waits 1000 ms on the UI thread, then resets the offset and refetches with clear,
		// so the list is replaced.
		listView_go_back_work.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loading.show();
				listView_go_back_work.postDelayed(new Runnable() {
					@Override
					public void run() {
						listView_go_back_work_start = 0;
						getGoBackWorkData("fresh", OrderTypeEnum.GoAndBackWork.getIntValue());
					}
				}, 1000L);
			}
		});
		// Load-more raises the offset by one page of 10 before fetching without clear, so the new
		// rows are appended.
		listView_go_back_work.setOnLoadListener(new SwipeRefreshUtil.OnLoadListener() {
			@Override
			public void onLoad() {
				loading.show();
				listView_go_back_work.postDelayed(new Runnable() {
					@Override
					public void run() {
						listView_go_back_work_start += 10;
						getGoBackWorkData("load", OrderTypeEnum.GoAndBackWork.getIntValue());
					}
				}, 1000L);
			}
		});

		// 定制车票
		View tourism_views = inflater.inflate(R.layout.ticket_go_back_work, null);
		listView_tourism = (SwipeRefreshUtil) tourism_views.findViewById(R.id.swipe_layout_ticket);
		listView_tourism_adapter = new SimpleAdapter(this, listView_tourism_data, R.layout.ticket_go_back_work_item, new String[] { "time", "price", "busNO", "date", "fromTo", "state", "id" },
				new int[] { R.id.ticket_go_back_work_listview_time, R.id.ticket_go_back_work_listview_price, R.id.ticket_go_back_work_listview_busno, R.id.ticket_go_back_work_listview_date,
						R.id.ticket_go_back_work_listview_from_to, R.id.ticket_go_back_work_listview_state, R.id.ticket_go_back_work_listview_id });
		list_tourism = (ListView) tourism_views.findViewById(R.id.ticket_go_back_work_listview);
		list_tourism.setAdapter(listView_tourism_adapter);

		// Tourism rows carry no stations, so this click passes only id, state and type.
		list_tourism.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent it = new Intent(TicketMainActivity.this, EleTicketActivity.class);
				TextView id_view = (TextView) arg1.findViewById(R.id.ticket_go_back_work_listview_id);
				TextView tv_state = (TextView) arg1.findViewById(R.id.ticket_go_back_work_listview_state);
				it.putExtra("state", String.valueOf(tv_state.getText()));
				it.putExtra("id", String.valueOf(id_view.getText())); // 车票ID
				it.putExtra("type", OrderTypeEnum.Tourism.getIntValue());// 车票类别
				startActivityForResult(it, 1);
			}
		});
		listView_tourism.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loading.show();
				listView_tourism.postDelayed(new Runnable() {
					@Override
					public void run() {
						listView_tourism_start = 0;
						getTourismData("fresh", OrderTypeEnum.Tourism.getIntValue());
					}
				}, 1000L);
			}
		});
		listView_tourism.setOnLoadListener(new SwipeRefreshUtil.OnLoadListener() {
			@Override
			public void onLoad() {
				loading.show();
				listView_tourism.postDelayed(new Runnable() {
					@Override
					public void run() {
						listView_tourism_start += 10;
						getTourismData("load", OrderTypeEnum.Tourism.getIntValue());
					}
				}, 1000L);
			}
		});

		// 包租车票
		View chareted_view = inflater.inflate(R.layout.ticket_go_back_work, null);
		listView_chartered = (SwipeRefreshUtil) chareted_view.findViewById(R.id.swipe_layout_ticket);
		listView_chartered_adapter = new SimpleAdapter(this, listView_chartered_data, R.layout.ticket_go_back_work_item,
				new String[] { "time", "price", "busNO", "date", "fromTo", "state", "id" },
				new int[]{R.id.ticket_go_back_work_listview_time, R.id.ticket_go_back_work_listview_price, R.id.ticket_go_back_work_listview_busno, R.id.ticket_go_back_work_listview_date,
						R.id.ticket_go_back_work_listview_from_to, R.id.ticket_go_back_work_listview_state, R.id.ticket_go_back_work_listview_id});
		list_chareted = (ListView) chareted_view.findViewById(R.id.ticket_go_back_work_listview);
		list_chareted.setAdapter(listView_chartered_adapter);
		// This click passes only id, state and the chartered type.
		list_chareted.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent it = new Intent(TicketMainActivity.this, EleTicketActivity.class);
				TextView id_view = (TextView) arg1.findViewById(R.id.ticket_go_back_work_listview_id);
				TextView tv_state = (TextView) arg1.findViewById(R.id.ticket_go_back_work_listview_state);
				it.putExtra("state", String.valueOf(tv_state.getText()));
				it.putExtra("id", String.valueOf(id_view.getText())); // 车票ID
				it.putExtra("type", OrderTypeEnum.Chartered.getIntValue());// 车票类别
				startActivityForResult(it, 1);
			}
		});
		listView_chartered.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loading.show();
				listView_chartered.postDelayed(new Runnable() {
					@Override
					public void run() {
						listView_chartered_start = 0;
						getCharetedData("fresh", OrderTypeEnum.Chartered.getIntValue());
					}
				}, 1000L);
			}
		});
		listView_chartered.setOnLoadListener(new SwipeRefreshUtil.OnLoadListener() {
			@Override
			public void onLoad() {
				loading.show();
				listView_chartered.postDelayed(new Runnable() {
					@Override
					public void run() {
						listView_chartered_start += 10;
						getCharetedData("load", OrderTypeEnum.Chartered.getIntValue());
					}
				}, 1000L);
			}
		});

		// 实时乘车
		View carpool_view = inflater.inflate(R.layout.ticket_go_back_work, null);
		listView_Carpool = (SwipeRefreshUtil) carpool_view.findViewById(R.id.swipe_layout_ticket);
		list_carpool = (ListView) carpool_view.findViewById(R.id.ticket_go_back_work_listview);
		// Same extras as the go-back-work click, but with the real-time type and stations from the
		// carpool list.
		list_carpool.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent it = new Intent(TicketMainActivity.this, EleTicketActivity.class);
				TextView id_view = (TextView) arg1.findViewById(R.id.ticket_go_back_work_listview_id);
				TextView tv_state = (TextView) arg1.findViewById(R.id.ticket_go_back_work_listview_state);
				it.putExtra("state", String.valueOf(tv_state.getText()));
				it.putExtra("id", String.valueOf(id_view.getText())); // 车票ID
				it.putExtra("type", OrderTypeEnum.RealTimeRide.getIntValue()); // 车票类别
				it.putExtra("stationStart", listView_Carpool_data.get(arg2).get("stationStart")); // 起点站
				it.putExtra("stationEnd", listView_Carpool_data.get(arg2).get("stationEnd")); // 终点站
				startActivityForResult(it, 1);
			}
		});
		listView_Carpool_adapter = new SimpleAdapter(this, listView_Carpool_data, R.layout.ticket_go_back_work_item,
				new String[] { "time", "price", "busNO", "date", "fromTo", "state", "id" },
				new int[] { R.id.ticket_go_back_work_listview_time, R.id.ticket_go_back_work_listview_price, R.id.ticket_go_back_work_listview_busno, R.id.ticket_go_back_work_listview_date,
						R.id.ticket_go_back_work_listview_from_to, R.id.ticket_go_back_work_listview_state, R.id.ticket_go_back_work_listview_id });
		list_carpool.setAdapter(listView_Carpool_adapter);
		listView_Carpool.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loading.show();
				listView_Carpool.postDelayed(new Runnable() {
					@Override
					public void run() {
						listView_Carpool_start = 0;
						getCarpoolData("fresh", OrderTypeEnum.RealTimeRide.getIntValue());
					}
				}, 1000L);
			}
		});
		listView_Carpool.setOnLoadListener(new SwipeRefreshUtil.OnLoadListener() {
			@Override
			public void onLoad() {
				loading.show();
				listView_Carpool.postDelayed(new Runnable() {
					@Override
					public void run() {
						listView_Carpool_start += 10;
						getCarpoolData("load", OrderTypeEnum.RealTimeRide.getIntValue());
					}
				}, 1000L);
			}
		});

		// This order fixes tab indices 0 to 3 for the headers and onPageSelected: go-back-work,
		// tourism, chartered, carpool.
		fragmentsList.add(go_back_work_view);
		fragmentsList.add(tourism_views);
		fragmentsList.add(chareted_view);
		fragmentsList.add(carpool_view);
		mPager.setAdapter(new MyFragmentPagerAdapter(fragmentsList));
		// Runs before the listener is attached, so it raises no page event and fetches nothing;
		// getDatas does the first fetch.
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * 初始化动画TextView宽度
	 */
	private void initWidth() {
		ivBottomLine = (ImageView) findViewById(R.id.iv_bottom_line);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;

		ivBottomLine.getLayoutParams().width = screenW / 4;

		offset = (int) ((screenW / 4.0 - bottomLineWidth) / 2);
		offset = 0;
		position_one = (int) (screenW / 4.0);
		position_two = position_one * 2;
		position_three = position_one * 3;
	}

	/**
	 * ViewPager切换监听事件
	 *
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int arg0) {
			Animation animation = null;
			switch (arg0) {
			case 0:
				if (currIndex == 1) {
					// TranslateAnimation x values are offsets from the line's laid-out place at 0,
					// so going from tab 1 to tab 0 runs from position_one back to 0.
					animation = new TranslateAnimation(position_one, 0, 0, 0);
					tvTabGroups.setTextColor(resources.getColor(R.color.black));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two, 0, 0, 0);
					tvTabFriends.setTextColor(resources.getColor(R.color.black));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(position_three, 0, 0, 0);
					tvTabChat.setTextColor(resources.getColor(R.color.black));
				}
				tvTabActivity.setTextColor(resources.getColor(R.color.default_color));
				loading.show();
				removeFooter(list_work);
				listView_go_back_work_start = 0;
				getGoBackWorkData("first", OrderTypeEnum.GoAndBackWork.getIntValue());
				break;
			case 1:
				if (currIndex == 0) {
					// offset stands for tab 0's position, the left edge of the line's slot.
					animation = new TranslateAnimation(offset, position_one, 0, 0);
					tvTabActivity.setTextColor(resources.getColor(R.color.black));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two, position_one, 0, 0);
					tvTabFriends.setTextColor(resources.getColor(R.color.black));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(position_three, position_one, 0, 0);
					tvTabChat.setTextColor(resources.getColor(R.color.black));
				}
				tvTabGroups.setTextColor(resources.getColor(R.color.default_color));
				loading.show();
				listView_tourism_start = 0;
				removeFooter(list_tourism);
				getTourismData("first", OrderTypeEnum.Tourism.getIntValue());
				break;
			case 2:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_two, 0, 0);
					tvTabActivity.setTextColor(resources.getColor(R.color.black));
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, position_two, 0, 0);
					tvTabGroups.setTextColor(resources.getColor(R.color.black));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(position_three, position_two, 0, 0);
					tvTabChat.setTextColor(resources.getColor(R.color.black));
				}
				tvTabFriends.setTextColor(resources.getColor(R.color.default_color));
				loading.show();
				listView_chartered_start = 0;
				removeFooter(list_chareted);
				getCharetedData("first", OrderTypeEnum.Chartered.getIntValue());
				break;
			case 3:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_three, 0, 0);
					tvTabActivity.setTextColor(resources.getColor(R.color.black));
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, position_three, 0, 0);
					tvTabGroups.setTextColor(resources.getColor(R.color.black));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two, position_three, 0, 0);
					tvTabFriends.setTextColor(resources.getColor(R.color.black));
				}
				tvTabChat.setTextColor(resources.getColor(R.color.default_color));
				loading.show();
				listView_Carpool_start = 0;
				removeFooter(list_carpool);
				getCarpoolData("first", OrderTypeEnum.RealTimeRide.getIntValue());
				break;
			}
			currIndex = arg0;
			// Fill-after holds the line at the new tab after the 300 ms slide. Its layout never
			// moves, so the next animation starts from the position stored for currIndex.
			animation.setFillAfter(true);
			animation.setDuration(300);
			ivBottomLine.startAnimation(animation);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	}

	/**
	 * 头标点击监听
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mPager.setCurrentItem(index);
		}
	}

	/**
	 * 覆盖返回方法，按两次退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(TicketMainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Runs on the thread that created it, the UI thread, because the handler field is built along
	 * with the activity. Each message first hides the dialog, removes the footer and re-enables
	 * all four lists, then updates only the tab named by msg.what.
	 */
	class MyHandler extends Handler {
		@Override
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			loading.hide();

			if (list_work != null) {
				list_work.removeFooterView(nodataImg);
				list_work.setEnabled(true);
			}

			if (list_tourism != null) {
				list_tourism.removeFooterView(nodataImg);
				list_tourism.setEnabled(true);
			}

			if (list_chareted != null) {
				list_chareted.removeFooterView(nodataImg);
				list_chareted.setEnabled(true);
			}

			if (list_carpool != null) {
				list_carpool.removeFooterView(nodataImg);
				list_carpool.setEnabled(true);
			}

			// ok keeps load-more on. empty and apart turn it off, since a response short of a full
			// page means there is nothing more to fetch.
			switch (msg.what) {
			// 获取数据成功
			case listView_go_back_work_ok:
				listView_go_back_work.setLoading(false);
				listView_go_back_work.setRefreshing(false);
				listView_go_back_work.setCanLoad(true);
				fillData(listView_go_back_work_data, msg);
				listView_go_back_work_adapter.notifyDataSetChanged();
				break;
			case listView_tourism_ok:
				listView_tourism.setLoading(false);
				listView_tourism.setRefreshing(false);
				listView_tourism.setCanLoad(true);
				fillData(listView_tourism_data, msg);
				listView_tourism_adapter.notifyDataSetChanged();
				break;
			case listView_chartered_ok:
				listView_chartered.setLoading(false);
				listView_chartered.setRefreshing(false);
				listView_chartered.setCanLoad(true);
				fillData(listView_chartered_data, msg);
				listView_chartered_adapter.notifyDataSetChanged();
				break;
			case listView_Carpool_ok:
				listView_Carpool.setLoading(false);
				listView_Carpool.setRefreshing(false);
				listView_Carpool.setCanLoad(true);
				fillData(listView_Carpool_data, msg);
				listView_Carpool_adapter.notifyDataSetChanged();
				break;
			// 加载数据为空
			case listView_go_back_work_empty:
				// A refresh that comes back empty clears the rows here, while an empty load-more
				// keeps them. The no-data footer therefore appears only when no rows remain.
				fillData(listView_go_back_work_data, msg);
				listView_go_back_work.setLoading(false);
				listView_go_back_work.setRefreshing(false);
				removeFooter(list_work);
				listView_go_back_work.setCanLoad(false);
				// With the list disabled, item clicks cannot reach the footer position, which has
				// no data row behind it.
				if (listView_go_back_work_data.isEmpty()) {
					list_work.setEnabled(false);
					list_work.addFooterView(nodataImg);
				}
				break;

			case listView_tourism_empty:
				fillData(listView_tourism_data, msg);
				listView_tourism.setLoading(false);
				listView_tourism.setRefreshing(false);
				removeFooter(list_tourism);
				listView_tourism.setCanLoad(false);
				if (listView_tourism_data.isEmpty()) {
					list_tourism.setEnabled(false);
					list_tourism.addFooterView(nodataImg);
				}
				break;

			case listView_chartered_empty:
				fillData(listView_chartered_data, msg);
				listView_chartered.setLoading(false);
				listView_chartered.setRefreshing(false);
				removeFooter(list_chareted);
				listView_chartered.setCanLoad(false);
				if (listView_chartered_data.isEmpty()) {
					list_chareted.setEnabled(false);
					list_chareted.addFooterView(nodataImg);
				}
				break;

			case listView_Carpool_empty:
				listView_Carpool.setLoading(false);
				listView_Carpool.setRefreshing(false);
				fillData(listView_Carpool_data, msg);
				listView_Carpool_adapter.notifyDataSetChanged();
				removeFooter(list_carpool);
				listView_Carpool.setCanLoad(false);
				if (listView_Carpool_data.isEmpty()) {
					list_carpool.setEnabled(false);
					list_carpool.addFooterView(nodataImg);
				}
				break;
			// 返回数据不足一页，已全部加载
			case listView_go_back_work_apart:
				fillData(listView_go_back_work_data, msg);
				listView_go_back_work_adapter.notifyDataSetChanged();
				removeFooter(list_work);
				listView_go_back_work.setLoading(false);
				listView_go_back_work.setRefreshing(false);
				listView_go_back_work.setCanLoad(false);
				break;
			case listView_tourism_apart:
				fillData(listView_tourism_data, msg);
				listView_tourism_adapter.notifyDataSetChanged();
				removeFooter(list_tourism);
				listView_tourism.setLoading(false);
				listView_tourism.setRefreshing(false);
				listView_tourism.setCanLoad(false);
				break;
			case listView_chartered_apart:
				fillData(listView_chartered_data, msg);
				listView_chartered_adapter.notifyDataSetChanged();
				removeFooter(list_chareted);
				listView_chartered.setLoading(false);
				listView_chartered.setRefreshing(false);
				listView_chartered.setCanLoad(false);
				break;
			case listView_Carpool_apart:
				fillData(listView_Carpool_data, msg);
				listView_Carpool_adapter.notifyDataSetChanged();
				removeFooter(list_carpool);
				listView_Carpool.setLoading(false);
				listView_Carpool.setRefreshing(false);
				listView_Carpool.setCanLoad(false);
				break;
			default:
				break;
			}

			loading.hide();
		}
	}

	/**
	 * Built with the activity, so it is bound to the main looper. Fetch threads and buildData only
	 * post to it and never touch views themselves.
	 */
	private final Handler handler = new MyHandler();
}

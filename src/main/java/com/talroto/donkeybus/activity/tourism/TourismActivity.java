/*
 * Shows a paged list of nearby tours fetched from the server, with pull-to-refresh and load-more.
 * onCreate builds the request URLs and views, then initData posts the current start/end window on
 * a worker thread. The worker turns each JSON object into a string map and hands the page to
 * MyHandler on the UI thread, which replaces or appends list_view_data and turns load-more on or
 * off. A ConcurrentHashMap from tour id to row, filled by the worker, lets a row tap send that
 * row's map to TourismDetailActivity. The refresh and load listeners move the window and call
 * initData again.
 */
package com.talroto.donkeybus.activity.tourism;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talroto.donkeybus.R;
import com.talroto.donkeybus.adapter.TourismMainAdapter;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.utils.SwipeRefreshUtil;
import com.talroto.donkeybus.widget.ActionBarUtil;
import com.talroto.donkeybus.widget.CustomProgressDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 周边游列表
 */
public class TourismActivity extends Activity {
	private TourismMainAdapter list_view_adapt;
	private List<Map<String, Object>> list_view_data;
	/**
	 * Request window sent as start and end; a refresh resets both, while a load advances only
	 * limitStart by pageSize.
	 */
	private int limitStart = 0;
	private int limitEnd = 10;
	private final int pageSize = 10;
	/**
	 * What codes of the handler messages: result_OK for a full page, after which more may follow;
	 * result_apart for a short last page; result_empty for a null or empty response.
	 */
	private final int result_OK = 1;
	private final int result_empty = 0;
	private final int result_apart = 2;
	private Handler handler;
	private SwipeRefreshUtil swipeRefresh;
	private ListView list_view;
	private CustomProgressDialog loading;
	private View nodataImg;
	// Filled by the fetch thread while row taps read it.
	private Map<String, Map<String, Object>> tourismID2detailMap;
	private String url_list_data;
	/**
	 * Set by initElement from the base URL resource, and public static so other classes can read
	 * them; they stay null until this activity has been created.
	 */
	public static String url_detail_data;
	public static String url_go_out_data;
	public static String url_abroad_place_data;
	public static String url_go_out_date_byid;
	public static String url_passages;
	public static String url_passages_edit;
	public static String url_passages_save;
	public static String url_ticket_no;
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tourism);
		ActionBarUtil.setSubPageActionBarLayout("周边游", this.getActionBar(),
				this);
		this.initElement();
		// The dialog is shown before the first fetch, and MyHandler hides it when any result
		// message arrives.
		loading.show();
		this.initData("first");
		this.bindEventListener();
	}

	/**
	 * 加载控件
	 */
	private void initElement() {
		loading = new CustomProgressDialog(this, "正在加载数据...", R.anim.frame);
		nodataImg = LayoutInflater.from(this).inflate(
				R.layout.list_view_footer_nodata_img, null, false);
		url_list_data = this.getResources().getString(
				R.string.baseurlWithoutApp)
				+ "/app/aroundTourismApp/getAroundTourismInfo";
		url_detail_data = this.getResources().getString(
				R.string.baseurlWithoutApp)
				+ "/app/aroundTourismApp/getAroundTourismDetailInfo";
		url_go_out_data = this.getResources().getString(
				R.string.baseurlWithoutApp)
				+ "/app/aroundTourismApp/getGoOutDate";
		url_abroad_place_data = this.getResources().getString(
				R.string.baseurlWithoutApp)
				+ "/app/aroundTourismApp/getAbroadPlace";
		url_go_out_date_byid = this.getResources().getString(
				R.string.baseurlWithoutApp)
				+ "/app/aroundTourismApp/getGoOutDateByID";
		url_passages = this.getResources().getString(
				R.string.baseurlWithoutApp)
				+ "/app/passenger/getPassengerInfoByCondition";
		url_passages_edit = this.getResources().getString(
				R.string.baseurlWithoutApp)
				+ "/app/passenger/updatePassengerInfo";
		url_passages_save = this.getResources().getString(
				R.string.baseurlWithoutApp)
				+ "/app/passenger/savePassengerInfo";
		url_ticket_no=this.getResources().getString(
				R.string.baseurlWithoutApp)
				+ "/app/aroundTourismApp/getGoOutDateByID";
		
		list_view_data = new ArrayList<Map<String, Object>>();
		list_view_adapt = new TourismMainAdapter(this.getBaseContext(),
				list_view_data);
		// Created on the UI thread during onCreate, so the handler is bound to the main looper and
		// handleMessage runs there, where the list and adapter may be touched.
		handler = new MyHandler();
		swipeRefresh = (SwipeRefreshUtil) this
				.findViewById(R.id.swipe_layout_tourism); // 获取控件
		list_view = (ListView) this.findViewById(R.id.lt1);
		tourismID2detailMap = new ConcurrentHashMap<String, Map<String, Object>>();
		limitStart = 0;
		limitEnd = 10;
		list_view.setAdapter(list_view_adapt);
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The id is read from the row's tourism_id view and used as the key into
				// tourismID2detailMap; an id that is not in the map yields a null extra.
				TextView tourism_id = (TextView) view
						.findViewById(R.id.tourism_id);
				String t_id = tourism_id.getText().toString();
				Intent itent = new Intent(TourismActivity.this,
						TourismDetailActivity.class);
				Bundle extras = new Bundle();
				extras.putSerializable("data",
						(Serializable) tourismID2detailMap.get(t_id));
				itent.putExtras(extras);
				TourismActivity.this.startActivity(itent);

			}

		});

	}

	/**
	 * 事件监听方法 从服务器取最新消息
	 */
	private void bindEventListener() {
		// 注册上拉下拉监听
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// postDelayed runs this on the UI thread after one second, so clearing the
				// adapter's list here does not race with MyHandler.
				swipeRefresh.postDelayed(new Runnable() {
					@Override
					public void run() {
						limitStart = 0;
						limitEnd = pageSize;
						// The list is cleared before the request, so an empty response leaves it
						// empty and MyHandler then shows the no-data footer.
						list_view_data.clear();
						list_view_adapt.notifyDataSetChanged();
						initData("fresh");
					}
				}, 1000);
			}
		});
		swipeRefresh.setOnLoadListener(new SwipeRefreshUtil.OnLoadListener() {
			@Override
			public void onLoad() {
				swipeRefresh.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Only the offset moves. For example, after two loads start is 20 while
						// end stays 10, the only value limitEnd ever takes.
						limitStart += pageSize;
						initData("load");
					}
				}, 1000);
			}
		});
	}

	/**
	 * 分页获取周边游列表数据
	 */
	private void initData(final String freshType) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// new 一个新的 json对象，再给他传入一些值，之后发送
				Map<String, String> param = new HashMap<String, String>();
				param.put("start",
						String.valueOf(limitStart));
				param.put("end",
						String.valueOf(limitEnd));
				// Blocking POST on the worker thread; a null result is handled the same way as an
				// empty array.
				JSONArray array = HttpRequestUtils
						.httpPostForJSONArrayResult(url_list_data,
								JSONObject.fromObject(param), false);
				if (array != null && !array.isEmpty()) {
					// Rows are built in a fresh list so that the adapter's list_view_data is
					// changed only on the UI thread.
					List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
					for (Object object : array) {
						JSONObject item = JSONObject.fromObject(object);
						Map<String, Object> temp = new HashMap<String, Object>();
						for (Object key : item.keySet()) {
							// The url value is prefixed with the base URL resource; every other
							// value is stored as its String.valueOf text.
							if (key.equals("url")) {
								temp.put(
										String.valueOf(key),
										new StringBuilder(
												TourismActivity.this
														.getResources()
														.getString(
																R.string.baseurlWithoutApp))
												.append(String.valueOf(item
														.get(key))).toString());
							} else {
								temp.put(String.valueOf(key),
										String.valueOf(item.get(key)));
							}
						}
						rows.add(temp);
					}
					// 构建map数据
					buildTourismID2InfoMap(tourismID2detailMap, rows);

					// A page shorter than pageSize marks the end of the data, so 7 rows give
					// result_apart and disable load-more. arg1 is 0 for a load, so rows are
					// appended, and 1 for first or fresh, so the list is replaced.
					if (array.size() < pageSize) {
						handler.obtainMessage(result_apart, freshType.equals("load") ? 0 : 1, 0, rows).sendToTarget();
					} else {
						handler.obtainMessage(result_OK, freshType.equals("load") ? 0 : 1, 0, rows).sendToTarget();
					}
				} else {
					// This message carries no obj and arg1 is 0, so MyHandler neither clears nor
					// adds rows.
					handler.sendEmptyMessage(result_empty);
				}

			}

			private void buildTourismID2InfoMap(
					Map<String, Map<String, Object>> tourismID2detailMap,
					List<Map<String, Object>> rows) {
				// Filled from each newly loaded page. Entries are never removed, so ids from
				// earlier loads stay mapped.
				for (Map<String, Object> map : rows) {
					// A row without an id key is stored under the text null.
					String tourismID = String.valueOf(map.get("id"));
					if (tourismID2detailMap == null) {
						tourismID2detailMap = new HashMap<String, Map<String, Object>>();
					}
					tourismID2detailMap.put(tourismID, map);
				}

			}
		});
		thread.start();
	}

	class MyHandler extends Handler {
		public MyHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			// Every message first ends all loading states and removes the no-data footer, so a
			// later success after an empty result restores the list.
			loading.hide();
			swipeRefresh.setRefreshing(false);
			swipeRefresh.setLoading(false);
			list_view.removeFooterView(nodataImg);
			list_view.setEnabled(true);
			if (msg.obj != null) {
				if (msg.arg1 == 1) {
					list_view_data.clear();
				}
				list_view_data.addAll((List<Map<String, Object>>) msg.obj);
			}
			// A full page keeps load-more on, and the next onLoad asks for the following offset.
			if (msg.what == result_OK) {
				swipeRefresh.setCanLoad(true);
				list_view_adapt.notifyDataSetChanged();
			}
			if (msg.what == result_apart) {
				list_view_adapt.notifyDataSetChanged();
				swipeRefresh.setCanLoad(false);
			}
			// The footer appears and taps are blocked only when nothing is listed; an empty load
			// after earlier pages keeps those rows and just stops further loading.
			if (msg.what == result_empty) {
				if (list_view_data.isEmpty()) {
					list_view.addFooterView(nodataImg);
					list_view.setEnabled(false);
				}
				swipeRefresh.setCanLoad(false);
			}
		}
	}
}

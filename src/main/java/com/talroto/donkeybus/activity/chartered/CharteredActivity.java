/*
 * Shows the current user's chartered-bus records in a paged list with pull-to-refresh and
 * load-more, and offers entry to a new-charter form and a detail screen. getData posts start, end
 * and userId from a worker thread and converts each JSON row into a map of display strings. It
 * then sends the rows to MyHandler, which runs on the main thread, with a code for "full page",
 * "short page" or "nothing". MyHandler clears or appends to itemData, refreshes the SimpleAdapter
 * and turns load-more on or off. A "no data" footer appears only when the list is empty. The
 * public static URL fields are built from a string resource in onCreate before the first fetch.
 */
package com.talroto.donkeybus.activity.chartered;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talroto.donkeybus.R;
import com.talroto.donkeybus.enums.CharteredBusStateEnum;
import com.talroto.donkeybus.enums.CharteredBusTypeEnum;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.utils.LoginUtil;
import com.talroto.donkeybus.utils.SwipeRefreshUtil;
import com.talroto.donkeybus.widget.ActionBarUtil;
import com.talroto.donkeybus.widget.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

@SuppressLint("HandlerLeak")
public class CharteredActivity extends Activity {

	private SwipeRefreshUtil swipeRefresh;
	
	/**
	 * This is the paging offset sent to the server; refresh and returning children reset it to 0,
	 * and each load-more adds pageSize.
	 */
	private int start = 0;

	/**
	 * This is sent with every request, but only the resets set it, and load-more leaves it at 10.
	 */
	private int end = 10;

	/**
	 * A reply with fewer rows than this counts as the last page and turns load-more off.
	 */
	private final int pageSize = 10;

	/**
	 * This is the backing list of the SimpleAdapter; changes to it reach the screen only after
	 * notifyDataSetChanged.
	 */
	private List<Map<String, String>> itemData;

	private SimpleAdapter adapter;

	private ListView listView;

	private View nodataImg;

	private Handler handle;

	private CustomProgressDialog loading;

	private SharedPreferences loginData;

	/**
	 * The three codes go in Message.what: a full page, no rows at all, or a short final page.
	 */
	private final int result_OK = 1;

	private final int result_empty = 0;

	private final int result_apart = 2;

	/**
	 * These are filled by initRequestURL from the baseurlWithoutApp resource and stay null until
	 * this activity's onCreate has run.
	 */
	public static String url_get_chartered_busInfo_list;
	
	public static String url_save_chartered;
	
	public static String url_canceled_chartered_count_of_today;
	
	public static String url_cancle_chartered_bus;
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chartered);

		/**
		 * 初始化
		 */

		// 设置 ActionBar 布局
		ActionBarUtil.setSubPageActionBarLayout("包车", getActionBar(), this);

		loginData = LoginUtil.getLoginData(this);

		// loading效果
		loading = new CustomProgressDialog(this, "正在加载数据...", R.anim.frame);
		loading.show();

		// 初始化URL
		initRequestURL();

		start = 0;
		end = 10;

		// The view is inflated once and reused, so MyHandler can add and remove the same footer
		// instance.
		nodataImg = LayoutInflater.from(CharteredActivity.this).inflate(
				R.layout.list_view_footer_nodata_img, null, false);

		itemData = new ArrayList<Map<String, String>>();

		// The Handler is created on the main thread, so handleMessage runs there and can touch the
		// list and the adapter.
		handle = new MyHandler();

		// 刷新控件
		swipeRefresh = (SwipeRefreshUtil) this
				.findViewById(R.id.swipe_layout_chareted);

		// 填充列表的数据
		adapter = new SimpleAdapter(this, this.itemData,
				R.layout.chartered_item, new String[] { "type", "date", "from",
						"to", "state", "id" }, new int[] {
						R.id.chareted_list_item_type,
						R.id.chareted_list_item_date, R.id.chareted_item_from,
						R.id.chareted_item_to, R.id.chareted_item_state, R.id.chareted_item_id });
		this.listView = (ListView) this.findViewById(R.id.chareted_list);
		this.listView.setAdapter(adapter);

		// 设置 列表项点击事件监听
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The record id is read from the row's chareted_item_id TextView, which
						// the adapter fills from the "id" key.
						TextView idTextView = (TextView) view.findViewById(R.id.chareted_item_id);
						String chareted_id = idTextView.getText().toString();
						
						Intent itent = new Intent(CharteredActivity.this,CharteredDetailFormActivity.class);
						itent.putExtra("id",chareted_id);
						
						// Request code 1 is not checked; onActivityResult reloads on any request
						// when the result code is 0.
						CharteredActivity.this.startActivityForResult(itent,1);
					}
				});

		// 设置刷新控件事件监听
		this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// View.postDelayed runs the block on the UI thread after 1000 ms, so it may clear
				// itemData and call the adapter directly.
				swipeRefresh.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The rows are cleared at once, so an empty reply then finds itemData
						// empty and shows the no-data footer.
						itemData.clear();
						adapter.notifyDataSetChanged();

						start = 0;
						end = 10;
						getData("fresh");
					}
				}, 1000);
			}
		});

		// 设置刷新控件 滚动到底部 事件
		this.swipeRefresh
				.setOnLoadListener(new SwipeRefreshUtil.OnLoadListener() {
					@Override
					public void onLoad() {
						swipeRefresh.postDelayed(new Runnable() {
							@Override
							public void run() {
								// For example, after the first page start goes from 0 to 10, and
								// the "load" tag makes the handler append rather than clear.
								start = start + pageSize;
								getData("load");
							}
						}, 1000);
					}
				});

		// 加载 登录数据
		this.loginData = LoginUtil.getLoginData(getBaseContext());

		getData("first");
	}

	/**
	 * 获取数据
	 * 
	 * @param freshType
	 */
	private void getData(final String freshType) {
		// The HTTP call runs off the main thread, and the results return only as Messages to
		// handle.
		Thread getDataThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("start", start);
				param.put("end", end);
				// The key defaults to an empty string when no userId is saved in the login
				// preferences.
				param.put("userId", loginData.getString("userId", ""));

				JSONArray arr = HttpRequestUtils
						.httpPostForJSONArrayResult(
								url_get_chartered_busInfo_list,
								JSONObject.fromObject(param), false);

				// Null or empty results send no rows, so the handler does not clear and a "first"
				// reload that gets nothing keeps the old rows.
				if (arr == null || arr.isEmpty()) {
					handle.sendEmptyMessage(result_empty);
					return;
				}

				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				for (Object object : arr) {
					JSONObject one = (JSONObject) object;
					Map<String, String> temp = new HashMap<String, String>();
					// type and state are stored as the enum's text for display, not as the raw
					// numbers.
					temp.put("type", getCharteredType(String.valueOf(one.get("type"))));
					temp.put("date", String.valueOf(one.get("rideDate")));
					temp.put("from", String.valueOf(one.get("startPointName")));
					temp.put("to", String.valueOf(one.get("endPointName")));
					temp.put("state",
							getCharteredState(String.valueOf(one.get("state"))));
					temp.put("id", String.valueOf(one.get("id")));

					rows.add(temp);
				}

				// For example, 10 rows send result_OK and keep load-more on, while 4 rows send
				// result_apart and turn it off.
				if (arr.size() < pageSize) {
					// arg1 is 0 for "load", meaning append, and 1 for "first" or "fresh", meaning
					// the handler clears the list first.
					handle.obtainMessage(result_apart, freshType.equals("load") ? 0 : 1, 0, rows).sendToTarget(); // 查询出来的结果集，没到最大的条数，停止滚动
				} else {
					handle.obtainMessage(result_OK, freshType.equals("load") ? 0 : 1, 0, rows).sendToTarget(); // 查询出来的结果集，有最大的条数，继续滚动
				}
			}
		});
		getDataThread.start(); // 启动子线程
	}

	/**
	 * 获取包车状态对应的汉字
	 * @param str
	 * @return
	 */
	private String getCharteredState(String str) {
		// Text that is not an integer throws NumberFormatException here on the worker thread.
		int state = Integer.parseInt(str);
		return CharteredBusStateEnum.getStringValueByIntValue(state);
	}
	
	/**
	 * 获取包车 类型 的汉字
	 * @param str
	 * @return
	 */
	private String getCharteredType(String str){
		int state = Integer.parseInt(str);
		return CharteredBusTypeEnum.getStringValueByIntValue(state);
	}
	
	/**
	 * 初始化 url请求地址
	 */
	private void initRequestURL() {
		String basePath = this.getResources().getString(R.string.baseurlWithoutApp);
		url_get_chartered_busInfo_list = basePath + 
				"/app/charteredBusApp/getCharteredBusInfoList";
		url_save_chartered = basePath + 
				"/app/charteredBusApp/saveCharteredBusInfo";
		url_canceled_chartered_count_of_today = basePath + 
				"/app/charteredBusApp/canceledCharteredCountOfToday";
		
		url_cancle_chartered_bus = basePath + 
				"/app/charteredBusApp/cancleCharteredBus";
	}
	
	/**
	 * 新建流程：填写包车表单
	 * @param view
	 */
	public void toWriteCharetedForm(View view) {
		// This method is public and takes one View parameter, which is the shape Android requires
		// for a layout android:onClick handler.
		Intent itent = new Intent(CharteredActivity.this,
				CharteredWriteFormActivity.class);

		this.startActivityForResult(itent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 0 equals Activity.RESULT_CANCELED, which a child returns when it finishes without
		// setting another code, so backing out of the form or detail screen reloads from the first
		// page.
		if (resultCode == 0) {
			start = 0;
			end = 10;
			getData("first");
		}
	}
	
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Each reply ends the loading dialog and both swipe indicators, whatever its code.
			loading.hide();

			// 刷新 终止
			swipeRefresh.setRefreshing(false);
			swipeRefresh.setLoading(false);

			// The footer is removed before the checks below so it is never added twice and
			// vanishes once rows arrive.
			listView.removeFooterView(CharteredActivity.this.nodataImg);

			listView.setEnabled(true);

			// Only data messages carry a list; result_empty has a null obj, so the rows already
			// shown stay in place.
			if (msg.obj != null) {
				if (msg.arg1 == 1) { // 刷新 和 第一次进入，则先清空数据，再重新加载
					itemData.clear();
				}
				itemData.addAll((List<Map<String, String>>) msg.obj);
			}

			if (msg.what == result_OK) {
				swipeRefresh.setCanLoad(true);
				adapter.notifyDataSetChanged();
			}

			if (msg.what == result_apart) {
				adapter.notifyDataSetChanged();
				swipeRefresh.setCanLoad(false);
			}

			if (msg.what == result_empty) {
				// The footer is added only when nothing is shown, so an empty load-more leaves the
				// existing rows visible and adds nothing.
				if (itemData.isEmpty()) {
					listView.addFooterView(nodataImg);
					listView.setEnabled(false);
					swipeRefresh.setCanLoad(false);
				}
			}
		}
	}
}

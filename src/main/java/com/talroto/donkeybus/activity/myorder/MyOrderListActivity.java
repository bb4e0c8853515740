/*
 * Shows the logged-in user's orders on four swipeable pages, in pager order shuttle, together,
 * tourism and chartered. Each page is a RefreshListView backed by a SimpleAdapter over a list of
 * row maps, and the rows are fetched from the server ten at a time. onCreate shows a loading
 * dialog and builds the underline, the pages and the adapters. initData then fetches the first
 * page of every list on a background thread and posts a message, and the handler installs the
 * pager adapter and dismisses the dialog. addListeners wires the tab clicks, the underline
 * animation, load-more paging and row clicks; a row click opens a detail screen whose result can
 * rewrite that row's visible status text.
 */
package com.talroto.donkeybus.activity.myorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talroto.donkeybus.R;
import com.talroto.donkeybus.adapter.MyFragmentPagerAdapter;
import com.talroto.donkeybus.constents.CommonConstents;
import com.talroto.donkeybus.listener.RefreshListener;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.utils.LoginUtil;
import com.talroto.donkeybus.widget.ActionBarUtil;
import com.talroto.donkeybus.widget.CustomProgressDialog;
import com.talroto.donkeybus.widget.RefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class MyOrderListActivity extends Activity {

    /**
     * Tab labels. Their click handlers map them to pager pages shuttle 0, together 1, tourism 2
     * and chartered 3, which is not the order they are declared in here.
     */
    private TextView tvTabShuttle, tvTabTourism, tvTabChartered, tvTabTogether;
    private ImageView ivBottomLine;
    /**
     * Index of the page selected last. onPageSelected uses it to pick the x offset the underline
     * starts from; it begins at 0 to match setCurrentItem(0) in the handler.
     */
    private int currIndex = 0;
    /** 底部导航条移动位置的中间值 */
    private int shuttlePagePositon, tourismPagePositon, charteredPagePositon, togetherPagePositon;
    private ViewPager viewPager;
    /**
     * Holds page Views, not fragments. It is filled with the four list pages in initViewPager,
     * then rebuilt in initData so that each slot is either that list page or a no-data view; slot
     * order is the page index.
     */
    private ArrayList<View> fragmentsList;
    private MyFragmentPagerAdapter fragmentPagerAdapter;
    private LayoutInflater inflater;

    /**
     * Each list view is paired by name with one adapter and one data list, all created in
     * initViewPager.
     */
    private RefreshListView shuttleListView, tourismListView, charteredListView, togetherListView;
    /**
     * Each adapter keeps a reference to its data list, so the lists are only ever grown in place
     * with addAll and then notifyDataSetChanged is called; assigning a new list to the field would
     * cut it off from the adapter.
     */
    private SimpleAdapter shuttleAdapter, tourismAdapter, charteredAdapter, togetherAdapter;
    private List<Map<String, String>> shuttleData, tourismData, charteredData, togetherData;
    /**
     * Map keys written by the getXxxDataByServer methods, matched by position to the view ids in
     * the CONTROLR array below. The last key is orderType, but its view id is spelled ordertype.
     * All four key/id pairs have the same contents.
     */
    private static final String[] CONTROLID_SHUTTLE = new String[] { "myorders_listitem_arriveTime", "myorders_listitem_orderstate",
	    "myorders_listitem_startstation", "myorders_listitem_endstation", "myorders_listitem_price", "myorders_listitem_createTime",
	    "myorders_listitem_orderId", "myorders_listitem_orderType" };
    /**
     * View ids in myorders_listitem, in the same order as CONTROLID_SHUTTLE; the orderId and
     * ordertype views are later read back by the row click listeners.
     */
    private static final int[] CONTROLR_SHUTTLE = new int[] { R.id.myorders_listitem_arriveTime, R.id.myorders_listitem_orderstate,
	    R.id.myorders_listitem_startstation, R.id.myorders_listitem_endstation, R.id.myorders_listitem_price, R.id.myorders_listitem_createTime,
	    R.id.myorders_listitem_orderId, R.id.myorders_listitem_ordertype };
    private static final String[] CONTROLID_TOGETHER = new String[] { "myorders_listitem_arriveTime", "myorders_listitem_orderstate",
	    "myorders_listitem_startstation", "myorders_listitem_endstation", "myorders_listitem_price", "myorders_listitem_createTime",
	    "myorders_listitem_orderId", "myorders_listitem_orderType" };
    private static final int[] CONTROLR_TOGETHER = new int[] { R.id.myorders_listitem_arriveTime, R.id.myorders_listitem_orderstate,
	    R.id.myorders_listitem_startstation, R.id.myorders_listitem_endstation, R.id.myorders_listitem_price, R.id.myorders_listitem_createTime,
	    R.id.myorders_listitem_orderId, R.id.myorders_listitem_ordertype };
    private static final String[] CONTROLID_TOURISM = new String[] { "myorders_listitem_arriveTime", "myorders_listitem_orderstate",
	    "myorders_listitem_startstation", "myorders_listitem_endstation", "myorders_listitem_price", "myorders_listitem_createTime",
	    "myorders_listitem_orderId", "myorders_listitem_orderType" };
    private static final int[] CONTROLR_TOURISM = new int[] { R.id.myorders_listitem_arriveTime, R.id.myorders_listitem_orderstate,
	    R.id.myorders_listitem_startstation, R.id.myorders_listitem_endstation, R.id.myorders_listitem_price, R.id.myorders_listitem_createTime,
	    R.id.myorders_listitem_orderId, R.id.myorders_listitem_ordertype };
    private static final String[] CONTROLID_CHARTERED = new String[] { "myorders_listitem_arriveTime", "myorders_listitem_orderstate",
	    "myorders_listitem_startstation", "myorders_listitem_endstation", "myorders_listitem_price", "myorders_listitem_createTime",
	    "myorders_listitem_orderId", "myorders_listitem_orderType" };
    private static final int[] CONTROLR_CHARTERED = new int[] { R.id.myorders_listitem_arriveTime, R.id.myorders_listitem_orderstate,
	    R.id.myorders_listitem_startstation, R.id.myorders_listitem_endstation, R.id.myorders_listitem_price, R.id.myorders_listitem_createTime,
	    R.id.myorders_listitem_orderId, R.id.myorders_listitem_ordertype };

    // 分页显示，每页显示10条数据
    private int shuttleListStartIndex = 0, togetherListStartIndex = 0, tourismListStartIndex = 0, charteredListStartIndex = 0;
    /**
     * Rows asked for per request; loadMore also adds it to a list's start index, so the offsets go
     * 0, 10, 20 and so on.
     */
    private static final int ONCENUMOFDATA = 10;

    /**
     * baseUrl is the prefix of every request path; userId is sent with every order query.
     */
    private String baseUrl, userId;
    private CustomProgressDialog loadingDialog;
    /**
     * The only message code the handler acts on; any other code is ignored.
     */
    private static final int MESSAGETYPE_FIRSTINIT = 0;

    /**
     * Created during field initialisation in onCreate's thread, so handleMessage runs on the UI
     * thread; it is where the views get updated after initData's background fetch.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    if (msg.what == MESSAGETYPE_FIRSTINIT) {
		// The pager adapter is made only here, after initData has swapped empty pages for no-data
		// views, so the pager never shows the list layout for a list whose first fetch came back
		// empty.
		fragmentPagerAdapter = new MyFragmentPagerAdapter(fragmentsList);
		viewPager.setAdapter(fragmentPagerAdapter);
		viewPager.setCurrentItem(0);
		// The rows were added on the background thread; these calls make each list redraw them.
		shuttleAdapter.notifyDataSetChanged();
		togetherAdapter.notifyDataSetChanged();
		tourismAdapter.notifyDataSetChanged();
		charteredAdapter.notifyDataSetChanged();
		// Closes the dialog opened in onCreate once all four first pages are in place.
		loadingDialog.dismiss();
	    }
	}
    };
    /**
     * Cached in onCreate and used by the page listener to look up tab colours.
     */
    private Resources resources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.myorders_main);
	// 初始化，设置操作栏布局
	ActionBarUtil.setSubPageActionBarLayout("我的订单", getActionBar(), MyOrderListActivity.this);

	// Must be set before any page change fires, because onPageSelected reads colours through it.
	resources = getResources();
	tvTabShuttle = (TextView) findViewById(R.id.myorders_main_shuttle);
	tvTabTourism = (TextView) findViewById(R.id.myorders_main_tourism);
	tvTabChartered = (TextView) findViewById(R.id.myorders_main_chartered);
	tvTabTogether = (TextView) findViewById(R.id.myorders_main_together);

	// Each fetch method appends its controller path to this prefix.
	baseUrl = getResources().getString(R.string.baseurlWithoutApp);
	// If there is no stored userId, an empty string is sent as the userId parameter.
	userId = LoginUtil.getLoginData(MyOrderListActivity.this).getString("userId", "");
	// Shown right away and dismissed by the handler once the first data is loaded.
	loadingDialog = new CustomProgressDialog(MyOrderListActivity.this, "正在加载数据...", R.anim.frame);
	loadingDialog.show();

	// initViewPager has to run before initData and addListeners, because it creates the list
	// views, data lists and adapters that both of them use.
	initWidth();// 初始化底部导航条游标宽度和位置
	initViewPager();// 初始化ViewPager
	// Returns at once; the data and the pager adapter arrive later through the handler.
	initData();// 首次进行数据初始化

	addListeners();// 添加监听器
    }

    private void addListeners() {
	tvTabShuttle.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// Each tab maps to the page index its list was added under in initViewPager.
		viewPager.setCurrentItem(0);
	    }
	});
	tvTabTogether.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		viewPager.setCurrentItem(1);
	    }
	});
	tvTabTourism.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		viewPager.setCurrentItem(2);
	    }
	});
	tvTabChartered.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		viewPager.setCurrentItem(3);
	    }
	});

	// Keeps the underline and tab colours in step with swipes as well as tab clicks.
	viewPager.setOnPageChangeListener(new MyOnPageChangeListener());

	// 定义每个列表类型数据的单条项目点击监听器
	shuttleListView.setOnItemClickListener(new OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opens the shuttle detail screen for a result. The bundle carries the row's orderId and
		// orderType, read back from the row's own text views, and its position, which
		// onActivityResult uses to find the row again.
		Intent requestIntent = new Intent(MyOrderListActivity.this, ShuttleOrderDetialActivity.class);
		Bundle requestBundle = new Bundle();

		// Reads the ids from the row view when its root is a LinearLayout; any other view sends
		// empty strings.
		if (view instanceof LinearLayout) {
		    LinearLayout tempLinear = (LinearLayout) view;

		    TextView orderIdTV = (TextView) tempLinear.findViewById(R.id.myorders_listitem_orderId);
		    TextView orderTypeTV = (TextView) tempLinear.findViewById(R.id.myorders_listitem_ordertype);

		    requestBundle.putString("orderId", String.valueOf(orderIdTV.getText()));
		    // For rows from getShuttleDataByServer this text is always 1, because that method
		    // writes a fixed orderType.
		    requestBundle.putString("orderType", String.valueOf(orderTypeTV.getText()));
		} else {
		    requestBundle.putString("orderId", "");
		    requestBundle.putString("orderType", "");
		}
		// Sent out and returned by the detail screen as orderItemPosition; onActivityResult
		// subtracts the first visible position from it to reach the row's child view.
		requestBundle.putInt("orderItemPosition", position);// 加入项目标识符

		requestIntent.putExtras(requestBundle);
		startActivityForResult(requestIntent, CommonConstents.REQUESTCODE_MYORDERLIST_TO_SHUTTLEORDERDETAIL);
	    }
	});
	// Same as the shuttle listener, but it opens the together detail screen with its own request
	// code, so the result is applied to togetherListView.
	togetherListView.setOnItemClickListener(new OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent requestIntent = new Intent(MyOrderListActivity.this, TogetherOrderDetialActivity.class);
		Bundle requestBundle = new Bundle();

		if (view instanceof LinearLayout) {
		    LinearLayout tempLinear = (LinearLayout) view;

		    TextView orderIdTV = (TextView) tempLinear.findViewById(R.id.myorders_listitem_orderId);
		    TextView orderTypeTV = (TextView) tempLinear.findViewById(R.id.myorders_listitem_ordertype);

		    requestBundle.putString("orderId", String.valueOf(orderIdTV.getText()));
		    requestBundle.putString("orderType", String.valueOf(orderTypeTV.getText()));
		} else {
		    requestBundle.putString("orderId", "");
		    requestBundle.putString("orderType", "");
		}
		requestBundle.putInt("orderItemPosition", position);// 加入项目标识符

		requestIntent.putExtras(requestBundle);
		startActivityForResult(requestIntent, CommonConstents.REQUESTCODE_MYORDERLIST_TO_TOGETHERORDERDETAIL);
	    }
	});
	// Same pattern for tourism rows; their orderType text is 3.
	tourismListView.setOnItemClickListener(new OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent requestIntent = new Intent(MyOrderListActivity.this, TourismOrderDetialActivity.class);
		Bundle requestBundle = new Bundle();

		if (view instanceof LinearLayout) {
		    LinearLayout tempLinear = (LinearLayout) view;

		    TextView orderIdTV = (TextView) tempLinear.findViewById(R.id.myorders_listitem_orderId);
		    TextView orderTypeTV = (TextView) tempLinear.findViewById(R.id.myorders_listitem_ordertype);

		    requestBundle.putString("orderId", String.valueOf(orderIdTV.getText()));
		    requestBundle.putString("orderType", String.valueOf(orderTypeTV.getText()));
		} else {
		    requestBundle.putString("orderId", "");
		    requestBundle.putString("orderType", "");
		}
		requestBundle.putInt("orderItemPosition", position);// 加入项目标识符

		requestIntent.putExtras(requestBundle);
		startActivityForResult(requestIntent, CommonConstents.REQUESTCODE_MYORDERLIST_TO_TOURISMORDERDETAIL);
	    }
	});
	// Same pattern for chartered rows; their orderType text is 6.
	charteredListView.setOnItemClickListener(new OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent requestIntent = new Intent(MyOrderListActivity.this, CharteredOrderDetialActivity.class);
		Bundle requestBundle = new Bundle();

		if (view instanceof LinearLayout) {
		    LinearLayout tempLinear = (LinearLayout) view;

		    TextView orderIdTV = (TextView) tempLinear.findViewById(R.id.myorders_listitem_orderId);
		    TextView orderTypeTV = (TextView) tempLinear.findViewById(R.id.myorders_listitem_ordertype);

		    requestBundle.putString("orderId", String.valueOf(orderIdTV.getText()));
		    requestBundle.putString("orderType", String.valueOf(orderTypeTV.getText()));
		} else {
		    requestBundle.putString("orderId", "");
		    requestBundle.putString("orderType", "");
		}
		requestBundle.putInt("orderItemPosition", position);// 加入项目标识符

		requestIntent.putExtras(requestBundle);
		startActivityForResult(requestIntent, CommonConstents.REQUESTCODE_MYORDERLIST_TO_CHARTEREDORDERDETAIL);
	    }
	});

	// 添加下拉刷新、上拉加载数据监听器
	shuttleListView.setOnRefreshListener(new RefreshListener() {
	    // Pull-to-refresh is not used: refreshing returns null and refreshed does nothing, so only
	    // loading more adds rows.
	    @Override
	    public Object refreshing() {
		return null;
	    }

	    @Override
	    public void refreshed(Object obj) {

	    }

	    @Override
	    public Object loadMore() {
		// The offset is moved forward before the request, so the first load-more after the initial
		// fetch at 0 asks for offset 10 and the next one for 20. It moves by 10 on every call,
		// however many rows come back.
		shuttleListStartIndex += ONCENUMOFDATA;
		// loadRefreshed casts its argument back to this row-map list type.
		return getShuttleDataByServer(shuttleListStartIndex, ONCENUMOFDATA);
	    }

	    @Override
	    public void loadRefreshed(Object obj) {
		@SuppressWarnings("unchecked")
		List<Map<String, String>> data = (List<Map<String, String>>) obj;
		// Appends to the list the adapter already wraps, so the new rows show below the existing
		// ones after the notify.
		shuttleData.addAll(data);
		shuttleAdapter.notifyDataSetChanged();
	    }
	});
	// Same paging for the together list, using its own start index.
	togetherListView.setOnRefreshListener(new RefreshListener() {
	    @Override
	    public Object refreshing() {
		return null;
	    }

	    @Override
	    public void refreshed(Object obj) {

	    }

	    @Override
	    public Object loadMore() {
		togetherListStartIndex += ONCENUMOFDATA;
		return getTogetherDataByServer(togetherListStartIndex, ONCENUMOFDATA);
	    }

	    @Override
	    public void loadRefreshed(Object obj) {
		@SuppressWarnings("unchecked")
		List<Map<String, String>> data = (List<Map<String, String>>) obj;
		togetherData.addAll(data);
		togetherAdapter.notifyDataSetChanged();
	    }
	});
	// Same paging for the tourism list.
	tourismListView.setOnRefreshListener(new RefreshListener() {
	    @Override
	    public Object refreshing() {
		return null;
	    }

	    @Override
	    public void refreshed(Object obj) {

	    }

	    @Override
	    public Object loadMore() {
		tourismListStartIndex += ONCENUMOFDATA;
		return getTourismDataByServer(tourismListStartIndex, ONCENUMOFDATA);
	    }

	    @Override
	    public void loadRefreshed(Object obj) {
		@SuppressWarnings("unchecked")
		List<Map<String, String>> data = (List<Map<String, String>>) obj;
		tourismData.addAll(data);
		tourismAdapter.notifyDataSetChanged();
	    }
	});
	// Same paging for the chartered list.
	charteredListView.setOnRefreshListener(new RefreshListener() {
	    @Override
	    public Object refreshing() {
		return null;
	    }

	    @Override
	    public void refreshed(Object obj) {

	    }

	    @Override
	    public Object loadMore() {
		charteredListStartIndex += ONCENUMOFDATA;
		return getCharteredDataByServer(charteredListStartIndex, ONCENUMOFDATA);
	    }

	    @Override
	    public void loadRefreshed(Object obj) {
		@SuppressWarnings("unchecked")
		List<Map<String, String>> data = (List<Map<String, String>>) obj;
		charteredData.addAll(data);
		charteredAdapter.notifyDataSetChanged();
	    }
	});
    }

    /**
     * Builds four pages from the same myorders_list layout; each has its own list view, data list
     * and adapter, so the lists page independently.
     */
    @SuppressLint("InflateParams")
    private void initViewPager() {
	inflater = getLayoutInflater();
	viewPager = (ViewPager) findViewById(R.id.myorders_main_viewpager);

	// The screen height is read here and used below as each list's footer height in pixels.
	DisplayMetrics dm = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(dm);

	// 添加班车订单列表Fragment
	View shuttlePageView = inflater.inflate(R.layout.myorders_list, null);
	shuttleListView = (RefreshListView) shuttlePageView.findViewById(R.id.myorders_list_listview);
	shuttleListView.setFooterLinearLayoutHeight(dm.heightPixels);
	shuttleData = new ArrayList<Map<String, String>>();
	shuttleAdapter = new SimpleAdapter(MyOrderListActivity.this, shuttleData, R.layout.myorders_listitem, CONTROLID_SHUTTLE,
		CONTROLR_SHUTTLE);
	shuttleListView.setAdapter(shuttleAdapter);
	// Each list is set up with setAdapter before removeHeader is called on it.
	shuttleListView.removeHeader();// 去除默认消息头

	// 添加拼车订单列表Fragment
	View togetherPageView = inflater.inflate(R.layout.myorders_list, null);
	togetherListView = (RefreshListView) togetherPageView.findViewById(R.id.myorders_list_listview);
	togetherListView.setFooterLinearLayoutHeight(dm.heightPixels);
	togetherData = new ArrayList<Map<String, String>>();
	togetherAdapter = new SimpleAdapter(MyOrderListActivity.this, togetherData, R.layout.myorders_listitem, CONTROLID_TOGETHER, CONTROLR_TOGETHER);
	togetherListView.setAdapter(togetherAdapter);
	togetherListView.removeHeader();// 去除默认消息头

	// 添加景区专线订单列表Fragment
	View tourismPageView = inflater.inflate(R.layout.myorders_list, null);
	tourismListView = (RefreshListView) tourismPageView.findViewById(R.id.myorders_list_listview);
	tourismListView.setFooterLinearLayoutHeight(dm.heightPixels);
	tourismData = new ArrayList<Map<String, String>>();
	tourismAdapter = new SimpleAdapter(MyOrderListActivity.this, tourismData, R.layout.myorders_listitem, CONTROLID_TOURISM, CONTROLR_TOURISM);
	tourismListView.setAdapter(tourismAdapter);
	tourismListView.removeHeader();// 去除默认消息头

	// 添加包车订单列表Fragment
	View charteredPageView = inflater.inflate(R.layout.myorders_list, null);
	charteredListView = (RefreshListView) charteredPageView.findViewById(R.id.myorders_list_listview);
	charteredListView.setFooterLinearLayoutHeight(dm.heightPixels);
	charteredData = new ArrayList<Map<String, String>>();
	charteredAdapter = new SimpleAdapter(MyOrderListActivity.this, charteredData, R.layout.myorders_listitem, CONTROLID_CHARTERED,
		CONTROLR_CHARTERED);
	charteredListView.setAdapter(charteredAdapter);
	charteredListView.removeHeader();// 去除默认消息头

	// 添加以上4种类型订单列表
	fragmentsList = new ArrayList<View>();
	fragmentsList.add(shuttlePageView);
	fragmentsList.add(togetherPageView);
	fragmentsList.add(tourismPageView);
	fragmentsList.add(charteredPageView);
    }

    // 首次进行数据和界面初始化
    private void initData() {
	// The four HTTP requests are made one after another on this thread, so the UI thread is not
	// blocked while they run.
	Thread thread = new Thread(new Runnable() {
	    @Override
	    public void run() {
		// A new list is built first because fragmentsList is still read slot by slot below; it is
		// swapped in only after all four slots are decided.
		ArrayList<View> tempfragmentsList = new ArrayList<View>();
		List<Map<String, String>> tempShuttleData = getShuttleDataByServer(shuttleListStartIndex, ONCENUMOFDATA);
		View shuttleView = fragmentsList.get(0);
		// An empty first page puts a no-data view in that slot, so that tab never shows its list;
		// its data list stays empty.
		if (tempShuttleData.isEmpty()) {
		    tempfragmentsList.add(getNoDataView());
		} else {
		    shuttleData.addAll(tempShuttleData);
		    tempfragmentsList.add(shuttleView);
		}

		List<Map<String, String>> tempTogetherData = getTogetherDataByServer(togetherListStartIndex, ONCENUMOFDATA);
		View togetherView = fragmentsList.get(1);
		if (tempTogetherData.isEmpty()) {
		    tempfragmentsList.add(getNoDataView());
		} else {
		    togetherData.addAll(tempTogetherData);
		    tempfragmentsList.add(togetherView);
		}

		List<Map<String, String>> tempTourismData = getTourismDataByServer(tourismListStartIndex, ONCENUMOFDATA);
		View tourismView = fragmentsList.get(2);
		if (tempTourismData.isEmpty()) {
		    tempfragmentsList.add(getNoDataView());
		} else {
		    tourismData.addAll(tempTourismData);
		    tempfragmentsList.add(tourismView);
		}

		List<Map<String, String>> tempCharteredData = getCharteredDataByServer(charteredListStartIndex, ONCENUMOFDATA);
		View charteredView = fragmentsList.get(3);
		if (tempCharteredData.isEmpty()) {
		    tempfragmentsList.add(getNoDataView());
		} else {
		    charteredData.addAll(tempCharteredData);
		    tempfragmentsList.add(charteredView);
		}

		// Clearing and refilling keeps the same ArrayList object, which the handler then passes to
		// the pager adapter.
		fragmentsList.clear();
		fragmentsList.addAll(tempfragmentsList);
		// Hands control to the handler on the UI thread to install the pages and refresh the
		// adapters.
		handler.sendEmptyMessage(MESSAGETYPE_FIRSTINIT);
	    }
	});
	thread.start();
    }

    /**
     * Inflates a new view on every call, so each empty slot gets its own instance rather than one
     * view shared by two pages.
     */
    private View getNoDataView() {
	return inflater.inflate(R.layout.myorders_listnodata, null);
    }

    /**
     * Posts userId, orderType 1 and the paging values as JSON, then turns each element of the
     * reply's orderInfo array into one row map keyed as in CONTROLID_SHUTTLE. limitStart is the
     * offset, and limitEnd receives the page size ONCENUMOFDATA from every caller.
     */
    private List<Map<String, String>> getShuttleDataByServer(int limitStart, int limitEnd) {
	Map<String, String> param = new HashMap<String, String>();
	param.put("userId", userId);
	param.put("orderType", "1");
	param.put("limitStart", String.valueOf(limitStart));
	param.put("limitEnd", String.valueOf(limitEnd));

	JSONObject resultObj = HttpRequestUtils.httpPostForJSONObjectResult(baseUrl + "/appOrderManagerController/getShuttleBusOrderInfo",
		JSONObject.fromObject(param), false);
	// The reply's orderInfo value is cast directly to a JSONArray.
	JSONArray array = (JSONArray) resultObj.get("orderInfo");
	List<Map<String, String>> resultData = new ArrayList<Map<String, String>>();
	for (Object object : array) {
	    JSONObject value = JSONObject.fromObject(object);
	    // String.valueOf turns each field, numbers included, into the text the row shows.
	    String orderId = String.valueOf(value.get("orderId"));
	    String arriveTime = String.valueOf(value.get("arriveTime"));
	    String orderDate = String.valueOf(value.get("orderDate"));
	    String startStation = String.valueOf(value.get("startStation"));
	    String endStation = String.valueOf(value.get("endStation"));
	    String orderPrice = String.valueOf(value.get("orderPrice"));
	    String orderState = String.valueOf(value.get("orderState"));
	    String orderCreateTime = String.valueOf(value.get("orderCreateTime"));

	    Map<String, String> temp = new HashMap<String, String>();
	    // Joins the arrival time with the order date; with arriveTime A and orderDate D the cell
	    // reads 预计到站时间:A(D).
	    temp.put("myorders_listitem_arriveTime", "预计到站时间:" + arriveTime + "(" + orderDate + ")");
	    temp.put("myorders_listitem_orderstate", orderState);
	    temp.put("myorders_listitem_startstation", startStation);
	    temp.put("myorders_listitem_endstation", endStation);
	    // A price of 25 is shown as "25 元".
	    temp.put("myorders_listitem_price", orderPrice + " 元");
	    temp.put("myorders_listitem_createTime", "下单时间:" + orderCreateTime);
	    temp.put("myorders_listitem_orderId", orderId);
	    // Stored in the row's hidden orderType view; the click listener reads it back and forwards
	    // it to the detail screen.
	    temp.put("myorders_listitem_orderType", "1");

	    resultData.add(temp);
	}

	return resultData;
    }

    /**
     * Posts to the same endpoint as the shuttle list but with orderType 4, and tags its rows with
     * type 4.
     */
    private List<Map<String, String>> getTogetherDataByServer(int limitStart, int limitEnd) {
	Map<String, String> param = new HashMap<String, String>();
	param.put("userId", userId);
	param.put("orderType", "4");
	param.put("limitStart", String.valueOf(limitStart));
	param.put("limitEnd", String.valueOf(limitEnd));

	JSONObject resultObj = HttpRequestUtils.httpPostForJSONObjectResult(baseUrl + "/appOrderManagerController/getShuttleBusOrderInfo",
		JSONObject.fromObject(param), false);
	JSONArray array = (JSONArray) resultObj.get("orderInfo");
	List<Map<String, String>> resultData = new ArrayList<Map<String, String>>();
	for (Object object : array) {
	    JSONObject value = JSONObject.fromObject(object);
	    String orderId = String.valueOf(value.get("orderId"));
	    String arriveTime = String.valueOf(value.get("arriveTime"));
	    String orderDate = String.valueOf(value.get("orderDate"));
	    String startStation = String.valueOf(value.get("startStation"));
	    String endStation = String.valueOf(value.get("endStation"));
	    String orderPrice = String.valueOf(value.get("orderPrice"));
	    String orderState = String.valueOf(value.get("orderState"));
	    String orderCreateTime = String.valueOf(value.get("orderCreateTime"));

	    Map<String, String> temp = new HashMap<String, String>();
	    temp.put("myorders_listitem_arriveTime", "预计到站时间:" + arriveTime + "(" + orderDate + ")");
	    temp.put("myorders_listitem_orderstate", orderState);
	    temp.put("myorders_listitem_startstation", startStation);
	    temp.put("myorders_listitem_endstation", endStation);
	    temp.put("myorders_listitem_price", orderPrice + " 元");
	    temp.put("myorders_listitem_createTime", "下单时间:" + orderCreateTime);
	    temp.put("myorders_listitem_orderId", orderId);
	    temp.put("myorders_listitem_orderType", "4");

	    resultData.add(temp);
	}

	return resultData;
    }

    /**
     * Uses its own endpoint and sends no orderType parameter. Its rows have no order date in the
     * arrival text and are tagged with type 3.
     */
    private List<Map<String, String>> getTourismDataByServer(int limitStart, int limitEnd) {
	Map<String, String> param = new HashMap<String, String>();
	param.put("userId", userId);
	param.put("limitStart", String.valueOf(limitStart));
	param.put("limitEnd", String.valueOf(limitEnd));

	// Tourism rows come from their own controller path instead of getShuttleBusOrderInfo.
	JSONObject resultObj = HttpRequestUtils.httpPostForJSONObjectResult(baseUrl + "/appOrderManagerController/getTourismOrderInfo",
		JSONObject.fromObject(param), false);
	JSONArray array = (JSONArray) resultObj.get("orderInfo");
	List<Map<String, String>> resultData = new ArrayList<Map<String, String>>();
	for (Object object : array) {
	    JSONObject value = JSONObject.fromObject(object);
	    String orderId = String.valueOf(value.get("orderId"));
	    String arriveTime = String.valueOf(value.get("arriveTime"));
	    String startStation = String.valueOf(value.get("startStation"));
	    String endStation = String.valueOf(value.get("endStation"));
	    String orderPrice = String.valueOf(value.get("orderPrice"));
	    String orderState = String.valueOf(value.get("orderState"));
	    String orderCreateTime = String.valueOf(value.get("orderCreateTime"));

	    Map<String, String> temp = new HashMap<String, String>();
	    // Only the arrival time follows the label here; no date is appended in brackets.
	    temp.put("myorders_listitem_arriveTime", "预计到站时间:" + arriveTime);
	    temp.put("myorders_listitem_orderstate", orderState);
	    temp.put("myorders_listitem_startstation", startStation);
	    temp.put("myorders_listitem_endstation", endStation);
	    temp.put("myorders_listitem_price", orderPrice + " 元");
	    temp.put("myorders_listitem_createTime", "下单时间:" + orderCreateTime);
	    temp.put("myorders_listitem_orderId", orderId);
	    // The type written for tourism rows differs from anything sent in the request.
	    temp.put("myorders_listitem_orderType", "3");

	    resultData.add(temp);
	}

	return resultData;
    }

    /**
     * Uses the chartered endpoint with no orderType parameter; its rows are built like tourism
     * rows but tagged with type 6.
     */
    private List<Map<String, String>> getCharteredDataByServer(int limitStart, int limitEnd) {
	Map<String, String> param = new HashMap<String, String>();
	param.put("userId", userId);
	param.put("limitStart", String.valueOf(limitStart));
	param.put("limitEnd", String.valueOf(limitEnd));

	JSONObject resultObj = HttpRequestUtils.httpPostForJSONObjectResult(baseUrl + "/appOrderManagerController/getCharteredOrderInfo",
		JSONObject.fromObject(param), false);
	JSONArray array = (JSONArray) resultObj.get("orderInfo");
	List<Map<String, String>> resultData = new ArrayList<Map<String, String>>();
	for (Object object : array) {
	    JSONObject value = JSONObject.fromObject(object);
	    String orderId = String.valueOf(value.get("orderId"));
	    String arriveTime = String.valueOf(value.get("arriveTime"));
	    String startStation = String.valueOf(value.get("startStation"));
	    String endStation = String.valueOf(value.get("endStation"));
	    String orderPrice = String.valueOf(value.get("orderPrice"));
	    String orderState = String.valueOf(value.get("orderState"));
	    String orderCreateTime = String.valueOf(value.get("orderCreateTime"));

	    Map<String, String> temp = new HashMap<String, String>();
	    temp.put("myorders_listitem_arriveTime", "预计到站时间:" + arriveTime);
	    temp.put("myorders_listitem_orderstate", orderState);
	    temp.put("myorders_listitem_startstation", startStation);
	    temp.put("myorders_listitem_endstation", endStation);
	    temp.put("myorders_listitem_price", orderPrice + " 元");
	    temp.put("myorders_listitem_createTime", "下单时间:" + orderCreateTime);
	    temp.put("myorders_listitem_orderId", orderId);
	    // Read back by the chartered click listener as the orderType sent to the detail screen.
	    temp.put("myorders_listitem_orderType", "6");

	    resultData.add(temp);
	}

	return resultData;
    }

    /**
     * Sizes the underline to a quarter of the screen width and works out the x offset of each of
     * the four tab slots.
     */
    private void initWidth() {
	ivBottomLine = (ImageView) findViewById(R.id.myorders_main_bottom_line);
	DisplayMetrics dm = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(dm);
	int screenW = dm.widthPixels;
	// With a 1080 px wide screen the line is 270 px wide; integer division drops any remainder.
	ivBottomLine.getLayoutParams().width = screenW / 4;

	shuttlePagePositon = 0;
	// Tourism and chartered are multiples of this value, so the steps are equal. On a 1080 px
	// screen the offsets are 0, 270, 540 and 810; on a 1078 px screen 269.5 is truncated to 269,
	// giving 0, 269, 538 and 807.
	togetherPagePositon = (int) (screenW / 4.0);
	tourismPagePositon = togetherPagePositon * 2;
	charteredPagePositon = togetherPagePositon * 3;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent responseIntent) {
	if (requestCode == CommonConstents.REQUESTCODE_MYORDERLIST_TO_SHUTTLEORDERDETAIL) {// 班车订单列表单条item的详情Activity
	    // Any result code other than RESULT_OK leaves the row unchanged.
	    if (resultCode == Activity.RESULT_OK) {
		Bundle responseBundle = responseIntent.getExtras();
		if (responseBundle.getBoolean("isNeedRefreshState")) {// 需要刷新订单状态
		    int targetPosition = responseBundle.getInt("orderItemPosition");// 获取需要刷新的位置
		    // getChildAt counts only the rows on screen, so the adapter position is turned into a
		    // child index; for example, position 12 with first visible position 8 gives child 4.
		    LinearLayout itemLinear = (LinearLayout) shuttleListView.getChildAt(targetPosition - shuttleListView.getFirstVisiblePosition());
		    TextView orderStateTV = (TextView) itemLinear.findViewById(R.id.myorders_listitem_orderstate);
		    String targetState = responseBundle.getString("refreshStateDesc");// 获取刷新后的订单状态描述
		    orderStateTV.setText(targetState);
		}
	    }
	} else if (requestCode == CommonConstents.REQUESTCODE_MYORDERLIST_TO_TOGETHERORDERDETAIL) {// 拼车订单列表单条item的详情Activity
	    // Same in-place status update, applied to the together list.
	    if (resultCode == Activity.RESULT_OK) {
		Bundle responseBundle = responseIntent.getExtras();
		if (responseBundle.getBoolean("isNeedRefreshState")) {// 需要刷新订单状态
		    int targetPosition = responseBundle.getInt("orderItemPosition");// 获取需要刷新的位置
		    LinearLayout itemLinear = (LinearLayout) togetherListView.getChildAt(targetPosition - togetherListView.getFirstVisiblePosition());
		    TextView orderStateTV = (TextView) itemLinear.findViewById(R.id.myorders_listitem_orderstate);
		    String targetState = responseBundle.getString("refreshStateDesc");// 获取刷新后的订单状态描述
		    orderStateTV.setText(targetState);
		}
	    }
	} else if (requestCode == CommonConstents.REQUESTCODE_MYORDERLIST_TO_TOURISMORDERDETAIL) {// 景区订单列表单条item的详情Activity
	    // Same in-place status update, applied to the tourism list.
	    if (resultCode == Activity.RESULT_OK) {
		Bundle responseBundle = responseIntent.getExtras();
		if (responseBundle.getBoolean("isNeedRefreshState")) {// 需要刷新订单状态
		    int targetPosition = responseBundle.getInt("orderItemPosition");// 获取需要刷新的位置
		    LinearLayout itemLinear = (LinearLayout) tourismListView.getChildAt(targetPosition - tourismListView.getFirstVisiblePosition());
		    TextView orderStateTV = (TextView) itemLinear.findViewById(R.id.myorders_listitem_orderstate);
		    String targetState = responseBundle.getString("refreshStateDesc");// 获取刷新后的订单状态描述
		    orderStateTV.setText(targetState);
		}
	    }
	} else if (requestCode == CommonConstents.REQUESTCODE_MYORDERLIST_TO_CHARTEREDORDERDETAIL) {// 包车订单列表单条item的详情Activity
	    // Same in-place status update, applied to the chartered list.
	    if (resultCode == Activity.RESULT_OK) {
		Bundle responseBundle = responseIntent.getExtras();
		if (responseBundle.getBoolean("isNeedRefreshState")) {// 需要刷新订单状态
		    int targetPosition = responseBundle.getInt("orderItemPosition");// 获取需要刷新的位置
		    LinearLayout itemLinear = (LinearLayout) charteredListView.getChildAt(targetPosition - charteredListView.getFirstVisiblePosition());
		    TextView orderStateTV = (TextView) itemLinear.findViewById(R.id.myorders_listitem_orderstate);
		    String targetState = responseBundle.getString("refreshStateDesc");// 获取刷新后的订单状态描述
		    orderStateTV.setText(targetState);
		}
	    }
	}
    }

    /**
     * Handles only page selection; the scroll callbacks are left empty.
     */
    private class MyOnPageChangeListener implements OnPageChangeListener {
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/**
	 * Builds a horizontal TranslateAnimation from the slot offset of currIndex to the offset of
	 * the new page, sets the old tab's text to black and the new tab's text to default_color.
	 * Example on a 1080 px screen: going from tourism (2) to shuttle (0) animates from 540 to 0.
	 */
	@Override
	public void onPageSelected(int position) {
	    Animation animation = null;
	    switch (position) {
	    // The target offset is 0, so only the start offset depends on the page being left.
	    case 0:// xxx到班车
		if (currIndex == 1) {
		    animation = new TranslateAnimation(togetherPagePositon, 0, 0, 0);
		    tvTabTogether.setTextColor(resources.getColor(R.color.black));
		} else if (currIndex == 2) {
		    animation = new TranslateAnimation(tourismPagePositon, 0, 0, 0);
		    tvTabTourism.setTextColor(resources.getColor(R.color.black));
		} else if (currIndex == 3) {
		    animation = new TranslateAnimation(charteredPagePositon, 0, 0, 0);
		    tvTabChartered.setTextColor(resources.getColor(R.color.black));
		}

		tvTabShuttle.setTextColor(resources.getColor(R.color.default_color));
		break;
	    case 1:// xxx到拼车
		if (currIndex == 0) {
		    animation = new TranslateAnimation(shuttlePagePositon, togetherPagePositon, 0, 0);
		    tvTabShuttle.setTextColor(resources.getColor(R.color.black));
		} else if (currIndex == 2) {
		    animation = new TranslateAnimation(tourismPagePositon, togetherPagePositon, 0, 0);
		    tvTabTourism.setTextColor(resources.getColor(R.color.black));
		} else if (currIndex == 3) {
		    animation = new TranslateAnimation(charteredPagePositon, togetherPagePositon, 0, 0);
		    tvTabChartered.setTextColor(resources.getColor(R.color.black));
		}

		tvTabTogether.setTextColor(resources.getColor(R.color.default_color));
		break;
	    case 2:// xxx到景区
		if (currIndex == 0) {
		    animation = new TranslateAnimation(shuttlePagePositon, tourismPagePositon, 0, 0);
		    tvTabShuttle.setTextColor(resources.getColor(R.color.black));
		} else if (currIndex == 1) {
		    animation = new TranslateAnimation(togetherPagePositon, tourismPagePositon, 0, 0);
		    tvTabTogether.setTextColor(resources.getColor(R.color.black));
		} else if (currIndex == 3) {
		    animation = new TranslateAnimation(charteredPagePositon, tourismPagePositon, 0, 0);
		    tvTabChartered.setTextColor(resources.getColor(R.color.black));
		}

		tvTabTourism.setTextColor(resources.getColor(R.color.default_color));
		break;
	    case 3:// xxx到包车
		if (currIndex == 0) {
		    animation = new TranslateAnimation(shuttlePagePositon, charteredPagePositon, 0, 0);
		    tvTabShuttle.setTextColor(resources.getColor(R.color.black));
		} else if (currIndex == 1) {
		    animation = new TranslateAnimation(togetherPagePositon, charteredPagePositon, 0, 0);
		    tvTabTogether.setTextColor(resources.getColor(R.color.black));
		} else if (currIndex == 2) {
		    animation = new TranslateAnimation(tourismPagePositon, charteredPagePositon, 0, 0);
		    tvTabTourism.setTextColor(resources.getColor(R.color.black));
		}

		tvTabChartered.setTextColor(resources.getColor(R.color.default_color));
		break;
	    default:
		break;
	    }

	    // Updated after the switch, so the next selection starts from this page's offset.
	    currIndex = position;// ViewPager的当前界面
	    // The underline's layout never moves, so the line has to stay at its end offset; the next
	    // animation starts from the same offset, looked up through currIndex.
	    animation.setFillAfter(true);// True:图片停在动画结束位置
	    // Each move of the line lasts 300 ms.
	    animation.setDuration(300);
	    ivBottomLine.startAnimation(animation);
	}
    }
}

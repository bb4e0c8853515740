/*
 * Shows the details of one commuter order and lets the user cancel it, pay for it or buy it again.
 * onCreate reads orderId, orderType and orderItemPosition from the launching intent, binds the
 * views, starts a background fetch of the order and loads a calendar page into a WebView. The
 * fetch thread stores the server's JSON in orderDetialInfo and detailPageParam, then hands
 * formatted strings to the main-thread handler, which fills the text views and shows one action
 * bar. The pay, buy-again and rebuy buttons read those two JSON fields, so they work only after
 * the fetch has finished.
 */
package com.talroto.donkeybus.activity.myorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talroto.donkeybus.R;
import com.talroto.donkeybus.activity.pay.PaymentActivity;
import com.talroto.donkeybus.searchbus.RouteDetailActivity;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.widget.ActionBarUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * 上下班订单 详情展示界面
 * 
 */
public class ShuttleOrderDetialActivity extends Activity {

	// 消息类型：页面初始化
	private static final int MESSAGETYPE_INITALLDATA = 0;
	// 消息类型：取消订单
	private static final int MESSAGETYPE_CANCELORDER = 1;
	// 消息类型：已支付
	private static final int MESSAGETYPE_PAIEDORDER = 2;

	/**
	 * Sent unchanged as request parameters to the server and in the calendar page's query string.
	 */
	private String orderId;
	private String orderType;
	/**
	 * Index of this order in the calling list, returned in the result so the caller can update
	 * that entry.
	 */
	private int orderItemPosition;

	/**
	 * Prefix for the controller endpoints, taken from the baseurlWithoutApp string resource.
	 */
	private String baseUrl;

	/**
	 * The handler sets exactly one of these three bars visible, depending on orderStateType.
	 */
	private LinearLayout payLinear;
	private LinearLayout buyAgainLinear;
	private LinearLayout reBuyLinear;
	private ScrollView scrollView;
	private WebView calendarView;
	private TextView arriveTimeTV;
	private TextView startStationTV;
	private TextView endStationTV;
	private TextView orderStateTV;
	private TextView createTimeTV;
	private TextView orderIdTV;
	private TextView payTypeTV;
	private TextView totalPriceTV;
	private TextView discountPariceTV;
	private TextView shouldPayPriceTV;
	private TextView ticketSnumTV;

	/**
	 * Written by the fetch thread and read on the main thread by doPay, doBuyagain and doRebuy;
	 * both stay null until the fetch completes.
	 */
	private JSONObject orderDetialInfo;
	private JSONObject detailPageParam;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread, so view updates made here are allowed.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 页面初始化
			if(msg.what == MESSAGETYPE_INITALLDATA) {
				// The strings arrive already formatted with their units by initData.
				Bundle msgBundle = msg.getData();
				arriveTimeTV.setText(msgBundle.getString("arriveTime"));
				startStationTV.setText(msgBundle.getString("startStation"));
				endStationTV.setText(msgBundle.getString("endStation"));
				orderStateTV.setText(msgBundle.getString("orderState"));
				createTimeTV.setText(msgBundle.getString("orderCreateTime"));
				orderIdTV.setText(msgBundle.getString("orderNo"));
				payTypeTV.setText(msgBundle.getString("payTypeDesc"));
				totalPriceTV.setText(msgBundle.getString("sumPrice"));
				discountPariceTV.setText(msgBundle.getString("preferentialPrice"));
				shouldPayPriceTV.setText(msgBundle.getString("shouldPayPrice"));
				ticketSnumTV.setText(msgBundle.getString("sumTickets"));
				
				// State mapping: 2 shows the pay bar, 1 shows buy-again, and 0, 3 or any other
				// value shows rebuy. For example, state 2 reveals only payLinear.
				int orderStateType = msgBundle.getInt("orderStateType");
				if( 0 == orderStateType || 3 == orderStateType) {
					reBuyLinear.setVisibility(View.VISIBLE);
				} else if( 1 == orderStateType) {
					buyAgainLinear.setVisibility(View.VISIBLE);
				} else if( 2 == orderStateType) {
					payLinear.setVisibility(View.VISIBLE);
				}else{
					reBuyLinear.setVisibility(View.VISIBLE);
				}
			}
			// 取消订单
			else if (msg.what == MESSAGETYPE_CANCELORDER) {
				// The result carries a refresh flag, the list position and the new state label, so
				// a caller that started this screen for a result can relabel that row as
				// cancelled.
				Intent responseIntent = new Intent();
				Bundle responseBundle = new Bundle();
				responseBundle.putBoolean("isNeedRefreshState", true);
				responseBundle.putInt("orderItemPosition", orderItemPosition);
				responseBundle.putString("refreshStateDesc", "已取消");
				responseIntent.putExtras(responseBundle);
				setResult(RESULT_OK, responseIntent);
				finish();
			}
			// 订单已支付
			else if (msg.what == MESSAGETYPE_PAIEDORDER) {
				// Same result shape as the cancel branch, but with the paid label.
				Intent responseIntent = new Intent();
				Bundle responseBundle = new Bundle();
				responseBundle.putBoolean("isNeedRefreshState", true);
				responseBundle.putInt("orderItemPosition", orderItemPosition);
				responseBundle.putString("refreshStateDesc", "已支付");
				responseIntent.putExtras(responseBundle);
				setResult(RESULT_OK, responseIntent);
				finish();
			}
		};
	};

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myorder_shuttle_detial);
		ActionBarUtil.setSubPageActionBarLayout("上下班订单", getActionBar(), this);

		// Endpoint prefix, which is a different resource from the baseurl used for the calendar
		// page.
		baseUrl = getResources().getString(R.string.baseurlWithoutApp);

		// 获得前个页面传递过来的参数
		Intent resuestIntent = getIntent();
		// getExtras returns null when no extras were passed, so the launcher must supply orderId,
		// orderType and orderItemPosition.
		Bundle resuestBundle = resuestIntent.getExtras();
		orderId = resuestBundle.getString("orderId");
		orderType = resuestBundle.getString("orderType");
		// getInt yields 0 if the key is absent.
		orderItemPosition = resuestBundle.getInt("orderItemPosition");

		payLinear = (LinearLayout) findViewById(R.id.myorder_shuttle_linear_pay);
		buyAgainLinear = (LinearLayout) findViewById(R.id.myorder_shuttle_linear_buyagain);
		reBuyLinear = (LinearLayout) findViewById(R.id.myorder_shuttle_linear_rebuy);
		scrollView = (ScrollView)findViewById(R.id.myorder_shuttle_display);
		calendarView = (WebView) findViewById(R.id.myorder_shuttle_calendar);
		arriveTimeTV = (TextView) findViewById(R.id.myorder_shuttle_arriveTime);
		startStationTV = (TextView) findViewById(R.id.myorder_shuttle_startstation);
		endStationTV = (TextView) findViewById(R.id.myorder_shuttle_endstation);
		orderStateTV = (TextView) findViewById(R.id.myorder_shuttle_orderstate);
		createTimeTV = (TextView) findViewById(R.id.myorder_shuttle_createTime);
		orderIdTV = (TextView) findViewById(R.id.myorder_shuttle_orderid);
		payTypeTV = (TextView) findViewById(R.id.myorder_shuttle_paytype);
		totalPriceTV = (TextView) findViewById(R.id.myorder_shuttle_totalprice);
		discountPariceTV = (TextView) findViewById(R.id.myorder_shuttle_discountprice);
		shouldPayPriceTV = (TextView) findViewById(R.id.myorder_shuttle_shouldpayprice);
		ticketSnumTV = (TextView) findViewById(R.id.myorder_shuttle_ticketsnum);

		// initData returns at once. The views are filled later, when the handler receives the
		// message.
		initData();
		initCalendar();
		
		// 手动回到页面头部
		scrollView.smoothScrollTo(0,0);
	}

	/** 从后台获取订单详情并刷新页面 */
	private void initData() {
		// Network calls must not run on the main thread, so the request runs here and its results
		// go back through the handler.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("orderId", orderId);
				param.put("orderType", orderType);
				JSONObject resultObj = HttpRequestUtils.httpPostForJSONObjectResult(baseUrl
						+ "/appOrderManagerController/getShuttleOrderDetail", JSONObject.fromObject(param), false);
				// The raw objects are kept so the action buttons can build their parameters from
				// them later.
				orderDetialInfo = (JSONObject) resultObj.get("orderDetialInfo");
				detailPageParam = (JSONObject) resultObj.get("detailPageParam");
				
				Message msg = handler.obtainMessage();
				msg.what = MESSAGETYPE_INITALLDATA;
				Bundle msgBundle = new Bundle();
				// Concatenating with an empty string ensures a String goes into the Bundle.
				msgBundle.putString("arriveTime", orderDetialInfo.getString("arriveTime") + "");
				msgBundle.putString("startStation", orderDetialInfo.getString("startStation") + "");
				msgBundle.putString("endStation", orderDetialInfo.getString("endStation") + "");
				msgBundle.putString("orderState", orderDetialInfo.getString("orderState") + "");
				msgBundle.putString("orderCreateTime", orderDetialInfo.getString("orderCreateTime") + "");
				msgBundle.putString("orderNo", orderDetialInfo.getString("orderNo") + "");
				msgBundle.putString("payTypeDesc", orderDetialInfo.getString("payTypeDesc") + "");
				// Units are appended for display. For example, sumPrice "12.5" becomes "12.5 元",
				// preferentialPrice "3" becomes "-3 元", and sumTickets "10" becomes "10 张".
				msgBundle.putString("sumPrice", orderDetialInfo.getString("sumPrice") + " 元");
				msgBundle.putString("preferentialPrice", "-" + orderDetialInfo.getString("preferentialPrice") + " 元");
				msgBundle.putString("shouldPayPrice", orderDetialInfo.getString("shouldPayPrice") + " 元");
				msgBundle.putString("sumTickets", orderDetialInfo.getString("sumTickets") + " 张");
				// Kept as an int because the handler switches on it to choose the visible bar.
				msgBundle.putInt("orderStateType",orderDetialInfo.getInt("orderStateType"));
				msg.setData(msgBundle);
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}

	/** 在WebView中加载订单的乘车日历 */
	private void initCalendar() {
		// 设置默认编码
		calendarView.getSettings().setDefaultTextEncodingName("utf-8");
		// 支持js交互
		calendarView.getSettings().setJavaScriptEnabled(true);
		// 点击网页中的连接时，在当前的webview中跳转
		calendarView.setWebViewClient(new WebViewClient() {
			// Loading the URL into the same view and returning true keeps link navigation inside
			// this WebView instead of handing it to a browser.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 当加载别的连接时依然使用webview打开.
				view.loadUrl(url);
				return true;
			}
		});

		// 拼接在地址栏之后的字符串
		String param = "";

		// For orderId "A1" and orderType "2", this builds "?orderId=A1&orderType=2".
		param += "?orderId=" + orderId;
		param += "&orderType=" + orderType;

		// The calendar page is loaded from the baseurl resource plus the page path and the query
		// string.
		calendarView.loadUrl(getResources().getString(R.string.baseurl) + "app/chooseDate_app_display.html" + param);
	}

	/**
	 * 取消订单，携带订单号请求后台，成功后返回上个页面并通知其刷新订单状态
	 */
	public void doCancel(View view) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("orderId", orderId);
				param.put("orderType", orderType);
				// Only a status of 200 sends the cancel message. Any other status leaves the
				// screen open with nothing shown to the user.
				if(HttpRequestUtils.httpPostWithNoResultData(baseUrl + "/appOrderManagerController/cancelShuttleOrder",JSONObject.fromObject(param)) == 200){
					Message msg = handler.obtainMessage();
					msg.what = MESSAGETYPE_CANCELORDER;
					handler.sendMessage(msg);
				}
			}
		});
		thread.start();
	}

	/* 在线支付，直接跳转到支付界面 */
	public void doPay(View view) {
		Map<String,Object> param = new HashMap<String,Object>();
		// Plain fields are read with getString, while scheduleIdArray, usedCouponIdArray and
		// selectdate are passed as raw JSON values via get.
		param.put("money", orderDetialInfo.getString("shouldPayPrice"));
		param.put("goNum", orderDetialInfo.getString("sumTickets"));
		param.put("orderType", orderType);
		param.put("currentOrderNumber", orderDetialInfo.getString("orderNo"));
		param.put("phone", orderDetialInfo.getString("phoneNo"));
		param.put("scheduleId", orderDetialInfo.get("scheduleIdArray"));
		param.put("usedcouponIds", orderDetialInfo.get("usedCouponIdArray"));
		param.put("selectdate", orderDetialInfo.get("selectdate"));
		
		Intent intent = new Intent(this, PaymentActivity.class);
		// HashMap is Serializable, so the cast selects the putExtra overload that takes a
		// Serializable.
		intent.putExtra("param", (Serializable)param);
		startActivity(intent);
	}

	/* 再次购买，携带参数跳转到选择乘坐的车辆 */
	public void doBuyagain(View view) {
		// toBean turns detailPageParam into a map, and the cast to String values is unchecked.
		HashMap<String, String> params = (HashMap<String, String>)JSONObject.toBean(detailPageParam,HashMap.class);

		// 放入新键，让参数适用于RouteDetailActivity展示
		params.put("startDate", params.get("startTime"));
		params.put("stationNameStart", params.get("start"));
		params.put("stationNameEnd", params.get("end"));
		params.put("discount", params.get("price"));
		params.put("useTime", params.get("costTime"));
		// Keeps the text before the first dash. For example, "15-2" becomes lineId "15". This step
		// is the only difference from doRebuy.
		params.put("lineId", params.get("lineid").split("-")[0]);

		Intent intent = new Intent(this, RouteDetailActivity.class);
		intent.putExtra("param", params);
		startActivity(intent);
	}

	/*
	 * 重新购买，携带参数跳转到选择乘坐的车次
	 */
	public void doRebuy(View view) {
		// Same conversion as doBuyagain, but lineId is not derived, so it is present only if
		// detailPageParam already contains it.
		HashMap<String, String> params = (HashMap<String, String>) JSONObject.toBean(detailPageParam,HashMap.class);
		
		// 放入新键，让参数适用于RouteDetailActivity展示
		params.put("startDate", params.get("startTime"));
		params.put("stationNameStart", params.get("start"));
		params.put("stationNameEnd", params.get("end"));
		params.put("discount", params.get("price"));
		params.put("useTime", params.get("costTime"));
		
		Intent intent = new Intent(this, RouteDetailActivity.class);
		intent.putExtra("param", params);
		startActivity(intent);
	}
}

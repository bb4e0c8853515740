/*
 * Shows one carpool order and lets the user cancel, pay for or buy it again. onCreate binds the
 * views, reads orderId, orderType and orderItemPosition from the launching intent, then starts
 * initData and loads the date WebView with the same order parameters. initData fetches the order
 * on a worker thread, stores the JSON in fields and posts a message to the handler, which fills
 * the text views and shows one button row. doCancel posts on its own thread and, on HTTP 200, the
 * handler returns a refresh result to the caller and finishes. doPay, doBuyagain and doRebuy read
 * the fields that initData stored.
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
 * 拼车订单详细
 * 
 */
public class TogetherOrderDetialActivity extends Activity {
	/**
	 * Values of Message.what that handleMessage switches on: initial data, cancelled order, and
	 * paid order.
	 */
	private static final int MESSAGETYPE_INITALLDATA=0;
	private static final int MESSAGETYPE_CANCELORDER=1;
	private static final int MESSAGETYPE_PAIEDORDER=2;
	private String baseUrl;
	private WebView calendarView;
	private LinearLayout payLinear;
	private LinearLayout buyAgainLinear;
	private LinearLayout reBuyLinear;
	private ScrollView scrollView;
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
	private String orderId;
	private String orderType;
	/**
	 * Written by the initData worker thread and read by doPay; it stays null until the detail
	 * response has been parsed.
	 */
	private JSONObject orderDetialInfo;
	/**
	 * 再次购买时使用的巴士信息
	 */
	private JSONObject detailPageParam;
	/**
	 * 返回订单列表时用于刷新的条目位置
	 */
	private int orderItemPosition;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGETYPE_INITALLDATA) {//设置初始所有页面元素信息
				Bundle msgBundle = msg.getData();
				arriveTimeTV.setText(msgBundle.getString("arriveTime"));
				startStationTV.setText(msgBundle.getString("startStation"));
				endStationTV.setText(msgBundle.getString("endStation"));
				orderStateTV.setText(msgBundle.getString("orderState"));
				createTimeTV.setText(msgBundle.getString("orderCreateTime"));
				orderIdTV.setText(msgBundle.getString("orderNo"));
				payTypeTV.setText(msgBundle.getString("payTypeDesc"));
				totalPriceTV.setText(msgBundle.getString("sumPrice"));
				discountPariceTV.setText(msg.getData().getString("preferentialPrice"));
				shouldPayPriceTV.setText(msgBundle.getString("shouldPayPrice"));
				ticketSnumTV.setText(msgBundle.getString("sumTickets"));
				//设置底部按钮
				int orderStateType=msgBundle.getInt("orderStateType");
				// Only one button row is made visible, and none is hidden here, so the others keep
				// their layout visibility. States 0 and 3, and any value not listed, show rebuy; 1
				// shows buy again; 2 shows pay. For example, orderStateType 2 reveals payLinear.
				if (0 == orderStateType || 3 == orderStateType) {
					reBuyLinear.setVisibility(View.VISIBLE);
				} else if (1 == orderStateType) {
					buyAgainLinear.setVisibility(View.VISIBLE);
				} else if (2 == orderStateType) {
					payLinear.setVisibility(View.VISIBLE);
				} else {
					reBuyLinear.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == MESSAGETYPE_CANCELORDER) {//取消后返回结果处理
				// Result for the order list: isNeedRefreshState, the row position the caller
				// passed in, and the new status text, so the caller can update that one row. The
				// paid branch builds the same bundle and differs only in the text.
				Intent responseIntent = new Intent();
				Bundle responseBundle = new Bundle();
				responseBundle.putBoolean("isNeedRefreshState", true);
				responseBundle.putInt("orderItemPosition", orderItemPosition);
				responseBundle.putString("refreshStateDesc", "已取消");
				responseIntent.putExtras(responseBundle);
				// setResult must come before finish so the caller receives RESULT_OK with these
				// extras.
				setResult(Activity.RESULT_OK, responseIntent);
				TogetherOrderDetialActivity.this.finish();
			} else if (msg.what == MESSAGETYPE_PAIEDORDER) {//支付后返回结果处理
				Intent responseIntent = new Intent();
				Bundle responseBundle = new Bundle();
				responseBundle.putBoolean("isNeedRefreshState", true);
				responseBundle.putInt("orderItemPosition", orderItemPosition);
				responseBundle.putString("refreshStateDesc", "已支付");
				responseIntent.putExtras(responseBundle);
				setResult(Activity.RESULT_OK, responseIntent);
				TogetherOrderDetialActivity.this.finish();
			}
		}
	};

	/**
	 * 拼车订单详细
	 * 
	 * @param savedInstanceState
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myorder_together_detial);
		ActionBarUtil.setSubPageActionBarLayout("拼车订单", getActionBar(), this);
		baseUrl = this.getResources().getString(R.string.baseurlWithoutApp);
		// 初始化控件
		payLinear = (LinearLayout) findViewById(R.id.myorder_together_linear_pay);
		buyAgainLinear = (LinearLayout) findViewById(R.id.myorder_together_linear_buyagain);
		reBuyLinear = (LinearLayout) findViewById(R.id.myorder_together_linear_rebuy);
		scrollView = (ScrollView) findViewById(R.id.myorder_together_display);
		calendarView = (WebView) findViewById(R.id.myorder_together_calendar);
		arriveTimeTV = (TextView) findViewById(R.id.myorder_together_arriveTime);
		startStationTV = (TextView) findViewById(R.id.myorder_together_startstation);
		endStationTV = (TextView) findViewById(R.id.myorder_together_endstation);
		orderStateTV = (TextView) findViewById(R.id.myorder_together_orderstate);
		createTimeTV = (TextView) findViewById(R.id.myorder_together_createTime);
		orderIdTV = (TextView) findViewById(R.id.myorder_together_orderid);
		payTypeTV = (TextView) findViewById(R.id.myorder_together_paytype);
		totalPriceTV = (TextView) findViewById(R.id.myorder_together_totalprice);
		discountPariceTV = (TextView) findViewById(R.id.myorder_together_discountprice);
		shouldPayPriceTV = (TextView) findViewById(R.id.myorder_together_shouldpayprice);
		ticketSnumTV = (TextView) findViewById(R.id.myorder_together_ticketsnum);
		//上一个页面所传递的订单参数
		Intent resuestIntent = getIntent();
		// The caller must supply orderId, orderType and orderItemPosition as extras; initData and
		// initCalendar both use orderId and orderType.
		Bundle resuestBundle = resuestIntent.getExtras();
		orderId = resuestBundle.getString("orderId");
		orderType = resuestBundle.getString("orderType");
		// Bundle.getInt returns 0 when the key is absent, so a missing position reads as row 0.
		orderItemPosition = resuestBundle.getInt("orderItemPosition");
		//初始所有业务信息
		initData();
		//初始化日期选择组件
		initCalendar();
		//默认划到页面顶部
		scrollView.smoothScrollTo(0, 0);
	}

	/**
	 * 初始化业务信息
	 */
	private void initData() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The request body is a JSON object with just orderId and orderType, the same pair
				// the cancel request sends.
				Map<String, String> param = new HashMap<String, String>();
				param.put("orderId", orderId);
				param.put("orderType",orderType);
				// 请求订单详细信息
				JSONObject resultObj = HttpRequestUtils
						.httpPostForJSONObjectResult(
								baseUrl + "/appOrderManagerController/getShuttleOrderDetail",
								JSONObject.fromObject(param), false);
				// The response must hold an orderDetialInfo object and a detailPageParam object.
				// Both are stored before the message is sent, so any button row made visible by
				// the handler already has its data in place.
				orderDetialInfo = (JSONObject) resultObj
						.get("orderDetialInfo");
				detailPageParam = (JSONObject) resultObj.get("detailPageParam");
				Message msg = handler.obtainMessage();
				msg.what = MESSAGETYPE_INITALLDATA;
				Bundle msgBundle = new Bundle();
				msgBundle.putString("arriveTime", String.valueOf(orderDetialInfo
						.getString("arriveTime")));
				msgBundle.putString("startStation", String.valueOf(orderDetialInfo.getString("startStation")));
				msgBundle.putString("endStation", String.valueOf(orderDetialInfo.getString("endStation")));
				msgBundle.putString("orderState", String.valueOf(orderDetialInfo.getString("orderState")));
				msgBundle.putString("orderCreateTime", String.valueOf(orderDetialInfo.getString("orderCreateTime")));
				msgBundle.putString("orderNo", String.valueOf(orderDetialInfo.getString("orderNo")));
				msgBundle.putString("payTypeDesc", String.valueOf(orderDetialInfo.getString("payTypeDesc")));
				// Unit suffixes and the minus sign are added here so the handler only sets text.
				// For example, sumPrice "20" becomes "20 元", preferentialPrice "5" becomes "-5 元",
				// and sumTickets "2" becomes "2 张".
				msgBundle.putString("sumPrice", String.valueOf(orderDetialInfo.getString("sumPrice")) + " 元");
				msgBundle.putString("preferentialPrice", "-"+orderDetialInfo.getString("preferentialPrice") + " 元");
				msgBundle.putString("shouldPayPrice", String.valueOf(orderDetialInfo.getString("shouldPayPrice")) + " 元");
				msgBundle.putString("sumTickets", String.valueOf(orderDetialInfo.getString("sumTickets")) + " 张");
				// orderStateType is passed as an int and picks the button row in the handler.
				msgBundle.putInt("orderStateType", orderDetialInfo
						.getInt("orderStateType"));
				msg.setData(msgBundle);
				// Queues the message to the handler's thread; the worker thread then ends.
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}

	/**
	 * 初始化日期选择组件
	 * 
	 */
	private void initCalendar() {
		calendarView.getSettings().setDefaultTextEncodingName("utf-8");
		// JavaScript is enabled for the loaded HTML page, which is marked with the
		// SetJavaScriptEnabled suppression on onCreate.
		calendarView.getSettings().setJavaScriptEnabled(true);
		calendarView
				.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// Loading the URL here and returning true keeps link navigation inside
						// this WebView instead of handing it to another app.
						view.loadUrl(url);// 使用当前WebView处理跳转
						return true;// true表示此事件在此处被处理
					}
				});
		// Builds the query string by plain concatenation. For example, orderId 123 and orderType 1
		// give "?orderId=123&orderType=1", which is appended to the baseurl string resource rather
		// than to baseUrl.
		String param = "";
		param += "?orderId=" + orderId;
		param += "&orderType=" + orderType;
		calendarView.loadUrl(getResources().getString(R.string.baseurl)
				+ "app/chooseDate_app_display.html" + param);
	}

	/**
	 * 取消订单
	 * 
	 * @param view
	 */
	public void doCancel(View  view) {
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("orderId", orderId);
				param.put("orderType",orderType);
				// Only the HTTP status code is returned. A 200 sends the cancel message; any other
				// code sends nothing, so the page stays open unchanged.
				int resultCode=HttpRequestUtils.httpPostWithNoResultData(baseUrl
						+ "/appOrderManagerController/cancelShuttleOrder", JSONObject.fromObject(param));
				if(200==resultCode){
					Message msg=handler.obtainMessage();
					msg.what=MESSAGETYPE_CANCELORDER;
					handler.sendMessage(msg);
				}
			}
		});
		thread.start();
	}
	/**
	 * 支付
	 * 
	 * @param view
	 */
	public void doPay(View  view) {
		// Builds the payment parameters from the stored detail. The map is a HashMap, which is
		// Serializable, so the cast for putExtra holds.
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("money", orderDetialInfo.getString("shouldPayPrice"));
		param.put("goNum", orderDetialInfo.getString("sumTickets"));
		param.put("orderType", orderType);
		param.put("currentOrderNumber", orderDetialInfo.getString("orderNo"));
		param.put("phone", orderDetialInfo.getString("phoneNo"));
		// These three values are taken with get rather than getString, so they are passed as raw
		// JSON values, such as arrays, and are not converted to text.
		param.put("scheduleId", orderDetialInfo.get("scheduleIdArray"));
		param.put("usedcouponIds", orderDetialInfo.get("usedCouponIdArray"));
		param.put("selectdate", orderDetialInfo.get("selectdate"));
		Intent intent = new Intent(this, PaymentActivity.class);
		intent.putExtra("param", (Serializable) param);
		// Started without a result request, so this page stays on the back stack and does not
		// report the payment to the order list itself.
		startActivity(intent);

	}

	/**
	 * 再次购买：一个新页面，页面需要的数据，从该页面获取
	 * 
	 * @param view
	 */
	public void doBuyagain(View  view) {
		// toBean turns detailPageParam into a HashMap. The puts then copy values under the key
		// names RouteDetailActivity reads and leave the original keys in place; for example, start
		// "A" is also stored as stationNameStart "A", and price is copied to discount.
		@SuppressWarnings("unchecked")
		HashMap<String, String> params = (HashMap<String, String>) JSONObject
				.toBean(detailPageParam, HashMap.class);
		//修改已传递参数
		params.put("startDate",params.get("startTime"));
		params.put("stationNameStart", params.get("start"));
		params.put("stationNameEnd", params.get("end"));
		params.put("discount",params.get("price"));
		params.put("useTime", params.get("costTime"));
		Intent intent = new Intent(this, RouteDetailActivity.class);
		intent.putExtra("param", params);
		startActivity(intent);
	}

	/**
	 * 重新购买：一个新页面，页面需要的数据，从该页面获取
	 * 
	 * @param view
	 */
	public void doRebuy(View  view) {
		// Same steps as doBuyagain; the two differ only in which button row, chosen by
		// orderStateType, invokes them.
		@SuppressWarnings("unchecked")
		HashMap<String, String> params = (HashMap<String, String>) JSONObject
				.toBean(detailPageParam, HashMap.class);
		//修改已传递参数
		params.put("startDate",params.get("startTime"));
		params.put("stationNameStart", params.get("start"));
		params.put("stationNameEnd", params.get("end"));
		params.put("discount",params.get("price"));
		params.put("useTime", params.get("costTime"));
		Intent intent = new Intent(this, RouteDetailActivity.class);
		intent.putExtra("param", params);
		startActivity(intent);
	}
}

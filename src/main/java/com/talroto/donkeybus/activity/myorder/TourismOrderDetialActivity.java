/*
 * Shows one tourism order. onCreate reads the order id, type and list position from the starting
 * intent and binds the views. initData then fetches the order detail on a background thread and
 * hands formatted strings to the handler, which fills the text views and reveals one action panel
 * chosen by orderStateType. Cancelling posts to the server on another thread; on HTTP 200 the
 * handler returns a refresh result to the caller and closes the screen. Paying reads
 * orderDetialInfo, so it depends on the detail load having finished.
 */
package com.talroto.donkeybus.activity.myorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talroto.donkeybus.R;
import com.talroto.donkeybus.activity.pay.PaymentActivity;
import com.talroto.donkeybus.activity.tourism.TourismActivity;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.widget.ActionBarUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * 周边游订单详情
 * 
 * */
public class TourismOrderDetialActivity extends Activity {
	/**
	 * Message codes shared by the worker threads and the handler; handleMessage branches on
	 * msg.what against these values.
	 */
	private static final int MESSAGETYPE_INITALLDATA = 0x00;
	private static final int MESSAGETYPE_CANCELORDER = 0x01;
	private static final int MESSAGETYPE_PAIEDORDER = 0x02;
	// Baseurl
	private String baseUrl;
	// Intent传值
	private String orderId;
	/**
	 * Sent with the detail request and forwarded to payment; orderItemPosition is only echoed back
	 * in the result so the caller can find the row it came from.
	 */
	private String orderType;
	private int orderItemPosition;
	// 订单信息
	private JSONObject orderDetialInfo;

	// View 组件对象
	private ScrollView scrollView;
	/**
	 * Action panels; each load sets exactly one of them to VISIBLE in handleMessage.
	 */
	private LinearLayout payLinear;
	private LinearLayout buyAgainLinear;
	private LinearLayout reBuyLinear;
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
	 * Created on the UI thread while the activity is constructed, so messages run on the main
	 * looper, the only place the views are touched; worker threads only post to it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		/**
		 * 
		 * 功能：接收数据，更新界面
		 * 
		 */
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGETYPE_INITALLDATA) {
				Bundle msgBundle = msg.getData();
				// The bundle strings arrive already formatted by initData, with unit suffixes and
				// the minus sign, so they are set as-is.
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

				// 根据订单状态显示对应的操作按钮
				int orderStateType = msgBundle.getInt("orderStateType");
				// State code to panel: 0 or 3 shows rebuy, 1 shows buy-again and 2 shows pay. Any
				// other value also falls back to rebuy, so a code of 7 reveals reBuyLinear.
				if (0 == orderStateType || 3 == orderStateType) {
					reBuyLinear.setVisibility(View.VISIBLE);
				} else if (1 == orderStateType) {
					buyAgainLinear.setVisibility(View.VISIBLE);
				} else if (2 == orderStateType) {
					payLinear.setVisibility(View.VISIBLE);
				} else {
					reBuyLinear.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == MESSAGETYPE_CANCELORDER) {
				// The result carries isNeedRefreshState, the original orderItemPosition and the
				// new status text. finish() returns it to the activity that started this one for a
				// result.
				Intent responseIntent = new Intent();
				Bundle responseBundle = new Bundle();
				responseBundle.putBoolean("isNeedRefreshState", true);
				responseBundle.putInt("orderItemPosition", orderItemPosition);
				responseBundle.putString("refreshStateDesc", "已取消");
				responseIntent.putExtras(responseBundle);
				setResult(RESULT_OK, responseIntent);
				finish();
			} else if (msg.what == MESSAGETYPE_PAIEDORDER) {
				Intent responseIntent = new Intent();
				Bundle responseBundle = new Bundle();
				responseBundle.putBoolean("isNeedRefreshState", true);
				responseBundle.putInt("orderItemPosition", orderItemPosition);
				responseBundle.putString("refreshStateDesc", "已支付");
				responseIntent.putExtras(responseBundle);
				setResult(RESULT_OK, responseIntent);
				finish();
			}
		}
	};

	/**
	 * 
	 * 功能：界面初始化
	 * 
	 */
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myorder_tourism_detial);
		// 设置ActionBar
		ActionBarUtil.setSubPageActionBarLayout("周边游订单", getActionBar(), this);

		// Base address without the app segment; the controller paths below are appended directly
		// to it.
		baseUrl = getResources().getString(R.string.baseurlWithoutApp);
		// 获取由 Activity 传递过来的数据
		Intent resuestIntent = getIntent();
		// Extras must be present because getExtras() is dereferenced at once; a missing
		// orderItemPosition reads as 0.
		Bundle resuestBundle = resuestIntent.getExtras();
		orderId = resuestBundle.getString("orderId");
		orderType = resuestBundle.getString("orderType");
		orderItemPosition = resuestBundle.getInt("orderItemPosition");
		// 初始化 View 组件
		payLinear = (LinearLayout) findViewById(R.id.myorder_tourism_linear_pay);
		buyAgainLinear = (LinearLayout) findViewById(R.id.myorder_tourism_linear_buyagain);
		reBuyLinear = (LinearLayout) findViewById(R.id.myorder_tourism_linear_rebuy);
		scrollView = (ScrollView) findViewById(R.id.myorder_tourism_display);
		arriveTimeTV = (TextView) findViewById(R.id.myorder_tourism_arriveTime);
		startStationTV = (TextView) findViewById(R.id.myorder_tourism_startstation);
		endStationTV = (TextView) findViewById(R.id.myorder_tourism_endstation);
		orderStateTV = (TextView) findViewById(R.id.myorder_tourism_orderstate);
		createTimeTV = (TextView) findViewById(R.id.myorder_tourism_createTime);
		orderIdTV = (TextView) findViewById(R.id.myorder_tourism_orderid);
		payTypeTV = (TextView) findViewById(R.id.myorder_tourism_paytype);
		totalPriceTV = (TextView) findViewById(R.id.myorder_tourism_totalprice);
		discountPariceTV = (TextView) findViewById(R.id.myorder_tourism_discountprice);
		shouldPayPriceTV = (TextView) findViewById(R.id.myorder_tourism_shouldpayprice);
		ticketSnumTV = (TextView) findViewById(R.id.myorder_tourism_ticketsnum);
		// 获取数据并初始化界面
		initData();
		// 设置滚动条移到顶部
		scrollView.smoothScrollTo(0, 0);
	}

	/**
	 * 
	 * 功能：获取网络数据，用以初始化界面
	 * 
	 */
	private void initData() {
		// Network I/O runs off the main thread, and results come back only through handler, never
		// by touching views here.
		Thread thread = new Thread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				// 与Server进行数据交互
				Map<String, String> param = new HashMap<String, String>();
				param.put("orderId", orderId);
				param.put("orderType", orderType);
				// Posts orderId and orderType as a JSON body and expects an object whose
				// orderDetialInfo field holds the order.
				JSONObject resultObj = HttpRequestUtils.httpPostForJSONObjectResult(baseUrl + "/appOrderManagerController/getTourismOrderDetail",
						JSONObject.fromObject(param), false);
				// 获取结果信息
				orderDetialInfo = (JSONObject) resultObj.get("orderDetialInfo");

				// 回传数据组装
				Message msg = handler.obtainMessage();
				// The detail is also kept in the orderDetialInfo field because doPay later reads
				// shouldPayPrice, sumTickets, orderNo and phoneNo from it.
				msg.what = MESSAGETYPE_INITALLDATA;
				Bundle msgBundle = new Bundle();
				msgBundle.putString("arriveTime", String.valueOf(orderDetialInfo.getString("arriveTime")));
				msgBundle.putString("startStation", String.valueOf(orderDetialInfo.getString("startStation")));
				msgBundle.putString("endStation", String.valueOf(orderDetialInfo.getString("endStation")));
				msgBundle.putString("orderState", String.valueOf(orderDetialInfo.getString("orderState")));
				msgBundle.putString("orderCreateTime", String.valueOf(orderDetialInfo.getString("orderCreateTime")));
				msgBundle.putString("orderNo", String.valueOf(orderDetialInfo.getString("orderNo")));
				msgBundle.putString("payTypeDesc", String.valueOf(orderDetialInfo.getString("payTypeDesc")));
				// Price fields gain a " 元" suffix and the discount gains a leading minus, so a
				// preferentialPrice of 5 shows as "-5 元"; the ticket count gains " 张".
				msgBundle.putString("sumPrice", String.valueOf(orderDetialInfo.getString("sumPrice")) + " 元");
				msgBundle.putString("preferentialPrice", "-" + orderDetialInfo.getString("preferentialPrice") + " 元");
				msgBundle.putString("shouldPayPrice", String.valueOf(orderDetialInfo.getString("shouldPayPrice")) + " 元");
				msgBundle.putString("sumTickets", String.valueOf(orderDetialInfo.getString("sumTickets")) + " 张");
				// Passed as an int so handleMessage can pick the action panel from it.
				msgBundle.putInt("orderStateType", orderDetialInfo.getInt("orderStateType"));
				msg.setData(msgBundle);
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}

	/**
	 * 
	 * 功能：取消订单
	 * 
	 */
	public void doCancel(View v) {
		// Only orderId is sent; the order type is not part of the cancel request.
		Thread thread = new Thread(new Runnable() {

			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				// 与Server进行数据交互
				Map<String, String> param = new HashMap<String, String>();
				param.put("orderId", orderId);
				int statuesCode = HttpRequestUtils.httpPostWithNoResultData(baseUrl + "/appOrderManagerController/cancelTourismOrder",
						JSONObject.fromObject(param));

				// Only status 200 produces the cancel message; any other code leaves the screen
				// open and sends nothing.
				if (statuesCode == 200) {
					Message msg = handler.obtainMessage();
					msg.what = MESSAGETYPE_CANCELORDER;
					handler.sendMessage(msg);
				}
			}
		});
		thread.start();
	}

	/**
	 * 
	 * 功能：支付
	 * 
	 */
	@SuppressWarnings("deprecation")
	public void doPay(View v) {

		Map<String, String> param = new HashMap<String, String>();
		// Every value except orderType comes from the loaded detail, so this needs initData to
		// have finished setting orderDetialInfo.
		param.put("money", orderDetialInfo.getString("shouldPayPrice"));
		param.put("goNum", orderDetialInfo.getString("sumTickets"));
		param.put("orderType", orderType);
		param.put("currentOrderNumber", orderDetialInfo.getString("orderNo"));
		param.put("phone", orderDetialInfo.getString("phoneNo"));

		Intent intent = new Intent(this, PaymentActivity.class);
		// HashMap is Serializable, which lets the whole map travel as one intent extra under
		// "param".
		intent.putExtra("param", (Serializable) param);
		startActivity(intent);
	}

	/**
	 * 
	 * 功能：再次购买
	 * 
	 */
	public void doBuyagain(View v) {
		// Opens the booking screen fresh; no data from this order is passed.
		Intent intent = new Intent(this, TourismActivity.class);
		startActivity(intent);
	}

	/**
	 * 
	 * 功能：重新购买
	 * 
	 */
	public void doRebuy(View v) {
		// Same target as doBuyagain; the two differ only in which panel holds the button.
		Intent intent = new Intent(this, TourismActivity.class);
		startActivity(intent);
	}
}

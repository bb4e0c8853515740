/*
 * Shows one chartered order's details, lets the user cancel it, pay for it or start a new charter,
 * and reports a cancellation back to the screen that opened it. onCreate reads the order id, type
 * and list position from the launching intent, binds the views, then calls initData, which fetches
 * the order on a worker thread. The worker stores the JSON in orderDetialInfo and posts a message;
 * the handler then fills the views on the main thread and shows one action panel chosen by the
 * order's state code. doPay reads the stored JSON, so it depends on that load having finished.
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
import com.talroto.donkeybus.activity.chartered.CharteredActivity;
import com.talroto.donkeybus.activity.pay.PaymentActivity;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.widget.ActionBarUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class CharteredOrderDetialActivity extends Activity {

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
	/**
	 * Both come from the launching intent and are sent as request parameters to the order
	 * endpoints.
	 */
	private String orderId;
	private String orderType;
	private String baseUrl;
	// handler消息值类型
	private static final int MESSAGETYPE_INITALLDATA = 0;
	/**
	 * Message codes that the handler switches on; each worker thread sends exactly one of them.
	 */
	private static final int MESSAGETYPE_CANCELORDER = 1;
	private static final int MESSAGETYPE_PAIEDORDER = 2;
	private LinearLayout payLinear;
	private LinearLayout buyAgainLinear;
	private LinearLayout reBuyLinear;
	/**
	 * Written by the initData worker thread and later read on the UI thread by doPay, which builds
	 * the payment parameters from it.
	 */
	private JSONObject orderDetialInfo;
	/**
	 * Not used here except to be returned in the result intent, so the caller knows which list row
	 * to update.
	 */
	private int orderItemPosition;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myorder_chartered_detial);
		// 动作条设置
		ActionBarUtil.setSubPageActionBarLayout("包车订单", getActionBar(), this);
		// 上下文地址
		baseUrl = this.getResources().getString(R.string.baseurlWithoutApp);
		Intent resuestIntent = this.getIntent();
		Bundle resuestBundle = resuestIntent.getExtras();
		orderId = resuestBundle.getString("orderId");
		orderType = resuestBundle.getString("orderType");
		// Bundle.getInt gives 0 if the extra is missing, so a caller that omits it is reported as
		// row 0.
		orderItemPosition = resuestBundle.getInt("orderItemPosition");
		// 初始化除了数据以外的组件
		payLinear = (LinearLayout) findViewById(R.id.myorder_chartered_linear_pay);
		buyAgainLinear = (LinearLayout) findViewById(R.id.myorder_chartered_linear_buyagain);
		reBuyLinear = (LinearLayout) findViewById(R.id.myorder_chartered_linear_rebuy);
		// 滚动条
		scrollView = (ScrollView) this.findViewById(R.id.myorder_chartered_display);
		arriveTimeTV = (TextView) findViewById(R.id.myorder_chartered_arriveTime);
		startStationTV = (TextView) findViewById(R.id.myorder_chartered_startstation);
		endStationTV = (TextView) findViewById(R.id.myorder_chartered_endstation);
		orderStateTV = (TextView) findViewById(R.id.myorder_chartered_orderstate);
		createTimeTV = (TextView) findViewById(R.id.myorder_chartered_createTime);
		orderIdTV = (TextView) findViewById(R.id.myorder_chartered_orderid);
		payTypeTV = (TextView) findViewById(R.id.myorder_chartered_paytype);
		totalPriceTV = (TextView) findViewById(R.id.myorder_chartered_totalprice);
		discountPariceTV = (TextView) findViewById(R.id.myorder_chartered_discountprice);
		shouldPayPriceTV = (TextView) findViewById(R.id.myorder_chartered_shouldpayprice);
		ticketSnumTV = (TextView) findViewById(R.id.myorder_chartered_ticketsnum);
		// 异步请求后台数据数据
		initData();
		// 控制页面滚动到顶部
		scrollView.smoothScrollTo(0, 0);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// 开线程请求后台
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// 请求地址
				String url = baseUrl + "/appOrderManagerController/getCharteredOrderDetial";
				// The parameter map is turned into a JSON object and posted as the request body.
				Map<String, String> param = new HashMap<String, String>();
				param.put("orderId", orderId);
				param.put("orderType", orderType);
				JSONObject jsonObject = JSONObject.fromObject(param);
				// post提交返回结果
				JSONObject resultObject = HttpRequestUtils.httpPostForJSONObjectResult(url, jsonObject, false);
				// Only the nested "orderDetialInfo" object of the response is kept; every field
				// read below comes from it.
				orderDetialInfo = (JSONObject) resultObject.get("orderDetialInfo");
				// 业务逻辑处理
				Message msg = handler.obtainMessage();
				msg.what = MESSAGETYPE_INITALLDATA;
				// 需要设置到UI界面的数据
				Bundle msgBundle = new Bundle();
				// Values are formatted here on the worker thread and handed over as plain strings,
				// so the handler does no JSON work.
				msgBundle.putString("arriveTime", orderDetialInfo.getString("arriveTime") + "");
				msgBundle.putString("startStation", orderDetialInfo.getString("startStation") + "");
				msgBundle.putString("endStation", orderDetialInfo.getString("endStation") + "");
				msgBundle.putString("orderState", orderDetialInfo.getString("orderState") + "");
				msgBundle.putString("orderCreateTime", orderDetialInfo.getString("orderCreateTime") + "");
				msgBundle.putString("orderNo", orderDetialInfo.getString("orderNo") + "");
				msgBundle.putString("payTypeDesc", orderDetialInfo.getString("payTypeDesc") + "");
				// Prices and counts get a unit suffix. For example, sumPrice "120" becomes "120
				// 元", and preferentialPrice "10" becomes "-10 元" because a minus sign is added in
				// front.
				msgBundle.putString("sumPrice", orderDetialInfo.getString("sumPrice") + " 元");
				msgBundle.putString("preferentialPrice", "-" + orderDetialInfo.getString("preferentialPrice") + " 元");
				msgBundle.putString("shouldPayPrice", orderDetialInfo.getString("shouldPayPrice") + " 元");
				msgBundle.putString("sumTickets", orderDetialInfo.getString("sumTickets") + " 张");
				// Sent as an int, not as display text, because the handler uses it to choose which
				// action panel to show.
				msgBundle.putInt("orderStateType", orderDetialInfo.getInt("orderStateType"));
				msg.setData(msgBundle);
				// The views are updated through the handler and not from this thread, because
				// Android views may only be changed on the main thread.
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}

	/**
	 * 取消订单
	 * @param view
	 */
	public void doCancel(View view) {
		// 开线程请求后台
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// 请求地址
				String url = baseUrl + "/appOrderManagerController/cancelCharteredOrder";
				Map<String, String> param = new HashMap<String, String>();
				param.put("orderId", orderId);
				JSONObject jsonObject = JSONObject.fromObject(param);
				// post提交返回状态码
				int code = HttpRequestUtils.httpPostWithNoResultData(url, jsonObject);
				// Only status 200 sends the cancel message, which closes the screen. For any other
				// code nothing is posted and the page stays as it is.
				if (code == 200) { // 提交成功
					Message msg = handler.obtainMessage();
					msg.what = MESSAGETYPE_CANCELORDER;
					handler.sendMessage(msg);
				}
			}
		});
		thread.start();
	}

	/**
	 * 跳转到支付界面
	 * @param view
	 */
	public void doPay(View view) {
		// 跳转到支付界面组件数据
		Map<String, String> param = new HashMap<String, String>();
		// Every value except orderType comes from the cached detail JSON, including phoneNo and
		// charteredID, which are never shown on this page.
		param.put("money", orderDetialInfo.getString("shouldPayPrice"));
		param.put("goNum", orderDetialInfo.getString("sumTickets"));
		param.put("orderType", orderType);
		param.put("currentOrderNumber", orderDetialInfo.getString("orderNo"));
		param.put("phone", orderDetialInfo.getString("phoneNo"));
		param.put("charteredID", orderDetialInfo.getString("charteredID"));
		// 跳转界面
		Intent intent = new Intent(CharteredOrderDetialActivity.this, PaymentActivity.class);
		// HashMap is Serializable, so the whole map can travel as a single intent extra.
		intent.putExtra("param", (Serializable) param);
		startActivity(intent);
	}

	/**
	 * 跳转到新建包车页面
	 * @param view
	 */
	public void doBuyagain(View view) {
		// 跳转到新建包车页面
		Intent intent = new Intent(CharteredOrderDetialActivity.this, CharteredActivity.class);
		// Opens the new-charter screen with no extras, so nothing from this order is carried over.
		startActivity(intent);
	}

	/**
	 * 跳转到新建包车页面
	 * @param view
	 */
	public void doRebuy(View view) {
		// 跳转到新建包车页面
		Intent intent = new Intent(CharteredOrderDetialActivity.this, CharteredActivity.class);
		// Does the same as doBuyagain: it opens the new-charter screen with no data from this
		// order.
		startActivity(intent);
	}

	// 用于发送handler消息
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// The handler is created in a field initializer during construction on the main thread, so
		// it is bound to the main looper and handleMessage runs there.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGETYPE_INITALLDATA) {
				// 获取消息中传递的数据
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
				// 根据订单状态，选择显示相应的根据按钮
				int orderStateType = msgBundle.getInt("orderStateType");
				// Exactly one panel is made visible for each load and none is ever hidden here.
				// For example, state 0 or 3 shows the rebuy panel, 1 shows buy-again and 2 shows
				// pay.
				if (0 == orderStateType || 3 == orderStateType) {
					reBuyLinear.setVisibility(View.VISIBLE); // 可以再次购票
				} else if (1 == orderStateType) {
					buyAgainLinear.setVisibility(View.VISIBLE);
				} else if (2 == orderStateType) {
					payLinear.setVisibility(View.VISIBLE);
				} else {
					// Any other state code, such as 5, falls back to the rebuy panel.
					reBuyLinear.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == MESSAGETYPE_CANCELORDER) {
				// The result tells the caller to refresh the row at orderItemPosition and gives
				// the new status text to display.
				Intent responseIntent = new Intent();
				Bundle responseBundle = new Bundle();
				responseBundle.putBoolean("isNeedRefreshState", true);
				responseBundle.putInt("orderItemPosition", orderItemPosition);
				responseBundle.putString("refreshStateDesc", "已取消");
				responseIntent.putExtras(responseBundle);
				// setResult has to be called before finish, or the caller would not receive this
				// intent.
				setResult(RESULT_OK, responseIntent);
				CharteredOrderDetialActivity.this.finish();
			} else if (msg.what == MESSAGETYPE_PAIEDORDER) {
				// Builds the same result as the cancel branch, but with the paid-status text.
				Intent responseIntent = new Intent();
				Bundle responseBundle = new Bundle();
				responseBundle.putBoolean("isNeedRefreshState", true);
				responseBundle.putInt("orderItemPosition", orderItemPosition);
				responseBundle.putString("refreshStateDesc", "已支付");
				responseIntent.putExtras(responseBundle);
				setResult(RESULT_OK, responseIntent);
				CharteredOrderDetialActivity.this.finish();
			}
		}
	};

}

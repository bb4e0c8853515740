/*
 * Shows one chartered-bus order, fetched from the server by the id passed in the starting Intent,
 * and lets the user pay for it or cancel it. onCreate binds the views, puts the id into id_veiw
 * and starts a background request. Later code reads the id back from that view. Every network call
 * runs on its own thread and reports back through handler, so MyHandler is the only place that
 * changes the screen after a request. initData fills the form and decides from the order state
 * whether pay and cancel do anything. Cancel first checks today's cancel count, and only then
 * sends the cancel request.
 */
package com.talroto.donkeybus.activity.chartered;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talroto.donkeybus.R;
import com.talroto.donkeybus.activity.pay.PaymentActivity;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.widget.ActionBarUtil;
import com.talroto.donkeybus.widget.CustomProgressDialog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class CharteredDetailFormActivity extends Activity {

	/**
	 * Created in initElement on the UI thread, so messages sent from worker threads are handled on
	 * that thread.
	 */
	private Handler handler;

	/**
	 * Message code whose obj is the order's JSONObject.
	 */
	private final int find_data_by_id = 1;

	/**
	 * Holds the order id; the fetch, pay and cancel code all read the id from this view's text.
	 */
	private TextView id_veiw;

	// 包车状态
	private TextView chartedBus;
	private TextView chartedDriver;
	private TextView chartedDriverPhone;
	private TextView chartedPrice;
	// 包车类型
	private Button chartedType_single;
	private Button chartedType_double;
	private Button chartedType_day;

	// 包车信息
	private TextView charteredFrom;
	private TextView charteredTo;
	private TextView charteredGoTime;
	private TextView chartedGoNum;
	private TextView chartedName;
	private TextView chartedPhone;
	private TextView chartedRemark;

	private Button chartedFapiao_no_need;
	private Button chartedFapiao_need;

	private CustomProgressDialog loading;

	/**
	 * Sent as an empty message when the cancel succeeds.
	 */
	private final int can_cancle = 2;
	/**
	 * Sent with a text obj for a failure, or empty when the daily limit is reached; MyHandler
	 * picks the toast text from whether obj is null.
	 */
	private final int can_not_cancle = 3;

	/**
	 * Enabled in initData from the order state; both listeners act only while their button is
	 * enabled.
	 */
	private Button pay;
	private Button cancle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chartered_detail_from);
		ActionBarUtil.setSubPageActionBarLayout("包车详情", getActionBar(),
				CharteredDetailFormActivity.this);
		initElement();
		// The starting Intent must carry an "id" extra; with no extras at all, getExtras returns
		// null and this line throws.
		String id = getIntent().getExtras().get("id").toString();
		id_veiw.setText(id);
		// The request runs on a worker thread, so the form stays at its layout values until
		// MyHandler gets the result.
		bindData();
		bindData();
		buildEvent();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The loading dialog is shown by the cancel confirmation, hidden when the cancel is
		// refused or fails, and dismissed when it goes through.
		loading = new CustomProgressDialog(CharteredDetailFormActivity.this,
				"正在加载数据...", R.anim.frame);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Posts the id as a JSON body and forwards the first returned row to handler as a
	 * find_data_by_id message.
	 */
	private void bindData() {
		Thread dataThread = new Thread(new Runnable() {
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("start", "0");
				param.put("end", "1");
				param.put("id", id_veiw.getText().toString());
				JSONArray array = HttpRequestUtils.httpPostForJSONArrayResult(
						getResources().getString(R.string.baseurlWithoutApp)
								+ "/app/charteredBusApp/getCharteredBusInfoList",
						JSONObject.fromObject(param), false);
				if (array != null && !array.isEmpty()) {
					// The query asks for the range 0 to 1, so only the first row is used. If the
					// array is null or empty, no message is sent and the form keeps its layout defaults.
					JSONObject json = JSONObject.fromObject(array.get(0));
					Message msg = new Message();
					msg.obj = json;
					msg.what = find_data_by_id;
					handler.sendMessage(msg);// 执行Handler的sendMessage()方法并将Message对象压入MessageQueue队列中
				}
			}
		});
		dataThread.start();
	}

	// 事件集合
	private void buildEvent() {
		// Sends the values currently shown on screen to PaymentActivity, so they carry initData's
		// formatting: goNum reads like "3人", and money is the placeholder text when the amount was
		// 0.0.
		pay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (pay.isEnabled()) {
					String id = id_veiw.getText().toString();
					// 传递参数
					Map<String, String> param = new HashMap<String, String>();
					param.put("charteredID", id);
					param.put("money", String.valueOf(chartedPrice.getText()));
					param.put("goNum", String.valueOf(chartedGoNum.getText()));
					param.put("orderType", "6");
					param.put("phone", String.valueOf(chartedPhone.getText()));
					Intent it = new Intent(CharteredDetailFormActivity.this,
							PaymentActivity.class);
					// The cast picks the Serializable overload of putExtra; HashMap implements
					// Serializable.
					it.putExtra("param", (Serializable) param);
					startActivity(it);
				} else {
					Toast.makeText(getBaseContext(), "支付不可用", 40)
							.show();
				}
			}
		});
		cancle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (cancle.isEnabled()) {
					new AlertDialog.Builder(CharteredDetailFormActivity.this)
							.setTitle("确认框")
							.setMessage(
									"一天之内只能取消5次订单，确认取消订单？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Shown before the thread starts; MyHandler hides it
											// on refusal or failure and dismisses it on success.
											loading.show();

											Thread cancleThread = new Thread(
													new Runnable() {
														public void run() {
															/**
															 * 查询取消次数
															 */
															JSONObject resultJSON = HttpRequestUtils
																	.httpPostForJSONObjectResult(
																			getResources().getString(R.string.baseurlWithoutApp) + "/app/charteredBusApp/canceledCharteredCountOfToday",
																			null,
																			false);
															// A count below 5 allows the cancel. At 5 or more, or
															// when the count does not come, the cancel request is
															// never sent.
															if (resultJSON == null) {
																// A null response gets an explicit message, so the
																// toast does not show the daily-limit text.
																handler.obtainMessage(can_not_cancle, "取消失败，请稍后再试").sendToTarget();
															} else if (Integer.parseInt(String
																	.valueOf(resultJSON
																			.get("count"))) < 5) {
																Map<String, String> param = new HashMap<String, String>();
																param.put(
																		"id",
																		String.valueOf(id_veiw
																				.getText()));
																JSONObject cancleJSON = HttpRequestUtils
																		.httpPostForJSONObjectResult(
																				getResources().getString(R.string.baseurlWithoutApp) + "/app/charteredBusApp/cancleCharteredBus",
																				JSONObject
																						.fromObject(param),
																				false);
																// parseBoolean is true only for the text "true" in
																// any case; a missing or other "success" value
																// counts as a failure.
																if (cancleJSON != null && Boolean.parseBoolean(String.valueOf(cancleJSON.get("success")))) {
																	handler.sendEmptyMessage(can_cancle);
																} else {
																	handler.obtainMessage(can_not_cancle, "取消失败，请稍后再试").sendToTarget();
																}
															} else {
																// An empty message leaves obj null, which MyHandler
																// shows as the daily-limit text.
																handler.sendEmptyMessage(can_not_cancle);
															}
														}
													});
											cancleThread.start();
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										// Does nothing; the dialog closes and the order is left as
										// it is.
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).show();
				}
			}
		});
	}

	/**
	 * Must run before bindData and buildEvent, because it creates handler and the views that they
	 * use.
	 */
	private void initElement() {
		chartedBus = (TextView) findViewById(R.id.charted_detail_bus);
		chartedDriver = (TextView) findViewById(R.id.charted_detail_driver);
		chartedDriverPhone = (TextView) findViewById(R.id.charted_detail_driver_phone);
		chartedPrice = (TextView) findViewById(R.id.charted_detail_price);
		// The no-argument Handler constructor binds to the current thread's Looper, here the UI
		// thread.
		handler = new MyHandler();
		pay = (Button) findViewById(R.id.charted_pay);
		cancle = (Button) findViewById(R.id.charted_cancle);
		id_veiw = (TextView) findViewById(R.id.charted_id);
		charteredFrom = (TextView) findViewById(R.id.charted_detail_form_from);
		charteredTo = (TextView) findViewById(R.id.charted_detail_form_to);
		chartedType_day = (Button) findViewById(R.id.charted_detail_form_type_day);
		chartedType_single = (Button) findViewById(R.id.charted_detail_form_type_sigle);
		chartedType_double = (Button) findViewById(R.id.charted_detail_form_type_double);
		charteredGoTime = (TextView) findViewById(R.id.charted_detail_gotime);
		chartedGoNum = (TextView) findViewById(R.id.charted_detail_form_gonum);
		chartedName = (TextView) findViewById(R.id.charted_detail_form_name);
		chartedPhone = (TextView) findViewById(R.id.charted_detail_form_phone);
		chartedRemark = (TextView) findViewById(R.id.charted_detail_form_remark);
		chartedFapiao_need = (Button) findViewById(R.id.charted_detail_form_need_fapiao);
		chartedFapiao_no_need = (Button) findViewById(R.id.charted_detail_form_need_no_fapiao);

	}

	private void initData(JSONObject info) {
		chartedBus = (TextView) findViewById(R.id.charted_detail_bus);
		chartedDriver = (TextView) findViewById(R.id.charted_detail_driver);
		chartedDriverPhone = (TextView) findViewById(R.id.charted_detail_driver_phone);
		chartedPrice = (TextView) findViewById(R.id.charted_detail_price);
		// state, type and invoice must print as integers, or parseInt throws on the UI thread.
		int state = Integer.parseInt(String.valueOf(info.get("state")));
		int type = Integer.parseInt(String.valueOf(info.get("type")));
		int fapiao = Integer.parseInt(String.valueOf(info.get("invoice")));
		charteredFrom.setText(String.valueOf(info.get("startPointName")));
		charteredTo.setText(String.valueOf(info.get("endPointName")));
		charteredGoTime.setText(String.valueOf(info.get("rideDate")));
		chartedGoNum.setText(String.valueOf(info.get("seatNumber")) + "人");
		chartedName.setText(String.valueOf(info.get("contactsName")));
		chartedPhone.setText(String.valueOf(info.get("phone")));
		chartedRemark.setText(String.valueOf(info.get("remark")));
		// String.valueOf gives "null" both for a missing key and for a JSON null, so either case
		// shows the unassigned placeholder.
		chartedBus.setText("null".equals(String.valueOf(info.get("busNumber"))) ? "未分配"
				: String.valueOf(info.get("busNumber")));
		chartedDriver.setText("null".equals(String.valueOf(info
				.get("driverName"))) ? "未分配" : String.valueOf(info
				.get("driverName")));
		chartedDriverPhone
				.setText("null".equals(String.valueOf(info.get("driverPhone"))) ? "未分配"
						: String.valueOf(info.get("driverPhone")));
		// Only the exact text "0.0" gets the placeholder; for example an amount of 120.5 shows
		// "120.5".
		chartedPrice
				.setText("0.0".equals(String.valueOf(info.get("amount"))) ? "未分配"
						: String.valueOf(info.get("amount")));
		// State 0 or 1 enables cancel, and only state 1 also enables pay; any other state leaves
		// both buttons as the layout sets them.
		if (state == 1 || state == 0) {
			cancle.setEnabled(true);
			cancle.setBackgroundResource(R.color.cancle_enable_btn);
		}
		if (state == 1) {
			pay.setEnabled(true);
			pay.setBackgroundResource(R.color.pay_enable_btn);
		}
		// Highlights one of the three type buttons; a type outside 0 to 2 highlights none.
		switch (type) {
		case 0:
			chartedType_single
					.setBackgroundResource(R.drawable.chartered_btnstyle_press);
			break;
		case 1:
			chartedType_double
					.setBackgroundResource(R.drawable.chartered_btnstyle_press);
			break;
		case 2:
			chartedType_day
					.setBackgroundResource(R.drawable.chartered_btnstyle_press);
			break;
		}
		// Invoice 0 highlights the no-invoice button and 1 the invoice button; any other value
		// highlights neither.
		switch (fapiao) {
		case 0:
			chartedFapiao_no_need
					.setBackgroundResource(R.drawable.chartered_btnstyle_press);
			break;
		case 1:
			chartedFapiao_need
					.setBackgroundResource(R.drawable.chartered_btnstyle_press);
			break;
		}
	}

	/**
	 * Handles the three message codes on the UI thread; each code is checked on its own, so one
	 * message acts on only its own branch.
	 */
	class MyHandler extends Handler {
		public MyHandler() {
		}

		public void handleMessage(Message msg) { // 此方法在ui线程运行
			if (msg.what == find_data_by_id) {
				JSONObject info = (JSONObject) msg.obj;
				initData(info);
			}
			if (msg.what == can_cancle) {
				Toast.makeText(getBaseContext(), "取消成功", 40).show();
				Intent itent = new Intent(CharteredDetailFormActivity.this,
						CharteredActivity.class);
				// The result is set before finish so the calling activity receives result code 0
				// with this Intent.
				setResult(0, itent);
				// dismiss removes the dialog for good, since the activity is finishing; the
				// refusal branch only hides it so it can be shown again.
				loading.dismiss();
				finish();
			}
			if (msg.what == can_not_cancle) {
				loading.hide();
				// A null obj means the count check refused the cancel; otherwise the message's
				// text is shown.
				Toast.makeText(getBaseContext(), msg.obj == null ? "一天之内只能取消5次订单" : String.valueOf(msg.obj), 40)
						.show();
			}
		}
	}
}

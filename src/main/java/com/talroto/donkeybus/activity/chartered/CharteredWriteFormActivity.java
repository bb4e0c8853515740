/*
 * Runs a form screen for requesting a chartered bus. Start and end points come back from a
 * map-picking activity, the ride time from a date/time dialog, trip type and invoice choice from
 * toggle buttons, and contact details from text fields. onCreate sets the layout, then
 * initElementAndValue finds the views and sets defaults, and only then does bindEvent attach
 * listeners, because every listener uses those view fields. On submit, getDatas copies widget text
 * into the *_value fields and check returns the first validation message or an empty string. Only
 * an empty result starts a worker thread that posts the form as JSON and reports the outcome to
 * the handler.
 */
package com.talroto.donkeybus.activity.chartered;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talroto.donkeybus.R;
import com.talroto.donkeybus.constents.CommonConstents;
import com.talroto.donkeybus.enums.CharteredBusNeedFapiaoEnum;
import com.talroto.donkeybus.enums.CharteredBusTypeEnum;
import com.talroto.donkeybus.map.MapFindLocation;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.utils.LoginUtil;
import com.talroto.donkeybus.utils.ValidatorUtil;
import com.talroto.donkeybus.widget.ActionBarUtil;
import com.talroto.donkeybus.widget.DateTimePickDialogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * 我要包车页面.
 * 
 */
// CHECKSTYLE:OFF
public class CharteredWriteFormActivity extends Activity {

	private TextView charteredFrom;

	private TextView charteredTo;

	private Button chartedType_day;

	private Button chartedType_single;

	private Button chartedType_double;

	private TextView charteredGoTime;

	private EditText chartedGoNum;

	private EditText chartedName;

	private EditText chartedPhone;

	private EditText chartedRemark;

	private Button chartedFapiao_need;

	private Button chartedFapiao_no_need;

	/**
	 * Copied from the start label by getDatas; until a map pick it still holds the placeholder
	 * text that check compares against.
	 */
	private String charteredFrom_value;

	private String charteredTo_value;

	/**
	 * Numeric trip type kept as a string; it starts at the day-charter value and changes only when
	 * one of the three type buttons is tapped.
	 */
	private String chartedType_value;

	private String charteredGoTime_value;

	private String chartedGoNum_value;

	private String chartedName_value;

	private String chartedPhone_value;

	private String chartedRemark_value;

	/**
	 * Invoice choice as a numeric string; it starts as no-invoice and changes only through the two
	 * invoice buttons.
	 */
	private String chartedFapiao_value;

	/**
	 * Writes dates with 年, 月 and 日 markers; check and the save thread strip these back to the
	 * yyyy-MM-dd HH:mm form before parsing or sending.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");

	/**
	 * Set to the current time in sdf form when the page is built, and passed to the date/time
	 * dialog as its starting value.
	 */
	private String initEndDateTime = "";

	/**
	 * The worker thread posts to it; initElementAndValue creates it with the page.
	 */
	private Handler handle;

	/**
	 * Login preferences; the save thread sends the stored userId, or an empty string when none is
	 * saved.
	 */
	private SharedPreferences loginData;

	/**
	 * 保存包车信息.
	 * 
	 * @param view view
	 */
	public void saveCharteredBusInfo(View view) {
		// Type and invoice are not read here; defaults and click listeners set them.
		getDatas();
		// An empty string means every rule passed; otherwise it holds only the first failing
		// message.
		String errInfo = check();
		if (errInfo.equals("")) {
			// 异步发起包车请求
			Thread saveThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Created inside the thread, so this formatter is not shared with formatters
					// used on the UI thread.
					SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("userId", loginData.getString("userId", ""));
					param.put("userPhone", chartedPhone_value);
					// effectiveDate is the moment of submission, while rideDate is the time the
					// user picked.
					param.put("effectiveDate", simpleDate.format(new Date()));
					// 年 and 月 become dashes and 日 is dropped; this reassigns the shared field from
					// the worker thread.
					charteredGoTime_value = charteredGoTime_value.replace("年", "-").replace("月", "-")
							.replace("日", "");
					param.put("rideDate", charteredGoTime_value);
					param.put("seatNumber", chartedGoNum_value);
					param.put("type", chartedType_value);
					param.put("startPointName", charteredFrom_value);
					param.put("endPointName", charteredTo_value);
					param.put("phone", chartedPhone_value);
					param.put("contactsName", chartedName_value);
					param.put("invoice", chartedFapiao_value);
					param.put("remark", chartedRemark_value);
					JSONObject result = HttpRequestUtils
							.httpPostForJSONObjectResult(
									CharteredActivity.url_save_chartered,
									JSONObject.fromObject(param), false);
					// Only a reply whose success is true sends message 1, which makes the handler
					// show the success toast and close the page; any other reply sends 0.
					handle.sendEmptyMessage(result != null && Boolean.parseBoolean(String.valueOf(result.get("success"))) ? 1 : 0);
				}
			});
			saveThread.start();
		} else {
			// No request is sent; the user sees why and can correct the form.
			Toast.makeText(getBaseContext(), errInfo, 40).show();
		}
	}

	@SuppressWarnings("deprecation")
	private String check() {
		// 时间判断
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// The same normalization as the save thread, so the parse pattern below matches the
		// dialog's text.
		String time = charteredGoTime_value.replace("年", "-").replace("月", "-").replace("日", "");
		// This ends true only when the ride time parses and is at least 0.8 days
		// after now; a parse failure leaves it false.
		Boolean dateIsOK = false;
		try {
			Date fromDate = sdf.parse(time);
			Date current = new Date();
			// 出行时间要晚于当前时间至少0.8天
			Calendar cal1 = Calendar.getInstance();
			cal1.setTime(fromDate);
			Calendar cal2 = Calendar.getInstance();
			cal2.setTime(current);
			// Calendar.compareTo returns 1 only when the ride time is strictly later than now.
			if (cal1.compareTo(cal2) >= 1) {
				// Converts the millisecond gap to days. For example, a ride 20 hours ahead gives
				// 20/24 ≈ 0.83 and passes, while 18 hours ahead gives 0.75 and fails.
				Double betweenDays = (fromDate.getTime() - current.getTime()) / (1000.0 * 3600 * 24);
				if (betweenDays >=0.8) {
					dateIsOK = true;
				}
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}

		String result = "";
		// Order matters: if no time was picked, the parse fails and dateIsOK stays false, but the
		// time-placeholder test comes first, so the user is asked to pick a time rather than told
		// to book a day ahead.
		if (charteredFrom_value.equals("请选择出发地点  >")) {
			result = "请选择出发地";
		} else if (charteredTo_value.equals("请选择目的地点  >")) {
			result = "请选择目的地";
		} else if (charteredGoTime_value.equals("请选择出行时间     >")) {
			result = "请选择出行时间";
		} else if (!dateIsOK) {
			result = "最少提前一天发起包车";
		} else if (chartedGoNum_value.equals("null") || chartedGoNum_value.isEmpty()) {
			result = "请输入乘坐人数";
		} else if (chartedName_value.equals("null") || chartedName_value.isEmpty()) {
			result = "请输入联系人姓名";
		} else if (chartedPhone_value.equals("null") || chartedPhone_value.isEmpty()) {
			result = "请输入联系电话";
		} else if (!ValidatorUtil.isMobile(chartedPhone_value)) {
			result = "请正确输入联系电话";
		} else if (!ValidatorUtil.isPersonNum(chartedGoNum_value)) {
			result = "请正确输入乘坐人数";
		}
		return result;
	}

	/**
	 * Reads only the text-backed widgets; getText is called on the UI thread before the worker
	 * thread starts.
	 */
	private void getDatas() {
		charteredFrom_value = String.valueOf(charteredFrom.getText());
		charteredTo_value = String.valueOf(charteredTo.getText());
		charteredGoTime_value = String.valueOf(charteredGoTime.getText());
		chartedGoNum_value = String.valueOf(chartedGoNum.getText());
		chartedName_value = String.valueOf(chartedName.getText());
		chartedPhone_value = String.valueOf(chartedPhone.getText());
		chartedRemark_value = String.valueOf(chartedRemark.getText());
	}

	/**
	 * Only RESULT_OK results are used and the request code isn't checked. positionType 1 fills the
	 * start label and 2 the end label, matching the values bindEvent sent to the map screen.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();
			int fromType = bundle.getInt("positionType");
			if (fromType == 1) {// 出发地点
				String stratName = bundle.getString("positionName");
				charteredFrom.setText(stratName);
			} else if (fromType == 2) {// 目的地点
				String endName = bundle.getString("positionName");
				charteredTo.setText(endName);
			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initElementAndValue calls findViewById, or every view
		// lookup would find nothing.
		setContentView(R.layout.chartered_write_from);
		ActionBarUtil.setSubPageActionBarLayout("我要包车", getActionBar(), this);
		// 初始化控件
		initElementAndValue();
		// 绑定事件
		bindEvent();
	}

	/**
	 * Each listener either opens a picker or sets a value field and swaps backgrounds so one
	 * button in its group shows the pressed style.
	 */
	private void bindEvent() {
		// 出发地点绑定
		charteredFrom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CharteredWriteFormActivity.this, MapFindLocation.class);
				Bundle bundle = new Bundle();
				bundle.putInt("positionType", 1);
				// Both map requests pass zero coordinates; only positionType differs, and it
				// returns in the result to say which label to fill.
				bundle.putString("locationLng", "0.0");
				bundle.putString("locationLat", "0.0");
				intent.putExtras(bundle);
				startActivityForResult(intent, CommonConstents.REQUESTCODE_MAPFINDLOCATION);
			}
		});
		// 目的地点
		charteredTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CharteredWriteFormActivity.this, MapFindLocation.class);
				Bundle bundle = new Bundle();
				bundle.putInt("positionType", 2);
				bundle.putString("locationLng", "0.0");
				bundle.putString("locationLat", "0.0");
				intent.putExtras(bundle);
				startActivityForResult(intent, CommonConstents.REQUESTCODE_MAPFINDLOCATION);
			}
		});
		// The three type listeners differ only in the enum value they store and in which button
		// gets the pressed background.
		chartedType_day.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chartedType_value = CharteredBusTypeEnum.for_day.getIntValue() + "";
				chartedType_day.setBackgroundResource(R.drawable.chartered_btnstyle_press);
				chartedType_single.setBackgroundResource(R.drawable.chartered_btnstyle_unpress);
				chartedType_double.setBackgroundResource(R.drawable.chartered_btnstyle_unpress);
			}
		});
		chartedType_single.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chartedType_value = CharteredBusTypeEnum.sigle.getIntValue() + "";
				chartedType_day.setBackgroundResource(R.drawable.chartered_btnstyle_unpress);
				chartedType_single.setBackgroundResource(R.drawable.chartered_btnstyle_press);
				chartedType_double.setBackgroundResource(R.drawable.chartered_btnstyle_unpress);
			}
		});
		chartedType_double.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chartedType_value = CharteredBusTypeEnum.round.getIntValue() + "";
				chartedType_day.setBackgroundResource(R.drawable.chartered_btnstyle_unpress);
				chartedType_single.setBackgroundResource(R.drawable.chartered_btnstyle_unpress);
				chartedType_double.setBackgroundResource(R.drawable.chartered_btnstyle_press);
			}
		});
		// Both invoice listeners store the matching enum value as a string, which the save thread
		// sends as invoice.
		chartedFapiao_need.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chartedFapiao_no_need.setBackgroundResource(R.drawable.chartered_btnstyle_unpress);
				chartedFapiao_need.setBackgroundResource(R.drawable.chartered_btnstyle_press);
				chartedFapiao_value = CharteredBusNeedFapiaoEnum.need.getIntValue() + "";
			}
		});
		chartedFapiao_no_need.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chartedFapiao_no_need.setBackgroundResource(R.drawable.chartered_btnstyle_press);
				chartedFapiao_need.setBackgroundResource(R.drawable.chartered_btnstyle_unpress);
				chartedFapiao_value = CharteredBusNeedFapiaoEnum.need_no.getIntValue() + "";
			}
		});
		// 包车时间绑定单击事件,跳到日期/时间选择对话框
		charteredGoTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is given the ride-time TextView; getDatas later reads the chosen time
				// from that view's text.
				DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
						CharteredWriteFormActivity.this, initEndDateTime);
				dateTimePicKDialog.dateTimePicKDialog(charteredGoTime).show();
			}
		});
	}

	private void initElementAndValue() {
		loginData = LoginUtil.getLoginData(getBaseContext());
		// Created on the UI thread, so messages sent by the worker thread are handled there and
		// can touch views and finish the page.
		handle = new MyHandler();
		initEndDateTime = sdf.format(new Date());
		charteredFrom = (TextView) findViewById(R.id.charted_write_form_from);
		charteredTo = (TextView) findViewById(R.id.charted_write_form_to);
		chartedType_day = (Button) findViewById(R.id.charted_write_form_type_day);
		chartedType_single = (Button) findViewById(R.id.charted_write_form_type_sigle);
		chartedType_double = (Button) findViewById(R.id.charted_write_form_type_double);
		charteredGoTime = (TextView) findViewById(R.id.charted_write_gotime);
		chartedGoNum = (EditText) findViewById(R.id.charted_write_form_gonum);
		chartedName = (EditText) findViewById(R.id.charted_write_form_name);
		chartedPhone = (EditText) findViewById(R.id.charted_write_form_phone);
		chartedRemark = (EditText) findViewById(R.id.charted_write_form_remark);
		chartedFapiao_need = (Button) findViewById(R.id.charted_write_form_need_fapiao);
		chartedFapiao_no_need = (Button) findViewById(R.id.charted_write_form_need_no_fapiao);
		charteredFrom_value = "";
		charteredTo_value = "";
		// These defaults are what gets sent if the user never taps a type or invoice button.
		chartedType_value = CharteredBusTypeEnum.for_day.getIntValue() + "";
		charteredGoTime_value = "";
		chartedGoNum_value = "";
		chartedName_value = "";
		chartedPhone_value = "";
		chartedRemark_value = "";
		chartedFapiao_value = CharteredBusNeedFapiaoEnum.need_no.getIntValue() + "";
	}

	/**
	 * Message 1 means the server reported success: it shows a toast, sets a result intent for
	 * CharteredActivity and closes the page. Any other message leaves the form open with a failure
	 * toast so it can be sent again.
	 */
	class MyHandler extends Handler {
		public MyHandler() {
		}

		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Toast.makeText(getBaseContext(), "包车信息发起成功，请等待后台审核报价", 40).show();
				Intent itent = new Intent(CharteredWriteFormActivity.this, CharteredActivity.class);
				setResult(0, itent);
				finish();// 返回上一页面
			} else {
				Toast.makeText(getBaseContext(), "包车信息发起失败，请稍后再试", 40).show();
			}
		}
	}
}
// CHECKSTYLE:ON

/*
 * Passenger form that either creates a new passenger or edits an existing one, depending on the
 * intent's "type" extra. In edit mode a background thread fetches the passenger by the "id" extra
 * and posts it to Myhandler, which fills the three fields. submitPassage validates the input, then
 * posts to the edit or save URL on another thread. Myhandler then sets the result for
 * TourismBuyTicketActivity and finishes. Network calls run off the UI thread, and every view
 * update goes through the handler.
 */
package com.talroto.donkeybus.activity.tourism;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.talroto.donkeybus.R;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.utils.LoginUtil;
import com.talroto.donkeybus.utils.ValidatorUtil;
import com.talroto.donkeybus.widget.ActionBarUtil;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class TourismPassagersActivity extends Activity {
	private EditText card, name, phone;
	/**
	 * Message codes for Myhandler: 0 means loaded passenger info, 1 means submit finished.
	 */
	private final int get_info_ok = 0;
	private final int submit_ok = 1;
	private Handler handler;
	private String type, id;
	private SharedPreferences loginData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tourism_passagers);
		ActionBarUtil.setSubPageActionBarLayout("乘客信息", this.getActionBar(),this);
		// Login data supplies the userId sent when saving a new passenger.
		loginData = LoginUtil.getLoginData(getBaseContext());
		handler = new Myhandler();
		card = (EditText) findViewById(R.id.tourism_passager_card);
		name = (EditText) findViewById(R.id.tourism_passager_name);
		phone = (EditText) findViewById(R.id.tourism_passager_phone);
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// String.valueOf turns a missing "type" into the text "null", which takes the create
			// path like any value other than "edit".
			type = String.valueOf(extras.get("type"));
			id = extras.getString("id");
		}
		initData();
	}

	private void initData() {
		Thread data = new Thread(new Runnable() {

			@Override
			public void run() {

				// 编辑模式下加载已有乘客信息
				if (type.equals("edit")) {
					Map<String, String> param = new HashMap<String, String>();
					param.put("id", id);
					JSONArray array = HttpRequestUtils
							.httpPostForJSONArrayResult(
									getResources().getString(
											R.string.baseurlWithoutApp)
											+ "/app/passenger/getPassengerInfoByCondition",
									JSONObject.fromObject(param), false);
					Message msg = new Message();
					// Only the first element of the returned array is shown.
					msg.obj = array.get(0);
					msg.what = get_info_ok;
					handler.sendMessage(msg);
				}
			}
		});
		data.start();
	}

	public void submitPassage(View view) {
		final String name_value = name.getText().toString();
		final String card_value = card.getText().toString();
		final String phone_value = phone.getText().toString();

		Thread submitThread = new Thread(new Runnable() {

			@Override
			public void run() {

				Map<String, String> param = new HashMap<String, String>();
				param.put("name", name_value);
				param.put("phone", phone_value);
				param.put("idCard", card_value);
				JSONObject json = null;

				// Editing sends the passenger id to the edit URL. Creating sends the logged-in
				// userId (default "") to the save URL instead.
				if (type.equals("edit")) {
					param.put("id", id);
					json = HttpRequestUtils.httpPostForJSONObjectResult(
							TourismActivity.url_passages_edit,
							JSONObject.fromObject(param), false);
				} else {
					param.put("userId", loginData.getString("userId", ""));
					json = HttpRequestUtils.httpPostForJSONObjectResult(
							TourismActivity.url_passages_save,
							JSONObject.fromObject(param), false);
				}
				Message msg = new Message();
				msg.obj = json;
				msg.what = submit_ok;
				handler.sendMessage(msg);
			}
		});
		// The thread is built first but started only when validation returns an empty message;
		// otherwise the message is shown as a toast.
		String checkInfo = check(name_value, card_value, phone_value);
		if (checkInfo.equals("")) {
			submitThread.start();
		} else {
			Toast.makeText(getBaseContext(), checkInfo,
					4).show();
		}
	}

	/**
	 * Returns the message for the first rule that fails, in this order: name empty, ID card empty,
	 * ID card format, phone empty, phone format. It returns "" when all pass; for example, name
	 * "A" with an empty card gives the ID-card-required message.
	 */
	private String check(String name_value, String card_value,
			String phone_value) {
		String result = "";
		if (name_value == null || name_value.equals("")) {
			result = "姓名不能为空";
		} else if (card_value == null || card_value.equals("")) {
			result = "身份证号不能为空";
		} else if (!ValidatorUtil.isValidatedAllIdcard(card_value)) {
			result = "身份证格式错误";
		} else if (phone_value == null || phone_value.equals("")) {
			result = "电话号码不能为空";
		} else if (!ValidatorUtil.isMobile(phone_value)) {
			result = "电话号码格式错误";
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen with no result set; every key returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return false;
	}

	class Myhandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case get_info_ok:
				JSONObject info = (JSONObject) msg.obj;
				card.setText(String.valueOf(info.get("idCard")));
				name.setText(String.valueOf(info.get("name")));
				phone.setText(String.valueOf(info.get("phone")));
				break;
			case submit_ok:
				JSONObject json = (JSONObject) msg.obj;
				Intent in = new Intent(TourismPassagersActivity.this,
						TourismBuyTicketActivity.class);
				in.putExtra("type", type);
				// Both outcomes carry the type. Success sets result code 0 with the reply as
				// "data", and failure sets code 500 without it.
				if (json.getBoolean("isSuccess")) {

					Toast.makeText(getBaseContext(), "操作成功",
							4).show();
					in.putExtra("data", json);
					setResult(0, in);
				} else {
					Toast.makeText(getBaseContext(), "操作失败",
							4).show();
					setResult(500, in);
				}
				TourismPassagersActivity.this.finish();
				break;
			}

		}
	}

}

/*
 * Builds the account screen: it shows the stored phone number, fills two menu lists from paired
 * label and icon resource arrays, and opens other screens when rows are tapped. An empty phone
 * field stands for the logged-out state. The button either opens login or, when logged in, posts a
 * logout request on a worker thread. That thread hands its result to MyHandler, which updates the
 * views on the main thread. The back key must be pressed twice within two seconds to finish the
 * activity.
 */
package com.talroto.donkeybus;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talroto.donkeybus.activity.login.LoginActivity;
import com.talroto.donkeybus.activity.myorder.MyOrderListActivity;
import com.talroto.donkeybus.adapter.MyInfoListAdapter;
import com.talroto.donkeybus.myinfo.HelperActivity;
import com.talroto.donkeybus.myinfo.MoreActivity;
import com.talroto.donkeybus.myinfo.MyCouponActivity;
import com.talroto.donkeybus.myinfo.MyCustomerActivity;
import com.talroto.donkeybus.myinfo.MySuggestionActivity;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.utils.LoginUtil;
import com.talroto.donkeybus.utils.UpdateManager;
import com.talroto.donkeybus.widget.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.sf.json.JSONObject;

public class MyInfoActivity extends Activity {
	/**
	 * Starts at 0, so the first back press is always more than 2000 ms after it and only shows the
	 * hint.
	 */
	private long mExitTime;// 退出程序用到的时间

	private TextView userPhone;
	private ListView firstListView;
	private ListView secondListView;
	private Button loginOrOutBtn;
	private CustomProgressDialog loading;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myinfo);
		// Created on the main thread, so messages sent from the logout thread are handled on the
		// UI thread.
		handler = new MyHandler();

		userPhone = (TextView) findViewById(R.id.user_phone);
		loginOrOutBtn = (Button) findViewById(R.id.login_out_btn);
		firstListView = (ListView) findViewById(R.id.myinfo_list_first);
		secondListView = (ListView) findViewById(R.id.myinfo_list_second);
		initView();
		loading = new CustomProgressDialog(MyInfoActivity.this, "检测中，请稍后...", R.anim.frame);
		bindEventListener();
	}

	/**
	 * 加载列表数据
	 */
	@SuppressWarnings({"rawtypes"})
	private void initView() {
		// Each icon id is read by index; an entry that is not a resource yields 0.
		TypedArray array = getResources().obtainTypedArray(R.array.myinfolistfirst_drawable);
		Integer[] drawables_first = new Integer[array.length()];
		int length = array.length();
		for (int i = 0; i < length; i++) {
			drawables_first[i] = array.getResourceId(i, 0);
		}
		// Recycling the TypedArray after its ids are copied returns it to the framework.
		array.recycle();
		List<Map<String, Object>> list = getData(getResources().getStringArray(R.array.myinfolistfirst), drawables_first);
		firstListView.setAdapter(new MyInfoListAdapter(this, list));

		TypedArray arrayS = getResources().obtainTypedArray(R.array.myinfolistsecond_drawable);
		Integer[] drawables_second = new Integer[arrayS.length()];
		for (int i = 0; i < arrayS.length(); i++) {
			drawables_second[i] = arrayS.getResourceId(i, 0);
		}
		arrayS.recycle();
		List<Map<String, Object>> list2 = getData(getResources().getStringArray(R.array.myinfolistsecond), drawables_second);
		secondListView.setAdapter(new MyInfoListAdapter(this, list2));
	}

	/**
	 * 处理数据：图标不足时返回空列表
	 */
	@SuppressWarnings({"rawtypes", "unchecked", "unused"})
	private List<Map<String, Object>> getData(String content[], Integer[] drawable) {
		int count = content.length;
		List list = new ArrayList();
		// Rows pair labels and icons by index. Example: 3 labels and 4 icons give 3 rows and the
		// spare icon is ignored; 4 labels and 3 icons give an empty list, so the ListView shows
		// nothing.
		if (content.length <= drawable.length) {
			for (int i = 0; i < count; i++) {
				Map map = new HashMap();
				map.put("image", drawable[i]);
				map.put("content", content[i]);
				list.add(map);
			}
		}

		return list;
	}

	/**
	 * 绑定监听器
	 */
	private void bindEventListener() {
		// 登录退出按钮监听
		loginOrOutBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// An empty phone field means nobody is logged in, so the tap goes to the login
				// screen instead of logging out.
				if (userPhone.getText().length() == 0) {
					Intent userLogin = new Intent(MyInfoActivity.this, LoginActivity.class);
					userLogin.putExtra("flag", "login");
					startActivity(userLogin);
				} else {
					// The HTTP call runs off the main thread, and views are updated only through
					// the handler.
					Thread backLoginThread = new Thread(new Runnable() {
						@Override
						public void run() {
							SharedPreferences sp = getSharedPreferences("login", Activity.MODE_PRIVATE);
							// 请求退出登录
							Map<String, String> params = new HashMap<String, String>();
							// A missing stored user id is sent as an empty string.
							params.put("userid", sp.getString("userId", ""));
							JSONObject jsonData = HttpRequestUtils.httpPost(getResources().getString(R.string.baseurlWithoutApp) + "/app/RegisterUser/applogout",
									JSONObject.fromObject(params));
							// If the response is null, no message is sent and the screen stays as
							// it was.
							if (jsonData != null) {
								Message msg = new Message();
								msg.obj = jsonData.getString("msg");
								// Only a code string of "true", in any letter case, counts as
								// success; any other value takes the what=1 failure path.
								if (Boolean.parseBoolean(jsonData.getString("code"))) {
									SharedPreferences clearLoginData = getSharedPreferences("login", Activity.MODE_PRIVATE);
									// Every key in the "login" preferences is removed, so a later
									// onResume finds no stored phone.
									clearLoginData.edit().clear().commit();
									msg.what = 0;
								} else {
									msg.what = 1;
								}
								handler.sendMessage(msg);
							}
						}
					});
					backLoginThread.start();
				}
			}
		});

		// 我的订单，我的客服，优惠券
		firstListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps are ignored while no login data exists; positions follow the order of the
				// myinfolistfirst array.
				if(LoginUtil.getLoginData(MyInfoActivity.this) != null){  //判断是否已经登录
					switch (position) {
						case 0:
							Intent order = new Intent(MyInfoActivity.this, MyOrderListActivity.class);
							startActivity(order);
							break;
						case 1:
							Intent customer = new Intent(MyInfoActivity.this, MyCustomerActivity.class);
							startActivity(customer);
							break;
						case 2:
							Intent coupon = new Intent(MyInfoActivity.this, MyCouponActivity.class);
							startActivity(coupon);
							break;
						default:
							break;
					}
				}
			}
		});

		// 我的意见，更多，版本更新，帮助;
		secondListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the first row requires login; the other rows open for anyone.
				switch (position) {				
					case 0:
						if(LoginUtil.getLoginData(MyInfoActivity.this) != null){ //判断是否已经登录
							Intent suggestion = new Intent(MyInfoActivity.this, MySuggestionActivity.class);
							startActivity(suggestion);
						}
						break;
					case 1:
						Intent more = new Intent(MyInfoActivity.this, MoreActivity.class);
						startActivity(more);
						break;
					case 2:
						Toast.makeText(MyInfoActivity.this, "正在检测，请稍后", 40).show();
						final UpdateManager mng = new UpdateManager(MyInfoActivity.this);
						Timer timer = new Timer();
						// The check starts 6000 ms later on the timer thread. That thread has no
						// Looper, so prepare() gives it one; quit() lets loop() return at once and
						// the timer is cancelled, so the thread ends after the check.
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								Looper.prepare();
								mng.checkUpdate();
								Looper.myLooper().quit();
								Looper.loop();
								timer.cancel();
							}
						}, 6000);
						break;
					case 3:
						Intent help = new Intent(MyInfoActivity.this, HelperActivity.class);
						startActivity(help);
						break;
					default:
						break;
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Preferences are read only while the field is empty, so a shown phone number is kept
		// across resumes until logout clears it.
		if (userPhone.getText().length() == 0) {
			SharedPreferences sp = getSharedPreferences("login", Activity.MODE_PRIVATE);
			userPhone.setText(sp.getString("userPhone", ""));
			if (userPhone.getText().length() != 0) {
				loginOrOutBtn.setText("退出");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键需在两秒内按两次才退出
			// Example: first press at t shows the hint and stores t; a second press at t+1500
			// finishes the activity, while one at t+2500 shows the hint again and stores the new
			// time.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
				// Returning true consumes the key, so the default back handling does not close the
				// screen.
				return true;
			} else
				finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Codes 0 and 1 come from the logout thread with the server message in obj; code 2
			// hides the loading dialog.
			switch (msg.what) {
				case 0:// 退出登录成功
					// Emptying the field puts the click listener back into login mode.
					userPhone.setText("");
					Toast.makeText(MyInfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					loginOrOutBtn.setText("登录");
					break;
				case 1:// 退出登录失败
					Toast.makeText(MyInfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case 2:
					loading.hide();
					break;
				default:
					break;
			}
		}
	}
}

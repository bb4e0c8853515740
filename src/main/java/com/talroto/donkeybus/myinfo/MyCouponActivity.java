/*
 * Lists the logged-in user's coupons and, when the caller asks for a result, lets the user pick
 * one for an order. initData reads the user id and phone from login data, chooses the order type
 * to compare against, and starts a background POST only when login data exists. The worker thread
 * turns each JSON coupon into a string map and passes the list through MyHandler. MyHandler
 * appends the list to the shared data on the UI thread and refreshes the adapter.
 */
package com.talroto.donkeybus.myinfo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.talroto.donkeybus.R;
import com.talroto.donkeybus.adapter.CouponListViewAdapter;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.utils.LoginUtil;
import com.talroto.donkeybus.widget.ActionBarUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 我的优惠券页面
 */
public class MyCouponActivity extends Activity {

	private ListView couponListView;// 优惠券ListView
	/**
	 * Backing list shared with the adapter; changed only on the UI thread, by initData clearing it
	 * and MyHandler filling it.
	 */
	private List<Map<String, String>> data;
	private CouponListViewAdapter listViewAdapter;
	/**
	 * "-1" unless the caller asked for a returned coupon, then taken from the orderType extra;
	 * copied into every row for the click check.
	 */
	private String orderType;// 订单类型
	private Handler handler;// 消息处理器
	private String userId;
	private String userPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置ActiviActionBar
		ActionBarUtil.setSubPageActionBarLayout(getResources().getString(
				R.string.myinfo_coupon), this.getActionBar(), this);
		setContentView(R.layout.myinfo_coupons);
		couponListView = (ListView) findViewById(R.id.myinfo_couponlist);
		data = new ArrayList<Map<String, String>>();
		listViewAdapter = new CouponListViewAdapter(this, data);
		couponListView.setAdapter(listViewAdapter);

		// Must exist before initData starts the thread, because the thread posts its results to
		// it.
		handler = new MyHandler();
		initData();
	}

	/**
	 * 加载网络数据
	 */
	private void initData() {
		//请空集合
		data.clear();
		//获取用户数据
		SharedPreferences sp = LoginUtil.getLoginData(this);
		// Without login data, the user fields stay null and the fetch is never started, so the
		// list stays empty and no toast appears.
		if(sp!=null){
			userId = sp.getString("userId", "");
			userPhone = sp.getString("userPhone", "");
		}
		orderType="-1";
		//判断是否需要返回优惠值
		if(getIntent().getBooleanExtra("isNeedReturn", false)){
			orderType=getIntent().getStringExtra("orderType");
			couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0,View arg1, int position, long arg3) {
							//判断优惠券类型与订单类型是否一致
							if (data.get(position).get("orderType").
									equals(data.get(position).get("type"))) {
								// A matching coupon is returned with its cost as discount and its
								// id under RESULT_OK, then the page closes; for example, orderType
								// "1" with type "1" matches.
								Intent intent=new Intent();
								//设置优惠金额
								intent.putExtra("discount",data.get(position).get("cost"));
								intent.putExtra("id",data.get(position).get("id"));
								setResult(Activity.RESULT_OK, intent);
								finish();
							} else {
								// Mismatched types keep the page open so another coupon can be
								// chosen.
								Toast.makeText(MyCouponActivity.this,
										"该优惠券不能用于当前班次",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
		}
		//在子线程中获取优惠券数据
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				//利用post请求来获取优惠券的data集合
				Map<String, String> param = new HashMap<String, String>();
				param.put("userId", userId);
				// This is a blocking network call, which is why it runs on the worker thread; the
				// user id is sent as a JSON body.
				JSONArray jsonArray = HttpRequestUtils.httpPostForJSONArrayResult(
						getResources().getString(R.string.baseurlWithoutApp)
						+"/appcouponcontroller/getCouponsByCondition",
						JSONObject.fromObject(param), false);
				//判断是否获取成功
				if (jsonArray != null && jsonArray.size() != 0) {
					//截取电话尾号
					String userPhoneEnd = userPhone.substring(userPhone.length() - 4);
					//获取集合
					List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
					for (Iterator<Object> it = jsonArray.iterator();
							it.hasNext();) {
						JSONObject couponJson = JSONObject
								.fromObject(it.next());
						// Every value is stored as its string form, so a numeric cost of 5 becomes
						// "5".
						Map<String, String> paramTmp = new HashMap<String, String>();
						for (Object key : couponJson.keySet()) {
							paramTmp.put(key + "", couponJson.get(key) + "");
						}
						// Each row carries the last four digits of the user's phone and the
						// current order type next to the coupon fields.
						paramTmp.put("phoneNumber",userPhoneEnd);
						paramTmp.put("orderType",orderType);
						rows.add(paramTmp);
					}
					// 0 hands the rows to the handler, which adds them and redraws the list. 1 covers
					// both a null result and an empty array, and shows the no-coupons toast.
					handler.obtainMessage(0, rows).sendToTarget();
				} else {
					handler.sendEmptyMessage(1);
				}
			}
		});
		// 启动线程
		if(sp!=null){
			// The thread is only started when login data was found above.
			thread.start();
		}
	}

	/**
	 * Created in onCreate, so it runs on the main thread and is the only code that touches data
	 * and the adapter after a fetch.
	 */
	private class MyHandler extends Handler {
		public MyHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Appends rather than replaces, relying on initData having cleared the list before
				// the fetch.
				data.addAll((List<Map<String, String>>) msg.obj);
				listViewAdapter.notifyDataSetChanged();
				break;

			case 1:
				Toast.makeText(MyCouponActivity.this, "目前还没有优惠券哦!",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
}

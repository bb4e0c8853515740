/*
 * Shows two route lists in a two-tab pager: routes the logged-in user created, and routes from all
 * users, loaded ten at a time. Each list can be refreshed by pulling down, and the second list
 * also loads more rows. Each load runs an HTTP POST on a new thread, turns the JSON array into
 * string maps and posts them to MyHandler, which fills the lists on the main thread and notifies
 * the adapters. Signing up for a route in the second list also goes through the handler (message
 * 4, answered by 5). Returning from NewRouteActivity with RESULT_OK clears both lists, resets
 * paging and reloads.
 */
package com.talroto.donkeybus.myinfo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talroto.donkeybus.R;
import com.talroto.donkeybus.adapter.MyCustomterListAdapter;
import com.talroto.donkeybus.adapter.MyFragmentPagerAdapter;
import com.talroto.donkeybus.constents.CommonConstents;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.utils.LoginUtil;
import com.talroto.donkeybus.utils.SwipeRefreshUtil;
import com.talroto.donkeybus.widget.ActionBarUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/*
 * 我的定制界面
 */
public class MyCustomerActivity extends FragmentActivity {

	private ViewPager mPager;// 页卡内容
	/**
	 * Holds the two page views. Both are inflated from the same layout, so each list and refresh
	 * widget is looked up inside its own view.
	 */
	private ArrayList<View> fragmentsList;// Tab页面列表
	private ImageView ivBottomLine;// 动画图片
	private TextView tvTab1, tvTab2;
	private ListView listView, listView2;
	/**
	 * Page shown before the latest swipe (0 or 1). onPageSelected compares it with the new page to
	 * choose the direction of the underline slide.
	 */
	private int currIndex = 0;// 当前页卡编号
	private int bottomLineWidth;// 底部图片宽度
	private int offset = 0;// 移动条图片的偏移量
	/**
	 * Half the screen width, the x distance the underline slides between the two tabs (360 on a
	 * 720 px screen).
	 */
	private int position_one;// 下划线移动的最终位置
	private Button newRouteBtn;
	//SwipeRefreshLayout下拉刷新进度条
	private SwipeRefreshUtil swipeRefresh;
	private SwipeRefreshUtil swipeRefresh2;

	private List<Map<String, String>> resultFirst;// 自己建的路线
	private MyCustomterListAdapter adapterFirst;
	private List<Map<String, String>> resultSecond;// 别人建的路线
	private MyCustomterListAdapter adapterSecond;

	private Handler handler;

	/**
	 * Advances by 10 on each load-more and is reset to 0 by a full reload. limitEnd is never
	 * changed by the shown code, so requests send start 0, 10, 20... with end 10.
	 */
	private int limitStart = 0;// 用于请求所有用户建的路线时进行分页，一次只返回10条
	private int limitEnd = 10;// 用于请求所有用户建的路线时进行分页，一次只返回10条
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 顶部actionbar
		ActionBarUtil.setSubPageActionBarLayout(getResources().getString(
				R.string.myinfo_custom), getActionBar(), this);
		setContentView(R.layout.myinfo_customter_main);
		// Created on the main thread, so its messages are handled there. It must exist before the
		// adapters, which are given it.
		handler = new MyHandler();

		resultFirst = new ArrayList<Map<String, String>>();
		adapterFirst = new MyCustomterListAdapter(this, resultFirst, handler);
		resultSecond = new ArrayList<Map<String, String>>();
		adapterSecond = new MyCustomterListAdapter(this, resultSecond, handler);
		// Must run after the adapters are built, because it attaches them to the lists. It must
		// also run before bindEventListener, which uses the views it finds.
		InitViewPager();
		InitWidth();
		// 初始化数据
		SharedPreferences sp = LoginUtil.getLoginData(this);
		// Loads run only when login data exists. A missing userId is sent as an empty string.
		if(sp!=null){
			resultFirst.clear();
			resultSecond.clear();
			limitStart = 0;
			limitEnd = 10;
			this.userId = sp.getString("userId", "");
			initUserselfRouteData();
			initAllUserRouteData();
		}
		
		bindEventListener();
	}

	/*
	 * 初始化投票箱的数据
	 * 
	 * 网络加载数据
	 */
	private void initUserselfRouteData() {
		// The request runs off the UI thread and collects the rows. Message 0 then puts them in
		// resultFirst in place of the rows there, so overlapping loads show each row once, and
		// refreshes the list. A null result sends message 1 instead, but an empty
		// array still sends 0 and shows no toast.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("userId", userId);
				// Runs on the worker thread. Each array element becomes a map of
				// String.valueOf(value), so nested objects and numbers are stored as their text.
				JSONArray net_result = HttpRequestUtils.httpPostForJSONArrayResult(
						getResources().getString(R.string.baseurlWithoutApp) + "/appUserRoute/getUserRouteByUserID", JSONObject.fromObject(param),
						false);
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				if (net_result != null) {
					Iterator<Object> it = net_result.iterator();
					while (it.hasNext()) {
						JSONObject obj = JSONObject.fromObject(it.next());
						Map<String, String> param_tmp = new HashMap<String, String>();
						for (Object key : obj.keySet()) {
							param_tmp.put(String.valueOf(key),
									String.valueOf(obj.get(key)));
						}
						rows.add(param_tmp);
					}
					//获取数据完毕
					handler.obtainMessage(0, rows).sendToTarget();
				}else{
					handler.sendEmptyMessage(1);
				}
			}
		});
		t.start();
	}

	/*
	 * 初始化别人定制的数据
	 * 
	 * 网络加载数据
	 */
	private void initAllUserRouteData() {
		// 请求的起始行随回复带回（arg1）：起始行为0的回复替换整个列表，重叠的加载不会让行重复
		final int start = limitStart;
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("userId", userId);
				param.put("start", start);
				param.put("end", limitEnd);
				// limitEnd is read when the thread runs, while start was fixed when the call was
				// made.
				JSONArray net_result = HttpRequestUtils.httpPostForJSONArrayResult(
						getResources().getString(R.string.baseurlWithoutApp) + "/appUserRoute/getUserRoute", JSONObject.fromObject(param),
						false);
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				// A null result sends no message, so the list keeps its rows and shows no toast.
				if (net_result != null) {
						Iterator<Object> it = net_result.iterator();
						while (it.hasNext()) {
							JSONObject obj = JSONObject.fromObject(it.next());
							Map<String, String> param_tmp = new HashMap<String, String>();
							for (Object key : obj.keySet()) {
								param_tmp.put(String.valueOf(key),
										String.valueOf(obj.get(key)));
							}
							rows.add(param_tmp);
						}
						//说明已经拉到最后了。数据不能再刷新了
						if (net_result.size() < 10) {
							handler.obtainMessage(3, start, 0, rows).sendToTarget();
						}else {
							handler.obtainMessage(2, start, 0, rows).sendToTarget();
						}
				}
			}
		});
		try {
			//休眠500毫秒后再启动线程
			Thread.sleep(500);
			t.start();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 初始化底部游标
	 */
	private void InitWidth() {
		ivBottomLine = (ImageView) findViewById(R.id.myinfo_customter_bottomline);
		bottomLineWidth = ivBottomLine.getLayoutParams().width;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		offset = (int) (((screenW / 2.0) - bottomLineWidth) / 2.0);// 计算偏移量
		position_one = (int) (screenW / 2.0);
	}

	/*
	 * 初始化ViewPager
	 */
	private void InitViewPager() {
		// 初始化导航栏
		tvTab1 = (TextView) findViewById(R.id.myinfo_customter_tab1);
		tvTab2 = (TextView) findViewById(R.id.myinfo_customter_tab2);
		tvTab1.setOnClickListener(new MyOnClickListener(0));
		tvTab2.setOnClickListener(new MyOnClickListener(1));

		newRouteBtn = (Button) findViewById(R.id.myinfo_customter_newrout_btn);

		// 初始化viewpager
		LayoutInflater inflater = getLayoutInflater();
		mPager = (ViewPager) findViewById(R.id.myinfo_customter_viewpager);
		fragmentsList = new ArrayList<View>();
		View view1 = inflater.inflate(R.layout.searchbusinfo, null);
		View view2 = inflater.inflate(R.layout.searchbusinfo, null);

		fragmentsList.add(view1);
		fragmentsList.add(view2);

		// The adapters are attached here, so the handler's list updates show through
		// notifyDataSetChanged.
		listView = (ListView) view1.findViewById(R.id.swiperefresh_list);
		swipeRefresh = (SwipeRefreshUtil) view1
				.findViewById(R.id.swipe_layout);

		listView.setAdapter(adapterFirst);

		listView2 = (ListView) view2.findViewById(R.id.swiperefresh_list);
		swipeRefresh2 = (SwipeRefreshUtil) view2
				.findViewById(R.id.swipe_layout);

		listView2.setAdapter(adapterSecond);

		mPager.setAdapter(new MyFragmentPagerAdapter(fragmentsList));
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/*
	 * 处理新建定制返回
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == CommonConstents.REQUESTCODE_NEWROUTE && resultCode == RESULT_OK) {
			// Both lists are emptied and redrawn before the reloads start, so old rows vanish
			// while the requests run.
			resultFirst.clear();
			resultSecond.clear();
			adapterFirst.notifyDataSetChanged();
			adapterSecond.notifyDataSetChanged();
			limitStart = 0;
			limitEnd = 10;
			initUserselfRouteData();
			initAllUserRouteData();
			Toast.makeText(this, "发起定制成功！", Toast.LENGTH_SHORT).show();
		}
		
	}

	/*
	 * 绑定事件监听
	 */
	private void bindEventListener() {
		newRouteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyCustomerActivity.this,
						NewRouteActivity.class);
				startActivityForResult(intent, CommonConstents.REQUESTCODE_NEWROUTE);
			}
		});

		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// After a 1 s delay, the rows are cleared and a reload starts. The spinner is
				// stopped right after the request starts, not when its data arrives.
				swipeRefresh.postDelayed(new Runnable() {
					@Override
					public void run() {
						resultFirst.clear();
						adapterFirst.notifyDataSetChanged();
						initUserselfRouteData();
						swipeRefresh.setRefreshing(false);
					}
				}, 1000);
			}
		});

		swipeRefresh2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				swipeRefresh2.postDelayed(new Runnable() {
					@Override
					public void run() {
						resultSecond.clear();
						adapterSecond.notifyDataSetChanged();
						// Load-more is turned back on here because a short page (message 3) turned
						// it off.
						swipeRefresh2.setCanLoad(true);
						limitStart = 0;
						limitEnd = 10;
						initAllUserRouteData();
						swipeRefresh2.setRefreshing(false);
					}
				}, 1000);
			}
		});

		swipeRefresh2.setOnLoadListener(new SwipeRefreshUtil.OnLoadListener() {
			@Override
			public void onLoad() {
				swipeRefresh2.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The reply carries this non-zero start as arg1, so the handler appends it
						// instead of replacing the list.
						limitStart += 10;
						initAllUserRouteData();
						swipeRefresh2.setLoading(false);
					}
				}, 1000);
			}
		});
	}

	/*
	 * 头部导航栏点击事件，切换viewpager不同界面
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			this.index = i;
		}

		@Override
		public void onClick(View v) {
			// Changing the page here fires MyOnPageChangeListener, which moves the underline and
			// recolours the tabs.
			mPager.setCurrentItem(index);
		}
	};

	/*
	 * 定义滑动效果
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int arg0) {
			Animation animation = null;
			switch (arg0) {
			case 0:
				// The underline slides and the tab colours swap only when the page really changes
				// sides.
				if (currIndex == 1) {// 从右往左滑，底部条从右往左移回来
					animation = new TranslateAnimation(position_one, 0, 0, 0);
					tvTab1.setTextColor(getResources().getColor(
							R.color.lightblue));
					tvTab2.setTextColor(getResources().getColor(
							android.R.color.black));
				}
				break;
			case 1:
				if (currIndex == 0) {// 从左往右滑，底部条从左往右移回来
					animation = new TranslateAnimation(0, position_one, 0,
							0);
					tvTab2.setTextColor(getResources().getColor(
							R.color.lightblue));
					tvTab1.setTextColor(getResources().getColor(
							android.R.color.black));
				}
				break;
			}
			currIndex = arg0;
			// A view animation does not move the view itself, so fill-after keeps the underline
			// drawn where the slide ends.
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			ivBottomLine.startAnimation(animation);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
	}

	/*
	 * 数据相关handler
	 * 
	 * message.what 说明 0 我的定制加载结束 1 我的定制无数据 2 他人的定制加载结束
	 */
	private class MyHandler extends Handler {

		public MyHandler() {
		}

		@Override
		public void handleMessage(final Message msg) {
			// Message 0 replaces the first list. Message 1 shows a toast. Messages 2 and 3 fill
			// the second list: they clear it first when arg1 (the request's start row) is 0, else
			// they append, and 3 also stops load-more. Message 4 starts a sign-up request, and 5
			// shows its result.
			switch (msg.what) {
			case 0:
				resultFirst.clear();
				resultFirst.addAll((List<Map<String, String>>) msg.obj);
				adapterFirst.notifyDataSetChanged();
				break;
			case 1:
				Toast.makeText(MyCustomerActivity.this, "目前没有定制路线，快去发起吧！",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				if (msg.arg1 == 0) {
					resultSecond.clear();
				}
				resultSecond.addAll((List<Map<String, String>>) msg.obj);
				adapterSecond.notifyDataSetChanged();
				break;
			case 3:
				if (msg.arg1 == 0) {
					resultSecond.clear();
				}
				resultSecond.addAll((List<Map<String, String>>) msg.obj);
				adapterSecond.notifyDataSetChanged();
				swipeRefresh2.setCanLoad(false);
				break;
			case 4:
				//报名投票
				final String userRouteId = msg.getData().getString("userRouteId");
				final int position = msg.getData().getInt("position");
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						Map<String, Object> param = new HashMap<String, Object>();
						param.put("userId", userId);
						param.put("userRouteId", userRouteId);
						JSONObject result = HttpRequestUtils.httpPost(
								getResources().getString(R.string.baseurlWithoutApp) + "/appUserRoute/signUp",
								JSONObject.fromObject(param));
						Message msg = new Message();
						Bundle data = new Bundle();
						// This network-error text is kept unless the reply is non-null and its
						// success field parses as true.
						String tips = "网络异常，请稍后再试";
						boolean isNeedRefresh = false;
						if (result!=null&&Boolean.parseBoolean(String.valueOf(result.get("success")))) {
							tips = result.getString("msg");
							// On success the row at position gets the server's count and
							// hasCustomized "1". Message 5 then redraws the list.
							resultSecond.get(position).put("count", result.getString("count"));
							resultSecond.get(position).put("hasCustomized", "1");
							isNeedRefresh = true;
						}
						data.putString("tips", tips);
						data.putBoolean("isNeedRefresh", isNeedRefresh);
						msg.setData(data);
						msg.what = 5;
						handler.sendMessage(msg);
					}
				});
				t.start();
				break;
			case 5:
				boolean isNeedRefresh = msg.getData().getBoolean("isNeedRefresh");
				if (isNeedRefresh) {
					adapterSecond.notifyDataSetChanged();
				}
				Toast.makeText(MyCustomerActivity.this,
						msg.getData().getString("tips"),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

}

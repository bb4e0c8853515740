package com.talroto.donkeybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.talroto.donkeybus.activity.tourism.TourismActivity;
import com.talroto.donkeybus.activity.chartered.CharteredActivity;
import com.talroto.donkeybus.activity.login.LoginActivity;
import com.talroto.donkeybus.activity.myorder.CharteredOrderDetialActivity;
import com.talroto.donkeybus.activity.myorder.MyOrderListActivity;
import com.talroto.donkeybus.activity.myorder.ShuttleOrderDetialActivity;
import com.talroto.donkeybus.activity.myorder.TogetherOrderDetialActivity;
import com.talroto.donkeybus.activity.myorder.TourismOrderDetialActivity;
import com.talroto.donkeybus.activity.pay.PaymentActivity;
import com.talroto.donkeybus.searchbus.RouteDetailActivity;
import com.talroto.donkeybus.utils.HttpRequestUtils;

import net.sf.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
	private static final String CARPOOL = "{orderType:'4',routeId:'3',goNum:'1',selectdate:'" + LocalDate.now().plusDays(2) + "'}";

	/** A fresh unpaid order, made as PaymentActivity makes one: posted to /apppayment/alipay without an order number. */
	private static void unpaid(String userId, String param) {
		JSONObject form = JSONObject.fromObject("{payType:'alipay',payid:'alipay',orderNumber:'',clientType:'app'}");
		form.put("userId", userId);
		form.put("param", param);
		HttpRequestUtils.httpPostForStringResult("http://127.0.0.1:18090/apppayment/alipay?payid=alipay", form, false);
	}

	/** From the app's start: 我的 → 我的订单, once the four first pages have loaded. */
	private static MyOrderListActivity orders() {
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		index.findViewById(R.id.myInfo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MyInfoActivity me = (MyInfoActivity) index.getLocalActivityManager().getCurrentActivity();
		ListView first = (ListView) me.findViewById(R.id.myinfo_list_first);
		first.performItemClick(first.getChildAt(0), 0, 0);
		MyOrderListActivity list = Jobs.follow(me, MyOrderListActivity.class);
		Jobs.waitFor(() -> ((ViewPager) list.findViewById(R.id.myorders_main_viewpager)).getAdapter() != null);
		return list;
	}

	/** Taps tab i (上下班, 拼车, 周边游, 包车) and returns the page it scrolls to. */
	private static View page(MyOrderListActivity list, int tab) {
		Jobs.tap(list, new int[] { R.id.myorders_main_shuttle, R.id.myorders_main_together, R.id.myorders_main_tourism, R.id.myorders_main_chartered }[tab]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ViewPager pager = (ViewPager) list.findViewById(R.id.myorders_main_viewpager);
		pager.computeScroll();
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}

	/** Scrolls the row of that order into view, taps it and opens the detail screen it starts. */
	private static <T extends Activity> T open(MyOrderListActivity list, int tab, String orderId, Class<T> type) {
		ListView rows = (ListView) page(list, tab);
		for (int i = 0; i < rows.getCount(); i++) {
			Object row = rows.getItemAtPosition(i);
			if (row instanceof Map && orderId.equals(((Map<?, ?>) row).get("myorders_listitem_orderId"))) {
				rows.setSelection(i);
				shadowOf(Looper.getMainLooper()).idle();
				rows.performItemClick(rows.getChildAt(i - rows.getFirstVisiblePosition()), i, i);
				T detail = Jobs.follow(list, type);
				Jobs.waitFor(() -> ((TextView) detail.findViewById(R.id.myorder_shuttle_orderid + 0) != null));
				return detail;
			}
		}
		throw new AssertionError("no order " + orderId);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void touch(View v, int action, float y, long time) {
		MotionEvent e = MotionEvent.obtain(0, time, action, 160, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void listsShowTenOrdersLoadMoreWhenPulledUpAndShowTheEmptyView() {
		Jobs.backend();
		for (int i = 0; i < 11; i++) {
			unpaid("2", CARPOOL);
		}
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Jobs.type(login, R.id.login_account, "13900000002");
		Jobs.type(login, R.id.login_password, "654321");
		Jobs.tap(login, R.id.login_btn);
		Jobs.waitFor(login::isFinishing);
		MyOrderListActivity list = orders();

		assertEquals("暂无订单", ((TextView) page(list, 0)).getText().toString());
		ListView carpool = (ListView) page(list, 1);
		assertEquals(10 + 1, carpool.getCount());
		// pull the list up past its last row, hold, and let go
		long t = SystemClock.uptimeMillis();
		touch(carpool, MotionEvent.ACTION_DOWN, 360, t);
		for (int y = 359; y > -1800; y--) {
			touch(carpool, MotionEvent.ACTION_MOVE, y, ++t);
		}
		touch(carpool, MotionEvent.ACTION_MOVE, -1800, t += 500);
		touch(carpool, MotionEvent.ACTION_UP, -1800, t += 500);
		Jobs.waitFor(() -> carpool.getCount() > 10 + 1);
		assertTrue(carpool.getItemAtPosition(10) instanceof Map);

		// a tap below the last order (on the list's footer) opens nothing
		View footer = carpool.getChildAt(carpool.getChildCount() - 1);
		touch(carpool, MotionEvent.ACTION_DOWN, footer.getTop() + 5, t = SystemClock.uptimeMillis());
		touch(carpool, MotionEvent.ACTION_UP, footer.getTop() + 5, t + 50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(null, shadowOf(list).getNextStartedActivity());
	}
}

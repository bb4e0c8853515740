/*
 * Robolectric tests of the 我的订单 screen and of the detail screens it opens, with four pages in a
 * ViewPager: 上下班, 拼车, 周边游 and 包车. unpaid posts new unpaid orders straight to the backend, as the
 * payment screen does. orders walks from the app's start to the order list and waits for its
 * pages. page taps a tab and finds the page actually shown, and open finds an order's row there,
 * taps it and waits for the detail's reply. The tests check paging and the empty view, each
 * detail's fields and buttons, cancelling, paying and buying again.
 */
package com.talroto.donkeybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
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
	/**
	 * A carpool order for route 3 with one seat; its date is reckoned from today, so it always
	 * falls two days after the day the test runs.
	 */
	private static final String CARPOOL = "{orderType:'4',routeId:'3',goNum:'1',selectdate:'" + LocalDate.now().plusDays(2) + "'}";

	/** A fresh unpaid order, made as PaymentActivity makes one: posted to /apppayment/alipay without an order number. */
	private static void unpaid(String userId, String param) {
		// The fixed fields of the form; userId and param are added for each call, so the same
		// helper makes orders for either user.
		JSONObject form = JSONObject.fromObject("{payType:'alipay',payid:'alipay',orderNumber:'',clientType:'app'}");
		form.put("userId", userId);
		form.put("param", param);
		HttpRequestUtils.httpPostForStringResult("http://127.0.0.1:18090/apppayment/alipay?payid=alipay", form, false);
	}

	/** From the app's start: 我的 → 我的订单, once the four first pages have loaded. */
	private static MyOrderListActivity orders() {
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		index.findViewById(R.id.myInfo).performClick();
		// The 我的 screen must be laid out before its first list's child 0 can be tapped.
		shadowOf(Looper.getMainLooper()).idle();
		MyInfoActivity me = (MyInfoActivity) index.getLocalActivityManager().getCurrentActivity();
		ListView first = (ListView) me.findViewById(R.id.myinfo_list_first);
		first.performItemClick(first.getChildAt(0), 0, 0);
		MyOrderListActivity list = Jobs.follow(me, MyOrderListActivity.class);
		// The pager gets its adapter only once the pages' data is in, so a non-null adapter marks
		// the end of loading.
		Jobs.waitFor(() -> ((ViewPager) list.findViewById(R.id.myorders_main_viewpager)).getAdapter() != null);
		return list;
	}

	/** Taps tab i (上下班, 拼车, 周边游, 包车) and returns the page it scrolls to. */
	private static View page(MyOrderListActivity list, int tab) {
		// Indexes 0 to 3 pick the tab; any other index throws.
		Jobs.tap(list, new int[] { R.id.myorders_main_shuttle, R.id.myorders_main_together, R.id.myorders_main_tourism, R.id.myorders_main_chartered }[tab]);
		// A second of looper time lets the pager's smooth scroll finish, and computeScroll applies
		// the scroller's last position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ViewPager pager = (ViewPager) list.findViewById(R.id.myorders_main_viewpager);
		pager.computeScroll();
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The page shown is the one whose left edge equals the pager's scroll: with pages w
			// wide, tab 2 is shown when scrollX is 2w. The page may be a list or, with no orders,
			// a TextView.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}

	/** Scrolls the row of that order (null: the newest) into view, taps it and opens the detail it starts once loaded. */
	private static <T extends Activity> T open(MyOrderListActivity list, int tab, String orderId, Class<T> type, int orderNo) {
		ListView rows = (ListView) page(list, tab);
		// The last item is the list's footer (ten orders show as a count of 11), so the loop stops
		// before it.
		for (int i = 0; i < rows.getCount() - 1; i++) {
			if (orderId == null || orderId.equals(((Map<?, ?>) rows.getItemAtPosition(i)).get("myorders_listitem_orderId"))) {
				// Selecting and idling makes the row a laid-out child; its child index is the
				// position less the first visible position.
				rows.setSelection(i);
				shadowOf(Looper.getMainLooper()).idle();
				rows.performItemClick(rows.getChildAt(i - rows.getFirstVisiblePosition()), i, i);
				T detail = Jobs.follow(list, type);
				// The detail shows its order number only once the reply has arrived.
				Jobs.waitFor(() -> text(detail, orderNo).length() > 0);
				return detail;
			}
		}
		throw new AssertionError("no order " + orderId);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void touch(View v, int action, float y, long time) {
		// Down time 0, x fixed at 160, and the given event time; the event goes back to the pool
		// after it is dispatched.
		MotionEvent e = MotionEvent.obtain(0, time, action, 160, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void listsShowTenOrdersLoadMoreWhenPulledUpAndShowTheEmptyView() throws InterruptedException {
		Jobs.backend();
		for (int i = 0; i < 21; i++) {
			// 21 orders for user 2, made before that user logs in: two full pages and one more.
			unpaid("2", CARPOOL);
		}
		Jobs.login("13900000002", "654321");
		MyOrderListActivity list = orders();

		// With no commute orders, the first page is the TextView that reads 暂无订单.
		assertEquals("暂无订单", ((TextView) page(list, 0)).getText().toString());
		ListView carpool = (ListView) page(list, 1);
		// One page of ten orders plus the footer.
		assertEquals(10 + 1, carpool.getCount());
		// pull the list up past its last row, hold, and let go
		Jobs.drag(carpool, 360, -1800);
		// a tap below the last order (on the list's footer) while the next page loads opens nothing and loads no other page
		View footer = carpool.getChildAt(carpool.getChildCount() - 1);
		long t = SystemClock.uptimeMillis();
		touch(carpool, MotionEvent.ACTION_DOWN, footer.getTop() + 5, t);
		touch(carpool, MotionEvent.ACTION_UP, footer.getTop() + 5, t + 50);
		Jobs.waitFor(() -> carpool.getCount() > 10 + 1);
		// Position 10 now holds an order map, not the footer.
		assertTrue(carpool.getItemAtPosition(10) instanceof Map);
		// After a further 1.5 seconds the list holds exactly 20 orders plus the footer: the tap on
		// the footer loaded no third page and opened no detail.
		Thread.sleep(1500);
		Jobs.waitFor(() -> true);
		assertEquals(20 + 1, carpool.getCount());
		assertEquals(null, shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void commuteDetailShowsTheOrderAndItsDatesAndRebuysTheRoute() {
		Jobs.login();
		// Order 8 is already on the backend: a refunded commute order paid in full with no
		// discount.
		ShuttleOrderDetialActivity d = open(orders(), 0, "8", ShuttleOrderDetialActivity.class, R.id.myorder_shuttle_orderid);
		assertEquals("济南西站 泉城广场 已退票 2016050114000008 支付宝支付 12 元 -0 元 12 元 1 张",
				String.join(" ", text(d, R.id.myorder_shuttle_startstation), text(d, R.id.myorder_shuttle_endstation), text(d, R.id.myorder_shuttle_orderstate),
						text(d, R.id.myorder_shuttle_orderid), text(d, R.id.myorder_shuttle_paytype), text(d, R.id.myorder_shuttle_totalprice),
						text(d, R.id.myorder_shuttle_discountprice), text(d, R.id.myorder_shuttle_shouldpayprice), text(d, R.id.myorder_shuttle_ticketsnum)));
		// The calendar page is given this order's id and orderType 1.
		assertTrue(shadowOf((WebView) d.findViewById(R.id.myorder_shuttle_calendar)).getLastLoadedUrl().endsWith("app/chooseDate_app_display.html?orderId=8&orderType=1"));
		// A refunded order hides the pay buttons and offers to buy the route again.
		assertEquals(View.GONE, d.findViewById(R.id.myorder_shuttle_linear_pay).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.myorder_shuttle_linear_rebuy).getVisibility());
		Jobs.tap(d, R.id.myorder_shuttle_btn_rebuy);
		RouteDetailActivity route = Jobs.follow(d, RouteDetailActivity.class);
		assertEquals("济南西站 泉城广场", text(route, R.id.routedetail_startLocation) + " " + text(route, R.id.routedetail_endLocation));
	}

	@Test
	public void cancelledCarpoolOrderShowsItsNewStateInItsOwnRowAndCannotBeCancelledTwice() {
		Jobs.login();
		// Eight new orders for the demo user, which then head the carpool list.
		for (int i = 0; i < 8; i++) {
			unpaid("1", CARPOOL);
		}
		MyOrderListActivity list = orders();
		ListView rows = (ListView) page(list, 1);
		// scrolled down, a double tap on the eighth row opens its detail twice
		rows.setSelection(7);
		shadowOf(Looper.getMainLooper()).idle();
		int first = rows.getFirstVisiblePosition();
		// first greater than 0 proves that the list really scrolled, so the child index 7 - first
		// differs from the position.
		assertTrue(first > 0);
		rows.performItemClick(rows.getChildAt(7 - first), 7, 7);
		rows.performItemClick(rows.getChildAt(7 - first), 7, 7);
		// The two taps started two detail screens, taken here in order; both must show the order
		// as unpaid.
		TogetherOrderDetialActivity d = Jobs.follow(list, TogetherOrderDetialActivity.class), again = Jobs.follow(list, TogetherOrderDetialActivity.class);
		Jobs.waitFor(() -> text(d, R.id.myorder_together_orderstate).equals("待支付") && text(again, R.id.myorder_together_orderstate).equals("待支付"));
		assertEquals(View.VISIBLE, d.findViewById(R.id.myorder_together_linear_pay).getVisibility());
		Jobs.tap(d, R.id.myorder_together_btn_cancel);
		Jobs.waitFor(d::isFinishing);
		// The first screen's result goes back to the list, which updates that order's row in
		// place.
		shadowOf(list).receiveResult(d.getIntent(), shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		// i < 8 limits the check to the eight new orders: only the tapped row 7 reads 已取消.
		for (int i = first; i <= rows.getLastVisiblePosition() && i < 8; i++) {
			assertEquals(i == 7 ? "已取消" : "待支付", ((TextView) rows.getChildAt(i - first).findViewById(R.id.myorders_listitem_orderstate)).getText().toString());
		}
		// the server refuses to cancel it again: the second screen stays open
		Jobs.tap(again, R.id.myorder_together_btn_cancel);
		// Waiting 1.5 seconds through waitFor keeps the looper running while the refusal arrives.
		long end = System.currentTimeMillis() + 1500;
		Jobs.waitFor(() -> System.currentTimeMillis() > end);
		assertFalse(again.isFinishing());
	}

	@Test
	public void paidCarpoolOrderBuysTheRouteAgain() {
		Jobs.login();
		// Order 4 is a paid carpool order already on the backend.
		TogetherOrderDetialActivity d = open(orders(), 1, "4", TogetherOrderDetialActivity.class, R.id.myorder_together_orderid);
		assertEquals(View.VISIBLE, d.findViewById(R.id.myorder_together_linear_buyagain).getVisibility());
		Jobs.tap(d, R.id.myorder_together_btn_buyagain);
		RouteDetailActivity route = Jobs.follow(d, RouteDetailActivity.class);
		assertEquals("济南站 遥墙机场", text(route, R.id.routedetail_startLocation) + " " + text(route, R.id.routedetail_endLocation));
		// The route screen is given route 3 in its param map.
		assertEquals("3", ((Map<?, ?>) route.getIntent().getSerializableExtra("param")).get("routeId"));
	}

	@Test
	public void unpaidTourOrderOpensPaymentWithTheOrder() {
		Jobs.login();
		// A tour order with one ID card; opening with a null id takes the first row, the newest
		// order.
		unpaid("1", "{orderType:'3',zbtourismID:'1',rideDateID:'2',abroadPlaceID:'1',idCardID:['1']}");
		TourismOrderDetialActivity d = open(orders(), 2, null, TourismOrderDetialActivity.class, R.id.myorder_tourism_orderid);
		assertEquals("泉城广场 泰山一日游 待支付", text(d, R.id.myorder_tourism_startstation) + " " + text(d, R.id.myorder_tourism_endstation) + " "
				+ text(d, R.id.myorder_tourism_orderstate));
		Jobs.tap(d, R.id.myorder_tourism_btn_pay);
		PaymentActivity pay = Jobs.follow(d, PaymentActivity.class);
		// The payment screen shows the tour's price of 128 for one person.
		assertEquals("128 1", text(pay, R.id.payment_money) + " " + text(pay, R.id.payment_count));
		// It pays the existing order, carrying its number as currentOrderNumber, rather than
		// making a new one.
		assertEquals(text(d, R.id.myorder_tourism_orderid), ((Map<?, ?>) pay.getIntent().getSerializableExtra("param")).get("currentOrderNumber"));
	}

	@Test
	public void paidTourAndCharterBuyAgainOpenTheirBookingScreens() {
		Jobs.login();
		MyOrderListActivity list = orders();
		// The same list serves both opens; open taps the right tab each time.
		TourismOrderDetialActivity tour = open(list, 2, "5", TourismOrderDetialActivity.class, R.id.myorder_tourism_orderid);
		Jobs.tap(tour, R.id.myorder_tourism_btn_buyagain);
		Jobs.follow(tour, TourismActivity.class);
		CharteredOrderDetialActivity charter = open(list, 3, "7", CharteredOrderDetialActivity.class, R.id.myorder_chartered_orderid);
		assertEquals("济南西站 红叶谷 已支付 1200 元", text(charter, R.id.myorder_chartered_startstation) + " " + text(charter, R.id.myorder_chartered_endstation) + " "
				+ text(charter, R.id.myorder_chartered_orderstate) + " " + text(charter, R.id.myorder_chartered_totalprice));
		Jobs.tap(charter, R.id.myorder_chartered_btn_buyagain);
		// follow itself asserts that the screen started is the charter booking screen.
		Jobs.follow(charter, CharteredActivity.class);
	}
}

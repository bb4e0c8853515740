/*
 * Robolectric tests of the way from a hot line's detail through the date page to payment.
 * routeDetail opens the first hot line from the app's start and waits for the map's first bubble.
 * chooseDate logs in, taps buy and finishes the date page's load so that the app passes the route
 * to it as JSON. payment reads that JSON back, builds the order the page would send, calls the
 * page's bridge and waits for PaymentActivity to get an order number. Private fields of the
 * screens are read by reflection through field.
 */
package com.talroto.donkeybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Polyline;
import com.talroto.donkeybus.activity.login.LoginActivity;
import com.talroto.donkeybus.activity.pay.ChooseDateActivity;
import com.talroto.donkeybus.activity.pay.PaymentActivity;
import com.talroto.donkeybus.activity.ticket.TicketMainActivity;
import com.talroto.donkeybus.constents.CommonConstents;
import com.talroto.donkeybus.myinfo.MyCouponActivity;
import com.talroto.donkeybus.searchbus.RouteDetailActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RoutePayJobsTest {

	@Test
	public void routeDetailShowsTheLineStationsBubblesAndShare() {
		RouteDetailActivity detail = routeDetail();
		assertEquals("济南西站", text(detail, R.id.routedetail_startLocation));
		assertEquals("齐鲁软件园", text(detail, R.id.routedetail_endLocation));
		assertEquals("12￥", text(detail, R.id.routedetail_discount));
		assertTrue(text(detail, R.id.routedetail_bottom).matches("约\\d+分钟"));
		// Overlay 0 is the line; with the five stations listed below, the other five overlays are
		// the stations' markers.
		BaiduMap map = ((MapView) detail.findViewById(R.id.routedetail_bmapView)).getMap();
		assertTrue(map.getOverlays().get(0) instanceof Polyline);
		assertEquals(6, map.getOverlays().size());
		// The first station's bubble is open from the start.
		assertEquals("济南西站", bubble(map));
		// the drawer lists the stations; a tap opens that station's bubble and moves the map there
		Jobs.tap(detail, R.id.routedetail_leftbtn);
		ListView stations = (ListView) detail.findViewById(R.id.routedetail_left);
		assertEquals(5, stations.getAdapter().getCount());
		// Tapping the third station (index 2) opens its bubble; its marker is overlay 3, as
		// station i sits at overlay i + 1.
		stations.performItemClick(stations.getAdapter().getView(2, null, stations), 2, 2);
		Jobs.waitFor(() -> "泉城广场".equals(bubble(map)));
		Marker third = (Marker) map.getOverlays().get(3);
		// The map moves to the marker over time, so the test waits until the map's centre latitude
		// equals the marker's.
		Jobs.waitFor(() -> third.getPosition().latitude == map.getMapStatus().target.latitude);
		map.clickMarker((Marker) map.getOverlays().get(5));
		assertEquals("齐鲁软件园", bubble(map));
		// Sharing fails with a toast because the test device has no WeChat app installed.
		assertTrue(shadowOf(detail).clickMenuItem(R.id.share_WXSceneTimeline));
		assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
		// not logged in: buying sends the user to log in first
		Jobs.tap(detail, R.id.routedetail_buyticket_btn);
		assertEquals(LoginActivity.class.getName(), shadowOf(detail.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void chooseDateHandsTheRouteToThePageAndTheChosenDatesToPayment() throws Exception {
		ChooseDateActivity choose = chooseDate();
		// no date chosen: the page alerts, and the app shows the alert as a toast
		WebView web = (WebView) choose.findViewById(R.id.advertisement_detail_webview);
		// The page's alert reaches the app's chrome client, which returns true and shows the
		// message as a toast; the JsResult's listener does nothing.
		assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, shadowOf(web).getLastLoadedUrl(), "请选择乘车日期", new JsResult(r -> { })));
		assertEquals("请选择乘车日期", ShadowToast.getTextOfLatestToast());
		PaymentActivity pay = payment(choose, 5);
		// 24 and 2 are the money and seat count that payment puts in the order.
		assertEquals("24", text(pay, R.id.payment_money));
		assertEquals("2", text(pay, R.id.payment_count));
		assertTrue(String.valueOf(field(pay, "currentOrderNumber")).matches("\\d+"));
	}

	@Test
	public void payByWeChatAndAlipayStaysUnpaidAndEnterprisePaymentIssuesTheTickets() throws Exception {
		PaymentActivity pay = payment(chooseDate(), 7);
		// the backend down: the WeChat and the enterprise order requests say so, and submit comes back
		System.setProperty("stubs.backend.down", "true");
		try {
			for (int radio : new int[] { R.id.payment_weixin_radio, R.id.payment_qiye_radio }) {
				pay.findViewById(radio).performClick();
				Jobs.tap(pay, R.id.payment_submit);
				Jobs.waitFor(() -> "获取订单失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()) && pay.findViewById(R.id.payment_submit).isEnabled());
				// Toasts are cleared so that the next round cannot pass on the previous round's
				// toast.
				ShadowToast.reset();
			}
		} finally {
			System.clearProperty("stubs.backend.down");
		}
		pay.findViewById(R.id.payment_weixin_radio).performClick();
		Jobs.tap(pay, R.id.payment_submit);
		// With the weixin radio the order is made, but the app is not installed, and the submit
		// button comes back.
		Jobs.waitFor(() -> "您还未安装微信客户端".equals(ShadowToast.getTextOfLatestToast()));
		Jobs.waitFor(() -> pay.findViewById(R.id.payment_submit).isEnabled());
		pay.findViewById(R.id.payment_zhifubao_radio).performClick();
		Jobs.tap(pay, R.id.payment_submit);
		// The zhifubao payment does not complete, so the order stays unpaid.
		Jobs.waitFor(() -> "支付未完成".equals(ShadowToast.getTextOfLatestToast()));
		Jobs.waitFor(() -> pay.findViewById(R.id.payment_submit).isEnabled());
		pay.findViewById(R.id.payment_qiye_radio).performClick();
		Jobs.tap(pay, R.id.payment_submit);
		Jobs.waitFor(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
		// Enterprise payment succeeds and returns to IndexActivity, where the tickets tab is
		// current.
		IndexActivity index = Jobs.follow(pay, IndexActivity.class);
		TicketMainActivity tickets = (TicketMainActivity) index.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) tickets.findViewById(R.id.ticket_go_back_work_listview);
		Jobs.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		List<Object> dates = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			dates.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("date"));
		}
		// The tickets include both days bought, 7 and 8 days from today.
		assertTrue(dates.toString(), dates.containsAll(Arrays.asList(day(7), day(8))));
	}

	@Test
	public void aCouponChosenForThePaymentGivesItsDiscount() {
		PaymentActivity pay = payment(chooseDate(), 9);
		Jobs.tap(pay, R.id.payment_coupons);
		ShadowActivity.IntentForResult started = shadowOf(pay).getNextStartedActivityForResult();
		// The coupon list is started for a result with the coupon request code, so its pick comes
		// back to onActivityResult.
		assertEquals(CommonConstents.REQUESTCODE_MYCOUPONS, started.requestCode);
		Intent intent = started.intent;
		MyCouponActivity coupons = Robolectric.buildActivity(MyCouponActivity.class, intent).setup().get();
		ListView list = (ListView) coupons.findViewById(R.id.myinfo_couponlist);
		// This user has three coupons.
		Jobs.waitFor(() -> list.getAdapter().getCount() == 3);
		// a row greyed for the tourism coupon and reused for the commute one shows it in its own colours
		View grey = list.getAdapter().getView(1, null, list);
		// Row 1's view is reused for row 0; its amount colour must be the same as that of a
		// freshly built row 0.
		assertEquals(money(list.getAdapter().getView(0, null, list)).getCurrentTextColor(), money(list.getAdapter().getView(0, grey, list)).getCurrentTextColor());
		// No row view is passed; the list's click listener is given only the position.
		list.performItemClick(null, 1, 1); // a tourism coupon does not fit a commute order
		assertEquals("该优惠券不能用于当前班次", ShadowToast.getTextOfLatestToast());
		// Row 0 fits, so the coupon screen closes with a result.
		list.performItemClick(null, 0, 0);
		assertTrue(coupons.isFinishing());
		shadowOf(pay).receiveResult(intent, Activity.RESULT_OK, shadowOf(coupons).getResultIntent());
		assertEquals("5", text(pay, R.id.payment_discount));
		// The result sets a discount of 5 and the coupon id "1" in the private field yhid.
		assertEquals("1", field(pay, "yhid"));
	}

	/** From the app's start, the first hot line's detail. */
	private static RouteDetailActivity routeDetail() {
		Jobs.backend();
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		HomePageActivity home = (HomePageActivity) index.getLocalActivityManager().getCurrentActivity();
		ListView hot = (ListView) home.findViewById(R.id.hot_listView);
		// The hot list fills from a reply, so the test waits for its first row before tapping it.
		Jobs.waitFor(() -> hot.getAdapter().getCount() > 0);
		hot.performItemClick(hot.getAdapter().getView(0, null, hot), 0, 0);
		RouteDetailActivity detail = Jobs.follow(home, RouteDetailActivity.class);
		// The first bubble opens only once the route's stations have loaded.
		Jobs.waitFor(() -> bubble(((MapView) detail.findViewById(R.id.routedetail_bmapView)).getMap()) != null);
		return detail;
	}

	/** Logged in, the date page for the first hot line, with the route handed to it. */
	private static ChooseDateActivity chooseDate() {
		// Buying needs a login; without it the buy button would start LoginActivity instead.
		Jobs.login();
		RouteDetailActivity detail = routeDetail();
		Jobs.tap(detail, R.id.routedetail_buyticket_btn);
		ChooseDateActivity choose = Jobs.follow(detail, ChooseDateActivity.class);
		WebView web = (WebView) choose.findViewById(R.id.advertisement_detail_webview);
		String page = shadowOf(web).getLastLoadedUrl();
		assertEquals("http://127.0.0.1:18090/app/chooseDate_APP.html", page);
		// Finishing the page load makes the app call the page's initDataFromAPP with the route and
		// the user's phone.
		shadowOf(web).getWebViewClient().onPageFinished(web, page);
		String init = shadowOf(web).getLastLoadedUrl();
		assertTrue(init, init.startsWith("javascript:initDataFromAPP({") && init.contains("\"userPhone\":\"13800000000\""));
		return choose;
	}

	/** Buys two days from today + days, as the date page hands the order on. */
	private static PaymentActivity payment(ChooseDateActivity choose, int days) {
		WebView web = (WebView) choose.findViewById(R.id.advertisement_detail_webview);
		String init = shadowOf(web).getLastLoadedUrl();
		// The route's JSON lies between the first '{' and the last ')' of the javascript: URL.
		Map<?, ?> route = net.sf.json.JSONObject.fromObject(init.substring(init.indexOf('{'), init.lastIndexOf(')')));
		net.sf.json.JSONObject order = new net.sf.json.JSONObject();
		// The route keys are copied as they came, null where a key is missing.
		for (String key : new String[] { "routeId", "lineId", "stationGroupId", "stationStartId", "stationEndId", "stationNameStart", "stationNameEnd", "startDate" }) {
			order.put(key, route.get(key));
		}
		// Map.of throws on a null value, so the route must carry orderType and userPhone.
		order.putAll(Map.of("money", "24", "goNum", "2", "orderType", route.get("orderType"), "phone", route.get("userPhone"), "price", "12",
				"selectdate", day(days) + "," + day(days + 1)));
		try {
			// The bridge is registered as "myObj"; getMethod finds only public methods, and
			// setAccessible lets the call go through even when the bridge's class is not public.
			Object bridge = shadowOf(web).getJavascriptInterface("myObj");
			Method call = bridge.getClass().getMethod("callAndroid", String.class);
			call.setAccessible(true);
			call.invoke(bridge, order.toString());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		PaymentActivity pay = Jobs.follow(choose, PaymentActivity.class);
		// The order number is fetched in the background, so the test waits for the field to be
		// set.
		Jobs.waitFor(() -> field(pay, "currentOrderNumber") != null);
		return pay;
	}

	private static String day(int days) {
		// LocalDate prints as yyyy-MM-dd and is reckoned from today, so the dates stay in the
		// future on any run.
		return LocalDate.now().plusDays(days).toString();
	}

	private static String bubble(BaiduMap map) {
		// Null while no bubble is open.
		return map.getInfoWindow() == null ? null : ((TextView) map.getInfoWindow().getView().findViewById(R.id.routedetail_bubble_text)).getText().toString();
	}

	private static TextView money(View coupon) {
		return (TextView) coupon.findViewById(R.id.coupon_money);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Object field(Object target, String name) {
		try {
			// getDeclaredField looks only at the object's own class, not its superclasses; a
			// missing field fails the test.
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}

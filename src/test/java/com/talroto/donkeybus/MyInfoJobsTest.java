/*
 * Robolectric tests that drive the 我的 tab's screens against the backend that Jobs starts on port
 * 18090. Each test starts the backend, and most also log in. It then opens IndexActivity, switches
 * to the 我的 tab and taps a row of one of its two lists. Jobs.follow builds the activity that the
 * row started, and Jobs.waitFor runs the main looper until the worker threads' replies have
 * reached the views. Some tests post to the backend directly through HttpRequestUtils, as another
 * user would, before the screen loads. Robolectric only records the activities a screen starts for
 * a result, so the tests hand their answers back with receiveResult.
 */
package com.talroto.donkeybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.talroto.donkeybus.map.MapFindLocation;
import com.talroto.donkeybus.myinfo.HelperActivity;
import com.talroto.donkeybus.myinfo.MoreActivity;
import com.talroto.donkeybus.myinfo.MyCouponActivity;
import com.talroto.donkeybus.myinfo.MyCustomerActivity;
import com.talroto.donkeybus.myinfo.MySuggestionActivity;
import com.talroto.donkeybus.myinfo.NewRouteActivity;
import com.talroto.donkeybus.myinfo.UpdateActivity;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

@RunWith(RobolectricTestRunner.class)
public class MyInfoJobsTest {

	/** Opens the app and its 我的 tab. */
	private static MyInfoActivity myInfo() {
		// IndexActivity hosts its tabs through a LocalActivityManager, so after the tab button's
		// click the current child activity is the 我的 screen; with any other tab shown, the cast
		// fails.
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		index.findViewById(R.id.myInfo).performClick();
		return (MyInfoActivity) index.getLocalActivityManager().getCurrentActivity();
	}

	/** Taps a row of one of the 我的 lists. */
	private static void row(Activity a, int list, int position) {
		ListView l = (ListView) a.findViewById(list);
		// The row comes from the adapter's getView rather than from a laid-out child, so a row
		// below the screen can be tapped too; its position doubles as the id.
		l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
	}

	/** The list of MyCustomerActivity's page 0 (mine) or 1 (everyone's). */
	private static ListView page(MyCustomerActivity a, int page) {
		// The tab is tapped first so that the pager shows that page; each pager child is a group
		// whose first child is the list, and page 0 is expected before page 1 among the children.
		Jobs.tap(a, page == 0 ? R.id.myinfo_customter_tab1 : R.id.myinfo_customter_tab2);
		ViewGroup pager = (ViewGroup) a.findViewById(R.id.myinfo_customter_viewpager);
		return (ListView) ((ViewGroup) pager.getChildAt(page)).getChildAt(0);
	}

	private static View line(ListView list, int position) {
		// A fresh row built from the adapter's data as it is now, not the view on screen, so it
		// reflects a reply that has not been laid out yet.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Another user proposes a route, straight to the backend. */
	private static void proposedByOther(String name) {
		// Posted as userId "2" with a fixed end stop and start time, so only the start name tells
		// these routes apart.
		Map<String, String> p = new HashMap<String, String>();
		p.put("userId", "2");
		p.put("startName", name);
		p.put("endName", "泉城广场");
		p.put("startTime", "2030年01月01日 08:00");
		HttpRequestUtils.httpPostForJSONObjectResult("http://127.0.0.1:18090/appUserRoute/recordUserRoute", JSONObject.fromObject(p), false);
	}

	@Test
	public void everyonesRoutesComeTenAPageAndRefresh() {
		Jobs.login();
		for (int i = 0; i < 10; i++) {
			// Ten routes, named 分页站0 to 分页站9 in the order they are posted.
			proposedByOther("分页站" + i);
		}
		MyInfoActivity my = myInfo();
		row(my, R.id.myinfo_list_first, 1);
		ListView all = page(Jobs.follow(my, MyCustomerActivity.class), 1);
		// The first reply fills exactly one page of ten rows, whatever else the backend holds.
		Jobs.waitFor(() -> all.getAdapter().getCount() == 10);
		// Newest first: the last route posted, 分页站9, heads the list.
		assertEquals("分页站9", text(line(all, 0), R.id.myinfo_customter__startLocation));
		all.setSelection(9);
		// setSelection takes effect only at the next layout, so the test waits until row 9 is
		// really the last one visible before dragging.
		Jobs.waitFor(() -> all.getLastVisiblePosition() == 9);
		// The drag goes to the list's parent, the pull container, from 400 up to 50, pulling past
		// the end so that the next page is appended.
		Jobs.drag((View) all.getParent(), 400, 50);
		Jobs.waitFor(() -> all.getAdapter().getCount() > 11);
		proposedByOther("刷新站");
		all.setSelection(0);
		// The list must be back at its top before the pull down; otherwise the same drag would
		// only scroll.
		Jobs.waitFor(() -> all.getFirstVisiblePosition() == 0);
		Jobs.drag((View) all.getParent(), 50, 450);
		// Refreshing replaces the list with one page of ten again, now headed by the route posted
		// after the first load.
		Jobs.waitFor(() -> all.getAdapter().getCount() == 10 && "刷新站".equals(text(line(all, 0), R.id.myinfo_customter__startLocation)));
	}

	private static boolean once(ListView list) {
		// Rows are maps, and the check is that no "id" appears twice; an empty list passes, and
		// rows without an id all count as one value.
		HashSet<Object> ids = new HashSet<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ids.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("id"));
		}
		return ids.size() == list.getAdapter().getCount();
	}

	@Test
	public void customRoutesListMineAndEveryonesAndSignUpAfterConfirming() {
		Jobs.login();
		proposedByOther("报名测试站");
		MyInfoActivity my = myInfo();
		row(my, R.id.myinfo_list_first, 1);
		MyCustomerActivity custom = Jobs.follow(my, MyCustomerActivity.class);
		// back from two new routes before the lists came again: each row shows once
		for (int i = 0; i < 2; i++) {
			// Two new-route requests, each answered at once with RESULT_OK and no data, before any
			// list reply has arrived; duplicate rows here would show in once below.
			custom.findViewById(R.id.myinfo_customter_newrout_btn).performClick();
			shadowOf(custom).receiveResult(shadowOf(custom).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		}
		ListView mine = page(custom, 0);
		Jobs.waitFor(() -> mine.getAdapter().getCount() > 0);
		assertTrue(once(mine) && once(page(custom, 1)));
		// The user's own rows end with one whose button reads 已报名.
		assertEquals("已报名", text(line(mine, mine.getAdapter().getCount() - 1), R.id.myinfo_customter_btn));
		ListView all = page(custom, 1);
		Jobs.waitFor(() -> all.getAdapter().getCount() > 0);
		View first = line(all, 0);
		assertEquals("报名测试站", text(first, R.id.myinfo_customter__startLocation));
		// The route that user 2 just proposed starts with one person.
		assertEquals("1", text(first, R.id.myinfo_customter_personNum));
		Button signUp = (Button) first.findViewById(R.id.myinfo_customter_btn);
		signUp.performClick();
		// Declining the confirmation dialog must leave the row as it was; waitFor with a condition
		// that is already true runs just one settle and idle round so that any reply can land.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Jobs.waitFor(() -> true);
		assertEquals("报名", text(line(all, 0), R.id.myinfo_customter_btn));
		signUp.performClick();
		// Confirming signs up: the toast, the count going from 1 to 2 and the button text are all
		// read from freshly built rows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs.waitFor(() -> ShadowToast.showedToast("报名成功"));
		assertEquals("2", text(line(all, 0), R.id.myinfo_customter_personNum));
		assertEquals("已报名", text(line(all, 0), R.id.myinfo_customter_btn));
	}

	/** Answers the map picker that the screen started, as MapFindLocation's doSelectConfirm does. */
	private static void pick(Activity a, int field, String name, String lng, String lat) {
		Jobs.tap(a, field);
		ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		// The field must have started the map picker for a result; any other screen fails here.
		assertEquals(MapFindLocation.class.getName(), picker.intent.getComponent().getClassName());
		// The request's positionType, or 0 when it has none, is echoed back so the screen knows
		// which field the answer fills; longitude and latitude travel as strings.
		Intent data = new Intent().putExtra("positionType", picker.intent.getIntExtra("positionType", 0))
				.putExtra("positionName", name).putExtra("positionLng", lng).putExtra("positionLat", lat);
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, data);
	}

	@Test
	public void proposedRouteNeedsPlacesAndTimeThenShowsInMyList() {
		Jobs.login();
		MyInfoActivity my = myInfo();
		row(my, R.id.myinfo_list_first, 1);
		MyCustomerActivity custom = Jobs.follow(my, MyCustomerActivity.class);
		Jobs.tap(custom, R.id.myinfo_customter_newrout_btn);
		ShadowActivity.IntentForResult started = shadowOf(custom).getNextStartedActivityForResult();
		NewRouteActivity route = Robolectric.buildActivity(NewRouteActivity.class, started.intent).setup().get();
		// Submitting with nothing filled in is refused with a toast that asks for the start place.
		Jobs.tap(route, R.id.newroute_btn);
		assertTrue(ShadowToast.showedToast("请输入出发地信息"));
		pick(route, R.id.startLocation_newroute, "新发起站", "117.0", "36.6");
		pick(route, R.id.destination_newroute, "燕山立交", "117.08", "36.65");
		// The swap button exchanges the two places: the start becomes the picked destination, and
		// the destination's longitude becomes the start's, 117.0.
		Jobs.tap(route, R.id.changeLocation_newroute);
		assertEquals("燕山立交", text(route.getWindow().getDecorView(), R.id.startLocation_newroute));
		assertEquals("117.0", text(route.getWindow().getDecorView(), R.id.destinationDetailX_newroute));
		Jobs.tap(route, R.id.newroute_btn);
		assertTrue(ShadowToast.showedToast("请输入出发时间"));
		Jobs.tap(route, R.id.newroute_choosetime_layout);
		// Accepting the time dialog without changing it fills the field; only its format is
		// checked, since the value depends on when the test runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String time = text(route.getWindow().getDecorView(), R.id.newroute_choosetime_text);
		assertTrue(time, time.matches("\\d{4}年\\d\\d月\\d\\d日 \\d\\d:\\d\\d"));
		Jobs.tap(route, R.id.newroute_btn);
		Jobs.waitFor(route::isFinishing);
		// The screen's own result code and data are handed to the list screen, which then toasts
		// and reloads the user's routes.
		shadowOf(custom).receiveResult(started.intent, shadowOf(route).getResultCode(), shadowOf(route).getResultIntent());
		assertTrue(ShadowToast.showedToast("发起定制成功！"));
		ListView mine = page(custom, 0);
		// Because of the swap, the new row starts at 燕山立交 and ends at 新发起站.
		Jobs.waitFor(() -> mine.getAdapter().getCount() > 0 && "燕山立交".equals(text(line(mine, 0), R.id.myinfo_customter__startLocation)));
		assertEquals("新发起站", text(line(mine, 0), R.id.myinfo_customter__endLocation));
		assertEquals(time, text(line(mine, 0), R.id.myinfo_customter__startTime));
	}

	@Test
	public void couponsListedWithTheirTermsOrNoneForAUserWithout() {
		Jobs.login();
		MyInfoActivity my = myInfo();
		row(my, R.id.myinfo_list_first, 2);
		MyCouponActivity coupons = Jobs.follow(my, MyCouponActivity.class);
		ListView list = (ListView) coupons.findViewById(R.id.myinfo_couponlist);
		// The demo user's coupons are checked only by format: amount, minimum spend and expiry
		// date, plus a fixed phone-number ending.
		Jobs.waitFor(() -> list.getAdapter().getCount() > 0);
		View first = line(list, 0);
		assertTrue(text(first, R.id.coupon_money).matches("\\d+"));
		assertTrue(text(first, R.id.coupon_minMoney).matches("满\\d+元可用"));
		assertTrue(text(first, R.id.coupon_usefulLife).matches("有效期至\\d{4}-\\d\\d-\\d\\d"));
		assertEquals("限尾号0000的手机使用", text(first, R.id.coupon_phoneNumberEnd));

		// A second user with no coupons gets a toast and an empty list instead.
		Jobs.login("13900000002", "654321");
		my = myInfo();
		row(my, R.id.myinfo_list_first, 2);
		MyCouponActivity none = Jobs.follow(my, MyCouponActivity.class);
		Jobs.waitFor(() -> ShadowToast.showedToast("目前还没有优惠券哦!"));
		assertEquals(0, ((ListView) none.findViewById(R.id.myinfo_couponlist)).getAdapter().getCount());
	}

	@Test
	public void suggestionRefusedEmptyThenSent() {
		Jobs.login();
		MyInfoActivity my = myInfo();
		row(my, R.id.myinfo_list_second, 0);
		MySuggestionActivity suggestion = Jobs.follow(my, MySuggestionActivity.class);
		// An empty suggestion is refused before anything is sent.
		Jobs.tap(suggestion, R.id.suggestion_btn);
		assertTrue(ShadowToast.showedToast("请输入您的建议"));
		Jobs.type(suggestion, R.id.suggestion_edittext, "希望增加夜班车");
		Jobs.tap(suggestion, R.id.suggestion_btn);
		Jobs.waitFor(suggestion::isFinishing);
		assertTrue(ShadowToast.showedToast("提交成功！感谢您的参与"));
	}

	@Test
	public void moreAndHelpShowTheirPages() {
		// Neither page needs a login; each WebView loads a page from the backend's /app path.
		Jobs.backend();
		MyInfoActivity my = myInfo();
		row(my, R.id.myinfo_list_second, 1);
		MoreActivity more = Jobs.follow(my, MoreActivity.class);
		assertEquals("http://127.0.0.1:18090/app/more_APP.html",
				shadowOf((WebView) more.findViewById(R.id.advertisement_detail_webview)).getLastLoadedUrl());
		// The 我的 screen is reused; follow takes the next activity it started, now the help screen.
		row(my, R.id.myinfo_list_second, 3);
		HelperActivity help = Jobs.follow(my, HelperActivity.class);
		assertEquals("http://127.0.0.1:18090/app/help_APP.html",
				shadowOf((WebView) help.findViewById(R.id.advertisement_detail_webview)).getLastLoadedUrl());
	}

	@Test
	public void versionCheckedSixSecondsAfterTheHomePageAndOnRequest() {
		Jobs.backend();
		MyInfoActivity my = myInfo();
		row(my, R.id.myinfo_list_second, 2);
		// The check on request toasts at once; the test then waits for at least two further
		// toasts, within waitFor's ten-second limit.
		assertTrue(ShadowToast.showedToast("正在检测，请稍后"));
		int shown = ShadowToast.shownToastCount();
		Jobs.waitFor(() -> ShadowToast.shownToastCount() >= shown + 2);
		assertTrue(ShadowToast.showedToast("已经是最新版本"));
		// each check's timer thread ends once it has checked
		Jobs.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("Timer-") && t.getContextClassLoader() == Jobs.class.getClassLoader()));
	}

	@Test
	public void weChatRefreshRegistersTheAppAndDeviceInfoIsLogged() {
		Jobs.backend();
		// Cleared first so that the assertion sees only the id registered by this broadcast.
		WXAPIFactory.registeredAppId = null;
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("YOUR_WECHAT_APP_ID", WXAPIFactory.registeredAppId);
		Robolectric.buildActivity(UpdateActivity.class).setup();
		// UpdateActivity logs the device information under the tag "error"; the first such entry
		// has the IMEI and SIM state in it.
		String info = ShadowLog.getLogsForTag("error").get(0).msg;
		assertTrue(info, info.contains("DeviceId(IMEI) = ") && info.contains("SimState = "));
		// without the phone-state permission (or on a recent platform) it logs what it may read
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		Robolectric.buildActivity(UpdateActivity.class).setup();
		assertTrue(ShadowLog.getLogsForTag("error").get(1).msg.startsWith("\nDeviceId(IMEI) = "));
	}
}

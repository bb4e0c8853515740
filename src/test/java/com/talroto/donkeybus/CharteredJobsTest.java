/*
 * Drives the chartered-bus screens from end to end under Robolectric against a local backend. It
 * opens the request list from the home grid, fills and submits the request form, opens a request's
 * detail to pay or cancel, and pulls and pages the list. The helpers find list rows by a map key
 * and tap buttons by their text. They also pass results between activities by handing a finished
 * activity's result code and intent to the one that started it. Some tests post straight to the
 * server's endpoints to set up data. Methods run in name order because the push test counts on the
 * cancel the earlier cancel test already made that day.
 */
package com.talroto.donkeybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.igexin.sdk.PushManager;
import com.talroto.donkeybus.activity.chartered.CharteredActivity;
import com.talroto.donkeybus.activity.chartered.CharteredDetailFormActivity;
import com.talroto.donkeybus.activity.chartered.CharteredWriteFormActivity;
import com.talroto.donkeybus.activity.pay.PaymentActivity;
import com.talroto.donkeybus.map.MapFindLocation;
import com.talroto.donkeybus.utils.HttpRequestUtils;

import net.sf.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharteredJobsTest {
	/**
	 * Base prefix that the tests join with endpoint paths such as saveCharteredBusInfo when they
	 * call the server without going through a screen.
	 */
	private static final String BU = "http://127.0.0.1:18090";

	/** Logs in, starts the app and taps the home grid's third item, as the user reaches the chartered list. */
	private static CharteredActivity openList() {
		// The list shows the logged-in user's requests, so login comes before any activity is
		// built.
		Jobs.login();
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// IndexActivity hosts its tabs as child activities, and at start the current one is the
		// home page.
		HomePageActivity home = (HomePageActivity) index.getLocalActivityManager().getCurrentActivity();
		GridView grid = (GridView) home.findViewById(R.id.gridview);
		// Passes no view: position 2 and id 2 pick the grid's third item.
		grid.performItemClick(null, 2, 2);
		CharteredActivity list = Jobs.follow(home, CharteredActivity.class);
		// Waits until rows have arrived, so callers never search a list whose request is still in
		// flight and get -1 from row().
		Jobs.waitFor(() -> rows(list).getAdapter().getCount() > 0);
		return list;
	}

	private static ListView rows(Activity list) {
		return (ListView) list.findViewById(R.id.chareted_list);
	}

	/** The row of the list whose key has that value. */
	@SuppressWarnings("unchecked")
	private static int row(Activity list, String key, String value) {
		ListView view = rows(list);
		// Scans the adapter's items rather than the child views, so rows that are not on screen
		// are found too.
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			Object item = view.getAdapter().getItem(i);
			// Any item that is not a Map is skipped, and calling equals on the value means a row
			// without the key simply does not match.
			if (item instanceof Map && value.equals(((Map<String, String>) item).get(key))) {
				return i;
			}
		}
		// -1 means no row matched; callers either compare it with 0 or pass it to getItem, where
		// -1 would fail.
		return -1;
	}

	/** Taps the button with that text (the app wires these through android:onClick, without ids). */
	private static void tapText(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches any view whose text contains the string, ignoring case, so
		// only the first view found is tapped.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// get(0) throws if no view shows the text, which fails the test at the tap.
		assertTrue(found.get(0).performClick());
		// Runs the main-thread work the click posted, such as starting the next activity, before
		// the caller looks at the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void homeGridListsMyRequestsWithTypeDateAndState() {
		CharteredActivity list = openList();
		@SuppressWarnings("unchecked")
		Map<String, String> first = (Map<String, String>) rows(list).getAdapter().getItem(row(list, "id", "1"));
		assertEquals("单程", first.get("type"));
		assertEquals("泉城广场", first.get("from"));
		assertEquals("泰安火车站", first.get("to"));
		assertEquals("待审核", first.get("state"));
		// The seeded data holds other states and types as well, checked only by finding one row of
		// each.
		assertTrue(row(list, "state", "已支付") >= 0);
		assertTrue(row(list, "type", "往返") >= 0);
	}

	/** Picks a place as MapFindLocation hands it back after its confirm button. */
	private static void pickPlace(Activity form, int id, String name) {
		Jobs.tap(form, id);
		// getNextStartedActivityForResult takes the recorded start off the queue, so the next pick
		// reads the start that follows it.
		Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(MapFindLocation.class.getName(), request.getComponent().getClassName());
		// Copies positionType from the request into the result, so it comes back with the type the
		// form sent. Coordinates go back as strings.
		Intent result = new Intent().putExtra("positionType", request.getExtras().getInt("positionType"))
				.putExtra("positionName", name).putExtra("positionLng", "117.0").putExtra("positionLat", "36.6");
		// receiveResult delivers the result to the form's onActivityResult under the request code
		// of that start.
		shadowOf(form).receiveResult(request, Activity.RESULT_OK, result);
	}

	/** Sets the departure time that many hours from now in DateTimePickDialogUtil's dialog. */
	private static void pickTime(Activity form, int hours) {
		Jobs.tap(form, R.id.charted_write_gotime);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// add carries into the date fields: 10 hours from 20:15 gives 06:15 on the next day, and
		// the date picker gets that next day.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.HOUR_OF_DAY, hours);
		((DatePicker) dialog.findViewById(R.id.datepicker)).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		TimePicker time = (TimePicker) dialog.findViewById(R.id.timepicker);
		time.setCurrentHour(at.get(Calendar.HOUR_OF_DAY));
		time.setCurrentMinute(at.get(Calendar.MINUTE));
		// The positive button copies the two pickers' values into the form's time field.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newRequestIsCheckedSavedAndListedAsPending() {
		CharteredActivity list = openList();
		tapText(list, "我要包车");
		CharteredWriteFormActivity form = Jobs.follow(list, CharteredWriteFormActivity.class);
		pickPlace(form, R.id.charted_write_form_from, "大明湖");
		pickPlace(form, R.id.charted_write_form_to, "千佛山");
		assertEquals("大明湖", text(form, R.id.charted_write_form_from));
		Jobs.tap(form, R.id.charted_write_form_type_double);
		Jobs.tap(form, R.id.charted_write_form_need_fapiao);
		Jobs.type(form, R.id.charted_write_form_gonum, "12");
		Jobs.type(form, R.id.charted_write_form_name, "王五");
		Jobs.type(form, R.id.charted_write_form_phone, "13700000007");
		// Ten hours ahead is less than a day, so the submit below must be refused with the toast.
		pickTime(form, 10);
		tapText(form, "提交");
		assertEquals("最少提前一天发起包车", ShadowToast.getTextOfLatestToast());
		// 48 hours ahead passes the one-day rule, so only the user check below can stop the
		// submit.
		pickTime(form, 48);
		// The server refuses an account it no longer knows: the form says so and stays.
		SharedPreferences login = form.getSharedPreferences("login", Context.MODE_PRIVATE);
		// Keeps the real user id so it can be put back after the refused submit.
		String me = login.getString("userId", "");
		// commit writes at once, so the next submit reads user 99.
		login.edit().putString("userId", "99").commit();
		tapText(form, "提交");
		Jobs.waitFor(() -> "包车信息发起失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isFinishing());
		login.edit().putString("userId", me).commit();
		tapText(form, "提交");
		// A saved request closes the form, so finishing is the sign that the server accepted it.
		Jobs.waitFor(form::isFinishing);
		// Delivers the form's result to the list, as the system would when the form closes. The
		// list then reloads and shows the new row.
		shadowOf(list).receiveResult(new Intent(list, CharteredWriteFormActivity.class), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		Jobs.waitFor(() -> row(list, "from", "大明湖") >= 0);
		@SuppressWarnings("unchecked")
		Map<String, String> added = (Map<String, String>) rows(list).getAdapter().getItem(row(list, "from", "大明湖"));
		// The round-trip choice made on the form comes back as the row's type.
		assertEquals("往返", added.get("type"));
		assertEquals("千佛山", added.get("to"));
		assertEquals("待审核", added.get("state"));
	}

	/** A fresh request of the demo user, waiting for review (state 0), as the form would post it. */
	private static String newRequest(String from) {
		JSONObject saved = HttpRequestUtils.httpPostForJSONObjectResult(BU + "/app/charteredBusApp/saveCharteredBusInfo", JSONObject.fromObject(Map.of("userId", "1",
				"rideDate", "2030-01-01 08:00", "seatNumber", "9", "type", "0", "startPointName", from, "endPointName", "泰山", "phone", "13800000000", "invoice", "0")), false);
		// The server's id for the new request. Callers find its row with row(list, "id", id).
		return saved.getString("id");
	}

	private static CharteredDetailFormActivity openDetail(CharteredActivity list, String id) {
		int position = row(list, "id", id);
		ListView view = rows(list);
		// Builds the row's view with getView so the click has a real view. The position also
		// serves as the id.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
		CharteredDetailFormActivity detail = Jobs.follow(list, CharteredDetailFormActivity.class);
		// The price field stays empty until the detail has loaded, so waiting on it means every
		// field is filled.
		Jobs.waitFor(() -> !text(detail, R.id.charted_detail_price).isEmpty());
		return detail;
	}

	@Test
	public void requestDetailComesFromTheServerAndPaysAnApprovedRequest() {
		// Request 3 is seeded as approved, with a driver and a price, so it can be paid.
		CharteredDetailFormActivity detail = openDetail(openList(), "3");
		assertEquals("燕山立交", text(detail, R.id.charted_detail_form_from));
		assertEquals("45人", text(detail, R.id.charted_detail_form_gonum));
		assertEquals("钱师傅", text(detail, R.id.charted_detail_driver));
		assertEquals("1800.0", text(detail, R.id.charted_detail_price));
		Jobs.tap(detail, R.id.charted_pay);
		PaymentActivity pay = Jobs.follow(detail, PaymentActivity.class);
		@SuppressWarnings("unchecked")
		Map<String, String> param = (Map<String, String>) pay.getIntent().getSerializableExtra("param");
		// The payment screen takes its order in the param map, with orderType 6 for a chartered
		// request and the price as the money.
		assertEquals("6", param.get("orderType"));
		assertEquals("3", param.get("charteredID"));
		assertEquals("1800.0", param.get("money"));
	}

	@Test
	public void cancelAPendingRequestThatCannotBePaidYet() {
		Jobs.backend();
		// A fresh pending request, so the cancel below never depends on the state of seeded data.
		String id = newRequest("经十路");
		CharteredActivity list = openList();
		// Two detail screens of the same request are opened first. The second one is kept for the
		// refused cancel at the end.
		CharteredDetailFormActivity detail = openDetail(list, id), again = openDetail(list, id);
		// A pending request has no price yet, which is also why paying must be refused below.
		assertEquals("未分配", text(detail, R.id.charted_detail_price));
		Jobs.tap(detail, R.id.charted_pay);
		assertEquals("支付不可用", ShadowToast.getTextOfLatestToast());
		Jobs.tap(detail, R.id.charted_cancle);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs.waitFor(detail::isFinishing);
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		// Gives the detail's result to the list, which reloads and shows the new state of the
		// request.
		shadowOf(list).receiveResult(new Intent(list, CharteredDetailFormActivity.class), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		Jobs.waitFor(() -> "取消".equals(((Map<?, ?>) rows(list).getAdapter().getItem(row(list, "id", id))).get("state")));
		// A second screen of the same request: the server refuses a cancelled one.
		cancelIsRefused(again, "取消失败，请稍后再试");
	}

	@Test
	public void detailOfARequestTheServerNoLongerHasKeepsTheAppUp() {
		Jobs.login();
		// Keeps the old handler so it can be put back. The new one records any exception thrown
		// off the main thread, which would otherwise end the process.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] died = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died[0] = e);
		CharteredDetailFormActivity detail = Robolectric.buildActivity(CharteredDetailFormActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CharteredDetailFormActivity.class).putExtra("id", "999")).setup().get();
		Jobs.waitFor(() -> true);
		// The handler is put back before the assertions, so a failing test leaves it as it was.
		Thread.setDefaultUncaughtExceptionHandler(before);
		assertEquals(null, died[0]);
		// Paying stays disabled when the server returns no request for the id.
		assertFalse(detail.findViewById(R.id.charted_pay).isEnabled());
	}

	/** Runs after the cancel test (names in ascending order), since it uses up the day's cancels. */
	@Test
	public void pushOpensTheRequestWhoseCancelStopsAtTheDailyLimit() {
		Jobs.login();
		String id = newRequest("历下区");
		// Cancels fresh requests until the server counts 5 cancels today. For example, with one
		// cancel already made, it cancels four. The request in id is never cancelled here.
		while (HttpRequestUtils.httpPostForJSONObjectResult(BU + "/app/charteredBusApp/canceledCharteredCountOfToday", null, false).getInt("count") < 5) {
			HttpRequestUtils.httpPostForJSONObjectResult(BU + "/app/charteredBusApp/cancleCharteredBus", JSONObject.fromObject(Map.of("id", newRequest("历城区"))), false);
		}
		// A fresh process that only the push starts: the list screen never ran there.
		CharteredActivity.url_canceled_chartered_count_of_today = CharteredActivity.url_cancle_chartered_bus = null;
		Robolectric.buildActivity(IndexActivity.class).setup();
		// The payload is the request id as bytes, and true means the push was delivered.
		assertTrue(PushManager.getInstance().deliverPayload(RuntimeEnvironment.getApplication(), id.getBytes(), "task1", "msg1"));
		shadowOf(Looper.getMainLooper()).idle();
		// The push starts the detail from the application context, so the start is recorded on the
		// application.
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Builds the detail from the intent the push started.
		CharteredDetailFormActivity detail = Robolectric.buildActivity(CharteredDetailFormActivity.class, opened).setup().get();
		Jobs.waitFor(() -> "历下区".equals(text(detail, R.id.charted_detail_form_from)));
		cancelIsRefused(detail, "一天之内只能取消5次订单");
	}

	/** Confirms a cancel that the app refuses: it says why and the detail stays. */
	private static void cancelIsRefused(CharteredDetailFormActivity detail, String why) {
		// Taps cancel and then the dialog's positive button, as a user confirming the cancel.
		Jobs.tap(detail, R.id.charted_cancle);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs.waitFor(() -> why.equals(ShadowToast.getTextOfLatestToast()));
		// A refused cancel leaves the detail open.
		assertFalse(detail.isFinishing());
	}

	@Test
	public void listShowsNoDataImageThenRefreshesAndPagesByTen() {
		// A second user, who starts with no requests.
		Jobs.login("13900000002", "654321");
		CharteredActivity list = Robolectric.buildActivity(CharteredActivity.class).setup().get();
		ListView view = rows(list);
		// With no rows the list shows a no-data image as its only footer.
		Jobs.waitFor(() -> view.getFooterViewsCount() == 1);
		// The list is disabled while the image is showing.
		assertFalse(view.isEnabled());
		// Eleven requests: one page of ten plus one more for the second page.
		for (int i = 0; i < 11; i++) {
			HttpRequestUtils.httpPostForJSONObjectResult(BU + "/app/charteredBusApp/saveCharteredBusInfo", JSONObject.fromObject(Map.of("userId", "2",
					"rideDate", "2030-01-01 08:00", "seatNumber", "9", "type", "2", "startPointName", "站" + i, "endPointName", "泰山")), false);
		}
		// Dragging down from the top reloads the list.
		Jobs.drag(list.findViewById(R.id.swipe_layout_chareted), 10, 400);
		Jobs.waitFor(() -> view.getAdapter().getCount() == 10 && view.getFooterViewsCount() == 0);
		// Type 2 is listed as 包天.
		assertEquals("包天", ((Map<?, ?>) view.getAdapter().getItem(0)).get("type"));
		// Selects the tenth row so the list stands at its end before the drag up.
		view.setSelection(9);
		shadowOf(Looper.getMainLooper()).idle();
		// Dragging up at the end loads the next page. Its one row is 站0, the first one posted,
		// which lands at index 10 after the ten others.
		Jobs.drag(list.findViewById(R.id.swipe_layout_chareted), 400, 10);
		Jobs.waitFor(() -> view.getAdapter().getCount() == 11);
		assertEquals("站0", ((Map<?, ?>) view.getAdapter().getItem(10)).get("from"));
		// Scrolled while a refresh has emptied the list and its reply has not come.
		view.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		Jobs.refreshUntilEmpty(list.findViewById(R.id.swipe_layout_chareted), view);
		// The scroll happens while the emptied list waits for the refresh reply. Once that reply
		// comes, the list holds the ten rows of the first page again.
		view.scrollListBy(300);
		Jobs.waitFor(() -> view.getAdapter().getCount() == 10);
	}
}

/*
 * Robolectric tests that drive the app's ticket screens against the backend at BASE: the ticket
 * tab inside IndexActivity, the electronic ticket, the QR scanner, the rating screen and the route
 * map. A typical test seeds tickets through the payment endpoint with fresh, logs in, opens a
 * ticket tab with tickets, finds a row by its date with at and opens it with open. It then acts
 * through the options menu with choose or scan, and calls pull to reload the list and read the
 * row's new state. The main field is set by tickets and read by tab and open, so tickets must run
 * first. Setup registers a camera and the beep's media info, and sounds collects every player
 * created so a test can tell whether the beep played.
 */
package com.talroto.donkeybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.android.internal.view.menu.MenuBuilder;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talroto.donkeybus.activity.ticket.EleTicketActivity;
import com.talroto.donkeybus.activity.ticket.EleTicketMapActivity;
import com.talroto.donkeybus.activity.ticket.MipcaActivityCapture;
import com.talroto.donkeybus.activity.ticket.TicketMainActivity;
import com.talroto.donkeybus.myinfo.MyEvaluationActivity;
import com.talroto.donkeybus.utils.HttpRequestUtils;

import net.sf.json.JSONObject;

/** Issue 10: my tickets, the electronic ticket, validating, refunding, rating and the route map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicketJobsTest {
	/**
	 * Backend address for direct HTTP calls that seed or change data without going through the
	 * app's screens.
	 */
	private static final String BASE = "http://127.0.0.1:18090";
	/**
	 * Tab view ids of TicketMainActivity, indexed in parallel with LISTS: tab i taps TABS[i] and
	 * then reads the list field named LISTS[i].
	 */
	private static final int[] TABS = { R.id.tv_tab_activity, R.id.tv_tab_groups, R.id.tv_tab_friends, R.id.tv_tab_chat };
	/**
	 * Names of the ListView fields inside TicketMainActivity, read by reflection in tab; the order
	 * must match TABS.
	 */
	private static final String[] LISTS = { "list_work", "list_tourism", "list_chareted", "list_carpool" };
	/**
	 * Text view ids of one ticket row, in the order row joins them, giving for example "date 07:30
	 * bus route state price".
	 */
	private static final int[] ROW = { R.id.ticket_go_back_work_listview_date, R.id.ticket_go_back_work_listview_time, R.id.ticket_go_back_work_listview_busno,
			R.id.ticket_go_back_work_listview_from_to, R.id.ticket_go_back_work_listview_state, R.id.ticket_go_back_work_listview_price };

	/**
	 * The ticket activity hosted by the IndexActivity that tickets opened last; every tickets call
	 * replaces it.
	 */
	private TicketMainActivity main;
	/**
	 * Every ShadowMediaPlayer created during a test, in creation order; a copy-on-write list lets
	 * the create listener add while the test thread reads it.
	 */
	private final List<ShadowMediaPlayer> sounds = new CopyOnWriteArrayList<ShadowMediaPlayer>();

	@Before
	public void device() {
		// Registers camera 0 so the scanner activity has a camera to open and a preview size to
		// read in scan.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// the beep in res/raw lasts 0.2 s, as the phone's media framework would find
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.talroto.donkeybus/" + R.raw.beep), new ShadowMediaPlayer.MediaInfo(200, 0));
		// Records each player as it is created, so the tests read sounds.get(0) for the beep or
		// check sounds.isEmpty() when no beep is expected.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
	}

	@Test
	public void listsPageTenAtATimeRefreshAndShowEveryTab() {
		// Eleven tickets are bought so the first page holds ten rows and the list has more to
		// load.
		String day = fresh(200, 11);
		Jobs.login();
		ListView list = tickets(0);
		assertEquals(10, list.getCount());
		assertEquals(day + " 07:30 鲁A10001 济南西站--齐鲁软件园 未验票 12", row(list, at(list, day)));
		// Pulling up at the end asks for the next page; the wait below passes only once rows were
		// appended past the first ten.
		pull(list, true);
		Jobs.waitFor(() -> list.getCount() > 10);
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			ids.add(text(list.getAdapter().getView(i, null, list), R.id.ticket_go_back_work_listview_id));
		}
		// The count of distinct ids equals the row count only if the second page repeats no ticket
		// from the first.
		assertEquals(ids.size(), ids.stream().distinct().count());
		pull(list, false);
		// Pulling down from the top reloads the list from its start, so it falls back to a single
		// page of ten rows.
		Jobs.waitFor(() -> list.getCount() == 10);
		ListView tours = tab(1);
		assertEquals(LocalDate.now().minusDays(5) + " 06:30 鲁A30001 泰山一日游(上车地点:济南西站) 未评价 128", row(tours, at(tours, LocalDate.now().minusDays(5).toString())));
		ListView chartered = tab(2);
		assertEquals(LocalDate.now().plusDays(6) + " 08:00 鲁A50001 济南西站--红叶谷 未验票 1200", row(chartered, 0));
		// a chartered ticket opens with its own id
		EleTicketActivity ele = open(chartered, 0);
		assertEquals("38504731", text(ele, R.id.ticket_code));
		// A chartered ticket's menu holds validate and refund only, with no route entry, unlike
		// the commute ticket in the QR test.
		assertEquals(Arrays.asList("验票", "我要退票"), menu(ele));
	}

	@Test
	public void aBackendThatIsDownLeavesNoLoadingDialogAndNoCrash() throws Exception {
		// No test creates a ticket this far ahead, so it must already be in the backend's list, or
		// at throws.
		String day = LocalDate.now().plusDays(400).toString();
		Jobs.login();
		ListView list = tickets(0);
		int at = at(list, day);
		EleTicketActivity ele = open(list, at);
		// The property is set only after the ticket has loaded, so only the requests made from
		// here on see the backend down.
		System.setProperty("stubs.backend.down", "true");
		try {
			scan(ele, "鲁A10001");
			// The scan's validation request fails, and the loading dialog must still close.
			Jobs.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			choose(ele, "我要退票");
			// Confirming the refund dialog sends the refund request, which fails with the network
			// error toast.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Jobs.waitFor(() -> "网络错误，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
			// a ticket that could not load: refunding says so, and its route map hides the dialog
			list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
			// The same row opened again while the backend is down, so this ticket's details never
			// load.
			EleTicketActivity none = Jobs.follow(main, EleTicketActivity.class);
			Jobs.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			// Resets toasts so the assert below sees the refund toast from this ticket, not the
			// earlier one.
			ShadowToast.reset();
			choose(none, "我要退票");
			assertEquals("网络错误，请稍后再试", ShadowToast.getTextOfLatestToast());
			choose(none, "查看路线");
			// Lets the map activity's bindService start and bind the real service under
			// Robolectric.
			System.setProperty("robolectric.bindRealServices", "true");
			// The map is built from the intent the ticket started, because Robolectric does not
			// launch started activities by itself.
			ActivityController<EleTicketMapActivity> map = Robolectric.buildActivity(EleTicketMapActivity.class, shadowOf(none).getNextStartedActivity()).setup();
			Jobs.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			map.destroy();
		} finally {
			// Clearing both properties in finally keeps later tests in the same JVM from seeing
			// the backend down.
			System.clearProperty("stubs.backend.down");
			System.clearProperty("robolectric.bindRealServices");
		}
	}

	@Test
	public void aUserWithoutTicketsSeesTheNoDataImage() {
		Jobs.login("13900000002", "654321");
		ListView list = tickets(3);
		// With no rows, the only adapter item is the footer, so position 0 returns the no-data
		// image view and the list is disabled.
		assertEquals(1, list.getFooterViewsCount());
		assertEquals(R.id.ticket_no_data_img, list.getAdapter().getView(0, null, list).getId());
		assertFalse(list.isEnabled());
	}

	@Test
	public void theTicketShowsItsCodeAndValidatingOnTheBusPlaysTheSound() throws Exception {
		String day = fresh(300, 1);
		Jobs.login();
		ListView list = tickets(0);
		EleTicketActivity ele = open(list, at(list, day));
		String code = text(ele, R.id.ticket_code);
		// The ticket image is read back as a bitmap and decoded with ZXing; the decoded text must
		// equal the code shown on screen.
		Bitmap qr = ((BitmapDrawable) ((ImageView) ele.findViewById(R.id.ticket_img)).getDrawable()).getBitmap();
		int[] px = new int[qr.getWidth() * qr.getHeight()];
		// getPixels fills px row by row with a stride of the bitmap width, which is the layout
		// RGBLuminanceSource expects.
		qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		assertEquals(code, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText());
		assertEquals("鲁A10001 " + day + " 07:30 13800000000", text(ele, R.id.ticket_busno) + " " + text(ele, R.id.ticket_date) + " " + text(ele, R.id.ticket_time) + " "
				+ text(ele, R.id.ticket_phone));
		assertEquals(Arrays.asList("验票", "我要退票", "查看路线"), menu(ele));
		scan(ele, "鲁A10001");
		Jobs.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The 200 ms beep may have ended before the dialog closed, so either the started or the
		// completed state counts as played.
		assertTrue(sounds.get(0).getState() == ShadowMediaPlayer.State.STARTED || sounds.get(0).getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
		pull(list, false);
		// After a reload the validated ticket's row shows the not-yet-rated state with the same
		// price.
		Jobs.waitFor(() -> row(list, at(list, day)).endsWith("未评价 12"));
	}

	@Test
	public void anotherBusCodeAndRefundingAnEnterpriseTicketAreRefused() throws Exception {
		String day = fresh(302, 1);
		Jobs.login();
		ListView list = tickets(0);
		EleTicketActivity ele = open(list, at(list, day));
		// The plate of another bus; validation is refused, so no player is created and sounds
		// stays empty.
		scan(ele, "鲁A10002");
		Jobs.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(sounds.isEmpty());
		choose(ele, "我要退票");
		// An enterprise-paid ticket is refused at once with a toast, and no confirmation dialog is
		// shown.
		assertEquals("sorry,企业支付不支持退票。", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		pull(list, false);
		// The reload shows the ticket still not validated, so neither the wrong scan nor the
		// refund changed it.
		Jobs.waitFor(() -> row(list, at(list, day)).endsWith("未验票 12"));
	}

	@Test
	public void refundingAsksFirstAndShowsTheServersAnswer() {
		String day = LocalDate.now().plusDays(400).toString();
		Jobs.login();
		ListView list = tickets(0);
		EleTicketActivity ele = open(list, at(list, day));
		choose(ele, "我要退票");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Refunding asks for confirmation before any request is sent.
		assertEquals("您确定要退票吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs.waitFor(() -> "退票成功，12元将退回原支付账户".equals(ShadowToast.getTextOfLatestToast()));
		pull(list, false);
		// The confirmed refund shows up in the list as the refunded state.
		Jobs.waitFor(() -> row(list, at(list, day)).endsWith("已退票 12"));
	}

	@Test
	public void ratingBelowThreeStarsNeedsARemark() {
		String day = fresh(301, 1);
		JSONObject ticket = null;
		// Reads the user's commute tickets from the backend directly; when several share the day,
		// the last match wins.
		for (Object t : HttpRequestUtils.httpPostForJSONArrayResult(BASE + "/app/ticket/getGoWorkTicketData", form("userId", "1", "start", "0", "end", "100"), false)) {
			ticket = ((JSONObject) t).getString("ridedate").startsWith(day) ? (JSONObject) t : ticket;
		}
		// the bus's scanner validated it
		assertEquals(true, HttpRequestUtils.httpPost(BASE + "/app/ticket/validateTicket", form("type", "1", "ticket_code", ticket.getString("vCode"), "bus_id", "鲁A10001")).get("result"));
		Jobs.login();
		ListView list = tickets(0);
		EleTicketActivity ele = open(list, at(list, day));
		// A validated ticket offers rating and the route, and no longer validate or refund.
		assertEquals(Arrays.asList("我要评价", "查看路线"), menu(ele));
		choose(ele, "我要评价");
		MyEvaluationActivity rate = Jobs.follow(ele, MyEvaluationActivity.class);
		RatingBar stars = (RatingBar) rate.findViewById(R.id.myevaluation_ratingBar);
		long t = SystemClock.uptimeMillis();
		// x lies 30% across the bar's inner width, between its left and right padding; the assert
		// below expects this touch to give 2 stars.
		float x = stars.getPaddingLeft() + (stars.getWidth() - stars.getPaddingLeft() - stars.getPaddingRight()) * 0.3f;
		// A down and an up event at the same point, 50 ms apart, act as a tap on the rating bar.
		stars.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, stars.getHeight() / 2, 0));
		stars.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, stars.getHeight() / 2, 0));
		assertEquals(2f, stars.getRating(), 0f);
		// Below three stars the submit button stays unclickable until a remark is typed.
		assertFalse(rate.findViewById(R.id.myevaluation_btn).isClickable());
		Jobs.type(rate, R.id.myevaluation_edittext, "司机迟到了");
		assertTrue(rate.findViewById(R.id.myevaluation_btn).isClickable());
		Jobs.tap(rate, R.id.myevaluation_btn);
		Jobs.waitFor(() -> "感谢您的参与，谢谢".equals(ShadowToast.getTextOfLatestToast()));
		pull(list, false);
		Jobs.waitFor(() -> row(list, at(list, day)).endsWith("已评价 12"));
	}

	@Test
	public void theRouteMapShowsStationsTheUserAndTheBus() throws InterruptedException {
		// Android creates and binds BusPostionService for the map's bindService
		System.setProperty("robolectric.bindRealServices", "true");
		Jobs.login();
		ListView list = tickets(3);
		EleTicketActivity ele = open(list, at(list, LocalDate.now().plusDays(1).toString()));
		choose(ele, "查看路线");
		ActivityController<EleTicketMapActivity> controller = Robolectric.buildActivity(EleTicketMapActivity.class, shadowOf(ele).getNextStartedActivity()).setup();
		BaiduMap map = ((MapView) controller.get().findViewById(R.id.eleticket_bmapView)).getMap();
		// The four titled markers are the route's stations; the user's dot and the bus are added
		// later.
		Jobs.waitFor(() -> markers(map, m -> m.getTitle() != null).size() == 4);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(36.68);
		here.setLongitude(117.03);
		// A simulated GPS fix makes the map add exactly one dot marker at the reported position.
		shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		Jobs.waitFor(() -> icons(map, R.drawable.dot).size() == 1);
		assertEquals(36.68, icons(map, R.drawable.dot).get(0).getPosition().latitude, 1e-9);
		// Each station bubble names the stop and marks where the passenger gets on and off.
		assertEquals("济南站(上车) 大明湖 遥墙机场(下车)", bubble(map, "济南站") + " " + bubble(map, "大明湖") + " " + bubble(map, "遥墙机场"));
		// Waits up to 15 s for the bus marker, idling the main looper each round so posted
		// position updates run.
		long end = System.currentTimeMillis() + 15000;
		while (icons(map, R.drawable.bubble).isEmpty()) {
			assertTrue("no bus", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		Polyline route = (Polyline) map.getOverlays().stream().filter(o -> o instanceof Polyline).findFirst().get();
		LatLng bus = icons(map, R.drawable.bubble).get(0).getPosition();
		// The bus marker sits exactly on one of the route polyline's points.
		assertTrue(route.getPoints().stream().anyMatch(p -> p.latitude == bus.latitude && p.longitude == bus.longitude));
		controller.destroy();
		System.clearProperty("robolectric.bindRealServices");
	}

	/** Fresh commute tickets for the day so many days ahead, bought by enterprise payment, which issues them at once. */
	private static String fresh(int days, int count) {
		String day = LocalDate.now().plusDays(days).toString();
		// The order form is sent as a JSON string nested in the payment form: route 1, stations 1
		// to 5, count seats, on day.
		String param = form("orderType", "1", "routeId", "1", "stationStartId", "1", "stationEndId", "5", "goNum", "" + count, "selectdate", day).toString();
		Jobs.backend();
		// The payment endpoint answers the string "true" in code when the tickets were issued.
		assertEquals("true", HttpRequestUtils.httpPost(BASE + "/apppayment/pyalipay", form("userId", "1", "orderNumber", "", "param", param)).get("code"));
		return day;
	}

	/**
	 * Builds a JSON object from alternating keys and values, e.g. form("userId", "1") gives
	 * {"userId":"1"}; an odd count throws at pairs[i + 1].
	 */
	private static JSONObject form(String... pairs) {
		JSONObject form = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) {
			form.put(pairs[i], pairs[i + 1]);
		}
		return form;
	}

	/** The 车票 tab of the app's start screen, on the given ticket tab, once that tab has loaded. */
	private ListView tickets(int tab) {
		// A new IndexActivity is built on each call, so each call starts from a freshly set-up
		// start screen.
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		index.findViewById(R.id.ticket).performClick();
		// After the tap, the local activity manager's current activity is the hosted ticket
		// screen.
		main = (TicketMainActivity) index.getLocalActivityManager().getCurrentActivity();
		// Waits for the first load's progress dialog to close before switching tabs.
		Jobs.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return tab(tab);
	}

	private ListView tab(int tab) {
		Jobs.tap(main, TABS[tab]);
		// The list is read from the activity's field, not from the view tree, because tab i's list
		// is named LISTS[i].
		ListView list = ReflectionHelpers.getField(main, LISTS[tab]);
		// getCount includes the footer, so a tab without tickets also passes once its no-data
		// footer is added.
		Jobs.waitFor(() -> list.getCount() > 0 && !ShadowDialog.getLatestDialog().isShowing());
		return list;
	}

	/** Drags the list's refresh layout down from the top (refresh) or up at the end (next page). */
	private static void pull(ListView list, boolean up) {
		// Selects the last row to pull up at the end for the next page, or the first row to pull
		// down for a refresh.
		list.setSelection(up ? list.getCount() - 1 : 0);
		// Lets the selection settle for 100 ms before the drag starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The drag runs on the list's parent, the refresh layout; the two y values swap to reverse
		// the gesture's direction.
		Jobs.drag((View) list.getParent(), up ? 300 : 20, up ? 20 : 300);
	}

	/**
	 * Returns the first position whose date text equals date exactly, building a fresh row view
	 * for each position.
	 */
	private static int at(ListView list, String date) {
		for (int i = 0; i < list.getCount(); i++) {
			if (text(list.getAdapter().getView(i, null, list), R.id.ticket_go_back_work_listview_date).equals(date)) {
				return i;
			}
		}
		throw new AssertionError("no ticket on " + date);
	}

	private static String row(ListView list, int position) {
		// A fresh row view from the adapter gives its current texts even when the row is off
		// screen.
		View row = list.getAdapter().getView(position, null, list);
		StringBuilder texts = new StringBuilder();
		for (int id : ROW) {
			texts.append(texts.length() == 0 ? "" : " ").append(text(row, id));
		}
		return texts.toString();
	}

	/**
	 * Opens the row's ticket and waits until its code text is filled in, which shows the details
	 * have loaded.
	 */
	private EleTicketActivity open(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		EleTicketActivity ele = Jobs.follow(main, EleTicketActivity.class);
		Jobs.waitFor(() -> !text(ele, R.id.ticket_code).isEmpty());
		return ele;
	}

	/** The options menu as the action bar builds it for the activity now. */
	private static Menu options(Activity activity) {
		// A new menu is built and filled on each call, so it always reflects the activity's
		// current state.
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/**
	 * options runs again for every index, so each title is read from a freshly built menu.
	 */
	private static List<String> menu(Activity activity) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < options(activity).size(); i++) {
			titles.add(options(activity).getItem(i).getTitle().toString());
		}
		return titles;
	}

	private static void choose(Activity activity, String title) {
		Menu menu = options(activity);
		// A title not in the menu gives index -1 and getItem throws; the assert checks the
		// activity handled the item.
		assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(menu(activity).indexOf(title))));
		// Runs work the selection posted to the main looper, such as starting an activity or
		// showing a dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 验票: the scanner's camera sees the QR code holding the plate text; its answer goes back to the ticket. */
	private static void scan(EleTicketActivity ele, String plate) throws Exception {
		choose(ele, "验票");
		ShadowActivity.IntentForResult next = shadowOf(ele).getNextStartedActivityForResult();
		MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, next.intent).setup().get();
		// The scanner's open camera, read by reflection so its preview callback can be fed a
		// frame.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The plate is drawn as a QR code sized to the camera preview, so one module grid fills
		// the frame.
		BitMatrix code = new QRCodeWriter().encode(plate, BarcodeFormat.QR_CODE, size.width, size.height, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
		// An NV21 frame is a full-size luma plane plus interleaved chroma at a quarter resolution,
		// so 640x480 takes 460800 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// A chroma of 128 means no colour; only the luma written below carries the code.
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Each luma byte is 0 for a dark module and 255 for a light one.
				nv21[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(nv21);
		// The capture finishes only after it decoded the frame and set its result.
		assertTrue(capture.isFinishing());
		// The capture's result is handed back to the ticket by hand, as its activity result.
		shadowOf(ele).receiveResult(next.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}

	private static List<Marker> markers(BaiduMap map, Predicate<Marker> which) {
		return map.getOverlays().stream().filter(o -> o instanceof Marker).map(o -> (Marker) o).filter(which).collect(Collectors.toList());
	}

	private static List<Marker> icons(BaiduMap map, int icon) {
		// Picks markers by the resource id of their icon, such as the dot for the user or the
		// bubble for the bus.
		return markers(map, m -> m.getIcon().getResourceId() == icon);
	}

	private static String bubble(BaiduMap map, String station) {
		// Clicks the first marker titled with the station; get(0) throws if no marker has that
		// title.
		map.clickMarker(markers(map, m -> station.equals(m.getTitle())).get(0));
		return text(map.getInfoWindow().getView(), R.id.routedetail_bubble_text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		// The view itself is used when it has the id, as a footer that is itself the wanted text
		// view.
		return ((TextView) (view.getId() == id ? view : view.findViewById(id))).getText().toString();
	}
}

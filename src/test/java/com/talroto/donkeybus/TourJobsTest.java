/*
 * Robolectric tests for the tour flow: the tour list opened from the home grid, a tour's detail
 * with its image tabs and share item, the booking with wheel pickers, payment and the passenger
 * form. openList, openDetail and openBooking build on each other, each starting from a fresh
 * IndexActivity, so every test starts at the home page. Wheel dialogs are handled by pickInWheel,
 * and images are checked by waiting for a known top-left pixel colour. One test swaps the static
 * TourismActivity.url_ticket_no to force a failing request and restores it afterwards.
 */
package com.talroto.donkeybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.talroto.donkeybus.activity.pay.PaymentActivity;
import com.talroto.donkeybus.activity.tourism.TourismActivity;
import com.talroto.donkeybus.activity.tourism.TourismBuyTicketActivity;
import com.talroto.donkeybus.activity.tourism.TourismDetailActivity;
import com.talroto.donkeybus.activity.tourism.TourismPassagersActivity;
import com.talroto.donkeybus.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TourJobsTest {

	/** Opens the tour list from the home page grid's second item and waits for its first page. */
	private static TourismActivity openList() {
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		HomePageActivity home = (HomePageActivity) index.getLocalActivityManager().getCurrentActivity();
		GridView grid = (GridView) home.findViewById(R.id.gridview);
		// The grid's second item, at position 1, opens the tour list.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		TourismActivity list = Jobs.follow(home, TourismActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.lt1);
		// Waits for a full first page of 10 rows and at least one laid-out child, so callers can
		// use getChildAt.
		Jobs.waitFor(() -> rows.getCount() == 10 && rows.getChildCount() > 0);
		return list;
	}

	/** Opens the detail of the list's row. */
	private static TourismDetailActivity openDetail(int row) {
		TourismActivity list = openList();
		ListView rows = (ListView) list.findViewById(R.id.lt1);
		// The row is a child index, which equals the adapter position only while the list is
		// scrolled to its top.
		rows.performItemClick(rows.getChildAt(row), row, row);
		return Jobs.follow(list, TourismDetailActivity.class);
	}

	/** Logs in and opens the booking of the first tour (128 a passenger). */
	private static TourismBuyTicketActivity openBooking() {
		Jobs.login();
		TourismDetailActivity detail = openDetail(0);
		Jobs.tap(detail, R.id.butTicketBtn);
		return Jobs.follow(detail, TourismBuyTicketActivity.class);
	}

	/** Waits for the image view to show a picture whose top left pixel has that colour. */
	private static void waitForImage(ImageView view, int rgb) {
		Jobs.waitFor(() -> view.getDrawable() instanceof BitmapDrawable
				&& (((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0) & 0xffffff) == rgb);
	}

	/** Waits for a shown dialog whose wheel lists the item, taps the item and confirms. */
	private static void pickInWheel(String item) {
		// A one-element array lets the lambda hand the found item view out to the code after the
		// wait.
		View[] found = new View[1];
		Jobs.waitFor(() -> {
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			// The wheel's first child holds one text view per item; no showing dialog leaves items
			// null and the wait keeps going.
			ViewGroup items = dialog != null && dialog.isShowing() ? (ViewGroup) ((WheelView) dialog.findViewById(R.id.wheel_view_wv)).getChildAt(0) : null;
			for (int i = 0; items != null && i < items.getChildCount(); i++) {
				// Matching by prefix lets a date find its item when more text follows; if several
				// items match, the last one wins.
				if (((TextView) items.getChildAt(i)).getText().toString().startsWith(item)) {
					found[0] = items.getChildAt(i);
				}
			}
			return found[0] != null;
		});
		found[0].performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void tourListShowsToursRefreshesPagesAndOpensTheDetail() {
		Jobs.backend();
		TourismActivity list = openList();
		ListView rows = (ListView) list.findViewById(R.id.lt1);
		View row = rows.getChildAt(0);
		assertEquals("泰山一日游", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("登泰山、观云海，含往返大巴与导游服务", ((TextView) row.findViewById(R.id.introduce)).getText().toString());
		assertEquals("128", ((TextView) row.findViewById(R.id.money)).getText().toString());
		// The row's picture loads asynchronously, so its colour is awaited rather than asserted.
		waitForImage((ImageView) row.findViewById(R.id.img), 0x4e7d5b);

		SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.findViewById(R.id.swipe_layout_tourism);
		// Scrolled while the refresh has emptied the list and its reply has not come.
		Jobs.refreshUntilEmpty(swipe, rows);
		// A scroll while the list is empty must not break the list once the refreshed rows arrive.
		rows.scrollListBy(300);
		Jobs.waitFor(() -> !swipe.isRefreshing() && rows.getCount() == 10 && rows.getChildCount() > 0);
		rows.setSelection(9);
		Jobs.waitFor(() -> rows.getLastVisiblePosition() == 9);
		// Dragging upward at the last row loads the next page, which here adds two rows to make
		// 12.
		Jobs.drag(swipe, 700, 100);
		Jobs.waitFor(() -> rows.getCount() == 12);
		assertEquals("五峰山", ((Map<?, ?>) rows.getItemAtPosition(11)).get("title"));

		// After the scrolling the first visible position can be past 0, so child 0 is clicked with
		// that position.
		int first = rows.getFirstVisiblePosition();
		rows.performItemClick(rows.getChildAt(0), first, first);
		TourismDetailActivity detail = Jobs.follow(list, TourismDetailActivity.class);
		assertEquals(((Map<?, ?>) rows.getItemAtPosition(first)).get("title"), text(detail, R.id.tourism_detail_title));
	}

	@Test
	public void tourDetailShowsTheTabsImagesSaysWeChatIsAbsentAndOpensTheBooking() {
		TourismBuyTicketActivity booking;
		Jobs.login();
		View.generateViewId(); // another view took a generated id first
		TourismDetailActivity detail = openDetail(0);
		assertEquals("128", text(detail, R.id.tourism_detail_money));
		waitForImage((ImageView) detail.findViewById(R.id.tourism_detail_imageView1), 0x4e7d5b);
		ImageView tab = (ImageView) detail.findViewById(R.id.tv_tabname);
		// The tab group is the first child of the tab bar content.
		RadioGroup tabs = (RadioGroup) ((ViewGroup) detail.findViewById(R.id.ll_activity_tabbar_content)).getChildAt(0);
		// Each tab shows its own picture: the first tab's image is awaited, then each other tab's,
		// then the first again after switching back.
		waitForImage(tab, 0xf2c14e);
		tabs.getChildAt(1).performClick();
		waitForImage(tab, 0x8eb8e5);
		tabs.getChildAt(2).performClick();
		waitForImage(tab, 0xbfbfbf);
		tabs.getChildAt(0).performClick();
		waitForImage(tab, 0xf2c14e);

		// Sharing to WeChat only shows a toast, since the app under Robolectric finds no WeChat
		// client.
		shadowOf(detail).clickMenuItem(R.id.share_WXSceneTimeline);
		assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());

		Jobs.tap(detail, R.id.butTicketBtn);
		booking = Jobs.follow(detail, TourismBuyTicketActivity.class);
		assertEquals("请选择出行时间   >", text(booking, R.id.tourism_goout_date));
	}

	@Test
	public void bookingPicksDateWithSeatsPlaceAndPassengersThenPaysForThem() {
		TourismBuyTicketActivity booking = openBooking();
		// Paying before a date is chosen is refused with a toast.
		Jobs.tap(booking, R.id.tourism_pay);
		Jobs.waitFor(() -> "请选择出行时间".equals(ShadowToast.getTextOfLatestToast()));

		Jobs.tap(booking, R.id.tourism_goout_date);
		pickInWheel(java.time.LocalDate.now().plusDays(10).toString());
		// getValue gives 1 for Monday through 7 for Sunday, so subtracting 1 indexes the weekday
		// characters, e.g. Sunday gives index 6.
		assertTrue(text(booking, R.id.tourism_goout_date).endsWith("06:30 周" + "一二三四五六日".charAt(
				java.time.LocalDate.now().plusDays(10).getDayOfWeek().getValue() - 1)));
		String count = TourismActivity.url_ticket_no;
		TourismActivity.url_ticket_no = count + "Gone"; // the seat count request fails
		Jobs.tap(booking, R.id.tourism_pay);
		Jobs.waitFor(() -> "网络错误，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		// Restored right after the failing request so the place and passenger picks below use the
		// working address.
		TourismActivity.url_ticket_no = count;
		Jobs.tap(booking, R.id.tourism_goout_place);
		pickInWheel("济南西站");
		assertEquals("济南西站", text(booking, R.id.tourism_goout_place));
		// The third child next to the passenger count opens the passenger wheel; each pick adds
		// one passenger.
		View choose = ((ViewGroup) booking.findViewById(R.id.goout_num).getParent()).getChildAt(2);
		choose.performClick();
		pickInWheel("张三");
		choose.performClick();
		pickInWheel("李四");
		assertEquals("2", text(booking, R.id.goout_num));

		// A seven-digit phone number is refused before any payment starts.
		Jobs.type(booking, R.id.tourism_phone, "1380000");
		Jobs.tap(booking, R.id.tourism_pay);
		Jobs.waitFor(() -> "请填写正确的联系方式".equals(ShadowToast.getTextOfLatestToast()));
		Jobs.type(booking, R.id.tourism_phone, "13800000000");
		Jobs.tap(booking, R.id.tourism_pay);
		Jobs.waitFor(() -> shadowOf(booking).peekNextStartedActivity() != null);
		Intent pay = shadowOf(booking).peekNextStartedActivity();
		Map<?, ?> param = (Map<?, ?>) pay.getSerializableExtra("param");
		assertEquals("3", param.get("orderType"));
		// The money is 2 passengers at 128 each, given as a double.
		assertEquals(256.0, param.get("money"));
		assertEquals("2", param.get("rideDateID"));
		// idCardID holds the chosen passengers' ids in the order they were picked.
		assertEquals("[1, 2]", param.get("idCardID").toString());
		Jobs.follow(booking, PaymentActivity.class);
	}

	@Test
	public void passengerIsCheckedSavedOfferedBackAndUpdated() {
		TourismBuyTicketActivity booking = openBooking();
		// The fourth child next to the passenger count opens an empty passenger form.
		View add = ((ViewGroup) booking.findViewById(R.id.goout_num).getParent()).getChildAt(3);
		add.performClick();
		TourismPassagersActivity form = Jobs.follow(booking, TourismPassagersActivity.class);
		Jobs.type(form, R.id.tourism_passager_name, "王五");
		Jobs.type(form, R.id.tourism_passager_card, "370102198803031234");
		Jobs.type(form, R.id.tourism_passager_phone, "13800000002");
		// Save is the fourth child of the phone field's parent.
		View save = ((ViewGroup) form.findViewById(R.id.tourism_passager_phone).getParent()).getChildAt(3);
		save.performClick();
		// The first card number is refused as malformed; the next one, ending in X, is accepted.
		assertEquals("身份证格式错误", ShadowToast.getTextOfLatestToast());
		Jobs.type(form, R.id.tourism_passager_card, "37010219880303123X");
		save.performClick();
		Jobs.waitFor(form::isFinishing);
		// The form's result is handed back to the booking by hand, as its activity result.
		shadowOf(booking).receiveResult(shadowOf(booking).getNextStartedActivityForResult().intent,
				shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		assertEquals("1", text(booking, R.id.goout_num));
		ListView chosen = (ListView) booking.findViewById(R.id.passagers_listview);
		// Lays out the list's rows so getChildAt returns a view.
		shadowOf(chosen).populateItems();
		assertEquals("王五", ((TextView) chosen.getChildAt(0).findViewById(R.id.passage_name)).getText().toString());

		// Tapping a chosen passenger opens the form filled in with that passenger's data.
		chosen.performItemClick(chosen.getChildAt(0), 0, 0);
		TourismPassagersActivity edit = Jobs.follow(booking, TourismPassagersActivity.class);
		Jobs.waitFor(() -> text(edit, R.id.tourism_passager_name).equals("王五"));
		Jobs.type(edit, R.id.tourism_passager_name, "王五一");
		((ViewGroup) edit.findViewById(R.id.tourism_passager_phone).getParent()).getChildAt(3).performClick();
		Jobs.waitFor(edit::isFinishing);
		shadowOf(booking).receiveResult(shadowOf(booking).getNextStartedActivityForResult().intent,
				shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		shadowOf(chosen).populateItems();
		assertEquals("王五一", ((TextView) chosen.getChildAt(0).findViewById(R.id.passage_name)).getText().toString());
		// The count stays 1, so the edit replaced the passenger rather than adding a second one.
		assertEquals("1", text(booking, R.id.goout_num));
	}
}

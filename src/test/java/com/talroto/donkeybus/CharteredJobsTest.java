package com.talroto.donkeybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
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

import net.sf.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class CharteredJobsTest {

	/** Logs in, starts the app and taps the home grid's third item, as the user reaches the chartered list. */
	private static CharteredActivity openList() {
		Jobs.login();
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		HomePageActivity home = (HomePageActivity) index.getLocalActivityManager().getCurrentActivity();
		GridView grid = (GridView) home.findViewById(R.id.gridview);
		grid.performItemClick(null, 2, 2);
		CharteredActivity list = Jobs.follow(home, CharteredActivity.class);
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
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			Object item = view.getAdapter().getItem(i);
			if (item instanceof Map && value.equals(((Map<String, String>) item).get(key))) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the button with that text (the app wires these through android:onClick, without ids). */
	private static void tapText(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertTrue(found.get(0).performClick());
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
		assertTrue(row(list, "state", "已支付") >= 0);
		assertTrue(row(list, "type", "往返") >= 0);
	}

	/** Picks a place as MapFindLocation hands it back after its confirm button. */
	private static void pickPlace(Activity form, int id, String name) {
		Jobs.tap(form, id);
		Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(MapFindLocation.class.getName(), request.getComponent().getClassName());
		Intent result = new Intent().putExtra("positionType", request.getExtras().getInt("positionType"))
				.putExtra("positionName", name).putExtra("positionLng", "117.0").putExtra("positionLat", "36.6");
		shadowOf(form).receiveResult(request, Activity.RESULT_OK, result);
	}

	/** Sets the departure time that many hours from now in DateTimePickDialogUtil's dialog. */
	private static void pickTime(Activity form, int hours) {
		Jobs.tap(form, R.id.charted_write_gotime);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		Calendar at = Calendar.getInstance();
		at.add(Calendar.HOUR_OF_DAY, hours);
		((DatePicker) dialog.findViewById(R.id.datepicker)).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		TimePicker time = (TimePicker) dialog.findViewById(R.id.timepicker);
		time.setCurrentHour(at.get(Calendar.HOUR_OF_DAY));
		time.setCurrentMinute(at.get(Calendar.MINUTE));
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
		pickTime(form, 10);
		tapText(form, "提交");
		assertEquals("最少提前一天发起包车", ShadowToast.getTextOfLatestToast());
		pickTime(form, 48);
		tapText(form, "提交");
		Jobs.waitFor(form::isFinishing);
		shadowOf(list).receiveResult(new Intent(list, CharteredWriteFormActivity.class), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		Jobs.waitFor(() -> row(list, "from", "大明湖") >= 0);
		@SuppressWarnings("unchecked")
		Map<String, String> added = (Map<String, String>) rows(list).getAdapter().getItem(row(list, "from", "大明湖"));
		assertEquals("往返", added.get("type"));
		assertEquals("千佛山", added.get("to"));
		assertEquals("待审核", added.get("state"));
	}
}

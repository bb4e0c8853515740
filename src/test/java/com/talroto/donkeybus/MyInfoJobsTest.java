package com.talroto.donkeybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.talroto.donkeybus.myinfo.HelperActivity;
import com.talroto.donkeybus.myinfo.MoreActivity;
import com.talroto.donkeybus.myinfo.MyCouponActivity;
import com.talroto.donkeybus.myinfo.MyCustomerActivity;
import com.talroto.donkeybus.myinfo.MySuggestionActivity;
import com.talroto.donkeybus.myinfo.NewRouteActivity;
import com.talroto.donkeybus.myinfo.UpdateActivity;
import com.talroto.donkeybus.utils.HttpRequestUtils;

@RunWith(RobolectricTestRunner.class)
public class MyInfoJobsTest {

	/** Opens the app and its 我的 tab. */
	private static MyInfoActivity myInfo() {
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		index.findViewById(R.id.myInfo).performClick();
		return (MyInfoActivity) index.getLocalActivityManager().getCurrentActivity();
	}

	/** Taps a row of one of the 我的 lists. */
	private static void row(Activity a, int list, int position) {
		ListView l = (ListView) a.findViewById(list);
		l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
	}

	/** The list of MyCustomerActivity's page 0 (mine) or 1 (everyone's). */
	private static ListView page(MyCustomerActivity a, int page) {
		Jobs.tap(a, page == 0 ? R.id.myinfo_customter_tab1 : R.id.myinfo_customter_tab2);
		ViewGroup pager = (ViewGroup) a.findViewById(R.id.myinfo_customter_viewpager);
		return (ListView) ((ViewGroup) pager.getChildAt(page)).getChildAt(0);
	}

	private static View line(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Another user proposes a route, straight to the backend. */
	private static void proposedByOther(String name) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("userId", "2");
		p.put("startName", name);
		p.put("endName", "泉城广场");
		p.put("startTime", "2030年01月01日 08:00");
		HttpRequestUtils.httpPostForJSONObjectResult("http://127.0.0.1:18090/appUserRoute/recordUserRoute", JSONObject.fromObject(p), false);
	}

	/** A finger drags over the view from one height to another, then the list's page settles. */
	private static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 10; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void everyonesRoutesComeTenAPageAndRefresh() {
		Jobs.login();
		for (int i = 0; i < 10; i++) {
			proposedByOther("分页站" + i);
		}
		MyInfoActivity my = myInfo();
		row(my, R.id.myinfo_list_first, 1);
		ListView all = page(Jobs.follow(my, MyCustomerActivity.class), 1);
		Jobs.waitFor(() -> all.getAdapter().getCount() == 10);
		assertEquals("分页站9", text(line(all, 0), R.id.myinfo_customter__startLocation));
		all.setSelection(9);
		Jobs.waitFor(() -> all.getLastVisiblePosition() == 9);
		drag((View) all.getParent(), 400, 50);
		Jobs.waitFor(() -> all.getAdapter().getCount() > 11);
		proposedByOther("刷新站");
		all.setSelection(0);
		Jobs.waitFor(() -> all.getFirstVisiblePosition() == 0);
		drag((View) all.getParent(), 50, 450);
		Jobs.waitFor(() -> all.getAdapter().getCount() == 10 && "刷新站".equals(text(line(all, 0), R.id.myinfo_customter__startLocation)));
	}

	@Test
	public void customRoutesListMineAndEveryonesAndSignUpAfterConfirming() {
		Jobs.login();
		proposedByOther("报名测试站");
		MyInfoActivity my = myInfo();
		row(my, R.id.myinfo_list_first, 1);
		MyCustomerActivity custom = Jobs.follow(my, MyCustomerActivity.class);
		ListView mine = page(custom, 0);
		Jobs.waitFor(() -> mine.getAdapter().getCount() > 0);
		assertEquals("已报名", text(line(mine, mine.getAdapter().getCount() - 1), R.id.myinfo_customter_btn));
		ListView all = page(custom, 1);
		Jobs.waitFor(() -> all.getAdapter().getCount() > 0);
		View first = line(all, 0);
		assertEquals("报名测试站", text(first, R.id.myinfo_customter__startLocation));
		assertEquals("1", text(first, R.id.myinfo_customter_personNum));
		Button signUp = (Button) first.findViewById(R.id.myinfo_customter_btn);
		signUp.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Jobs.waitFor(() -> true);
		assertEquals("报名", text(line(all, 0), R.id.myinfo_customter_btn));
		signUp.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs.waitFor(() -> "报名成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2", text(line(all, 0), R.id.myinfo_customter_personNum));
		assertEquals("已报名", text(line(all, 0), R.id.myinfo_customter_btn));
	}
}

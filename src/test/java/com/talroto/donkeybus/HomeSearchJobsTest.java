/*
 * Exercises the app's start screen and the bus search under Robolectric: tab bar, hot lines, place
 * picking on the map and by keyword, swapping places, the two-way route search, carpool search and
 * proposing a new route. home() builds IndexActivity and keeps its controller in a field, so tab
 * taps and pause and resume cycles go through it. Places are picked by simulating a GPS fix with
 * standAt and then driving the map screen with pickOnMap. pickOnMap hands the map's result back to
 * the caller. Rows are found among a list's child views, so each list is laid out first with
 * layout().
 */
package com.talroto.donkeybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.talroto.donkeybus.activity.carpool.CarpoolActivity;
import com.talroto.donkeybus.activity.login.LoginActivity;
import com.talroto.donkeybus.activity.ticket.TicketMainActivity;
import com.talroto.donkeybus.map.MapFindLocation;
import com.talroto.donkeybus.map.SearchByInputActivity;
import com.talroto.donkeybus.myinfo.MyCustomerActivity;
import com.talroto.donkeybus.myinfo.NewRouteActivity;
import com.talroto.donkeybus.searchbus.RouteDetailActivity;
import com.talroto.donkeybus.searchbus.SearchBusActivity;
import com.talroto.donkeybus.utils.SwipeRefreshUtil;

@RunWith(RobolectricTestRunner.class)
public class HomeSearchJobsTest {
	/**
	 * Set by home(), so every test that taps tabs or pauses the activity must call home() first.
	 */
	private ActivityController<IndexActivity> index;

	/** The app's start: IndexActivity with the home page in its first tab. */
	private HomePageActivity home() {
		Jobs.backend();
		index = Robolectric.buildActivity(IndexActivity.class).setup();
		return (HomePageActivity) index.get().getLocalActivityManager().getCurrentActivity();
	}

	/** The device stands at this point (GPS). */
	private static void standAt(double lat, double lng) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setTime(System.currentTimeMillis());
		// Feeds the fix to the LocationManager's shadow, which passes it to the app's location
		// listeners.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
	}

	/** The row of the list whose text view with that id shows the text. */
	private static View row(ListView list, int id, String text) {
		// Only the child views are searched, that is the rows laid out on screen, so the list must
		// be laid out first.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (text.equals(((TextView) row.findViewById(id)).getText().toString())) {
				return row;
			}
		}
		// Fails the test and names the text that was not found.
		throw new AssertionError(text + " not listed");
	}

	/** Taps the place field, picks the bus stop near the map's centre and confirms; the caller gets the result. */
	private static void pickOnMap(Activity caller, int field, String stop) {
		Jobs.tap(caller, field);
		// The peek leaves the start in place for Jobs.follow. The intent is kept so the map's
		// result can be returned under it.
		Intent request = shadowOf(caller).peekNextStartedActivityForResult().intent;
		MapFindLocation map = Jobs.follow(caller, MapFindLocation.class);
		ListView list = (ListView) map.findViewById(R.id.map_findlocation_positionlist);
		// Waits for the stops near the simulated fix to be listed.
		Jobs.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		layout(list);
		View row = row(list, R.id.mf_listitem_name, stop);
		// Selecting the row comes before its confirm button, which then finishes the map with that
		// stop.
		assertTrue(row.performClick());
		assertTrue(row.findViewById(R.id.mf_listitem_button).performClick());
		assertTrue(map.isFinishing());
		shadowOf(caller).receiveResult(request, Activity.RESULT_OK, shadowOf(map).getResultIntent());
	}

	/** Lays the view out on a 480 x 800 screen, as drawing it would. */
	private static void layout(View v) {
		// EXACTLY specs force the 480 x 800 size whatever the view asks for.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	/** Taps a radio of the tab bar (radios have no click listener of their own). */
	private void tapTab(int id) {
		// Clicking the radio checks it in the group, and the group's listener switches the tab.
		index.get().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void ticketTabAsksForLoginWhileLoggedOutAndShowsTicketsOnceLoggedIn() {
		home();
		tapTab(R.id.ticket);
		// Logged out, the ticket tab starts the login screen.
		assertEquals(LoginActivity.class.getName(), shadowOf((Activity) index.get()).getNextStartedActivity().getComponent().getClassName());
		// The home page stays the current tab.
		assertTrue(index.get().getLocalActivityManager().getCurrentActivity() instanceof HomePageActivity);
		Jobs.login();
		// A pause and resume makes the index go through onResume after the login.
		index.pause().resume();
		tapTab(R.id.ticket);
		TicketMainActivity tickets = (TicketMainActivity) index.get().getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) tickets.findViewById(R.id.ticket_go_back_work_listview);
		Jobs.waitFor(() -> list.getAdapter().getCount() > 0);
	}

	@Test
	public void hotLinesListTheServersLinesAndOpenTheDetail() {
		HomePageActivity home = home();
		ListView hot = (ListView) home.findViewById(R.id.hot_listView);
		// The server lists exactly two hot lines.
		Jobs.waitFor(() -> hot.getAdapter() != null && hot.getAdapter().getCount() == 2);
		layout(hot);
		View first = hot.getChildAt(0);
		assertEquals("济南西站", ((TextView) first.findViewById(R.id.lineItem_startLocation)).getText().toString());
		assertEquals("齐鲁软件园", ((TextView) first.findViewById(R.id.lineItem_endLocation)).getText().toString());
		assertEquals("07:30", ((TextView) first.findViewById(R.id.lineItem_startTime)).getText().toString());
		// The regex accepts any whole number of kilometres but requires the 50-minute duration.
		assertTrue(((TextView) first.findViewById(R.id.lineItem_bottom)).getText().toString().matches("全程约\\d+公里，约50分钟"));
		hot.performItemClick(first, 0, 0);
		RouteDetailActivity detail = Jobs.follow(home, RouteDetailActivity.class);
		// Hot lines open their detail with orderType 1, as a bus search does.
		assertEquals("1", ((HashMap<?, ?>) detail.getIntent().getSerializableExtra("param")).get("orderType"));
	}

	@Test
	public void pickTheStartAmongTheBusStopsNearThePosition() {
		HomePageActivity home = home();
		// The fix stands on the stop, so the picked coordinates equal the fix.
		standAt(36.6672, 116.8918);
		pickOnMap(home, R.id.startLocation, "济南西站公交枢纽站");
		assertEquals("济南西站公交枢纽站", text(home, R.id.startLocation));
		// X fields hold the longitude and Y fields the latitude.
		assertEquals("116.8918", text(home, R.id.startLocaionDetailX_homepage));
		assertEquals("36.6672", text(home, R.id.startLocaionDetailY_homepage));
		// Picked again, the map centres on the place given; backing out changes nothing.
		standAt(36.6612, 117.0214);
		Jobs.tap(home, R.id.startLocation);
		MapFindLocation map = Jobs.follow(home, MapFindLocation.class);
		Jobs.waitFor(() -> true);
		LatLng centre = ((MapView) map.findViewById(R.id.bmapView)).getMap().getMapStatus().target;
		// A tolerance of 1e-9 makes the check in effect an exact match.
		assertEquals(36.6672, centre.latitude, 1e-9);
		assertEquals(116.8918, centre.longitude, 1e-9);
		Jobs.tap(map, R.id.img_mfl_actionbar_back);
		assertTrue(map.isFinishing());
		assertEquals("济南西站公交枢纽站", text(home, R.id.startLocation));
	}

	@Test
	public void searchAPlaceByKeywordKeepsAndClearsTheHistory() {
		HomePageActivity home = home();
		standAt(36.6612, 117.0214);
		Jobs.tap(home, R.id.destination);
		Intent toMap = shadowOf(home).peekNextStartedActivityForResult().intent;
		MapFindLocation map = Jobs.follow(home, MapFindLocation.class);
		Jobs.tap(map, R.id.img_mfl_actionbar_search);
		Intent toSearch = shadowOf(map).getNextStartedActivityForResult().intent;
		// resolveActivity finds the component that answers the map's start, so a copy of the
		// intent can be built as that activity.
		Intent found = new Intent(toSearch).setComponent(map.getPackageManager().resolveActivity(toSearch, 0).getComponentInfo().getComponentName());
		SearchByInputActivity search = Robolectric.buildActivity(SearchByInputActivity.class, found).setup().get();
		ListView list = (ListView) search.findViewById(R.id.sbi_positionlist);
		// The bar holding the clear button is hidden while there is no history.
		assertEquals(View.GONE, search.findViewById(R.id.sbi_btnbar).getVisibility());
		Jobs.waitFor(() -> true);
		Jobs.type(search, R.id.edt_sbi_inputkey, "火星");
		// A keyword with no match empties the list.
		Jobs.waitFor(() -> list.getAdapter().getCount() == 0);
		Jobs.type(search, R.id.edt_sbi_inputkey, "泉城广场");
		// This keyword matches two places.
		Jobs.waitFor(() -> list.getAdapter().getCount() == 2);
		layout(list);
		assertTrue(row(list, R.id.sbi_listitem_name, "泉城广场站").performClick());
		assertTrue(search.isFinishing());
		// Passes the results back up the chain: the search finishes the map, and then the map's
		// result goes to the home page.
		shadowOf(map).receiveResult(toSearch, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		assertTrue(map.isFinishing());
		shadowOf(home).receiveResult(toMap, Activity.RESULT_OK, shadowOf(map).getResultIntent());
		assertEquals("泉城广场站", text(home, R.id.destination));
		assertEquals("117.0224", text(home, R.id.destinationDetailX_homepage));
		assertEquals("36.6606", text(home, R.id.destinationDetailY_homepage));
		// The next search lists the place under the history, which can be cleared, also while typing.
		SearchByInputActivity again = Robolectric.buildActivity(SearchByInputActivity.class, found).setup().get();
		ListView history = (ListView) again.findViewById(R.id.sbi_positionlist);
		layout(history);
		// row() throws if the place is missing, so this call alone checks the history.
		row(history, R.id.sbi_listitem_name, "泉城广场站");
		Jobs.waitFor(() -> true);
		Jobs.type(again, R.id.edt_sbi_inputkey, "趵突泉");
		// The bar's first child clears the history, and the list and the bar both go.
		assertTrue(((ViewGroup) again.findViewById(R.id.sbi_btnbar)).getChildAt(0).performClick());
		assertEquals(0, history.getAdapter().getCount());
		assertEquals(View.GONE, again.findViewById(R.id.sbi_btnbar).getVisibility());
		Jobs.type(again, R.id.edt_sbi_inputkey, "泉城广场");
		// Searching still works after the history is cleared.
		Jobs.waitFor(() -> history.getAdapter().getCount() == 2);
	}

	/** Picks 济南西站公交枢纽站 as the start and 泉城广场站 as the destination on the map. */
	private static void pickBoth(Activity caller, int start, int destination) {
		standAt(36.6672, 116.8918);
		pickOnMap(caller, start, "济南西站公交枢纽站");
		// The fix moves to the destination stop, so the second map lists the stops near it.
		standAt(36.6606, 117.0224);
		pickOnMap(caller, destination, "泉城广场站");
	}

	@Test
	public void swapExchangesStartAndDestination() {
		HomePageActivity home = home();
		pickBoth(home, R.id.startLocation, R.id.destination);
		// After the swap, each field carries the other's name and coordinates.
		Jobs.tap(home, R.id.changeLocation);
		assertEquals("泉城广场站", text(home, R.id.startLocation));
		assertEquals("117.0224", text(home, R.id.startLocaionDetailX_homepage));
		assertEquals("36.6606", text(home, R.id.startLocaionDetailY_homepage));
		assertEquals("济南西站公交枢纽站", text(home, R.id.destination));
		assertEquals("116.8918", text(home, R.id.destinationDetailX_homepage));
		assertEquals("36.6672", text(home, R.id.destinationDetailY_homepage));
	}

	/** The route list of the search's tab (0 outbound, 1 back). */
	private static ListView tab(SearchBusActivity search, int page) {
		// Page index 0 or 1 selects the pager's child, and each page holds its own list.
		return (ListView) ((ViewGroup) search.findViewById(R.id.searchbusinfo_viewpager)).getChildAt(page)
				.findViewById(R.id.swiperefresh_list);
	}

	/** Taps the first route of the list and returns the row RouteDetailActivity gets. */
	private static HashMap<?, ?> openFirst(SearchBusActivity search, ListView list) {
		Jobs.waitFor(() -> list.getAdapter().getCount() > 0);
		layout(list);
		// Lays out first so child 0 exists as the view of the clicked row.
		list.performItemClick(list.getChildAt(0), 0, 0);
		return (HashMap<?, ?>) Jobs.follow(search, RouteDetailActivity.class).getIntent().getSerializableExtra("param");
	}

	@Test
	public void searchBusesListsBothWaysOpensRoutesAndProposesANewRouteOnceLoggedIn() {
		HomePageActivity home = home();
		pickBoth(home, R.id.startLocation, R.id.destination);
		Jobs.tap(home, R.id.searchbus_button);
		SearchBusActivity search = Jobs.follow(home, SearchBusActivity.class);
		ListView out = tab(search, 0);
		HashMap<?, ?> route = openFirst(search, out);
		// The first page holds ten routes.
		assertEquals(10, out.getAdapter().getCount());
		assertEquals("济南西站", route.get("stationNameStart"));
		assertEquals("泉城广场", route.get("stationNameEnd"));
		assertEquals("1", route.get("orderType"));
		// Pulled up at its end, the list adds the next page: the eleventh route, the 09:10 one.
		View swipe = (View) out.getParent();
		out.setSelection(9);
		// Waits until the tenth row is visible, so the list counts as at its end.
		Jobs.waitFor(() -> out.getLastVisiblePosition() == 9);
		layout(swipe);
		// Dragging up from 700 to 100 loads the next page.
		Jobs.drag(swipe, 700, 100);
		Jobs.waitFor(() -> out.getAdapter().getCount() == 11);
		assertEquals("09:10", ((HashMap<?, ?>) out.getAdapter().getItem(10)).get("departureTime"));
		// Pulled down at its top, the list loads its first page again.
		out.setSelection(0);
		Jobs.waitFor(() -> out.getFirstVisiblePosition() == 0);
		layout(swipe);
		// A drag with zero duration. Refreshing must already be on right after it.
		Jobs.drag(swipe, 100, 700, Duration.ZERO);
		assertTrue(((SwipeRefreshUtil) swipe).isRefreshing());
		// Moves the clock on one second so the refresh's delayed work runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Jobs.waitFor(() -> out.getAdapter().getCount() == 10 && !((SwipeRefreshUtil) swipe).isRefreshing());
		// No route runs the way back: the second tab shows the no-data image.
		Jobs.tap(search, R.id.searchbusinfo_tab2);
		ListView back = tab(search, 1);
		// The back tab's only footer is the no-data image, and the list is disabled.
		Jobs.waitFor(() -> back.getFooterViewsCount() == 1);
		assertFalse(back.isEnabled());
		Jobs.tap(search, R.id.searchbusinfo_newrout_btn);
		NewRouteActivity newRoute = Jobs.follow(search, NewRouteActivity.class);
		// The new-route screen gets both places from the search.
		assertEquals("济南西站公交枢纽站", text(newRoute, R.id.startLocation_newroute));
		assertEquals("泉城广场站", text(newRoute, R.id.destination_newroute));
		assertEquals("36.6606", text(newRoute, R.id.destinationDetailY_newroute));
		// Logged out, 发起定制 opens the login screen and the app stays up; logged in there, it stores the route.
		Jobs.tap(newRoute, R.id.newroute_choosetime_layout);
		// Confirms the time dialog that the layout tap opened, so the form has a time before it is
		// sent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] died = new Throwable[1];
		// Records any exception thrown off the main thread while the logged-out tap runs.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died[0] = e);
		Jobs.tap(newRoute, R.id.newroute_btn);
		Jobs.follow(newRoute, LoginActivity.class);
		Jobs.login();
		Thread.setDefaultUncaughtExceptionHandler(before);
		assertEquals(null, died[0]);
		// Logged in now, the same tap sends the route and closes the screen.
		Jobs.tap(newRoute, R.id.newroute_btn);
		Jobs.waitFor(newRoute::isFinishing);
		tapTab(R.id.myInfo);
		MyInfoActivity my = (MyInfoActivity) index.get().getLocalActivityManager().getCurrentActivity();
		ListView rows = (ListView) my.findViewById(R.id.myinfo_list_first);
		// The second row of the my-info list opens the custom routes screen.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		MyCustomerActivity custom = Jobs.follow(my, MyCustomerActivity.class);
		// The pager's first page holds the list of routes the user proposed.
		ListView mine = (ListView) ((ViewGroup) ((ViewGroup) custom.findViewById(R.id.myinfo_customter_viewpager)).getChildAt(0)).getChildAt(0);
		Jobs.waitFor(() -> "济南西站公交枢纽站".equals(((TextView) mine.getAdapter().getView(0, null, mine).findViewById(R.id.myinfo_customter__startLocation)).getText().toString()));
	}

	@Test
	public void searchWithNoRouteEitherWayShowsTheNoDataImageOnEachTab() {
		Jobs.backend();
		// The extras a search gets from the home page, with places that have no route either way.
		Intent nowhere = new Intent(RuntimeEnvironment.getApplication(), SearchBusActivity.class).putExtra("orderType", "1")
				.putExtra("startLocationStr", "火星").putExtra("startLocaionDetailXStr", "0").putExtra("startLocaionDetailYStr", "0")
				.putExtra("destinationStr", "月球").putExtra("destinationDetailXStr", "0").putExtra("destinationDetailYStr", "0");
		SearchBusActivity search = Robolectric.buildActivity(SearchBusActivity.class, nowhere).setup().get();
		ListView out = tab(search, 0);
		ListView back = tab(search, 1);
		Jobs.waitFor(() -> out.getFooterViewsCount() == 1);
		layout(out);
		// the back tab's first reply comes after the user has gone back to the first tab
		search.findViewById(R.id.searchbusinfo_tab2).performClick();
		search.findViewById(R.id.searchbusinfo_tab1).performClick();
		Jobs.waitFor(() -> back.getFooterViewsCount() == 1);
		// The outbound list keeps a single footer, so the late reply added its image only to the
		// back list.
		assertEquals(1, out.getFooterViewsCount());
		layout(back);
		assertTrue(out.getChildAt(0).getParent() == out && back.getChildAt(0).getParent() == back); // one image per tab
	}

	@Test
	public void carpoolSearchNeedsBothPlacesAndSearchesCarpools() {
		HomePageActivity home = home();
		GridView grid = (GridView) home.findViewById(R.id.gridview);
		// Position 0 of the grid opens carpool.
		grid.performItemClick(null, 0, 0);
		CarpoolActivity carpool = Jobs.follow(home, CarpoolActivity.class);
		Jobs.tap(carpool, R.id.carpool_searchbus_button);
		// Searching with no start is refused with the start toast, and then with no destination
		// with the destination toast.
		assertTrue(ShadowToast.showedToast("请输入出发地信息"));
		standAt(36.6672, 116.8918);
		pickOnMap(carpool, R.id.startLocation_carpool, "济南西站公交枢纽站");
		Jobs.tap(carpool, R.id.carpool_searchbus_button);
		assertTrue(ShadowToast.showedToast("请输入目的地信息"));
		standAt(36.6606, 117.0224);
		pickOnMap(carpool, R.id.destination_carpool, "泉城广场站");
		Jobs.tap(carpool, R.id.carpool_searchbus_button);
		SearchBusActivity search = Jobs.follow(carpool, SearchBusActivity.class);
		// Carpool searches carry orderType 4, and the opened route keeps it.
		assertEquals("4", search.getIntent().getStringExtra("orderType"));
		assertEquals("4", openFirst(search, tab(search, 0)).get("orderType"));
	}
}

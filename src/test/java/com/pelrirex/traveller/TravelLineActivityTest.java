/*
 * Robolectric tests of the tours list: paging through the more footer, pull-to-refresh, the filter
 * dialogs, reload after a failed load and opening a line. The helpers are static and are also used
 * by the detail tests. They build the list from the home screen's intent, read rows while skipping
 * footer items, and simulate the gestures. Most gestures call settle first, so the delayed footer
 * and loading state are current before the next touch.
 */
package com.pelrirex.traveller;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.pelrirex.traveller.model_new.TravelLineItemInfo;
import com.pelrirex.traveller.view.PullDownView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static com.pelrirex.traveller.TestSupport.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TravelLineActivityTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	/**
	 * The button must start TravelLineActivity for a result; the city given to home is the one
	 * later titles and rows depend on.
	 */
	static TravelLineActivity fromHome(int button) {
		TravellerActivity home = Robolectric.buildActivity(TravellerActivity.class,
				new Intent().putExtra("city_name", "厦门")).setup().get();
		home.findViewById(button).performClick();
		Intent i = shadowOf(home).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(TravelLineActivity.class, i).setup().get();
	}

	static ListView list(TravelLineActivity a) {
		// The ListView sits inside the PullDownView, and the helpers reach it through getListView.
		return ((PullDownView) a.findViewById(R.id.pdvTravelLineLists)).getListView();
	}

	/** The lines the list shows (the footer left out). */
	static List<TravelLineItemInfo> rows(TravelLineActivity a) {
		List<TravelLineItemInfo> out = new ArrayList<>();
		ListView l = list(a);
		// getCount includes footer positions, whose items are not TravelLineItemInfo and are
		// skipped.
		for (int i = 0; i < l.getCount(); i++)
			if (l.getItemAtPosition(i) instanceof TravelLineItemInfo) out.add((TravelLineItemInfo) l.getItemAtPosition(i));
		return out;
	}

	static List<TravelLineItemInfo> waitRows(TravelLineActivity a, int n) throws Exception {
		// Waits for an exact count, so a shorter or longer list keeps waiting until the timeout.
		TestSupport.waitUntil(() -> rows(a).size() == n);
		return rows(a);
	}

	static void pullDown(View v) {
		settle();
		long t = SystemClock.uptimeMillis();
		// y goes 10, 80, 400 with no time between the events: a 390 px downward drag in two moves,
		// then a release.
		int[] ys = {10, 80, 400};
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, ys[0], 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, ys[1], 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, ys[2], 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, ys[2], 0));
	}

	/** Lets the screen's delayed messages (end of loading, footer state) run. */
	static void settle() {
		// idleFor advances the looper's clock by one second and runs every message due in that
		// span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static void tapMore(TravelLineActivity a) {
		settle();
		// The last position is the footer; its view is built through the adapter and clicked, so
		// it need not be on screen.
		ListView l = list(a);
		((HeaderViewListAdapter) l.getAdapter()).getView(l.getCount() - 1, null, l).performClick();
	}

	/** Opens a filter and taps the option with that text. */
	static void choose(TravelLineActivity a, int button, String option) throws Exception {
		// topInfo is private, so reflection reads it to learn when the options have arrived.
		java.lang.reflect.Field top = TravelLineActivity.class.getDeclaredField("topInfo");
		top.setAccessible(true);
		// The filter buttons answer only once the options (get_top) have come back.
		TestSupport.waitUntil(() -> { try { return top.get(a) != null; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
		a.findViewById(button).performClick();
		// The options list belongs to the dialog the filter button opened and is looked up in that
		// dialog's window.
		ListView options = ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.lvFilters);
		// Options are matched on their cn text; a missing option fails with its name rather than
		// by a timeout.
		for (int i = 0; i < options.getCount(); i++)
			if (option.equals(((com.pelrirex.traveller.model_new.TravelLineTopItem) options.getItemAtPosition(i)).cn)) {
				options.performItemClick(null, i, 0);
				return;
			}
		throw new AssertionError(option + " not offered");
	}

	@Test
	public void nearbyListPagesAndRefreshes() throws Exception {
		TravelLineActivity a = fromHome(R.id.btnCircum);
		assertEquals("Nearby tours", text(a, R.id.tvTitle));
		// Ten rows make one page. The more tap adds three, and the first ten must stay unchanged
		// and in place.
		List<TravelLineItemInfo> first = waitRows(a, 10);
		assertEquals("鼓浪屿一日游（含轮渡）", first.get(0).title);
		tapMore(a);
		List<TravelLineItemInfo> all = waitRows(a, 13);
		assertEquals(first, all.subList(0, 10));
		// A refresh starts again from the first page, which brings the count back to ten.
		pullDown(a.findViewById(R.id.pdvTravelLineLists));
		waitRows(a, 10);
	}

	@Test
	public void filtersReloadTheListAndLabelTheButtons() throws Exception {
		TravelLineActivity a = fromHome(R.id.btnCircum);
		waitRows(a, 10);
		choose(a, R.id.llTravelStyle, "自由行");
		// Choosing a style reloads a shorter list, in which every row has typeid2 4.
		TestSupport.waitUntil(() -> rows(a).size() < 10);
		assertEquals("自由行", text(a, R.id.tvTravelStyle));
		for (TravelLineItemInfo l : rows(a)) assertEquals(4, l.typeid2);
		choose(a, R.id.llTravelDay, "1天");
		// Style and day together match nothing, so the empty-data view shows. Setting the day back
		// to Any brings two rows and the list view back.
		TestSupport.waitUntil(() -> a.findViewById(R.id.llDataNull).getVisibility() == View.VISIBLE);
		choose(a, R.id.llTravelDay, "Any");
		waitRows(a, 2);
		assertEquals(View.VISIBLE, a.findViewById(R.id.pdvTravelLineLists).getVisibility());
		choose(a, R.id.llTravelStyle, "Any");
		waitRows(a, 10);
		// A filter set back to Any restores the button's default label.
		assertEquals("Style", text(a, R.id.tvTravelStyle));
		choose(a, R.id.llTravelSort, "价格从低到高");
		// Sorting keeps the row count, so the wait is on the price order of the first two rows.
		TestSupport.waitUntil(() -> rows(a).get(0).price_cncn <= rows(a).get(1).price_cncn);
		assertEquals("价格从低到高", text(a, R.id.tvTravelSort));
		choose(a, R.id.llDestination, "泉州");
		TestSupport.waitUntil(() -> rows(a).size() < 10);
		assertEquals("泉州", text(a, R.id.tvDestination));
		for (TravelLineItemInfo l : rows(a)) assertTrue(l.title, l.title.contains("泉州"));
		choose(a, R.id.llTravelDay, "1天");
		// Filters combine: destination and day together leave a single row.
		TestSupport.waitUntil(() -> rows(a).size() == 1);
		assertEquals("1天", text(a, R.id.tvTravelDay));
	}

	@Test
	public void reloadsAfterFailureAndOpensLine() throws Exception {
		// The first load fails with the server down and shows the reload view. Once the server is
		// back, a tap on reload loads six rows and hides that view.
		StandInServer.stop();
		TravelLineActivity a = fromHome(R.id.btnCountry);
		assertEquals("厦门 domestic tours", text(a, R.id.tvTitle));
		TestSupport.waitUntil(() -> a.findViewById(R.id.llReload).getVisibility() == View.VISIBLE);
		StandInServer.start();
		a.findViewById(R.id.llReloadBtn).performClick();
		List<TravelLineItemInfo> rows = waitRows(a, 6);
		assertEquals(View.GONE, a.findViewById(R.id.llReload).getVisibility());
		list(a).performItemClick(null, 2, 0);
		Intent detail = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(TravelLineDetialActivity.class.getName(), detail.getComponent().getClassName());
		// The detail URL must carry both ids of the tapped row at position 2.
		assertTrue(detail.getStringExtra("url_detial").contains("line_id=" + rows.get(2).line_id + "&lxs_id=" + rows.get(2).lxs_id));
	}

	@Test
	public void failingNextPageWaitsForTheUser() throws Exception {
		TravelLineActivity a = fromHome(R.id.btnCircum);
		waitRows(a, 10);
		StandInServer.stop();
		tapMore(a);
		TestSupport.waitUntil(() -> ShadowToast.shownToastCount() > 0);
		// The sleep and the settle leave time for a retry to happen on its own. The toast count
		// staying at 1 shows that the screen waits for another tap instead.
		Thread.sleep(1000);
		settle();
		assertEquals(1, ShadowToast.shownToastCount());
		StandInServer.start();
		tapMore(a);
		waitRows(a, 13);
	}
}

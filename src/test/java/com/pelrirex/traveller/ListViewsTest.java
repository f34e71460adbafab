/*
 * Exercises PullDownView and MyListView inside the real screens that use them. The tests check
 * that a pull and the "more" footer call back into the screen, and that a list header shifts click
 * positions. Screens load data in the background and post delayed messages, so waitWithClock moves
 * the main looper's clock forward while it polls. lineIdAt reads the line_id of the row at a list
 * position, and lineIdOpened reads the line_id of the detail screen that was started; comparing
 * the two shows that a click at a position opens that same row.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrirex.traveller.view.MyListView;
import com.pelrirex.traveller.view.PullDownView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** PullDownView and MyListView as their screens use them: pull and "more" call the screen back; headers shift positions. */
@RunWith(RobolectricTestRunner.class)
public class ListViewsTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	/**
	 * Sends one touch event at x=50 and the given y, with down time and event time both set to now
	 * and no modifier keys.
	 */
	private static void touch(View v, int action, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50, y, 0));
	}

	/** Like TestSupport.waitUntil, but lets the main looper's clock run, for the screens' delayed messages. */
	private static void waitWithClock(BooleanSupplier done) throws Exception {
		// Each poll advances the main looper by 100 ms, so a message delayed by 500 ms runs after
		// about five polls.
		TestSupport.waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return done.getAsBoolean();
		});
	}

	/**
	 * Consumes the next activity started for a result and keeps only the digits after "line_id="
	 * in its url_detial extra. If the URL has no line_id, the whole URL comes back and the
	 * comparison fails, showing that URL.
	 */
	private static String lineIdOpened(Activity screen) {
		String url = shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra("url_detial");
		return url.replaceAll(".*line_id=(\\d+).*", "$1");
	}

	/**
	 * Reads the public field line_id of the list item by reflection. An item class without that
	 * field throws NoSuchFieldException.
	 */
	private static String lineIdAt(ListView list, int position) throws Exception {
		Object item = list.getItemAtPosition(position);
		return "" + item.getClass().getField("line_id").get(item);
	}

	@Test
	public void pullRefreshesAndMoreAppendsTheNextPageWithoutShiftingPositions() throws Exception {
		TravellerActivity home = Robolectric.buildActivity(TravellerActivity.class,
				new Intent().putExtra("city_name", "厦门")).setup().get();
		home.findViewById(R.id.btnCircum).performClick();
		Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
		TravelLineActivity lines = Robolectric.buildActivity(TravelLineActivity.class, intent).setup().get();
		PullDownView pull = lines.findViewById(R.id.pdvTravelLineLists);
		ListView list = pull.getListView();
		// The first page is 10 rows plus the "more" footer, which is position 10.
		TestSupport.waitUntil(() -> list.getCount() == 10 + 1);
		View more = list.getAdapter().getView(10, null, list);
		// The footer's first child becomes visible once the screen decides there is a further
		// page.
		waitWithClock(() -> ((ViewGroup) more).getChildAt(0).getVisibility() == View.VISIBLE);

		TextView header = (TextView) pull.getChildAt(0);
		// The drag goes from y=10 to y=300, 290 pixels in all, which makes the pull header appear.
		// The header hides again once the refresh has finished.
		touch(pull, MotionEvent.ACTION_DOWN, 10);
		touch(pull, MotionEvent.ACTION_MOVE, 40);
		touch(pull, MotionEvent.ACTION_MOVE, 300);
		touch(pull, MotionEvent.ACTION_UP, 300);
		assertEquals(View.VISIBLE, header.getVisibility());
		waitWithClock(() -> header.getVisibility() == View.GONE);
		// A refresh replaces the first page instead of adding to it, so the count is still 10 rows
		// plus the footer.
		assertEquals(11, list.getCount());

		more.performClick();
		// The next page adds 3 rows, giving 13 rows plus the footer.
		waitWithClock(() -> list.getCount() == 13 + 1);
		assertEquals(0, list.getHeaderViewsCount());
		// With no header, positions 0 and 12 are the first and last data rows, and each must open
		// its own line.
		for (int position : new int[] { 0, 12 }) {
			list.performItemClick(null, position, 0);
			assertEquals(lineIdAt(list, position), lineIdOpened(lines));
		}
	}

	@Test
	public void themeRoutesHeaderShiftsClickPositionsByOne() throws Exception {
		Intent intent = TravelLineThemeContentListActivity.createIntent(
				RuntimeEnvironment.getApplication(), "海岛游", "haidao");
		TravelLineThemeContentListActivity routes = Robolectric.buildActivity(
				TravelLineThemeContentListActivity.class, intent).setup().get();
		MyListView list = routes.findViewById(R.id.lvThemeContentLists);
		waitWithClock(() -> list.getAdapter() != null && list.getCount() > 2);
		// This list has one header, so the first data row is at position 1. Both getItemAtPosition
		// and the screen's click handler must discount the header for the two line ids to match.
		assertEquals(1, list.getHeaderViewsCount());
		for (int position : new int[] { 1, list.getCount() - 2 }) {
			list.performItemClick(null, position, 0);
			assertEquals(lineIdAt(list, position), lineIdOpened(routes));
		}
	}
}

/*
 * Checks the quick-search result screen: paging with the list's more footer, pulling down to
 * refresh back to the first page, opening a line's detail, sorting keyword results, and recovering
 * from failed loads. Results are read with the list(), ids() and assertLines() helpers of
 * TravelLineQuickSearchActivityTest. Failures come from stopping StandInServer or from
 * TestSupport.serveOnly replacing every reply with one body. footer() treats the adapter's last
 * item as the footer row.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static com.pelrirex.traveller.TravelLineQuickSearchActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TravelLineQuickSearchResultActivityTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	/** The "more" footer's text view (null when the pull view has no footer). */
	private static TextView footer(Activity r) {
		ListView list = list(r);
		// getView on the last adapter position builds the footer row, and its first child is taken
		// as the text.
		ViewGroup f = (ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		return (TextView) f.getChildAt(0);
	}

	private static void more(Activity r) {
		((View) footer(r).getParent()).performClick();
	}

	/** Pulls the list down well past the refresh distance and lets go. */
	private static void pull(Activity r) {
		View pdv = r.findViewById(R.id.pdvTravelLineLists);
		// Down at y 10, moves to 60 and 400, then up at 400: a 390-pixel downward drag at x 50,
		// with the events one millisecond apart from the same down time t.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] ys = { 10, 60, 400, 400 };
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < actions.length; i++)
			pdv.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i], 50, ys[i], 0));
	}

	private static int arrow(Activity r, int id) {
		// The drawable is identified by the resource id Robolectric recorded when creating it, so
		// arrows compare directly with R.drawable ids.
		return shadowOf(((ImageView) r.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void assertArrows(Activity r, int def, int asc, int desc, int hits) {
		assertEquals(def, arrow(r, R.id.ivSortDefault));
		assertEquals(asc, arrow(r, R.id.ivSortAsc));
		assertEquals(desc, arrow(r, R.id.ivSortDesc));
		assertEquals(hits, arrow(r, R.id.ivHits));
	}

	@Test
	public void pagesRefreshAndOpenALine() throws Exception {
		TravelLineQuickSearchResultActivity r = search(quickSearchFromHome("厦门").get(), "");
		assertEquals("厦门 tours", title(r));
		// Pages hold ten lines: the first load shows ten, the next more adds ten, and the last
		// adds only four (24 in all), after which the footer is gone.
		assertLines(r, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010);
		assertEquals(View.VISIBLE, footer(r).getVisibility());
		more(r);
		assertLines(r, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010,
				1011, 1012, 1013, 1101, 1102, 1103, 1104, 1105, 1106, 1201);
		more(r);
		assertLines(r, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010,
				1011, 1012, 1013, 1101, 1102, 1103, 1104, 1105, 1106, 1201, 1202, 1203, 1204, 1205);
		assertEquals(View.GONE, footer(r).getVisibility());

		// The refresh drops the later pages, leaving the first ten lines and the footer again.
		pull(r);
		assertLines(r, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010);
		assertEquals(View.VISIBLE, footer(r).getVisibility());

		// Position 2 is the third line, 1003, whose id appears in the detail url, and the search
		// city is passed on as city_name.
		list(r).performItemClick(null, 2, 2);
		IntentForResult detail = shadowOf(r).getNextStartedActivityForResult();
		assertEquals(TravelLineDetialActivity.class.getName(), detail.intent.getComponent().getClassName());
		assertTrue(detail.intent.getStringExtra("url_detial").contains("&m=xianlu_show&line_id=1003&lxs_id=1&"));
		assertEquals("厦门", detail.intent.getStringExtra("city_name"));
	}

	@Test
	public void keywordResultsSortByPriceAndHitsWithTheArrowMarked() throws Exception {
		// As a theme's "more" opens it: by keyword, for the theme's zone.
		Intent theme = TravelLineQuickSearchResultActivity.newIntentByKey(RuntimeEnvironment.getApplication(), "海岛游",
				"http://api.tours.example/app.php?ver=1.0&c=ios_xianlu&m=xianlu&type_en=lvyou&zone_id=118&q=%E6%B5%B7%E5%B2%9B%E6%B8%B8&perpage=10");
		Activity r = Robolectric.buildActivity(TravelLineQuickSearchResultActivity.class, theme).setup().get();
		assertEquals("海岛游", title(r));
		// Opened this way, the screen hides the llQuickSearch bar.
		assertEquals(View.GONE, r.findViewById(R.id.llQuickSearch).getVisibility());
		assertLines(r, 1001, 1004, 1011, 1102, 1201, 1204);
		int green = R.drawable.icon_arrow_default_green, gray = R.drawable.icon_arrow_default_gray;
		int upGreen = R.drawable.icon_arrow_up_green, upGray = R.drawable.icon_arrow_up_gray;
		int downGreen = R.drawable.icon_arrow_down_green, downGray = R.drawable.icon_arrow_down_gray;
		// Default order marks only the default arrow green; the price and hits arrows are gray.
		assertArrows(r, green, upGray, downGray, downGray);

		// The sort buttons work once the top info (the sort ids) has loaded.
		TestSupport.waitUntil(() -> {
			// The click is repeated on every poll, and the wait ends on the first click that turns
			// the ascending arrow green.
			r.findViewById(R.id.llPriceSortAsc).performClick();
			return arrow(r, R.id.ivSortAsc) == upGreen;
		});
		// Ascending price puts 1011 first and descending is its exact reverse; hits gives its own
		// order, and default restores the first order with only its arrow green.
		assertLines(r, 1011, 1001, 1004, 1102, 1201, 1204);
		assertArrows(r, gray, upGreen, downGray, downGray);
		r.findViewById(R.id.llPriceSortDesc).performClick();
		assertLines(r, 1204, 1201, 1102, 1004, 1001, 1011);
		assertArrows(r, gray, upGray, downGreen, downGray);
		r.findViewById(R.id.llHits).performClick();
		assertLines(r, 1001, 1011, 1102, 1201, 1004, 1204);
		assertArrows(r, gray, upGray, downGray, downGreen);
		r.findViewById(R.id.llPriceSortDefault).performClick();
		assertLines(r, 1001, 1004, 1011, 1102, 1201, 1204);
		assertArrows(r, green, upGray, downGray, downGray);
	}

	@Test
	public void reloadAfterAFailedLoadAndRetryAFailedPage() throws Exception {
		TravelLineQuickSearchActivity quick = quickSearchFromHome("厦门").get();
		// Stopping the server before the search makes the first load time out: a time_out toast,
		// the reload panel shown and the list hidden.
		StandInServer.stop();
		TravelLineQuickSearchResultActivity r = search(quick, "");
		String timeOut = r.getString(R.string.time_out);
		TestSupport.waitUntil(() -> timeOut.equals(ShadowToast.getTextOfLatestToast())
				&& r.findViewById(R.id.llReload).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, r.findViewById(R.id.pdvTravelLineLists).getVisibility());

		StandInServer.start();
		// With the server back, the reload button loads the first page, and the list and reload
		// panel swap visibility again.
		r.findViewById(R.id.llReloadBtn).performClick();
		assertLines(r, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010);
		TestSupport.waitUntil(() -> r.findViewById(R.id.pdvTravelLineLists).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, r.findViewById(R.id.llReload).getVisibility());

		// A next page that fails leaves the footer ready for another try.
		StandInServer.stop();
		// Clearing toasts makes the wait below require a new time_out toast, not the one from the
		// first failure.
		ShadowToast.reset();
		more(r);
		TestSupport.waitUntil(() -> timeOut.equals(ShadowToast.getTextOfLatestToast()) && "More".equals(footer(r).getText().toString()));
		assertLines(r, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010);
		StandInServer.start();
		more(r);
		assertLines(r, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010,
				1011, 1012, 1013, 1101, 1102, 1103, 1104, 1105, 1106, 1201);
	}

	@Test
	public void listWithAnEmptyErrorFieldShowsItsLines() throws Exception {
		TravelLineQuickSearchActivity q = quickSearchFromHome("厦门").get();
		type(q, "鼓浪屿");
		q.findViewById(R.id.llSearch).performClick();
		Intent intent = shadowOf(q).getNextStartedActivityForResult().intent;
		// The reply the search url gets is fetched first so it can be altered.
		String page = WebviewActivityTest.fetch(intent.getStringExtra("url"));
		// Adds an empty error field right after the reply's first opening brace, and that one body
		// is served; the screen must still list the same three lines as a plain keyword search.
		TestSupport.serveOnly(page.replaceFirst("\\{", "{\"error\":\"\","));
		TravelLineQuickSearchResultActivity r = Robolectric.buildActivity(TravelLineQuickSearchResultActivity.class, intent).setup().get();
		assertLines(r, 1001, 1004, 1011);
	}
}

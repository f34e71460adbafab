/*
 * Drives TravelLineThemeContentListActivity, a sub-theme's route list under a turning banner,
 * under Robolectric. Screens open through openRoutes or routesIntent with a city, theme row and
 * sub-theme, and waitForRoutes polls until the list has an adapter or the reload panel shows. The
 * list carries one header view, so routes sit from position 1, and the footer reads More, No more
 * or nothing.
 */
package com.pelrirex.traveller;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelrirex.traveller.model_new.TravelLineItemInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import standin.Store;

import static com.pelrirex.traveller.TravelLineThemeActivityTest.idleFor;
import static com.pelrirex.traveller.TravelLineThemeActivityTest.openRoutes;
import static com.pelrirex.traveller.TravelLineThemeActivityTest.routesIntent;
import static com.pelrirex.traveller.TestSupport.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TravelLineThemeContentListActivityTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	static ListView waitForRoutes(TravelLineThemeContentListActivity screen) throws Exception {
		ListView list = screen.findViewById(R.id.lvThemeContentLists);
		TestSupport.waitUntil(() -> {
			idleFor(100);
			return list.getAdapter() != null || screen.findViewById(R.id.llReload).getVisibility() == View.VISIBLE;
		});
		return list;
	}

	/**
	 * Positions count the header, so the first route is at 1.
	 */
	static String routeAt(ListView list, int position) {
		return ((TravelLineItemInfo) list.getItemAtPosition(position)).title;
	}

	/**
	 * Sends a down, a move and an up at height 60 within 20 ms, from fromX to toX. As the asserts
	 * show, a leftward move (250 to 50) turns the banner forward and a rightward one turns it
	 * back.
	 */
	private static void fling(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 60, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 60, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 60, 0));
	}

	@Test
	public void routesUnderABannerThatTurnsEvery3sAndOnAFling() throws Exception {
		TravelLineThemeContentListActivity screen = openRoutes("厦门", 2, 0);
		assertEquals("亲子", text(screen, R.id.tvTitle));
		ListView list = waitForRoutes(screen);
		// Ten routes in the wrapped adapter, without the header and footer; with the header at 0
		// they fill positions 1 to 10.
		assertEquals(10, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		assertEquals("鼓浪屿一日游（含轮渡）", routeAt(list, 1));
		assertEquals("福州温泉两日游", routeAt(list, 10));
		assertTrue(text(list.getChildAt(1), R.id.tvTitle).endsWith("鼓浪屿一日游（含轮渡）"));

		ViewFlipper banner = screen.findViewById(R.id.vfRecomment);
		assertEquals(2, banner.getChildCount());
		assertEquals("【亲子】带娃去旅行", text(banner.getChildAt(0), R.id.tvRecomment));
		assertEquals(0, banner.getDisplayedChild());
		// Each 3000 ms turns the banner one page; with two pages the second turn wraps back to
		// page 0.
		idleFor(3000);
		assertEquals(1, banner.getDisplayedChild());
		idleFor(3000);
		assertEquals(0, banner.getDisplayedChild());
		View scroll = screen.findViewById(R.id.fsvContent);
		fling(scroll, 250, 50);
		assertEquals(1, banner.getDisplayedChild());
		fling(scroll, 50, 250);
		assertEquals(0, banner.getDisplayedChild());

		// Position and id 2 are the second route, since position 0 is the header.
		list.performItemClick(list.getChildAt(2), 2, 2);
		IntentForResult detail = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(TravelLineDetialActivity.class.getName(), detail.intent.getComponent().getClassName());
		assertTrue(detail.intent.getStringExtra("url_detial").contains("m=xianlu_show&line_id=1011&lxs_id=2&"));
	}

	@Test
	public void bannerPageOpensItsTopic() throws Exception {
		TravelLineThemeContentListActivity screen = openRoutes("厦门", 2, 0);
		waitForRoutes(screen);
		ViewFlipper banner = screen.findViewById(R.id.vfRecomment);
		// The fling first moves to page 1, so the extras checked below are that page's, not those
		// of page 0.
		fling(screen.findViewById(R.id.fsvContent), 250, 50);
		banner.getCurrentView().performClick();
		Intent topic = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(TravelLineThemeBannerActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals("spa", topic.getStringExtra("en"));
		assertEquals("冬日亲子泡汤", topic.getStringExtra("title"));
	}

	@Test
	public void moreFooterOpensASearchForTheSubTheme() throws Exception {
		TravelLineThemeContentListActivity screen = openRoutes("厦门", 2, 0);
		ListView list = waitForRoutes(screen);
		// Scrolls to the end so the footer is laid out as the last child, which footerText reads.
		while (list.canScrollList(1)) {
			list.scrollListBy(300);
		}
		View footer = list.getChildAt(list.getChildCount() - 1);
		assertEquals("More", footerText(list));
		footer.performClick();
		IntentForResult search = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(TravelLineQuickSearchResultActivity.class.getName(), search.intent.getComponent().getClassName());
		assertEquals("亲子", search.intent.getStringExtra("key"));
		// The search address carries the type, a zone_id and the sub-theme name as the URL-encoded
		// q parameter.
		assertTrue(search.intent.getStringExtra("url").contains("&type_en=lvyou&zone_id=118&q=%E4%BA%B2%E5%AD%90"));
	}

	/** Fewer than 10 routes: no "more" footer. The routes are those leaving from the home's city. */
	@Test
	public void routesAreTheCurrentCitysWithoutMoreFooter() throws Exception {
		TravelLineThemeContentListActivity screen = openRoutes("福州", 0, 0);
		ListView list = waitForRoutes(screen);
		// Only two routes here, so the footer is laid out without scrolling, which footerText
		// needs.
		assertEquals(2, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		assertEquals("福州出发厦门鼓浪屿两日游", routeAt(list, 1));
		assertEquals("福州出发三亚五日游", routeAt(list, 2));
		assertEquals("", footerText(list));
	}

	/** No route of the sub-theme leaves from Fuzhou: the server sends other cities' (has_related_routes 1), with no "more". */
	@Test
	public void relatedRoutesFromOtherCitiesOfferNoMoreSearch() throws Exception {
		TravelLineThemeContentListActivity screen = openRoutes("福州", 2, 0);
		ListView list = waitForRoutes(screen);
		assertEquals(10, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		while (list.canScrollList(1)) {
			list.scrollListBy(300);
		}
		assertEquals("No more", footerText(list));
		list.getChildAt(list.getChildCount() - 1).performClick();
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
	}

	/**
	 * Reads the last laid-out child as the footer and its first child as the text; a hidden text
	 * gives an empty string. The footer must be on screen, so callers either scroll to the end
	 * first or have a short list.
	 */
	private static String footerText(ListView list) {
		View text = ((ViewGroup) list.getChildAt(list.getChildCount() - 1)).getChildAt(0);
		return text.getVisibility() == View.VISIBLE ? ((TextView) text).getText().toString() : "";
	}

	@Test
	public void reloadAfterAnErrorShowsTheRoutes() throws Exception {
		Intent intent = routesIntent("厦门", 0, 0);
		// Stopped before the screen is built, so its first load fails; the finally restarts the
		// server for the reload click.
		StandInServer.stop();
		TravelLineThemeContentListActivity screen;
		ListView list;
		try {
			screen = Robolectric.buildActivity(TravelLineThemeContentListActivity.class, intent).setup().get();
			list = waitForRoutes(screen);
		} finally {
			StandInServer.start();
		}
		assertNull(list.getAdapter());
		assertEquals(View.GONE, list.getVisibility());
		screen.findViewById(R.id.llReloadBtn).performClick();
		// Waits on the adapter alone, since the reload panel is still visible when the click is
		// made.
		TestSupport.waitUntil(() -> {
			idleFor(100);
			return list.getAdapter() != null;
		});
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.llReload).getVisibility());
		// Reloading must leave exactly one header view, so the first route stays at position 1.
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals("鼓浪屿一日游（含轮渡）", routeAt(list, 1));
	}

	@Test
	public void leavingWhileTheRoutesLoadTakesTheDialogAlong() throws Exception {
		Intent intent = routesIntent("厦门", 0, 0);
		synchronized (Store.class) { // holds the server's answer back
			ActivityController<TravelLineThemeContentListActivity> c =
					Robolectric.buildActivity(TravelLineThemeContentListActivity.class, intent).setup();
			// While the lock is held the answer cannot come back, so the dialog is still up and
			// the screen is torn down in the middle of its load.
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			c.pause().stop().destroy();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		// Once the lock is released, the held answer comes back to the destroyed screen within
		// this test.
		idleFor(1000);
	}
}

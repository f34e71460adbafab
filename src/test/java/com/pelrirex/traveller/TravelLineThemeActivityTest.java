/*
 * Covers the theme screen started from the home screen: its rows, each theme's grid of sub-themes
 * that opens and closes on tap, the theme image cache, reload after failures, and row views reused
 * while scrolling. openThemes builds the screen, optionally with the server stopped, and polls the
 * main looper in 100 ms steps until rows appear or the reload panel shows. Its finally block
 * restarts the server whatever happens, so each later step finds it up. routesIntent and
 * openRoutes go on from a theme row to the sub-theme routes screen that its grid starts.
 */
package com.pelrirex.traveller;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelrirex.traveller.cache.DbControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;

import standin.StandInServer;

import static com.pelrirex.traveller.TestSupport.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TravelLineThemeActivityTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	/** Idles the main looper, letting its clock run by ms. */
	static void idleFor(long ms) {
		// Tasks due within ms run, and the looper's clock moves ms ahead, so delayed posts need
		// these calls before the views settle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The screen the home's theme entry starts, for a home showing city; serverUp false starts it with the server down. */
	static TravelLineThemeActivity openThemes(String city, boolean serverUp) throws Exception {
		TravellerActivity home = Robolectric.buildActivity(TravellerActivity.class,
				new Intent().putExtra("city_name", city)).setup().get();
		home.findViewById(R.id.btnTheme).performClick();
		Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(TravelLineThemeActivity.class.getName(), intent.getComponent().getClassName());
		// The server is stopped only after the home screen has loaded and its Intent is captured,
		// so only the theme load fails.
		if (!serverUp) {
			StandInServer.stop();
		}
		try {
			TravelLineThemeActivity themes = Robolectric.buildActivity(TravelLineThemeActivity.class, intent).setup().get();
			ListView list = themes.findViewById(R.id.lvThemeLists);
			View reload = themes.findViewById(R.id.llReload);
			TestSupport.waitUntil(() -> {
				idleFor(100);
				// More than one child counts as loaded, and a visible reload panel is the failed
				// end state.
				return list.getChildCount() > 1 || reload.getVisibility() == View.VISIBLE;
			});
			// A further 600 ms of posts runs before the screen is handed back.
			idleFor(600);
			return themes;
		} finally {
			StandInServer.start();
		}
	}

	/** Opens the theme at row, then the sub-theme at cell: the routes screen as its grid starts it. */
	static TravelLineThemeContentListActivity openRoutes(String city, int row, int cell) throws Exception {
		return Robolectric.buildActivity(TravelLineThemeContentListActivity.class, routesIntent(city, row, cell)).setup().get();
	}

	static Intent routesIntent(String city, int row, int cell) throws Exception {
		TravelLineThemeActivity themes = openThemes(city, true);
		// getChildAt counts visible children, so row is a screen position, equal to the adapter
		// position while the list is unscrolled, as it is after openThemes.
		View item = ((ListView) themes.findViewById(R.id.lvThemeLists)).getChildAt(row);
		item.findViewById(R.id.llThemeItem).performClick();
		// Lets the opened grid lay out its cells before one is clicked.
		idleFor(100);
		GridView grid = item.findViewById(R.id.gvThemeContent);
		grid.performItemClick(grid.getChildAt(cell), cell, cell);
		IntentForResult started = shadowOf(themes).getNextStartedActivityForResult();
		assertEquals(TravelLineThemeContentListActivity.class.getName(), started.intent.getComponent().getClassName());
		return started.intent;
	}

	@Test
	public void themesListedWithKeywordsAndRowOpensItsGridOfSubThemes() throws Exception {
		TravelLineThemeActivity themes = openThemes("厦门", true);
		ListView list = themes.findViewById(R.id.lvThemeLists);
		// Each row shows a title and a keywords line joined by slashes.
		String[][] shown = { { "海岛度假", "海岛游/潜水" }, { "古镇人文", "古镇/土楼" }, { "亲子时光", "亲子/温泉" },
				{ "自然山水", "山水/徒步" } };
		for (int i = 0; i < shown.length; i++) {
			assertEquals(shown[i][0], text(list.getChildAt(i), R.id.tvThemeTitle));
			assertEquals(shown[i][1], text(list.getChildAt(i), R.id.tvThemeContent));
		}
		TestSupport.waitUntil(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.ivThemeTitle)).getDrawable() != null);
		// Once the first row's image is set, its url is recorded in the DbControl theme image
		// cache.
		assertTrue(DbControl.getInstance(themes).hasThemeImage("http://app.travelsite.example/img/theme/haidao.png"));

		View row = list.getChildAt(1);
		View grid = row.findViewById(R.id.llThemeContent);
		assertEquals(View.GONE, grid.getVisibility());
		row.findViewById(R.id.llThemeItem).performClick();
		idleFor(100);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.ivArrow).getVisibility());
		GridView cells = row.findViewById(R.id.gvThemeContent);
		assertEquals(2, cells.getChildCount());
		assertEquals("土楼", text(cells.getChildAt(1), R.id.tvThemeContentTitle));
		// Tapping the second cell starts the routes screen with key 土楼 and en guzhen.
		cells.performItemClick(cells.getChildAt(1), 1, 1);
		Intent routes = shadowOf(themes).getNextStartedActivityForResult().intent;
		assertEquals("土楼", routes.getStringExtra("key"));
		assertEquals("guzhen", routes.getStringExtra("en"));

		// A second tap on the row closes the grid and hides the arrow as INVISIBLE, keeping its
		// space.
		row.findViewById(R.id.llThemeItem).performClick();
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.ivArrow).getVisibility());
	}

	@Test
	public void reloadAfterAnErrorShowsTheThemes() throws Exception {
		TravelLineThemeActivity themes = openThemes("厦门", false);
		ListView list = themes.findViewById(R.id.lvThemeLists);
		// With the server down, the list stays GONE until the reload button is used.
		assertEquals(View.GONE, list.getVisibility());
		themes.findViewById(R.id.llReloadBtn).performClick();
		TestSupport.waitUntil(() -> {
			// Polls in 16 ms steps until more than four children are laid out.
			idleFor(16);
			return list.getChildCount() > 4;
		});
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, themes.findViewById(R.id.llReload).getVisibility());
		assertEquals("自然山水", text(list.getChildAt(3), R.id.tvThemeTitle));
	}

	/**
	 * A short screen shows three rows; the row view of an opened theme that scrolls away is reused
	 * for a later one, and the theme shows open again when it scrolls back.
	 */
	@Test
	@Config(qualifiers = "h300dp")
	public void rowReusedForAnotherThemeShowsItClosedAndTheOpenedThemeStaysOpen() throws Exception {
		TravelLineThemeActivity themes = openThemes("厦门", true);
		ListView list = themes.findViewById(R.id.lvThemeLists);
		list.getChildAt(0).findViewById(R.id.llThemeItem).performClick();
		idleFor(100);
		// With h300dp only three rows fit, so scrolling one list height brings row 3 into a reused
		// view.
		list.scrollListBy(list.getHeight());
		idleFor(100);
		View last = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			// The child at adapter position 3 is found by offsetting from getFirstVisiblePosition,
			// since child indexes shift after scrolling.
			if (list.getFirstVisiblePosition() + i == 3) {
				last = list.getChildAt(i);
			}
		}
		assertEquals("自然山水", text(last, R.id.tvThemeTitle));
		// The reused view shows 自然山水 closed, so a row view carries no open state of its own.
		assertEquals(View.GONE, last.findViewById(R.id.llThemeContent).getVisibility());
		assertEquals(View.INVISIBLE, last.findViewById(R.id.ivArrow).getVisibility());
		list.scrollListBy(-list.getHeight());
		idleFor(100);
		View first = list.getChildAt(0);
		assertEquals(0, list.getFirstVisiblePosition());
		assertEquals("海岛度假", text(first, R.id.tvThemeTitle));
		// Back at the top, 海岛度假 shows open again, so the open state is kept per theme.
		assertEquals(View.VISIBLE, first.findViewById(R.id.llThemeContent).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.ivArrow).getVisibility());
	}

	@Test
	public void errorPageOrNullReplyOffersReload() throws Exception {
		// Both an HTML error page and the literal reply null must end with the reload panel
		// visible; each pass builds its own home and theme screens.
		for (String reply : new String[] { "<html><body><h1>502 Bad Gateway</h1></body></html>", "null" }) {
			TravellerActivity home = Robolectric.buildActivity(TravellerActivity.class,
					new Intent().putExtra("city_name", "厦门")).setup().get();
			home.findViewById(R.id.btnTheme).performClick();
			Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
			// The reply is set after the home screen has loaded, so the theme screen's load is the
			// one that gets it.
			TestSupport.serveOnly(reply);
			TravelLineThemeActivity themes = Robolectric.buildActivity(TravelLineThemeActivity.class, intent).setup().get();
			TestSupport.waitUntil(() -> {
				idleFor(100);
				return themes.findViewById(R.id.llReload).getVisibility() == View.VISIBLE;
			});
		}
	}
}

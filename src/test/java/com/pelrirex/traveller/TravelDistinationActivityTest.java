/*
 * Robolectric tests of the destination screen, opened from the home screen for one city: its grid
 * of hot cities, the quick-search and more-cities links, and the loading dialog when the server
 * fails. A pick from the grid or from the city picker must open the local tours list of that city.
 * The check builds TravelLineActivity from the started intent and waits for its rows from
 * StandInServer.
 */
package com.pelrirex.traveller;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.pelrirex.traveller.model_new.DestinationCity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

import static com.pelrirex.traveller.TestSupport.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TravelDistinationActivityTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	/**
	 * Takes the intent the home screen's destination button started, so the screen gets exactly
	 * what home sends.
	 */
	private TravelDistinationActivity fromHome() {
		TravellerActivity home = Robolectric.buildActivity(TravellerActivity.class,
				new Intent().putExtra("city_name", "厦门")).setup().get();
		home.findViewById(R.id.btnDestination).performClick();
		Intent i = shadowOf(home).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(TravelDistinationActivity.class, i).setup().get();
	}

	/**
	 * Checks the started intent's target and its travel_style of 4, then builds that screen and
	 * waits for rows, so both the title and a first load are verified.
	 */
	private static void assertOpensLocalLines(IntentForResult next, String city) throws Exception {
		assertEquals(TravelLineActivity.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(4, next.intent.getIntExtra("travel_style", 0));
		TravelLineActivity lines = Robolectric.buildActivity(TravelLineActivity.class, next.intent).setup().get();
		assertEquals(city + " tours", TestSupport.text(lines, R.id.tvTitle));
		TestSupport.waitUntil(() -> !TravelLineActivityTest.rows(lines).isEmpty());
	}

	@Test
	public void gridOpensLocalLinesOfACity() throws Exception {
		TravelDistinationActivity a = fromHome();
		GridView grid = a.findViewById(R.id.gvHotCities);
		// The grid fills only after a reply arrives, so both the adapter and a laid-out child are
		// awaited before reading.
		TestSupport.waitUntil(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
		String first = ((DestinationCity) grid.getAdapter().getItem(0)).zone_cn;
		assertEquals(first, text(grid.getChildAt(0), R.id.tvHotCity));
		// Position 1 is tapped rather than 0, which shows that the city passed on comes from the
		// tapped item.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		String second = ((DestinationCity) grid.getAdapter().getItem(1)).zone_cn;
		IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(second, next.intent.getStringExtra("city_name"));
		assertOpensLocalLines(next, second);
	}

	@Test
	public void quickSearchKeepsTheCityAndMoreCitiesPicksAny() throws Exception {
		TravelDistinationActivity a = fromHome();
		a.findViewById(R.id.llQuickSearch).performClick();
		Intent search = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(TravelLineQuickSearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("厦门", search.getStringExtra("city_name"));
		a.findViewById(R.id.llMoreCity).performClick();
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		TravelCitySearchActivity picker = Robolectric.buildActivity(TravelCitySearchActivity.class, pick.intent).setup().get();
		ListView cities = picker.findViewById(R.id.lvCities);
		TravellerActivityTest.waitForList(cities);
		cities.performItemClick(null, TravellerActivityTest.row(cities, "福州"), 0);
		assertTrue(picker.isFinishing());
		// The picker's own result code and intent are fed back, so the screen handles exactly what
		// the picker returned.
		shadowOf(a).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertOpensLocalLines(shadowOf(a).getNextStartedActivityForResult(), "福州");
	}

	@Test
	public void noAnswerOrAnErrorPageClosesTheLoadingDialog() throws Exception {
		// First with nothing listening, then with two HTML pages sent as HTTP 200. In each case
		// the loading dialog must close.
		StandInServer.stop();
		fromHome();
		TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		for (String page : new String[] { "<html><body><h1>502 Bad Gateway</h1></body></html>",
				"<html><body><h1>An error occurred.</h1></body></html>" }) {
			TestSupport.serveOnly(page);
			fromHome();
			TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		}
	}
}

/*
 * Robolectric tests of the city picker and its search screen, driven as a user would: tapping the
 * list and the letter bar, typing a query, using the history and pressing back. The picker is
 * always waited on after it is built, because its list is filled from a worker thread. The search
 * screen is reached only through the picker's edit row. Its result is handed back to the picker
 * with receiveResult, so the forwarding path is covered too.
 */
package com.pelrirex.traveller;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.model.CityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.pelrirex.traveller.TravellerActivityTest.row;
import static com.pelrirex.traveller.TravellerActivityTest.waitForList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TravelCitySearchActivityTest {
	/**
	 * Every test builds the picker here, so the city list has loaded before any position is read.
	 */
	private TravelCitySearchActivity picker(Intent intent) throws Exception {
		TravelCitySearchActivity picker = Robolectric.buildActivity(TravelCitySearchActivity.class, intent).setup().get();
		waitForList((ListView) picker.findViewById(R.id.lvCities));
		return picker;
	}

	/**
	 * Builds the search screen from the very intent the picker started, so any extras the picker
	 * sends reach it as in the app.
	 */
	private TravelCitySearchEditActivity openEdit(TravelCitySearchActivity picker) {
		picker.findViewById(R.id.llEdit).performClick();
		IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(TravelCitySearchEditActivity.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(TravelCitySearchEditActivity.class, started.intent).setup().get();
	}

	/**
	 * Rows of these lists, titles included, are CityInfo items, and CN is the text the tests
	 * compare.
	 */
	private static String cityAt(ListView list, int position) {
		return ((CityInfo) list.getItemAtPosition(position)).CN;
	}

	@Test
	public void listShowsHotThenAllCitiesAndPickOpensHome() throws Exception {
		TravelCitySearchActivity picker = picker(new Intent());
		ListView cities = picker.findViewById(R.id.lvCities);
		assertEquals(picker.getString(R.string.hot_cities), cityAt(cities, 0));
		assertEquals(picker.getString(R.string.beijing), cityAt(cities, 1));
		// Position 22 is the all-cities title, so rows 0 to 21 are the hot block: its title and 21
		// cities. The count 22 + 1 + 29 = 52 is those rows, the second title and 29 rows after it.
		assertEquals(picker.getString(R.string.all_cities), cityAt(cities, 22));
		assertEquals(22 + 1 + 29, cities.getCount());
		// Without is_for_result, a pick finishes the picker and starts the home screen with the
		// name in city_name.
		cities.performItemClick(null, row(cities, "桂林"), 0);
		assertTrue(picker.isFinishing());
		Intent home = shadowOf(picker).getNextStartedActivity();
		assertEquals(TravellerActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("桂林", home.getStringExtra("city_name"));
	}

	@Test
	public void pickForResultReturnsTheCity() throws Exception {
		TravelCitySearchActivity picker = picker(new Intent().putExtra("is_for_result", true));
		ListView cities = picker.findViewById(R.id.lvCities);
		cities.performItemClick(null, row(cities, "拉萨"), 0);
		// With is_for_result, the city comes back in the result intent with code 0, and nothing is
		// started.
		assertEquals(0, shadowOf(picker).getResultCode());
		assertEquals("拉萨", shadowOf(picker).getResultIntent().getStringExtra("city_name"));
		assertNull(shadowOf(picker).getNextStartedActivity());
	}

	@Test
	public void letterBarJumpsToSection() throws Exception {
		// A finger on the bar means touch mode; out of it ListView skips the (disabled) title row.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		TravelCitySearchActivity picker = picker(new Intent());
		ListView cities = picker.findViewById(R.id.lvCities);
		View bar = picker.findViewById(R.id.llQuickSearch);
		// Slots are derived from the laid-out height, so this fails early if the bar was never
		// measured.
		assertTrue(bar.getHeight() > 0);
		// 27 equal slots share the bar's height, so the slot under a touch is its y divided by
		// this value.
		float slot = bar.getHeight() / 27f;
		// slot 0 is the hot cities, then A..Z: H is slot 8, where 海口 is the first city
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, slot * 8.5f, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("海口", cityAt(cities, cities.getFirstVisiblePosition()));
		// Half a slot down falls in slot 0, which scrolls back to the top of the list.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, slot * 0.5f, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, cities.getFirstVisiblePosition());
	}

	@Test
	public void typingFindsCityAndPickIsForwardedHome() throws Exception {
		TravelCitySearchActivity picker = picker(new Intent());
		TravelCitySearchEditActivity edit = openEdit(picker);
		ListView history = edit.findViewById(R.id.lvCitiesEdit);
		ListView matches = edit.findViewById(R.id.lvMatchCitiesInfo);
		((TextView) edit.findViewById(R.id.actvCity)).setText("州");
		// Setting the text runs the search at once; the match list takes over, and the history is
		// hidden as INVISIBLE.
		assertEquals(View.VISIBLE, matches.getVisibility());
		assertEquals(View.INVISIBLE, history.getVisibility());
		// The match count follows the text: five rows for the first query, one for the second.
		assertEquals(5, matches.getCount());
		((TextView) edit.findViewById(R.id.actvCity)).setText("门");
		assertEquals(1, matches.getCount());
		matches.performItemClick(null, 0, 0);
		assertTrue(edit.isFinishing());
		Intent data = shadowOf(edit).getResultIntent();
		assertEquals(picker.getString(R.string.xiamen), data.getStringExtra("city_name"));

		// The picker gets the search screen's result as if that screen had returned, then forwards
		// the city home the same way a direct pick does.
		shadowOf(picker).receiveResult(edit.getIntent(), 0, data);
		assertTrue(picker.isFinishing());
		assertEquals(picker.getString(R.string.xiamen), shadowOf(picker).getNextStartedActivity().getStringExtra("city_name"));
	}

	@Test
	public void emptySearchShowsNoMatch() throws Exception {
		TravelCitySearchEditActivity edit = openEdit(picker(new Intent()));
		ListView matches = edit.findViewById(R.id.lvMatchCitiesInfo);
		((TextView) edit.findViewById(R.id.actvCity)).setText("纽约");
		// A query with no match still shows the match list, only empty, and does not fall back to
		// the history.
		assertEquals(View.VISIBLE, matches.getVisibility());
		assertEquals(0, matches.getCount());
	}

	@Test
	public void historyIsShownAndCleared() throws Exception {
		TravelCitySearchActivity picker = picker(new Intent());
		// This class has no setUp, so history left by earlier tests is emptied before counting.
		DbControl.getInstance(picker).clearSearchHistory();
		// Three picks with one repeat: the repeat adds no row and does not move 成都 ahead of 昆明.
		// The count of 3 is two cities plus the footer.
		for (String city : new String[] { "成都", "昆明", "成都" }) {
			TravelCitySearchEditActivity edit = openEdit(picker);
			((TextView) edit.findViewById(R.id.actvCity)).setText(city);
			((ListView) edit.findViewById(R.id.lvMatchCitiesInfo)).performItemClick(null, 0, 0);
		}
		TravelCitySearchEditActivity edit = openEdit(picker);
		ListView history = edit.findViewById(R.id.lvCitiesEdit);
		assertEquals(View.VISIBLE, history.getVisibility());
		assertEquals(1, history.getFooterViewsCount());
		assertEquals("昆明", cityAt(history, 0));
		assertEquals("成都", cityAt(history, 1));
		assertEquals(3, history.getCount());
		// Position 1 is the second history row; a tap there returns that city as the result, just
		// as a match tap does.
		history.performItemClick(null, 1, 1);
		assertEquals("成都", shadowOf(edit).getResultIntent().getStringExtra("city_name"));

		edit = openEdit(picker);
		history = edit.findViewById(R.id.lvCitiesEdit);
		// The footer is position 2, after the two cities, and its first child clears the history.
		// Clearing removes the footer with the rows and empties the stored history.
		View footer = history.getAdapter().getView(2, null, history);
		((ViewGroup) footer).getChildAt(0).performClick();
		assertEquals(0, history.getFooterViewsCount());
		assertEquals(0, history.getCount());
		assertTrue(DbControl.getInstance(edit).getSearchHistory().isEmpty());
	}

	@Test
	public void backWithoutCityToastsThenExits() throws Exception {
		TravelCitySearchActivity picker = picker(new Intent().putExtra("no_city", true));
		// With no_city, the first back press only shows a toast; a second press soon after
		// finishes the picker without starting the home screen.
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(picker.isFinishing());
		assertEquals(picker.getString(R.string.click_again_finish), ShadowToast.getTextOfLatestToast());
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(picker.isFinishing());
		assertNull(shadowOf(picker).getNextStartedActivity());
	}

	@Test
	public void backWithoutCityNeedsSecondPressWithinTwoSeconds() throws Exception {
		TravelCitySearchActivity picker = picker(new Intent().putExtra("no_city", true));
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// Advancing the clock 2.1 s, past the two seconds allowed, makes the next press count as a
		// first press again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(picker.isFinishing());
	}

	@Test
	public void leavingWhileTheListLoadsTakesTheDialogAlong() throws Exception {
		// Opened and closed at once: the list, built on a worker thread, arrives after the screen is gone.
		ActivityController<TravelCitySearchActivity> c = Robolectric.buildActivity(TravelCitySearchActivity.class, new Intent())
				.create().start().resume();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Tearing the screen down must dismiss its dialog as well.
		c.pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Gives the worker thread time to finish, then runs its late callback on the main looper;
		// a crash there against the destroyed screen fails this test.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void cityRowsKeepTheirTextSizeOnADenseScreen() throws Exception {
		ListView cities = picker(new Intent()).findViewById(R.id.lvCities);
		ServiceCitySearchActivity provinces = Robolectric.buildActivity(ServiceCitySearchActivity.class,
				ServiceCitySearchActivity.createIntent(RuntimeEnvironment.getApplication(), false, 0)).setup().get();
		ListView rows = provinces.findViewById(R.id.lvCities);
		for (ListView list : new ListView[] { cities, rows }) {
			for (int i = 0; i < 2; i++) {
				// Title rows use the sort text size and all other rows the normal size. The
				// expected value is read from resources, so it is scaled for xhdpi the same way
				// the row's size is.
				CityInfo city = (CityInfo) list.getItemAtPosition(i);
				int size = city.rank == CityInfo.RANK_TITLE || city.rank == CityInfo.RANK_HOT_TITLE
						? R.dimen.text_size_sort : R.dimen.text_size_normal;
				// getChildAt(i) matches position i only because each list is shown from its top.
				TextView name = list.getChildAt(i).findViewById(R.id.tvCityName);
				assertEquals(city.CN, list.getResources().getDimension(size), name.getTextSize(), 0.01);
			}
		}
	}
}

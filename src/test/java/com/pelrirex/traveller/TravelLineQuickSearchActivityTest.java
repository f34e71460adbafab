/*
 * Drives the keyword quick-search screen the way a user reaches it, from the home screen through
 * destinations. It checks which line ids the result screen lists and what keyword history gets
 * stored. The static helpers are shared with the expert and result tests. next() replays the
 * Intent the previous screen started for a result, so every screen is built from the Intent the
 * app itself produced. search() and tapSearch() return the result screen, list() and ids() read
 * line ids out of its pull-down list, and assertLines() polls until those ids settle.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.model_new.TravelLineItemInfo;
import com.pelrirex.traveller.view.PullDownView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.pelrirex.traveller.TestSupport.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TravelLineQuickSearchActivityTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	/** Starts the screen the last one started (asserting its class and request code) with that Intent. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls, int request) {
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		assertEquals(request, started.requestCode);
		return Robolectric.buildActivity(cls, started.intent).setup();
	}

	/** Home (with its city) → destinations → the quick search it opens with that city. */
	static ActivityController<TravelLineQuickSearchActivity> quickSearchFromHome(String city) {
		// The city extra given to the home screen is what reaches the quick search's departure
		// city, as the first test checks on tvSetOutCity.
		TravellerActivity home = Robolectric.buildActivity(TravellerActivity.class,
				new Intent().putExtra("city_name", city)).setup().get();
		home.findViewById(R.id.btnDestination).performClick();
		TravelDistinationActivity dest = next(home, TravelDistinationActivity.class, 0).get();
		dest.findViewById(R.id.llQuickSearch).performClick();
		return next(dest, TravelLineQuickSearchActivity.class, 0);
	}

	static void type(Activity a, String text) {
		((AutoCompleteTextView) a.findViewById(R.id.actvDestinationKey)).setText(text);
	}

	/** Taps search and opens the results it asks for. */
	static TravelLineQuickSearchResultActivity tapSearch(Activity a) {
		a.findViewById(R.id.llSearch).performClick();
		return next(a, TravelLineQuickSearchResultActivity.class, 0).get();
	}

	static TravelLineQuickSearchResultActivity search(Activity a, String keyword) {
		type(a, keyword);
		return tapSearch(a);
	}

	/** Picks a departure city in the picker the screen opens, and hands it back as the picker does. */
	static void pickCity(ActivityController<? extends Activity> c, String city) throws Exception {
		// Opening the picker records a started Intent, which is replayed to build the picker so it
		// sees the same extras the screen sent.
		c.get().findViewById(R.id.llSetOutCity).performClick();
		IntentForResult started = shadowOf(c.get()).getNextStartedActivityForResult();
		TravelCitySearchActivity picker = Robolectric.buildActivity(TravelCitySearchActivity.class, started.intent).setup().get();
		ListView cities = picker.findViewById(R.id.lvCities);
		// waitForList lets the city list fill before row() looks up the position of the city's
		// row.
		TravellerActivityTest.waitForList(cities);
		// The caller is stopped before the row tap sets the picker's result and restarted before
		// receiveResult, the lifecycle order a real picker round trip produces.
		c.pause().stop();
		cities.performItemClick(null, TravellerActivityTest.row(cities, city), 0);
		c.restart().start();
		shadowOf(c.get()).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		c.resume();
	}

	static ListView list(Activity r) {
		return ((PullDownView) r.findViewById(R.id.pdvTravelLineLists)).getListView();
	}

	static List<Integer> ids(Activity r) {
		List<Integer> out = new ArrayList<>();
		ListAdapter a = list(r).getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++)
			if (a.getItem(i) instanceof TravelLineItemInfo) out.add(((TravelLineItemInfo) a.getItem(i)).line_id);
		return out;
	}

	/** Waits for the shown lines to become the expected ones (and for the delayed UI steps), then checks them. */
	static void assertLines(Activity r, Integer... expected) throws Exception {
		List<Integer> want = Arrays.asList(expected);
		try {
			// waitUntil's AssertionError on timeout is swallowed so the assertEquals below reports
			// the actual ids against the expected ones.
			TestSupport.waitUntil(() -> want.equals(ids(r)));
		} catch (AssertionError ignored) {
		}
		// Moving the main looper clock one second ahead runs delayed UI posts, and the ids are
		// compared again after them; a list that changes in that second fails here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(want, ids(r));
	}

	static String title(Activity a) {
		return text(a, R.id.tvTitle);
	}

	@Test
	public void keywordSearchListsMatchingLinesFromTheDepartureCity() throws Exception {
		ActivityController<TravelLineQuickSearchActivity> c = quickSearchFromHome("厦门");
		assertEquals("厦门", text(c.get(), R.id.tvSetOutCity));
		TravelLineQuickSearchResultActivity r = search(c.get(), "鼓浪屿");
		assertEquals("厦门 tours", title(r));
		// Keyword 鼓浪屿 from 厦门 narrows the ten lines an empty keyword gives down to 1001, 1004 and
		// 1011.
		assertLines(r, 1001, 1004, 1011);

		// A new departure city changes the next search's city and title, and the same keyword then
		// gives only 1301.
		pickCity(c, "福州");
		assertEquals("福州", text(c.get(), R.id.tvSetOutCity));
		r = search(c.get(), "鼓浪屿");
		assertEquals("福州 tours", title(r));
		assertLines(r, 1301);
	}

	@Test
	public void historyDropsDownTheLastFiveKeywordsOfLineSearchOnly() throws Exception {
		DbControl db = DbControl.getInstance(RuntimeEnvironment.getApplication());
		// What the agency search has stored (key type 1).
		db.insertKeyHistory("厦门", 1);
		db.insertKeyHistory("鼓浪屿", 1);
		ActivityController<TravelLineQuickSearchActivity> c = quickSearchFromHome("厦门");
		// Seven searches with 三亚 twice: the drop-down keeps five, newest first, the second 三亚
		// neither adds an entry nor moves it ahead of 桂林, and 厦门, the oldest, falls out.
		for (String k : new String[] { "厦门", "鼓浪屿", "土楼", "温泉", "三亚", "桂林", "三亚" }) {
			type(c.get(), k);
			c.get().findViewById(R.id.llSearch).performClick();
		}

		// The history is read back by a newly opened quick search screen.
		TravelLineQuickSearchActivity again = quickSearchFromHome("厦门").get();
		AutoCompleteTextView field = again.findViewById(R.id.actvDestinationKey);
		field.performClick();
		assertTrue(field.isPopupShowing());
		ListAdapter drop = field.getAdapter();
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < drop.getCount(); i++) shown.add((String) drop.getItem(i));
		assertEquals(Arrays.asList("桂林", "三亚", "温泉", "土楼", "鼓浪屿"), shown);

		// The delete mark of 鼓浪屿 removes it from the drop-down and from the line history only.
		drop.getView(4, null, new ListView(again)).findViewById(R.id.simple_item_1).performClick();
		assertEquals(4, drop.getCount());
		// Key type 0 is the line history this screen writes; type 1 still holds both agency
		// keywords, newest first.
		assertEquals(Arrays.asList("桂林", "三亚", "温泉", "土楼"), db.getKeyHistory(0));
		assertEquals(Arrays.asList("鼓浪屿", "厦门"), db.getKeyHistory(1));
	}

	@Test
	public void emptyKeywordListsTheCityAndUnmatchedKeywordFindsNothing() throws Exception {
		ActivityController<TravelLineQuickSearchActivity> c = quickSearchFromHome("厦门");
		// Search tapped with the keyword field never touched.
		TravelLineQuickSearchResultActivity r = tapSearch(c.get());
		// An untouched keyword lists the city's first page of ten lines and adds nothing to key
		// type 0 history.
		assertLines(r, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010);
		assertTrue(DbControl.getInstance(r).getKeyHistory(0).isEmpty());

		String none = r.getString(R.string.filter_null);
		r = search(c.get(), "zzz");
		// An unmatched keyword shows the filter_null toast and an empty list, yet zzz is still
		// saved to history.
		TestSupport.waitUntil(() -> none.equals(ShadowToast.getTextOfLatestToast()));
		assertLines(r);
		assertEquals(Arrays.asList("zzz"), DbControl.getInstance(r).getKeyHistory(0));
	}
}

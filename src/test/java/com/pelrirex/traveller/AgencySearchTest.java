/*
 * Walks the agency search as a user would. The home's service button opens the form, the form's
 * rows open the province or city picker whose result is handed back, and the search button opens
 * the result list. Each screen is created from the intent its caller started for a result, so the
 * tests check the intents the app builds. Helpers also pull down the result list and read its
 * rows, which include the load-more footer.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrirex.traveller.model.CityInfo;
import com.pelrirex.traveller.model_new.TravelServiceInfo;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.view.PullDownView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.pelrirex.traveller.TestSupport.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Agency search from the home: the form, the province and city picker, and the results. */
@RunWith(RobolectricTestRunner.class)
public class AgencySearchTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	/** The screen the given one started for a result, created as the app would create it. */
	static <T extends Activity> T open(Activity from, Class<T> cls) {
		// Takes the next started-for-result intent, so each call consumes one. Asserting its class
		// catches a wrong screen before building it.
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started.intent).setup().get();
	}

	/** A finger pulling the view down by far more than its pull distance. */
	static void pullDown(View v) {
		long t = SystemClock.uptimeMillis();
		// PullDownView's interception takes the first move, and the child list gets a cancel. The
		// second move and the up then reach PullDownView's onTouchEvent.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 10, i == 0 ? 10 : 700, 0));
	}

	private TravelServiceActivity form() {
		TravellerActivity home = Robolectric.buildActivity(TravellerActivity.class,
				new Intent().putExtra("city_name", "厦门")).setup().get();
		home.findViewById(R.id.btnService).performClick();
		return open(home, TravelServiceActivity.class);
	}

	/** Opens the picker from the form's row, taps the named row and hands the result back. */
	private List<String> pick(TravelServiceActivity form, int row, String name) {
		form.findViewById(row).performClick();
		ServiceCitySearchActivity picker = open(form, ServiceCitySearchActivity.class);
		ListView list = picker.findViewById(R.id.lvCities);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			names.add(((CityInfo) list.getItemAtPosition(i)).CN);
		// The row's position in the picker's own list order.
		list.performItemClick(null, names.indexOf(name), 0);
		assertTrue(picker.isFinishing());
		// Hands the picker's result to the form as if the picker had returned, so the form's
		// onActivityResult sees the choice.
		shadowOf(form).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		return names;
	}

	private TravelServiceResultActivity search(TravelServiceActivity form, String key) throws Exception {
		((TextView) form.findViewById(R.id.actQucikSearch)).setText(key);
		form.findViewById(R.id.llTravelServiceSearch).performClick();
		TravelServiceResultActivity result = open(form, TravelServiceResultActivity.class);
		// More than one row means at least one agency besides the footer. An empty result shows
		// the research panel instead.
		TestSupport.waitUntil(() -> rows(result).getCount() > 1
				|| result.findViewById(R.id.llResearch).getVisibility() == View.VISIBLE);
		// Advances the main looper clock by one second, so the result screen's posted and delayed
		// work runs before the test reads it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return result;
	}

	static ListView rows(TravelServiceResultActivity result) {
		// The rows live in the ListView inside PullDownView, so its footer is the last row.
		return ((PullDownView) result.findViewById(R.id.pdvTravelServiceLists)).getListView();
	}

	@Test
	public void cityAndGb2312KeywordListAgencies() throws Exception {
		TravelServiceActivity form = form();
		assertEquals("福建", text(form, R.id.tvServiceProvince));
		assertEquals(form.getString(R.string.service_search_city_none), text(form, R.id.tvServiceCity));
		List<String> cities = pick(form, R.id.llServiceCity, "厦门");
		assertEquals(List.of(form.getString(R.string.no_limit), "福州", "厦门"), cities);
		assertEquals("厦门", text(form, R.id.tvServiceCity));

		TravelServiceResultActivity result = search(form, "海峡");
		// The URL carries the chosen zone id and the percent-encoded keyword.
		assertTrue(result.getIntent().getStringExtra("url").contains("&zone_id=118&q=%BA%A3%CF%BF&"));
		assertEquals("厦门, 海峡, 共 （1）条", text(result, R.id.tvFilterContent));
		ListView list = rows(result);
		// One agency plus the footer.
		assertEquals(2, list.getCount());
		View row = list.getChildAt(0);
		assertEquals("厦门海峡国际旅行社", ((TextView) row.findViewById(R.id.tvServiceName)).getText());
		assertEquals("陈海", ((TextView) row.findViewById(R.id.tvServiceContactName)).getText());
		assertEquals("0592-5100001 13906000001", ((TextView) row.findViewById(R.id.tvServiceContactTel)).getText());
		ImageView logo = row.findViewById(R.id.ivTitle);
		// The logo loads in the background; the wait ends once the image view has a drawable.
		TestSupport.waitUntil(() -> logo.getDrawable() != null);
	}

	@Test
	public void otherProvinceAndNoLimitSearchTheWholeProvince() throws Exception {
		TravelServiceActivity form = form();
		List<String> provinces = pick(form, R.id.llServiceProvince, "广东");
		assertEquals(20, provinces.size());
		assertEquals("广东", text(form, R.id.tvServiceProvince));
		// Changing the province reloads the city list for the new province.
		assertEquals(List.of(form.getString(R.string.no_limit), "广州", "深圳"), pick(form, R.id.llServiceCity, "深圳"));
		pick(form, R.id.llServiceCity, form.getString(R.string.no_limit));
		// Choosing no_limit puts back the no-city text, and the search then covers the whole
		// province.
		assertEquals(form.getString(R.string.service_search_city_none), text(form, R.id.tvServiceCity));
		TravelServiceResultActivity result = search(form, "");
		assertEquals("广东, 共 （2）条", text(result, R.id.tvFilterContent));
		// hot cities come first in the city picker
		List<CityInfo> sorted = AppHelper.sortCitiesByHotness(List.of(city("厦门"), city("深圳"), city("福州"), city("苏州")));
		assertEquals("深圳", sorted.get(0).CN);
		assertEquals("苏州", sorted.get(1).CN);
		assertEquals("厦门", sorted.get(2).CN);
	}

	private static CityInfo city(String name) {
		CityInfo c = new CityInfo();
		c.CN = name;
		return c;
	}

	@Test
	public void resultsPageOnFooterAndRefreshOnPull() throws Exception {
		TravelServiceResultActivity result = search(form(), "");
		assertEquals("福建, 共 （11）条", text(result, R.id.tvFilterContent));
		ListView list = rows(result);
		// Ten agencies plus the footer. The filter reports 11 in all, so the first page holds ten.
		assertEquals(11, list.getCount());
		// The adapter returns the footer view itself at position 10, so its click runs
		// PullDownView.onClick.
		View footer = list.getAdapter().getView(10, null, list);
		footer.performClick();
		// The second page adds the eleventh agency: 11 agencies plus the footer.
		TestSupport.waitUntil(() -> list.getCount() == 12);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("福州三坊七巷旅行社", ((TravelServiceInfo) list.getItemAtPosition(10)).title);
		footer.performClick();
		// A tap after the last page adds no rows.
		assertEquals(12, list.getCount());

		pullDown(result.findViewById(R.id.pdvTravelServiceLists));
		// A refresh goes back to the first page: ten agencies and the footer.
		TestSupport.waitUntil(() -> list.getCount() == 11);
	}

	@Test
	public void emptyResultOffersSearchAgain() throws Exception {
		TravelServiceActivity form = form();
		// 思明 is in three agencies' addresses and in no agency's name.
		TravelServiceResultActivity result = search(form, "思明");
		// An empty result hides the list and shows the search-again panel.
		assertEquals(View.GONE, result.findViewById(R.id.pdvTravelServiceLists).getVisibility());
		assertEquals(result.getString(R.string.research_hint_service), text(result, R.id.tvReseaachHint));
		result.findViewById(R.id.llResearchBtn).performClick();
		// The search-again button finishes only the result screen and returns to the form.
		assertTrue(result.isFinishing());
		assertFalse(form.isFinishing());
	}

	@Test
	public void agencyOpensShopOrDetails() throws Exception {
		TravelServiceResultActivity result = search(form(), "");
		ListView list = rows(result);
		list.performItemClick(list.getChildAt(0), 0, 0);
		TravelServiceShopActivity shop = open(result, TravelServiceShopActivity.class);
		// Row 0 opens the shop and row 1 the detail screen. Both carry the agency's id in
		// url_detial.
		assertTrue(shop.getIntent().getStringExtra("url_detial").contains("m=lxs_show&lxs_id=1&"));
		list.performItemClick(list.getChildAt(1), 1, 1);
		TravelServiceDetialActivity detail = open(result, TravelServiceDetialActivity.class);
		assertTrue(detail.getIntent().getStringExtra("url_detial").contains("m=lxs_show&lxs_id=2&"));
	}

	@Test
	public void lastFiveKeywordsDropDown() throws Exception {
		TravelServiceActivity form = form();
		// Seven full searches with 集美 twice, so every keyword goes through the form's normal
		// search path.
		for (String key : new String[] { "海峡", "鹭岛", "环岛", "嘉庚", "集美", "同安", "集美" })
			search(form, key);
		// A new form reads the stored history.
		form = form();
		AutoCompleteTextView field = form.findViewById(R.id.actQucikSearch);
		field.performClick();
		assertTrue(field.isPopupShowing());
		assertEquals(5, field.getAdapter().getCount());
		// Newest first, without moving repeats: 同安, 集美, 嘉庚, 环岛, 鹭岛. The repeated 集美 keeps its
		// earlier place, and the oldest, 海峡, drops out.
		assertEquals("同安", field.getAdapter().getItem(0));
		assertEquals("鹭岛", field.getAdapter().getItem(4));
	}

	@Test
	public void listWithAnEmptyErrorFieldShowsAndPages() throws Exception {
		TravelServiceActivity form = form();
		form.findViewById(R.id.llTravelServiceSearch).performClick();
		Intent intent = shadowOf(form).getNextStartedActivityForResult().intent;
		// Fetches the response for this search's URL, so it can be served altered.
		String page = WebviewActivityTest.fetch(intent.getStringExtra("url"));
		// Adds an error field with no text at the start of the top JSON object. Every later
		// request gets this same page.
		TestSupport.serveOnly(page.replaceFirst("\\{", "{\"error\":\"\","));
		// Built directly from the form's intent, since the next started intent was already taken
		// above.
		TravelServiceResultActivity result = Robolectric.buildActivity(TravelServiceResultActivity.class, intent).setup().get();
		ListView list = rows(result);
		TestSupport.waitUntil(() -> list.getCount() == 11);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.getAdapter().getView(10, null, list).performClick(); // the same page comes again
		// The same ten agencies come again: 20 agencies plus the footer.
		TestSupport.waitUntil(() -> list.getCount() == 21);
		// An error field with no text is not shown as a failure.
		assertEquals(View.GONE, result.findViewById(R.id.llReload).getVisibility());
	}
}

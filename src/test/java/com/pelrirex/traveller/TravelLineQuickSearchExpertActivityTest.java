/*
 * Walks from the home screen through the line list and quick search into the expert search, which
 * receives the typed keyword and is started with request code 1. The test then checks that the
 * departure city and filter choices change each label's text and colour and narrow the final
 * results. Filter options come from a config loaded in the background. choose() therefore keeps
 * tapping a row until its single-choice dialog is up, then picks an option by its text.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.pelrirex.traveller.TravelLineQuickSearchActivityTest.*;
import static com.pelrirex.traveller.TestSupport.text;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TravelLineQuickSearchExpertActivityTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	/** Taps a filter row (again while the config is still loading) and picks an option in its dialog. */
	private static void choose(Activity a, int row, String option) throws Exception {
		// Each poll taps the row again, since a tap made before the config has loaded gives no
		// dialog with lvSingleChoice; the wait ends once the latest dialog is showing and holds
		// that list.
		TestSupport.waitUntil(() -> {
			a.findViewById(row).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.lvSingleChoice) != null;
		});
		ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.lvSingleChoice);
		// Options are matched by item equality with the given text; when none matches, the test
		// fails rather than keeping the old choice.
		for (int i = 0; i < options.getCount(); i++)
			if (option.equals(options.getItemAtPosition(i))) {
				options.performItemClick(null, i, i);
				return;
			}
		fail(option + " not offered");
	}

	/**
	 * A chosen value shows in text_color and an unset one in text_hint, so the text and the colour
	 * are both compared.
	 */
	private static void assertLabel(Activity a, int id, String text, int color) {
		TextView label = a.findViewById(id);
		assertEquals(text, label.getText().toString());
		assertEquals(a.getColor(color), label.getCurrentTextColor());
	}

	@Test
	public void filtersFromConfigNarrowTheSearchFromTheNewDepartureCity() throws Exception {
		TravellerActivity home = Robolectric.buildActivity(TravellerActivity.class,
				new Intent().putExtra("city_name", "福州")).setup().get();
		home.findViewById(R.id.btnCircum).performClick();
		TravelLineActivity lines = next(home, TravelLineActivity.class, 0).get();
		lines.findViewById(R.id.llQuickSearch).performClick();
		TravelLineQuickSearchActivity quick = next(lines, TravelLineQuickSearchActivity.class, 0).get();
		type(quick, "鼓浪屿");
		quick.findViewById(R.id.llQuickSearchExpert).performClick();
		// Request code 1 here, unlike the 0 used when the other screens are started.
		ActivityController<TravelLineQuickSearchExpertActivity> c = next(quick, TravelLineQuickSearchExpertActivity.class, 1);
		Activity e = c.get();
		assertEquals("鼓浪屿", text(e, R.id.actvDestinationKey));
		String any = e.getString(R.string.no_limit);
		// Before any choice, days reads no_limit in the hint colour.
		assertLabel(e, R.id.tvJourneyDays, any, R.color.text_hint);

		pickCity(c, "厦门");
		assertEquals("厦门", text(e, R.id.tvSetOutCity));
		choose(e, R.id.llTravelLimit, "目的地参团");
		assertLabel(e, R.id.tvTravelLimit, "目的地参团", R.color.text_color);
		choose(e, R.id.llJourneyDays, "2天");
		choose(e, R.id.llPrice, "500元以下");
		assertLabel(e, R.id.tvPrice, "500元以下", R.color.text_color);
		// A new category resets days and price to "no limit".
		choose(e, R.id.llTravelLimit, "周边游");
		assertLabel(e, R.id.tvJourneyDays, any, R.color.text_hint);
		assertLabel(e, R.id.tvPrice, any, R.color.text_hint);
		// Category and days are chosen again because switching the category cleared days.
		choose(e, R.id.llTravelLimit, "目的地参团");
		choose(e, R.id.llJourneyDays, "2天");
		choose(e, R.id.llSetOutStyle, "跟团游");
		assertLabel(e, R.id.tvSetOutStyle, "跟团游", R.color.text_color);

		// Lines to Xiamen (目的地参团) about 鼓浪屿 (the keyword handed on, its field never touched here),
		// of 2 days, group tours: only the one from Fuzhou.
		TravelLineQuickSearchResultActivity r = tapSearch(e);
		assertEquals("厦门 tours", title(r));
		assertLines(r, 1301);
	}
}

/*
 * Tests the settings screen opened from the "more" menu. The per-page choice and two toggles each
 * write to the "setting" preferences and to MyApplication's static fields at once. The
 * nearby-lines list then loads pages of the chosen size. Because those fields are static and
 * outlive a test, tearDown sets them and AppConfig back to the first values.
 */
package com.pelrirex.traveller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.ListView;

import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.MyApplication;
import com.pelrirex.traveller.view.PullDownView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.pelrirex.traveller.AgencySearchTest.open;
import static com.pelrirex.traveller.TestSupport.text;
import static org.junit.Assert.*;

/** Settings from the "more" menu: each change is stored at once and the lists follow it. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	@After
	public void tearDown() {
		// Static fields, so without this reset the changes would carry into the next test.
		MyApplication.perPage = "10";
		MyApplication.noImg = 0;
		MyApplication.softwareUpdate = true;
		AppConfig.applySettings("10", 0);
	}

	private static SettingActivity settings() {
		MoreActivity more = MoreTest.more();
		more.findViewById(R.id.llSetting).performClick();
		return open(more, SettingActivity.class);
	}

	/** The Xiamen nearby-trips list as the home opens it; its row count once loaded. */
	private static int nearbyRows() throws Exception {
		// The home screen for Xiamen, with the city passed as the "city_name" extra.
		TravellerActivity home = Robolectric.buildActivity(TravellerActivity.class,
				new Intent().putExtra("city_name", "厦门")).setup().get();
		home.findViewById(R.id.btnCircum).performClick();
		TravelLineActivity list = open(home, TravelLineActivity.class);
		ListView rows = ((PullDownView) list.findViewById(R.id.pdvTravelLineLists)).getListView();
		// Rows load asynchronously, so the test waits for at least one.
		TestSupport.waitUntil(() -> lines(rows) > 0);
		return lines(rows);
	}

	private static int lines(ListView rows) {
		// Header and footer rows are not lines and are subtracted; a list with no adapter yet
		// counts as zero.
		return rows.getAdapter() == null ? 0 : rows.getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount();
	}

	@Test
	public void perPageChoiceIsStoredAndTheNextListAsksForIt() throws Exception {
		// The default page size of 10 shows 10 rows.
		assertEquals(10, nearbyRows());
		SettingActivity s = settings();
		s.findViewById(R.id.llPerPage).performClick();
		ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.lvSingleChoice);
		// Row 1 of the choices, which shows as 20 below.
		choices.performItemClick(null, 1, 1);
		// Choosing closes the dialog at once.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("20", text(s, R.id.tvPerPage));
		// Stored as a string under "per_page".
		assertEquals("20", s.getSharedPreferences("setting", 0).getString("per_page", null));
		// Xiamen has 13 nearby lines: one page of 20 holds them all.
		assertEquals(13, nearbyRows());
	}

	@Test
	public void togglesAreStoredAtOnceAndShownAgain() throws Exception {
		SettingActivity s = settings();
		s.findViewById(R.id.llNoImg).performClick();
		s.findViewById(R.id.llSoftwareUpdate).performClick();
		SharedPreferences prefs = s.getSharedPreferences("setting", 0);
		assertEquals(1, prefs.getInt("no_img", 0));
		assertFalse(prefs.getBoolean("software_update", true));
		assertEquals(1, MyApplication.noImg);
		assertFalse(MyApplication.softwareUpdate);
		// A new settings screen must read the stored values back.
		SettingActivity again = settings();
		assertTrue(((CheckBox) again.findViewById(R.id.cbNoImg)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.cbSoftwareUpdate)).isChecked());
		again.findViewById(R.id.llNoImg).performClick();
		// A second click flips no_img back to 0; the default of 1 makes a missing key fail this
		// check.
		assertEquals(0, prefs.getInt("no_img", 1));
	}
}

/*
 * Drives TravellerActivity, the home screen, under Robolectric. The tests cover the first run from
 * the splash screen through the city picker to home, the entry buttons that start each top-level
 * screen, switching city, and the offer of a newer version. The chosen city travels between these
 * screens in the city_name extra. The class has no setUp, so the first and last tests prepare what
 * they need themselves.
 */
package com.pelrirex.traveller;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.pelrirex.traveller.model.CityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import standin.StandInServer;

import static com.pelrirex.traveller.TestSupport.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TravellerActivityTest {
	/**
	 * Idles the main looper up to 500 times, 20 ms apart, until the list has an adapter, then
	 * idles once more for what was posted after it. It does not fail on timeout; later asserts do.
	 */
	static void waitForList(ListView list) throws InterruptedException {
		for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Position of the first CityInfo row whose CN equals the name. Other items are skipped, and a
	 * missing city fails the test by name.
	 */
	static int row(ListView list, String city) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof CityInfo && city.equals(((CityInfo) item).CN)) {
				return i;
			}
		}
		throw new AssertionError(city + " not listed");
	}

	private TravellerActivity home(String city) {
		Intent intent = new Intent().putExtra("city_name", city);
		return Robolectric.buildActivity(TravellerActivity.class, intent).setup().get();
	}

	@Test
	public void splashOpensPickerThenHomeShowsPickedCity() throws Exception {
		StandInServer.start();
		try {
			MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Runs 3 s of main-looper time so the splash finishes and starts the home.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertTrue(splash.isFinishing());
			Intent next = shadowOf(splash).getNextStartedActivity();
			assertEquals(TravellerActivity.class.getName(), next.getComponent().getClassName());

			TravellerActivity first = Robolectric.buildActivity(TravellerActivity.class, next).setup().get();
			// With no city yet, home finishes at once and starts the picker. getBooleanExtra
			// defaults to false here, so no_city must be present and true.
			assertTrue(first.isFinishing());
			Intent pick = shadowOf(first).getNextStartedActivity();
			assertEquals(TravelCitySearchActivity.class.getName(), pick.getComponent().getClassName());
			assertTrue(pick.getBooleanExtra("no_city", false));

			TravelCitySearchActivity picker = Robolectric.buildActivity(TravelCitySearchActivity.class, pick).setup().get();
			assertEquals(View.VISIBLE, picker.findViewById(R.id.llNoCityTitle).getVisibility());
			ListView cities = picker.findViewById(R.id.lvCities);
			waitForList(cities);
			String xiamen = picker.getString(R.string.xiamen);
			// Clicks by position with no view and id 0; the picker then starts home with that
			// city.
			cities.performItemClick(null, row(cities, xiamen), 0);
			Intent back = shadowOf(picker).getNextStartedActivity();
			assertEquals(xiamen, back.getStringExtra("city_name"));

			TravellerActivity home = Robolectric.buildActivity(TravellerActivity.class, back).setup().get();
			assertFalse(home.isFinishing());
			assertEquals(xiamen, text(home, R.id.tvCity));
			// The city is kept: a plain start shows it again.
			TravellerActivity again = Robolectric.buildActivity(TravellerActivity.class).setup().get();
			assertEquals(xiamen, text(again, R.id.tvCity));
		} finally {
			StandInServer.stop();
		}
	}

	@Test
	public void entriesOpenTopLevelScreensForTheCity() {
		TravellerActivity home = home("厦门");
		// Parallel arrays: ids[i] must open screens[i]. The first three open TravelLineActivity
		// with travel_style 1, 2 and 3, and all of the first six except the theme entry (i == 4)
		// carry the city.
		int[] ids = { R.id.btnCircum, R.id.btnCountry, R.id.btnOutbound, R.id.btnDestination,
				R.id.btnTheme, R.id.btnService, R.id.btnFav, R.id.btnAccount, R.id.btnMore };
		Class<?>[] screens = { TravelLineActivity.class, TravelLineActivity.class,
				TravelLineActivity.class, TravelDistinationActivity.class, TravelLineThemeActivity.class,
				TravelServiceActivity.class, FavActivity.class, MyAccountActivity.class, MoreActivity.class };
		for (int i = 0; i < ids.length; i++) {
			home.findViewById(ids[i]).performClick();
			IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
			assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
			assertEquals(0, started.requestCode);
			if (i < 3) {
				assertEquals(i + 1, started.intent.getIntExtra("travel_style", 0));
			}
			if (i < 6 && i != 4) {
				assertEquals("厦门", started.intent.getStringExtra("city_name"));
			}
			// Hands a result back to home for each started screen; home must stay open after it.
			shadowOf(home).receiveResult(started.intent, 111, null);
			assertFalse(home.isFinishing());
		}
	}

	@Test
	public void switchCityOpensPlainPickerAndBackReturnsHome() throws Exception {
		TravellerActivity home = home("厦门");
		home.findViewById(R.id.btnSwitchCity).performClick();
		assertTrue(home.isFinishing());
		Intent pick = shadowOf(home).getNextStartedActivity();
		// The default here is true, so the extra must be present and false.
		assertFalse(pick.getBooleanExtra("no_city", true));

		TravelCitySearchActivity picker = Robolectric.buildActivity(TravelCitySearchActivity.class, pick).setup().get();
		waitForList((ListView) picker.findViewById(R.id.lvCities));
		assertEquals(View.GONE, picker.findViewById(R.id.llNoCityTitle).getVisibility());
		// Back on the picker finishes it and starts home again with the city unchanged.
		picker.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertTrue(picker.isFinishing());
		Intent back = shadowOf(picker).getNextStartedActivity();
		TravellerActivity again = Robolectric.buildActivity(TravellerActivity.class, back).setup().get();
		assertEquals("厦门", text(again, R.id.tvCity));
	}

	@Test
	public void startOffersANewerVersionAndHandsTheDownloadToTheInstaller() throws Exception {
		TestSupport.freshStart();
		StandInServer.setVersion(2, "2.0");
		// updateChecked is static; it is set back to false so this start checks for a new version
		// again.
		java.lang.reflect.Field checked = TravellerActivity.class.getDeclaredField("updateChecked");
		checked.setAccessible(true);
		checked.set(null, false);
		TravellerActivity home = home("厦门");
		TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().contains("2.0"));
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent install = shadowOf(home).getNextStartedActivity();
		// The install intent has the package-archive type and points at a non-empty downloaded
		// file.
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).length() > 0);
	}
}

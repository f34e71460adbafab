/*
 * Tests the profile screen reached from the logged-in account page. It covers what is shown on
 * open, editing through a sex dialog and a city search screen, saving to the server, and reopening
 * to see the saved values. Screens are opened by clicking, fetching the started intent with
 * waitStarted and building from it, and results are handed back with receiveResult.
 * StandInServer.accounts() is read after saving to check what reached the server, and stop()
 * forces the time-out path.
 */
package com.pelrirex.traveller;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Store;
import standin.StandInServer;

import static com.pelrirex.traveller.MyAccountActivityTest.*;
import static com.pelrirex.traveller.TravellerActivityTest.row;
import static com.pelrirex.traveller.TravellerActivityTest.waitForList;
import static com.pelrirex.traveller.TestSupport.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The profile opened from the account page: view, edit (sex dialog, city picker), save, open again. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountProfileActivityTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	/** Taps the profile entry and opens the profile it loads; back on the page the cached profile is dropped. */
	static MyAccountProfileActivity openProfile(MyAccountLoginActivity page) throws Exception {
		page.findViewById(R.id.llProfile).performClick();
		Intent intent = waitStarted(page, MyAccountProfileActivity.class);
		// Result code 0 with no data, delivered before the profile is built; a later call to this
		// method on the same page then reloads what the server holds.
		shadowOf(page).receiveResult(intent, 0, null);
		return Robolectric.buildActivity(MyAccountProfileActivity.class, intent).setup().get();
	}

	@Test
	public void editedProfileIsKeptAndShownAgain() throws Exception {
		MyAccountLoginActivity page = loggedIn(TEL, PWD);
		MyAccountProfileActivity profile = openProfile(page);
		assertEquals(TEL, text(profile, R.id.etProfileTel));
		assertEquals(profile.getString(R.string.profile_sex_secret), text(profile, R.id.tvProfileSex));
		// The username row is hidden, the phone is read-only and the email stays editable.
		assertEquals(View.GONE, profile.findViewById(R.id.llProfileUsername).getVisibility());
		assertFalse(profile.findViewById(R.id.etProfileTel).isFocusable());
		assertTrue(profile.findViewById(R.id.etProfileEmail).isFocusable());

		fill(profile, R.id.etProfileRelName, "Li Lei");
		fill(profile, R.id.etProfileEmail, "li@example.com");
		profile.findViewById(R.id.llProfileSex).performClick();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((ListView) dialog.findViewById(R.id.lvSingleChoice)).performItemClick(null, 1, 1);
		assertEquals(profile.getString(R.string.profile_sex_man), text(profile, R.id.tvProfileSex));

		profile.findViewById(R.id.llProfileCity).performClick();
		Intent pick = waitStarted(profile, TravelCitySearchActivity.class);
		TravelCitySearchActivity picker = Robolectric.buildActivity(TravelCitySearchActivity.class, pick).setup().get();
		ListView cities = picker.findViewById(R.id.lvCities);
		waitForList(cities);
		// row finds the position of the city by its name, which needs the list loaded, hence
		// waitForList.
		cities.performItemClick(null, row(cities, "桂林"), 0);
		assertTrue(picker.isFinishing());
		// Robolectric does not pass the picker's result back on its own, so it is copied from the
		// finished picker into the profile.
		shadowOf(profile).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("桂林", text(profile, R.id.tvProfileCity));

		assertEquals(profile.getString(R.string.profile_edit_success), tap(profile, R.id.llProfileEditConfirm));
		// Only one account exists in this test, so the first value is the logged-in one.
		Store.Account a = StandInServer.accounts().values().iterator().next();
		assertEquals("Li Lei", a.contact_name);
		assertEquals("li@example.com", a.user_email);
		assertEquals(1, a.sex);
		assertEquals(126, a.zone_id);

		// Reopened from the same page, so the values must come from the server after the save, not
		// from what was typed.
		MyAccountProfileActivity again = openProfile(page);
		assertEquals("Li Lei", text(again, R.id.etProfileRelName));
		assertEquals("li@example.com", text(again, R.id.etProfileEmail));
		assertEquals(again.getString(R.string.profile_sex_man), text(again, R.id.tvProfileSex));
		assertEquals("桂林", text(again, R.id.tvProfileCity));
	}

	@Test
	public void badOrTakenEmailIsRefusedAndNoReplyTimesOut() throws Exception {
		// A second account already holds this email, so choosing it must be refused as taken.
		Store.Account other = StandInServer.addAccount("13900139000", PWD);
		other.user_email = "taken@example.com";
		MyAccountProfileActivity profile = openProfile(loggedIn(TEL, PWD));
		// Has no domain after the at sign, so it gets the format-error toast rather than the taken
		// one below.
		fill(profile, R.id.etProfileEmail, "li@");
		assertEquals(profile.getString(R.string.profile_edit_email_error), tap(profile, R.id.llProfileEditConfirm));
		fill(profile, R.id.etProfileEmail, "taken@example.com");
		assertEquals(profile.getString(R.string.profile_edit_email_exist), tap(profile, R.id.llProfileEditConfirm));
		StandInServer.stop();
		assertEquals(profile.getString(R.string.time_out), tap(profile, R.id.llProfileEditConfirm));
	}
}

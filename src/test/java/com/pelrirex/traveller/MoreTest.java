/*
 * Covers the More menu that the home screen opens. It checks that each entry starts its screen or
 * a browser view, how result codes pass between More and the screens it opens, and the update
 * check against the version StandInServer reports. more() builds the activity directly, for tests
 * here and in FeedBackTest that do not need the home screen.
 */
package com.pelrirex.traveller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

import static com.pelrirex.traveller.AgencySearchTest.open;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The "more" menu from the home: its entries, About, and the update check. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
		ShadowToast.reset();
	}

	static MoreActivity more() {
		return Robolectric.buildActivity(MoreActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class)).setup().get();
	}

	@Test
	public void entriesOpenTheirScreensAndAboutReturns() throws Exception {
		TravellerActivity home = Robolectric.buildActivity(TravellerActivity.class,
				new Intent().putExtra("city_name", "厦门")).setup().get();
		home.findViewById(R.id.btnMore).performClick();
		MoreActivity more = open(home, MoreActivity.class);
		more.findViewById(R.id.llFeedBack).performClick();
		open(more, FeedBackActivity.class);
		more.findViewById(R.id.llSetting).performClick();
		open(more, SettingActivity.class);
		more.findViewById(R.id.llShare).performClick();
		open(more, ShareActivity.class);
		more.findViewById(R.id.llWeibo).performClick();
		Intent weibo = shadowOf(more).getNextStartedActivity();
		// The Weibo entry starts no screen of the app: it views the url_weibo string, which hands
		// it to a browser.
		assertEquals(Intent.ACTION_VIEW, weibo.getAction());
		assertEquals(more.getString(R.string.url_weibo), weibo.getDataString());
		more.findViewById(R.id.llAbout).performClick();
		AboutActivity about = open(more, AboutActivity.class);
		about.findViewById(R.id.llAboutBack).performClick();
		// Back from About finishes About with result 1. More gets that result and stays open.
		assertTrue(about.isFinishing());
		assertEquals(1, shadowOf(about).getResultCode());
		shadowOf(more).receiveResult(new Intent(more, AboutActivity.class), 1, null);
		assertFalse(more.isFinishing());
		// A child's 111 (Settings' back) closes More as well and is passed up.
		shadowOf(more).receiveResult(new Intent(more, SettingActivity.class), 111, null);
		assertTrue(more.isFinishing());
		assertEquals(111, shadowOf(more).getResultCode());
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
		// The server reports version code 2, named "2.0", which is newer than the app, so an
		// update is offered.
		StandInServer.setVersion(2, "2.0");
		MoreActivity more = more();
		more.findViewById(R.id.llCheckVersion).performClick();
		TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// The offer dialog names the new version, and its positive button starts the download.
		assertTrue(shadowOf(offer).getMessage().toString().contains("2.0"));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(() -> shadowOf(more).peekNextStartedActivity() != null);
		Intent install = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The install intent views the downloaded file with the APK MIME type, so the system
		// installer handles it.
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(Uri.parse(install.getDataString()).getPath());
		assertTrue(apk.getPath().endsWith("/Traveller/app/download/App_update.apk"));
		// The saved file holds exactly the bytes the server sent for version 2.0.
		assertEquals("PK stand-in apk 2.0", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
	}

	@Test
	public void sameVersionSaysUpToDateAndNoServerSaysSo() throws Exception {
		MoreActivity more = more();
		more.findViewById(R.id.llCheckVersion).performClick();
		TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
		// Against the server's default version the check reports that the app is up to date.
		assertEquals(more.getString(R.string.update_new), ShadowToast.getTextOfLatestToast());
		StandInServer.stop();
		ShadowToast.reset();
		more.findViewById(R.id.llCheckVersion).performClick();
		TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
		// With the server stopped, the check shows the network-error toast and opens no dialog.
		assertEquals(more.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}

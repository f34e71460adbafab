/*
 * Opens an agency's detail screen from its show URL and waits for its loading dialog to close. The
 * tests then check the registration fields, the certificate badges and their explanation screen,
 * dialing, an unknown agency id and a server that does not answer.
 */
package com.pelrirex.traveller;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static com.pelrirex.traveller.AgencySearchTest.open;
import static com.pelrirex.traveller.TestSupport.text;
import static com.pelrirex.traveller.AgencyShopTest.showUrl;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** An agency's registration details and the certificate explanation. */
@RunWith(RobolectricTestRunner.class)
public class AgencyDetailTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	private TravelServiceDetialActivity detail(int id) throws Exception {
		// showUrl(id) is the agency's show URL, shared with the shop tests.
		Intent intent = TravelServiceDetialActivity.newIntent(RuntimeEnvironment.getApplication(), showUrl(id));
		TravelServiceDetialActivity detail = Robolectric.buildActivity(TravelServiceDetialActivity.class, intent).setup().get();
		// Every test relies on this wait, so a failed load must also close the dialog for the test
		// to go on.
		TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		return detail;
	}

	/** Opens the certificate screen from the cert row and returns the texts of its rows. */
	private static String certRows(TravelServiceDetialActivity detail) {
		detail.findViewById(R.id.llDetialCert).performClick();
		LinearLayout rows = open(detail, ServiceCertInfoActivity.class).findViewById(R.id.llCertInfos);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++)
			b.append(((TextView) rows.getChildAt(i).findViewById(R.id.tvCertInfo)).getText()).append(';');
		return b.toString();
	}

	@Test
	public void detailsShowRegistrationBadgesAndDial() throws Exception {
		TravelServiceDetialActivity detail = detail(2);
		assertEquals("厦门鹭岛假期旅行社", text(detail, R.id.tvServiceTitle));
		assertEquals("L-118-2", text(detail, R.id.tvLicenseID));
		assertEquals("林鹭", text(detail, R.id.tvLegalCEO));
		assertEquals("厦门市思明区中山路20号", text(detail, R.id.tvAddress));
		assertEquals("0592-5100002", text(detail, R.id.tvContaceTel));
		assertEquals("lxs2@travelsite.example", text(detail, R.id.tvEmail));
		assertEquals("鼓浪屿、土楼一日游专家。", text(detail, R.id.tvIntro));
		// One badge per certificate: two here, matching the two rows of the explanation screen.
		assertEquals(2, ((LinearLayout) detail.findViewById(R.id.llDetialCert)).getChildCount());
		assertEquals("Business licence;Travel agency licence;", certRows(detail));

		detail.findViewById(R.id.llDetilTel).performClick();
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// Dials the contact phone shown in the details.
		assertEquals(Uri.parse("tel:0592-5100002"), dial.getData());
	}

	@Test
	public void businessLicenceAloneStillShowsItsBadge() throws Exception {
		TravelServiceDetialActivity detail = detail(3);
		LinearLayout badges = detail.findViewById(R.id.llDetialCert);
		// A single licence still makes the badge row visible.
		assertEquals(View.VISIBLE, badges.getVisibility());
		assertEquals(1, badges.getChildCount());
		// Without an intro, the screen shows a placeholder text.
		assertEquals("无", text(detail, R.id.tvIntro));
		assertEquals("Business licence;", certRows(detail));
	}

	@Test
	public void unknownAgencyIsReported() throws Exception {
		TravelServiceDetialActivity detail = detail(99);
		// Id 99 has no agency. The screen shows the not-exists message and leaves the title empty.
		assertEquals(detail.getString(R.string.service_no_exits), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(detail, R.id.tvServiceTitle));
	}

	@Test
	public void noAnswerClosesTheLoadingDialog() throws Exception {
		// With the server stopped, detail() still returns because the dialog closes, and the
		// timeout message is shown.
		StandInServer.stop();
		TravelServiceDetialActivity detail = detail(1);
		assertEquals(detail.getString(R.string.time_out), ShadowToast.getTextOfLatestToast());
	}
}

package com.pelrirex.traveller;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrirex.traveller.model_new.TravelLineItemInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TravelLineDetialActivityTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	/** Home, nearby lines, the row of that line: the detail screen once it shows the line. */
	static TravelLineDetialActivity openFromList(int lineId) throws Exception {
		TravelLineActivity list = TravelLineActivityTest.fromHome(R.id.btnCircum);
		List<TravelLineItemInfo> rows = TravelLineActivityTest.waitRows(list, 10);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).line_id == lineId) TravelLineActivityTest.list(list).performItemClick(null, i, 0);
		Intent i = shadowOf(list).getNextStartedActivityForResult().intent;
		TravelLineDetialActivity d = Robolectric.buildActivity(TravelLineDetialActivity.class, i).setup().get();
		TestSupport.waitUntil(() -> text(d, R.id.tvTraffic).length() > 0);
		return d;
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int shown(android.app.Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void showsTheLineAndItsSectionsOpenAndClose() throws Exception {
		TravelLineDetialActivity d = openFromList(1001);
		assertTrue(text(d, R.id.tvDetialTitle).endsWith("鼓浪屿一日游（含轮渡）"));
		assertEquals(View.VISIBLE, shown(d, R.id.ivPayOnline));
		assertEquals(R.drawable.label_gentuan, shadowOf(((ImageView) d.findViewById(R.id.ivTravelStyle)).getDrawable()).getCreatedFromResId());
		assertEquals("168", text(d, R.id.tvPriceCnCn));
		assertEquals("￥220", text(d, R.id.tvRealPirce));
		assertEquals("轮渡", text(d, R.id.tvTraffic));
		assertEquals("Departs every day", text(d, R.id.tvFatuan));
		assertEquals("厦门海峡国际旅行社", text(d, R.id.tvDetialServiceName));
		assertEquals(4, ((LinearLayout) d.findViewById(R.id.llDetialCert)).getChildCount());
		TestSupport.waitUntil(() -> ((ImageView) d.findViewById(R.id.ivIcon)).getDrawable() instanceof BitmapDrawable);

		assertEquals(View.VISIBLE, shown(d, R.id.tvDetialCharacteristic));
		assertEquals("专业导游讲解\n含往返轮渡船票", text(d, R.id.tvDetialCharacteristic));
		d.findViewById(R.id.llDetialCharacteristic).performClick();
		assertEquals(View.GONE, shown(d, R.id.tvDetialCharacteristic));
		int[][] sections = {{R.id.llDetialRfJourney, R.id.llDetialRfJourneyContent, 1},
				{R.id.llPriceExplain, R.id.llPriceExplainContent, 2}, {R.id.llOrderGuide, R.id.llOrderGuideContent, 3},
				{R.id.llTravelService, R.id.llTravelServiceContent, 1}};
		for (int[] s : sections) {
			assertEquals(View.GONE, shown(d, s[1]));
			d.findViewById(s[0]).performClick();
			assertEquals(View.VISIBLE, shown(d, s[1]));
			assertEquals(s[2], ((LinearLayout) d.findViewById(s[1])).getChildCount());
			d.findViewById(s[0]).performClick();
			assertEquals(View.GONE, shown(d, s[1]));
		}
		assertEquals("厦门—鼓浪屿", text(d, R.id.tvRFJourneyTitle));
		assertEquals("0592-5100001 13906000001", text(d, R.id.tvDetialTravelServiceTel));
	}

	@Test
	public void callsAgencyOpensItsPageAndShares() throws Exception {
		TravelLineDetialActivity d = openFromList(1001);
		d.findViewById(R.id.llDetilTel).performClick();
		Intent dial = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0592-5100001", dial.getDataString());
		d.findViewById(R.id.llLineDetialService).performClick();
		Intent shop = shadowOf(d).getNextStartedActivityForResult().intent;
		assertEquals(TravelServiceShopActivity.class.getName(), shop.getComponent().getClassName());
		assertTrue(shop.getStringExtra("url_detial").contains("m=lxs_show&lxs_id=1&"));
		d.findViewById(R.id.ivTravelLineShare).performClick();
		Intent share = shadowOf(d).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("鼓浪屿一日游（含轮渡）", share.getStringExtra("line_title"));

		TravelLineDetialActivity other = openFromList(1002);
		other.findViewById(R.id.llLineDetialService).performClick();
		Intent detail = shadowOf(other).getNextStartedActivityForResult().intent;
		assertEquals(TravelServiceDetialActivity.class.getName(), detail.getComponent().getClassName());
		assertTrue(detail.getStringExtra("url_detial").contains("m=lxs_show&lxs_id=2&"));
	}
}

/*
 * Checks DbControl's city and province lookups on the shipped database under Robolectric, and
 * checks that the database's zone ids match the cities in stubs/server/data.json.
 */
package com.pelrirex.traveller;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.model.CityInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.util.List;

import static org.junit.Assert.*;

/** DbControl's city and province queries on the shipped assets/provices.db. */
@RunWith(RobolectricTestRunner.class)
public class DbControlTest {
	private DbControl db;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
		db = DbControl.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void everyCityIsFoundByNameZoneAndProvince() {
		List<CityInfo> cities = db.getCities();
		// The database holds 29 cities, and the server data must list the same number.
		assertEquals(29, cities.size());
		for (CityInfo city : cities) {
			// Each city must round-trip by name through findCity and by zone through getCityName.
			assertEquals(city.zone_id, db.findCity(city.CN, 1).zone_id);
			assertEquals(city.CN, db.getCityName(city.zone_id));
			CityInfo province = null;
			// The province is the entry of getProvinces whose zone_id equals the city's parent.
			for (CityInfo p : db.getProvinces()) {
				if (p.zone_id == city.parent) {
					province = p;
				}
			}
			assertNotNull(city.CN, province);
			assertEquals(city.parent, db.getProvinceZoneId(province.CN));
			assertEquals(province.CN, db.getProvince(province.CN).CN);
			boolean listed = false;
			for (CityInfo c : db.getCitiesByParent(city.parent)) {
				listed |= c.CN.equals(city.CN);
			}
			assertTrue(city.CN, listed);
		}
		// Misses give null, an empty name and zone 0.
		assertNull(db.findCity("纽约", 1));
		assertEquals("", db.getCityName(999));
		assertEquals(0, db.getProvinceZoneId("纽约"));
	}

	/** The zone ids the screens send are the ones the server's data keys its lines and agencies by. */
	@Test
	public void zonesAgreeWithTheServerData() throws Exception {
		// The path is read relative to the working directory.
		JsonArray cities = JsonParser.parseReader(new FileReader("stubs/server/data.json"))
				.getAsJsonObject().getAsJsonArray("cities");
		assertEquals(db.getCities().size(), cities.size());
		for (JsonElement e : cities) {
			// Each entry is read as parent zone, province name, city zone and city name, at
			// indices 0 to 3. The city name at index 3 finds the city, and its zone_id and parent
			// must match indices 2 and 0.
			JsonArray c = e.getAsJsonArray();
			CityInfo city = db.findCity(c.get(3).getAsString(), 1);
			assertEquals(c.get(2).getAsInt(), city.zone_id);
			assertEquals(c.get(0).getAsInt(), city.parent);
			assertEquals(c.get(0).getAsInt(), db.getProvinceZoneId(c.get(1).getAsString()));
		}
	}
}

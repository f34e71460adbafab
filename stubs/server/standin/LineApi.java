// Stands in for the app's backend: travel lines, search config, destinations, themes and server time.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static standin.Store.*;

final class LineApi {
	static void routes(Map<String, Function<Req, Object>> m) {
		m.put("ios_xianlu/xianlu", LineApi::list);
		m.put("ios_xianlu/xianlu_show", LineApi::show);
		m.put("ios_xianlu/xianlu_bendi", LineApi::destinations);
		m.put("ios_config/get_config", r -> config());
		m.put("ios_config/server_time", r -> m("status", "1", "data", List.of("" + System.currentTimeMillis() / 1000)));
		m.put("zhuti/zhutiyou_index", r -> themes());
		m.put("zhuti/zhutiyou_detail", r -> r.has("keyword") ? themeContents(r) : topic(r));
	}

	/** Lines of a type for a zone: bendi by destination, lvyou (every type) and the others by departure. */
	static List<Line> base(String type, int zone) {
		List<Line> out = new ArrayList<>();
		for (Line l : lines.values()) {
			if (l.expired != 0) continue;
			boolean to = false;
			for (int d : l.dest) to |= inZone(zone, d);
			if (type.equals("bendi") ? to : (type.equals("lvyou") || type.equals(l.type)) && inZone(zone, l.from))
				out.add(l);
		}
		return out;
	}

	static boolean inRange(String key, int id, int v) {
		for (JsonElement e : data.getAsJsonArray(key)) {
			JsonArray a = e.getAsJsonArray();
			if (a.get(0).getAsInt() == id) return v >= a.get(2).getAsInt() && v <= a.get(3).getAsInt();
		}
		return true;
	}

	/** Filters goto, jd_id, daynum, pricenum, typeid2 and q; a value of 0 or less means no limit. */
	static List<Line> filter(List<Line> in, Req r, boolean destOnly) {
		int go = r.i("goto", 0), jd = r.i("jd_id", 0), day = r.i("daynum", 0), price = r.i("pricenum", 0), t2 = r.i("typeid2", 0);
		String q = r.s("q");
		List<Line> out = new ArrayList<>();
		for (Line l : in) {
			if (go > 0 && !has(l.dest, go) || jd > 0 && !has(l.jd, jd)) continue;
			if (!destOnly && (day > 0 && !inRange("daynum", day, l.days) || price > 0 && !inRange("pricenum", price, l.price())
					|| t2 > 0 && l.typeid2 != t2 || !q.isEmpty() && !matches(text(l), q))) continue;
			out.add(l);
		}
		return out;
	}

	static Object list(Req r) {
		String type = r.s("type_en");
		int zone = r.i("zone_id", 0);
		if (typeIndex(type) < 0 || zoneName(zone) == null) return err(202);
		List<Line> all = base(type, zone);
		if (r.s("get_top").equals("1")) return top(r, type, all);
		all = filter(all, r, false);
		int order = r.i("orderby", 1);
		if (order == 2) all.sort(Comparator.comparingInt(Line::price));
		if (order == 3) all.sort(Comparator.comparingInt(Line::price).reversed());
		if (order == 4) all.sort(Comparator.comparingInt((Line l) -> l.hits).reversed());
		return m("list", items(slice(all, r)), "next_page", next(all, r), "next_ipage", 0);
	}

	/** Filter options: destinations and spots of the zone's lines; day ranges and line types of those left after the chosen destination. */
	static Object top(Req r, String type, List<Line> all) {
		Map<Integer, Object> dest = new LinkedHashMap<>(), spots = new LinkedHashMap<>();
		int go = r.i("goto", 0), jd = r.i("jd_id", 0);
		for (Line l : all) {
			for (int d : l.dest) dest.put(d, m("id", d, "is_current", d == go ? 1 : 0, "key", "goto", "cn", zoneName(d)));
			for (int s : l.jd) spots.put(s, m("id", s, "is_current", s == jd ? 1 : 0, "key", "jd_id", "cn", spot(s)));
		}
		List<Object> places = new ArrayList<>(dest.values());
		places.addAll(spots.values());
		List<Line> left = filter(all, r, true);
		List<Object> days = new ArrayList<>(), types = new ArrayList<>();
		for (JsonElement id : data.getAsJsonObject("daynumFor").getAsJsonArray(type))
			for (Line l : left)
				if (inRange("daynum", id.getAsInt(), l.days)) { days.add(option("daynum", id.getAsInt())); break; }
		for (JsonElement e : data.getAsJsonArray("typeid2"))
			for (Line l : left)
				if (l.typeid2 == e.getAsJsonArray().get(0).getAsInt()) { types.add(pair(e)); break; }
		List<Object> order = new ArrayList<>();
		for (JsonElement e : data.getAsJsonArray("orderby")) order.add(pair(e));
		return m("dest", places, "orderby", order, "daynum", days, "typeid2", types);
	}

	static Map<String, Object> pair(JsonElement e) {
		return m("id", e.getAsJsonArray().get(0).getAsInt(), "cn", e.getAsJsonArray().get(1).getAsString());
	}

	static Object option(String key, int id) {
		for (JsonElement e : data.getAsJsonArray(key)) if (e.getAsJsonArray().get(0).getAsInt() == id) return pair(e);
		return null;
	}

	static Object show(Req r) {
		Line l = lines.get(r.i("line_id", 0));
		if (l == null) return err(204);
		if (l.expired != 0) return err(207);
		Store.Account u = r.user();
		int favId = 0;
		for (Fav f : favs.values()) if (u != null && f.uid == u.uid && f.line_id == l.id) favId = f.id;
		List<Object> plan = new ArrayList<>(), intro = new ArrayList<>(), notes = new ArrayList<>();
		for (JsonElement e : l.plan) {
			JsonArray a = e.getAsJsonArray();
			plan.add(m("day", plan.size() + 1, "title", a.get(0).getAsString(), "content", a.get(1).getAsString(),
					"zhu", a.get(2).getAsString(), "chi", a.get(3)));
		}
		for (JsonElement e : l.prices) {
			JsonArray a = e.getAsJsonArray();
			intro.add(m("id", a.get(0).getAsInt(), "typename", a.get(1).getAsString(), "price_explan", a.get(4).getAsString()));
		}
		for (JsonElement e : data.getAsJsonArray("notes"))
			notes.add(m("title", e.getAsJsonArray().get(0).getAsString(), "desc", e.getAsJsonArray().get(1).getAsString()));
		Agency a = agencies.get(l.lxs);
		return m("lxs", m("id", a.id, "title", a.title, "cert", a.cert, "show_shop", a.show_shop, "real_tel", a.real_tel,
				"contact_tel", a.tel, "address", a.addr, "fax", AgencyApi.fax(a), "email", AgencyApi.email(a)),
				"xianlu", m("id", l.id, "title", l.title, "typeid2", l.typeid2, "payment", l.payment, "price_cncn", l.price(),
						"price", l.mprice, "traffic", l.traffic, "group_date", l.group, "features", l.features, "scheduling", plan,
						"price_intro", intro, "remark", notes, "fav_id", favId, "smallpic", pic("line", l.id), "hits", l.hits,
						"from_city", zoneName(l.from), "expire", 0, "earlier_date", 1, "tour_date", l.days));
	}

	/** Hot destinations: the cities the lines go to (from zone_id when given), by total hits. */
	static Object destinations(Req r) {
		int zone = r.i("zone_id", 0);
		Map<Integer, Integer> hits = new LinkedHashMap<>();
		for (Line l : lines.values())
			if (l.expired == 0 && (zoneName(zone) == null || inZone(zone, l.from)))
				for (int d : l.dest) if (cities.containsKey(d) && d != zone) hits.merge(d, l.hits, Integer::sum);
		List<Object> out = new ArrayList<>();
		hits.entrySet().stream().sorted(Map.Entry.<Integer, Integer>comparingByValue().reversed()).forEach(e ->
				out.add(m("zone_id", "" + e.getKey(), "zone_cn", cities.get(e.getKey()).name, "fileurl", pic("city", e.getKey()))));
		return out;
	}

	static Object config() {
		JsonArray t = data.getAsJsonArray("types");
		List<Object> types = new ArrayList<>(), t2 = new ArrayList<>();
		Map<String, Object> days = new LinkedHashMap<>(), prices = new LinkedHashMap<>();
		for (int i = 0; i < t.size(); i++) {
			String en = t.get(i).getAsJsonArray().get(0).getAsString();
			types.add(m("id", i, "cn", t.get(i).getAsJsonArray().get(1).getAsString(), "en", en));
			days.put(en, options("daynum", data.getAsJsonObject("daynumFor").getAsJsonArray(en)));
			prices.put(en, options("pricenum", data.getAsJsonObject("pricenumFor").getAsJsonArray(en)));
		}
		for (JsonElement e : data.getAsJsonArray("typeid2")) t2.add(pair(e));
		return m("typeid", types, "typeid2", t2, "daynumarr", days, "pricenumarr", prices);
	}

	static List<Object> options(String key, JsonArray ids) {
		List<Object> out = new ArrayList<>();
		for (JsonElement id : ids) out.add(option(key, id.getAsInt()));
		return out;
	}

	static Object themes() {
		List<Object> out = new ArrayList<>();
		for (JsonElement e : data.getAsJsonArray("themes")) {
			JsonObject t = e.getAsJsonObject();
			String kw = t.get("keyword").getAsString();
			List<Object> sub = new ArrayList<>();
			for (JsonElement s : t.getAsJsonArray("sub"))
				sub.add(m("keyword", s.getAsString(), "imgurl", pic("theme", kw + "_" + sub.size())));
			out.add(m("title", t.get("title").getAsString(), "keyword", kw, "imgurl", pic("theme", kw), "subcategory", sub));
		}
		return out;
	}

	static JsonObject theme(String key, String field, String value) {
		for (JsonElement e : data.getAsJsonArray(key))
			if (e.getAsJsonObject().get(field).getAsString().equals(value)) return e.getAsJsonObject();
		return null;
	}

	/** Lines tagged with the sub-theme from zone_id, by hits; lines from any zone (has_related_routes 1) when there are none. */
	static Object themeContents(Req r) {
		String en = r.s("en"), kw = r.s("keyword");
		int zone = r.i("zone_id", 0);
		if (theme("themes", "keyword", en) == null || kw.isEmpty()) return err(202);
		List<Line> found = new ArrayList<>(), any = new ArrayList<>();
		for (Line l : lines.values()) {
			if (l.expired != 0 || !List.of(l.tags).contains(kw)) continue;
			any.add(l);
			if (inZone(zone, l.from)) found.add(l);
		}
		int related = found.isEmpty() && !any.isEmpty() ? 1 : 0;
		if (related == 1) found = any;
		found.sort(Comparator.comparingInt((Line l) -> l.hits).reversed());
		List<Object> topics = new ArrayList<>();
		for (JsonElement e : data.getAsJsonArray("topics")) {
			JsonObject t = e.getAsJsonObject();
			if (t.get("theme").getAsString().equals(en))
				topics.add(m("keyword", t.get("keyword").getAsString(), "title", t.get("title").getAsString(),
						"imgurl", pic("topic", t.get("keyword").getAsString())));
		}
		return m("route_list", items(found.subList(0, Math.min(10, found.size()))), "zhuanti_list", topics,
				"has_related_routes", related);
	}

	static Object topic(Req r) {
		JsonObject t = theme("topics", "keyword", r.s("en"));
		if (t == null) return err(202);
		List<Object> sections = new ArrayList<>();
		for (JsonElement e : t.getAsJsonArray("sections")) {
			List<Line> ls = new ArrayList<>();
			for (JsonElement id : e.getAsJsonArray().get(1).getAsJsonArray()) {
				Line l = lines.get(id.getAsInt());
				if (l != null && l.expired == 0) ls.add(l);
			}
			sections.add(m("section_title", e.getAsJsonArray().get(0).getAsString(), "route_list", items(ls)));
		}
		return m("intro", t.get("intro").getAsString(), "section_list", sections);
	}
}

// Stands in for the app's backend: travel agencies (search, detail, shop categories, line search, contacts, consultations).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static standin.Store.*;

final class AgencyApi {
	static void routes(Map<String, Function<Req, Object>> m) {
		m.put("ios_lxs/lxs", AgencyApi::search);
		m.put("ios_lxs/lxs_show", AgencyApi::show);
		m.put("ios_lxs/ta_menu", r -> r.has("msg") ? consult(r) : menu(r));
		m.put("ios_lxs/ta_route_category", AgencyApi::categories);
		m.put("ios_lxs/ta_search", AgencyApi::lineSearch);
		m.put("ios_lxs/ta_tel_arr", AgencyApi::contacts);
	}

	static String fax(Agency a) { return a.tel.split(" ")[0]; }

	static String email(Agency a) { return "lxs" + a.id + "@travelsite.example"; }

	/** Agencies in a city, or in every city of a province; q (GB2312) matches the agency's name (title). */
	static Object search(Req r) {
		int zone = r.i("zone_id", 0);
		String q = r.p("q", Charset.forName("GB2312"));
		q = q == null ? "" : q.trim();
		if (zoneName(zone) == null || !cities.containsKey(zone) && !provinces.containsKey(zone)) return err(202);
		List<Agency> all = new ArrayList<>();
		for (Agency a : agencies.values())
			if (inZone(zone, a.city) && matches(a.title.toLowerCase(), q)) all.add(a);
		List<Object> list = new ArrayList<>();
		for (Agency a : slice(all, r))
			list.add(m("id", a.id, "title", a.title, "contact_name", a.contact, "contact_tel", a.tel, "smallpic", pic("lxs", a.id),
					"show_shop", a.show_shop));
		List<String> tips = new ArrayList<>(List.of(zoneName(zone)));
		if (!q.isEmpty()) tips.add(q);
		return m("list", list, "nextpage", next(all, r), "tips", tips, "total", all.size());
	}

	static Object show(Req r) {
		Agency a = agencies.get(r.i("lxs_id", 0));
		if (a == null) return err(205);
		return m("lxs", m("id", a.id, "title", a.title, "legal_CEO", a.contact, "business_type", "国内旅游、入境旅游、出境旅游",
				"address", a.addr, "contact_tel", a.tel, "fax", fax(a), "url", "http://www.travelsite.example/lxs/" + a.id,
				"email", email(a), "contact_name", a.contact, "licenseID", "L-" + a.city + "-" + a.id, "real_tel", a.real_tel,
				"intro", a.intro, "cert", a.cert, "smallpic", pic("lxs", a.id), "city", a.city));
	}

	static List<Line> linesOf(Agency a) {
		List<Line> out = new ArrayList<>();
		for (Line l : lines.values()) if (l.lxs == a.id && l.expired == 0) out.add(l);
		return out;
	}

	/** Category ids a class id stands for: a group with sub-categories covers them all. */
	static List<Integer> classes(int id) {
		List<Integer> out = new ArrayList<>(List.of(id));
		for (JsonElement g : data.getAsJsonArray("cats")) {
			JsonObject o = g.getAsJsonObject();
			if (o.get("id").getAsInt() == id && o.get("list").isJsonArray())
				for (JsonElement s : o.getAsJsonArray("list")) out.add(s.getAsJsonObject().get("id").getAsInt());
		}
		return out;
	}

	static int count(List<Line> ls, int cls) {
		int n = 0;
		for (Line l : ls) if (classes(cls).contains(l.cls)) n++;
		return n;
	}

	/** The agency's categories that hold lines, as the all-categories tree. */
	static List<Object> tree(List<Line> ls) {
		List<Object> out = new ArrayList<>();
		for (JsonElement g : data.getAsJsonArray("cats")) {
			JsonObject o = g.getAsJsonObject();
			int id = o.get("id").getAsInt();
			if (count(ls, id) == 0) continue;
			List<Object> sub = null;
			if (o.get("list").isJsonArray()) {
				sub = new ArrayList<>();
				for (JsonElement s : o.getAsJsonArray("list")) {
					JsonObject so = s.getAsJsonObject();
					if (count(ls, so.get("id").getAsInt()) > 0) sub.add(m("id", so.get("id").getAsInt(), "name", so.get("name").getAsString()));
				}
			}
			out.add(m("id", id, "name", o.get("name").getAsString(), "list", sub));
		}
		return out;
	}

	static Object categories(Req r) {
		Agency a = agencies.get(r.i("lxs_id", 0));
		if (a == null) return err(205);
		List<Object> t = tree(linesOf(a));
		return t.isEmpty() ? err(209) : m("data", m("list", t));
	}

	/** Hot categories: the agency's leaf categories with the most lines, at most four. */
	static Object menu(Req r) {
		Agency a = agencies.get(r.i("lxs_id", 0));
		if (a == null) return err(205);
		List<Line> ls = linesOf(a);
		List<Map<String, Object>> leaves = new ArrayList<>();
		for (Object g : tree(ls)) {
			@SuppressWarnings("unchecked") Map<String, Object> gm = (Map<String, Object>) g;
			if (gm.get("list") == null) leaves.add(m("id", gm.get("id"), "name", gm.get("name")));
			else for (Object s : (List<?>) gm.get("list")) {
				@SuppressWarnings("unchecked") Map<String, Object> sm = (Map<String, Object>) s;
				leaves.add(sm);
			}
		}
		leaves.sort(Comparator.comparingInt((Map<String, Object> x) -> count(ls, (Integer) x.get("id"))).reversed());
		return m("data", m("list", leaves.subList(0, Math.min(4, leaves.size()))));
	}

	/** The agency's lines: by class id, by keyword q, or all by hits; paged with a strictly increasing nextpage. */
	static Object lineSearch(Req r) {
		Agency a = agencies.get(r.i("lxs_id", 0));
		if (a == null) return err(205);
		int cls = r.i("classid", 0);
		String q = r.s("q");
		List<Line> all = new ArrayList<>();
		for (Line l : linesOf(a)) if ((cls <= 0 || classes(cls).contains(l.cls)) && matches(text(l), q)) all.add(l);
		all.sort(Comparator.comparingInt((Line l) -> l.hits).reversed());
		List<Line> page = slice(all, r);
		return m("status", page.isEmpty() ? 1 : 0, "nextpage", next(all, r), "data", m("list", items(page)));
	}

	static Object contacts(Req r) {
		Agency a = agencies.get(r.i("lxs_id", 0));
		if (a == null) return err(205);
		List<Object> list = new ArrayList<>();
		for (String[] c : a.contacts) list.add(m("name", c[0], "tel", c[1]));
		if (list.isEmpty()) list.add(m("name", a.contact, "tel", a.real_tel));
		return m("data", m("list", list));
	}

	/** A consultation (the POST form of ta_menu): lxs_id, msg, tel, email. */
	static Object consult(Req r) {
		Agency a = agencies.get(r.i("lxs_id", 0));
		String tel = r.s("tel"), mail = r.s("email");
		if (a == null) return err(205);
		if (r.s("msg").isEmpty()) return err(301);
		if (!tel.isEmpty() && !tel.matches(MOBILE)) return err(302);
		if (!mail.isEmpty() && !mail.matches(EMAIL)) return err(303);
		Feedback f = new Feedback();
		f.kind = "consult"; f.lxs_id = a.id; f.content = r.s("msg"); f.contact = tel; f.email = mail; f.time = System.currentTimeMillis();
		feedback.add(f);
		return ok(1);
	}
}

// Stands in for the app's backend store: the data file (stubs/server/data.json) and the state kept while the server runs.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Store {
	public static final String UNTREATED = "未处理", CANCELED = "已取消";
	static final String MOBILE = "^1[3|4|5|8][0-9]\\d{8}$", EMAIL = "[a-zA-Z0-9_]+@[a-zA-Z0-9]+(\\.[a-zA-Z]+)+";

	public static final class City { public int id, pid; public String name, province; double lat, lng; }
	public static final class Agency { public int id, city, show_shop, cert; public String title, contact, tel, real_tel, addr, intro; String[][] contacts; }
	public static final class Line {
		public int id, lxs, from, typeid2, days, mprice, hits, payment, earmoney, group, cls, expired;
		public String type, title, traffic, features;
		public int[] dest, jd, week;
		public String[] tags;
		JsonArray plan, prices;
		public int price() { return prices.get(0).getAsJsonArray().get(2).getAsInt(); }
	}
	public static final class Account {
		public int uid, sex, zone_id, post_code;
		public String username = "", mobiletel = "", password, contact_name = "", user_email = "", user_token;
		public final Set<String> uchAuth = ConcurrentHashMap.newKeySet();
	}
	public static final class Fav { public int id, uid, line_id; public long addtime; }
	public static final class Order {
		public String orderid, out_trade_no, start_time, truename, sex, mobiletel, user_email, qq, tel, status = UNTREATED;
		public int uid, line_id, lxs_id, type_id, adult_num, adult_price, child_num, child_price, totalmoney;
		public int pay_status, total_fee, earning_money, cancel = 1;
		public long addtime;
	}
	/** kind "guestbook" (app, content, contact) or "consult" (lxs_id, content = msg, contact = tel, email). */
	public static final class Feedback { public String kind, app, content, contact, email; public int lxs_id; public long time; }

	static JsonObject data;
	static String img;
	static final Map<Integer, City> cities = new LinkedHashMap<>();
	static final Map<Integer, String> provinces = new LinkedHashMap<>();
	static final Map<Integer, Line> lines = new LinkedHashMap<>();
	static final Map<Integer, Agency> agencies = new LinkedHashMap<>();

	static final Map<Integer, Account> accounts = new ConcurrentHashMap<>();
	static final Map<String, Integer> sessions = new ConcurrentHashMap<>();
	static final Map<String, String[]> sms = new ConcurrentHashMap<>();
	static final Map<Integer, Fav> favs = new ConcurrentHashMap<>();
	static final Map<String, Order> orders = new ConcurrentHashMap<>();
	static final List<Feedback> feedback = new CopyOnWriteArrayList<>();
	static final Map<String, Integer> webTokens = new ConcurrentHashMap<>();
	static int seq;

	static synchronized void reset() {
		try {
			data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
					StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		img = data.get("img").getAsString();
		cities.clear(); provinces.clear(); lines.clear(); agencies.clear();
		for (JsonElement e : data.getAsJsonArray("cities")) {
			JsonArray a = e.getAsJsonArray();
			City c = new City();
			c.pid = a.get(0).getAsInt(); c.province = a.get(1).getAsString(); c.id = a.get(2).getAsInt();
			c.name = a.get(3).getAsString(); c.lat = a.get(4).getAsDouble(); c.lng = a.get(5).getAsDouble();
			cities.put(c.id, c);
			provinces.put(c.pid, c.province);
		}
		Gson g = new Gson();
		for (JsonElement e : data.getAsJsonArray("lines")) { Line l = g.fromJson(e, Line.class); lines.put(l.id, l); }
		for (JsonElement e : data.getAsJsonArray("agencies")) { Agency a = g.fromJson(e, Agency.class); agencies.put(a.id, a); }
		accounts.clear(); sessions.clear(); sms.clear(); favs.clear(); orders.clear(); feedback.clear(); webTokens.clear();
		seq = 0;
	}

	// ---- data lookups ----

	/** Name of a city, province or foreign place id; null if unknown. */
	static String zoneName(int id) {
		City c = cities.get(id);
		if (c != null) return c.name;
		if (provinces.containsKey(id)) return provinces.get(id);
		JsonElement p = data.getAsJsonObject("places").get("" + id);
		return p == null ? null : p.getAsString();
	}

	/** Whether zone (a city or a province) covers the city id. */
	static boolean inZone(int zone, int city) {
		City c = cities.get(city);
		return city == zone || c != null && c.pid == zone;
	}

	static boolean has(int[] a, int v) {
		for (int x : a) if (x == v) return true;
		return false;
	}

	static int typeIndex(String en) {
		JsonArray t = data.getAsJsonArray("types");
		for (int i = 0; i < t.size(); i++) if (t.get(i).getAsJsonArray().get(0).getAsString().equals(en)) return i;
		return -1;
	}

	static String spot(int id) { return data.getAsJsonObject("spots").get("" + id).getAsString(); }

	static JsonArray priceType(Line l, int typeId) {
		for (JsonElement e : l.prices) if (e.getAsJsonArray().get(0).getAsInt() == typeId) return e.getAsJsonArray();
		return null;
	}

	/** Departure dates from tomorrow: 14 days for daily lines, the next 8 departures on the line's weekdays otherwise. */
	static List<String> dates(Line l) {
		List<String> out = new ArrayList<>();
		LocalDate today = LocalDate.now();
		for (int i = 1; i < 120 && out.size() < (l.group == 1 ? 14 : 8); i++) {
			LocalDate d = today.plusDays(i);
			if (l.group == 1 || has(l.week, d.getDayOfWeek().getValue())) out.add(d.toString());
		}
		return out;
	}

	/** Text a keyword search looks in: title, tags, destinations, spots and features. */
	static String text(Line l) {
		StringBuilder b = new StringBuilder(l.title).append(' ').append(String.join(" ", l.tags)).append(' ').append(l.features);
		for (int d : l.dest) b.append(' ').append(zoneName(d));
		for (int s : l.jd) b.append(' ').append(spot(s));
		return b.toString().toLowerCase();
	}

	static boolean matches(String text, String q) {
		if (q == null) return true;
		for (String w : q.trim().toLowerCase().split("\\s+")) if (!text.contains(w)) return false;
		return true;
	}

	static String pic(String kind, Object id) { return img + kind + "/" + id + ".png"; }

	/** A line as the list screens read it (TravelLineItemInfo). */
	static Map<String, Object> item(Line l) {
		return m("line_id", l.id, "lxs_id", l.lxs, "title", l.title, "smallpic", pic("line", l.id), "price_cncn", l.price(),
				"hits", l.hits, "typeid2", l.typeid2, "payment", l.payment);
	}

	static List<Object> items(List<Line> ls) {
		List<Object> out = new ArrayList<>();
		for (Line l : ls) out.add(item(l));
		return out;
	}

	// ---- state ----

	static String token() { return UUID.randomUUID().toString().replace("-", ""); }

	/** The app's hash: MD5 over the low byte of each char, 32 lowercase hex digits. */
	static String md5(String s) {
		try {
			byte[] b = new byte[s.length()];
			for (int i = 0; i < b.length; i++) b[i] = (byte) s.charAt(i);
			StringBuilder h = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b)) h.append(String.format("%02x", x & 0xff));
			return h.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static synchronized Account addAccount(String mobile, String password) {
		Account a = new Account();
		a.uid = 10001 + accounts.size();
		a.mobiletel = mobile;
		a.password = md5(password);
		a.user_token = token();
		accounts.put(a.uid, a);
		return a;
	}

	static Account byLogin(String name) {
		for (Account a : accounts.values())
			if (name.equals(a.mobiletel) || !a.username.isEmpty() && name.equals(a.username)) return a;
		return null;
	}

	// ---- paging and bodies ----

	static int perpage(Req r) { return Math.max(1, Math.min(100, r.i("perpage", 10))); }

	static int pageNo(Req r) { return Math.max(1, r.i("page", r.i("ipage", 1))); }

	static <T> List<T> slice(List<T> all, Req r) {
		int pp = perpage(r), from = (pageNo(r) - 1) * pp;
		return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + pp)));
	}

	/** The next page number while rows remain after this page, else 0. */
	static int next(List<?> all, Req r) { return pageNo(r) * perpage(r) < all.size() ? pageNo(r) + 1 : 0; }

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> err(int code) { return m("error", "" + code); }

	static Map<String, Object> ok(int n) { return m("ok", n); }
}

// Stands in for the app's backend: orders and payment pages, feedback, version file, share config, web sign-in and geocoding.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static standin.Store.*;

final class OrderApi {
	static void routes(Map<String, Function<Req, Object>> m) {
		m.put("ios_order/order_add", OrderApi::orderBook);
		m.put("ios_order/price_list", OrderApi::priceList);
		m.put("ios_order/order_result", OrderApi::submit);
		m.put("ios_account/orderlist", OrderApi::orderList);
		m.put("ios_account/orderdetail", OrderApi::detail);
		m.put("ios_account/cancel_order", OrderApi::cancel);
		m.put("ios_account/guestbook", OrderApi::guestbook);
		m.put("/data/version.txt", r -> StandInServer.Resp.text("versionCode=" + StandInServer.versionCode + "\nversionName="
				+ StandInServer.versionName + "\napkUrl=http://app.travel.example/data/Traveller.apk\n"));
		// The body is only a short UTF-8 text that starts with the ZIP letters "PK", not a real
		// APK (a ZIP archive), so a test that tries to unpack or install the download will fail on
		// it.
		m.put("/data/Traveller.apk", r -> new StandInServer.Resp("application/vnd.android.package-archive",
				("PK stand-in apk " + StandInServer.versionName).getBytes(StandardCharsets.UTF_8), null));
		m.put("/app_config/travelling_route/config_share", r -> {
			JsonObject s = data.getAsJsonObject("share").deepCopy();
			s.addProperty("share_app_img_url", pic("share", "app"));
			s.addProperty("share_route_img_url", pic("share", "route"));
			return s;
		});
		m.put("/assist_api.php", OrderApi::signInToken);
		m.put("/applogin/async_login", OrderApi::asyncLogin);
		m.put("/applogin/app_request", r -> {
			String go = r.s("goto");
			return StandInServer.Resp.redirect(go.startsWith("http") ? go : "http://m.travelsite.example" + go);
		});
		m.put("/account/wd_finance_dopay", OrderApi::payPage);
		m.put("/geocoder", OrderApi::geocoder);
	}

	static Object orderBook(Req r) {
		Account u = r.user();
		Line l = lines.get(r.i("line_id", 0));
		if (u == null) return err(401);
		if (l == null) return err(204);
		if (l.expired != 0) return err(207);
		List<String> dates = dates(l);
		List<Object> types = new ArrayList<>();
		for (JsonElement e : l.prices) {
			JsonArray a = e.getAsJsonArray();
			types.add(m("id", a.get(0).getAsInt(), "typename", a.get(1).getAsString(), "price", l.mprice,
					"price_d", a.get(2).getAsInt(), "price_child_d", a.get(3).getAsInt()));
		}
		if (types.isEmpty() || dates.isEmpty()) return err(206);
		return m("post_code", u.post_code, "contact_name", u.contact_name, "mobiletel", u.mobiletel,
				"line_info", m("id", l.id, "title", l.title, "typeid", typeIndex(l.type), "payment", "" + l.payment, "lxs_id", l.lxs,
						"group_date", l.group, "expire_date", dates.get(dates.size() - 1), "earmoney", "" + l.earmoney),
				"price_type", types);
	}

	/** The calendar of a line's price type; an empty body when there is none (the app reads only an array). */
	static Object priceList(Req r) {
		Line l = lines.get(r.i("line_id", 0));
		JsonArray t = l == null || l.expired != 0 ? null : priceType(l, r.i("type_id", 0));
		if (t == null) return StandInServer.Resp.text("");
		List<Object> out = new ArrayList<>();
		for (String d : dates(l)) out.add(m("date", d, "price_d", t.get(2).getAsInt(), "price_child_d", t.get(3).getAsInt()));
		return out;
	}

	static Object submit(Req r) {
		for (String k : new String[] {"line_id", "type_id", "start_time", "adult_num", "truename", "mobiletel"})
			if (r.s(k).isEmpty()) return err(301);
		Account u = r.user();
		Line l = lines.get(r.i("line_id", 0));
		if (u == null) return err(401);
		if (l == null) return err(204);
		if (l.expired != 0) return err(207);
		JsonArray t = priceType(l, r.i("type_id", 0));
		if (t == null) return err(206);
		int adults = r.i("adult_num", 0), kids = r.i("child_num", 0);
		if (adults < 1 || kids < 0) return err(301);
		if (!r.s("mobiletel").matches(MOBILE)) return err(302);
		if (!r.s("user_email").isEmpty() && !r.s("user_email").matches(EMAIL)) return err(303);
		String date = r.s("start_time");
		if (!dates(l).contains(date)) return err(305);
		int pa = t.get(2).getAsInt(), pc = t.get(3).getAsInt();
		if (pc == 0) kids = 0;
		int total = adults * pa + kids * pc;
		if (r.i("totalmoney", -1) != total) return err(306);
		long now = System.currentTimeMillis() / 1000;
		for (Order o : orders.values())
			if (o.uid == u.uid && o.line_id == l.id && o.type_id == r.i("type_id", 0) && o.start_time.equals(date) && o.adult_num == adults
					&& o.child_num == kids && o.truename.equals(r.s("truename")) && o.cancel == 1 && now - o.addtime < 600)
				return err(304);
		Order o = new Order();
		o.orderid = LocalDate.now().toString().replace("-", "") + String.format("%04d", ++seq);
		o.out_trade_no = "T" + o.orderid;
		o.uid = u.uid; o.line_id = l.id; o.lxs_id = l.lxs; o.type_id = t.get(0).getAsInt(); o.start_time = date;
		o.adult_num = adults; o.adult_price = pa; o.child_num = kids; o.child_price = pc; o.totalmoney = total;
		o.truename = r.s("truename"); o.sex = r.s("sex"); o.mobiletel = r.s("mobiletel"); o.user_email = r.s("user_email");
		o.qq = r.s("qq"); o.tel = r.s("tel"); o.addtime = now;
		o.total_fee = l.payment == 1 ? total : 0;
		o.earning_money = l.payment == 2 ? l.earmoney * (adults + kids) : 0;
		orders.put(o.orderid, o);
		if (r.i("post_code", 0) > 0) u.post_code = r.i("post_code", 0);
		return m("orderid", o.orderid, "out_trade_no", o.out_trade_no, "create_time", now, "line_title", l.title,
				"lxs_title", agencies.get(l.lxs).title, "imgurl", pic("line", l.id), "body", body(o), "mobiletel", o.mobiletel,
				"truename", o.truename, "totalmoney", total, "adult_count", adults, "child_count", kids,
				"total_fee", o.total_fee, "earning_money", o.earning_money);
	}

	static String body(Order o) { return lines.get(o.line_id).title + " " + o.start_time; }

	static Object orderList(Req r) {
		Account u = r.user();
		if (u == null) return err(401);
		List<Order> all = new ArrayList<>();
		for (Order o : orders.values()) if (o.uid == u.uid) all.add(o);
		all.sort(Comparator.comparing((Order o) -> o.orderid).reversed());
		List<Object> list = new ArrayList<>();
		for (Order o : slice(all, r)) {
			Line l = lines.get(o.line_id);
			list.add(m("orderid", o.orderid, "title", l.title, "smallpic", pic("line", l.id), "adult_num", o.adult_num,
					"child_num", o.child_num, "addtime", o.addtime, "status", o.status, "pay_status", o.pay_status,
					"totalmoney", o.totalmoney, "line_id", o.line_id, "lxs_id", o.lxs_id, "typeid", o.type_id, "flag", "0", "addinfo", ""));
		}
		return m("nextpage", next(all, r), "list", list);
	}

	static Order mine(Req r) {
		Order o = orders.get(r.s("orderid"));
		return o != null && r.user() != null && o.uid == r.user().uid ? o : null;
	}

	static Object detail(Req r) {
		if (r.user() == null) return err(401);
		Order o = mine(r);
		if (o == null) return err(504);
		Line l = lines.get(o.line_id);
		Agency a = agencies.get(o.lxs_id);
		return m("cancel", o.cancel,
				"order_info", m("orderid", o.orderid, "status", o.status, "pay_status", o.pay_status, "adult_price", o.adult_price,
						"adult_num", o.adult_num, "child_price", o.child_price, "child_num", o.child_num, "totalmoney", o.totalmoney,
						"start_time", o.start_time, "addtime", o.addtime, "total_fee", o.total_fee, "earning_money", o.earning_money,
						"out_trade_no", o.out_trade_no, "body", body(o), "typeid", o.type_id, "flag", 0),
				"line_info", m("line_id", l.id, "title", l.title, "from_city", zoneName(l.from), "smallpic", pic("line", l.id),
						"typename", priceType(l, o.type_id).get(1).getAsString(), "addinfo", o.start_time),
				"lxs_info", m("title", a.title, "contact_tel", a.tel, "qq", ""));
	}

	/** 1 cancelled, -1 already cancelled, -2 not cancellable (paid or handled). */
	static Object cancel(Req r) {
		if (r.user() == null) return err(401);
		Order o = mine(r);
		if (o == null) return err(504);
		if (o.status.equals(CANCELED)) return ok(-1);
		if (o.cancel == 0) return ok(-2);
		o.status = CANCELED;
		o.cancel = 0;
		return ok(1);
	}

	/** Plain text: 1 stored, 3 the same content was sent before, 2 empty content. */
	static Object guestbook(Req r) {
		String c = r.s("content");
		if (c.isEmpty()) return StandInServer.Resp.text("2");
		for (Feedback f : feedback) if (c.equals(f.content) && "guestbook".equals(f.kind)) return StandInServer.Resp.text("3");
		Feedback f = new Feedback();
		f.kind = "guestbook"; f.app = r.s("app"); f.content = c; f.contact = r.s("contact"); f.time = System.currentTimeMillis();
		feedback.add(f);
		return StandInServer.Resp.text("1");
	}

	static JsonObject signed(Req r) {
		try {
			return JsonParser.parseString(StandInServer.decode(r.s("sign"))).getAsJsonObject();
		} catch (RuntimeException e) {
			return new JsonObject();
		}
	}

	static String str(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsString() : ""; }

	/** gw: checks token = md5(user_token + time + uuid + tuid) and issues a web sign-in token. */
	static Object signInToken(Req r) {
		JsonObject s = signed(r);
		Account a = null;
		for (Account x : accounts.values()) if (str(s, "tuid").equals("" + x.uid)) a = x;
		if (!r.s("m").equals("account::get_sync_signin_condition_token") || a == null
				|| !md5(a.user_token + str(s, "time") + str(s, "uuid") + a.uid).equals(str(s, "token")))
			return m("code", -1, "msg", "登录校验失败", "encrypted", 0, "data", m());
		String t = token();
		webTokens.put(t, a.uid);
		return m("code", 0, "msg", "", "encrypted", 0, "data", m("syncSignInConditionToken", t));
	}

	/** WebView sign-in: extToken = md5(token + time + uuid + uid) for a token issued to uid (the app reuses it); then on to redirectToUrl. */
	static Object asyncLogin(Req r) {
		JsonObject s = signed(r);
		for (Map.Entry<String, Integer> e : webTokens.entrySet())
			if (str(s, "uid").equals("" + e.getValue())
					&& md5(e.getKey() + str(s, "time") + str(s, "uuid") + str(s, "uid")).equals(str(s, "extToken"))) {
				r.bind(e.getValue());
				return StandInServer.Resp.redirect(str(s, "redirectToUrl"));
			}
		return StandInServer.Resp.html("登录失败", "<p>登录失败</p>");
	}

	/** The pay page of an order: what is to pay. Payment itself is an outside billing service, so nothing here marks it paid. */
	static Object payPage(Req r) {
		Order o = orders.get(r.s("orderid"));
		if (o == null) return StandInServer.Resp.html("订单支付", "<p>订单不存在</p>");
		return StandInServer.Resp.html("订单支付", "<p>" + body(o) + "</p><p>应付：" + (o.total_fee != 0 ? o.total_fee : o.earning_money) + "元</p>");
	}

	/** The nearest city of the data to location=lat,lng. */
	static Object geocoder(Req r) {
		String[] ll = r.s("location").split(",");
		City best = null;
		try {
			double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]), min = Double.MAX_VALUE;
			for (City c : cities.values()) {
				double d = (c.lat - lat) * (c.lat - lat) + (c.lng - lng) * (c.lng - lng);
				if (d < min) { min = d; best = c; }
			}
		} catch (RuntimeException e) {
			return m("status", "INVALID_PARAMETERS");
		}
		// Unlike a real reverse geocoder, this stub always gives empty district and street, and it
		// takes whichever city of the data file has the smallest squared latitude and longitude
		// difference, with no distance limit. So a point far from every listed city still gets a
		// city name.
		return m("status", "OK", "result", m("addressComponent", m("city", best.name + "市", "district", "", "province", best.province,
				"street", "")));
	}
}

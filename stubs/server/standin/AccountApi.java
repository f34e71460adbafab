// Stands in for the app's backend: accounts (login, SMS codes, register, passwords, profile, logout) and favourites.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

import static standin.Store.*;

final class AccountApi {
	static final Random RANDOM = new Random();

	static void routes(Map<String, Function<Req, Object>> m) {
		m.put("ios_account/auto_login", AccountApi::autoLogin);
		m.put("ios_account/check_login", AccountApi::login);
		m.put("ios_account/getcode", AccountApi::getcode);
		m.put("ios_account/regist", AccountApi::regist);
		m.put("ios_account/resetpwd", AccountApi::resetpwd);
		m.put("ios_account/editpwd", AccountApi::editpwd);
		m.put("ios_account/profile", AccountApi::profile);
		m.put("ios_account/edit_profile", AccountApi::editProfile);
		m.put("ios_account/logout", r -> { sessions.remove(r.sid); return ok(1); });
		m.put("ios_account/favorites", AccountApi::favorites);
		m.put("ios_account/add_fav", AccountApi::addFav);
		m.put("ios_account/cancel_fav", AccountApi::cancelFav);
	}

	static Object loggedIn(Req r, Account a, String uch) {
		r.bind(a.uid);
		return m("uid", "" + a.uid, "uch_auth", uch, "user_token", a.user_token);
	}

	/** Signs the session in by a remembered uch_auth; 406 when it is already signed in as that user. */
	static Object autoLogin(Req r) {
		String uch = r.s("uch_auth");
		for (Account a : accounts.values())
			if (!uch.isEmpty() && a.uchAuth.contains(uch))
				return r.user() == a ? err(406) : loggedIn(r, a, uch);
		return err(401);
	}

	/** username (or mobile) and the app's md5 of the password. */
	static Object login(Req r) {
		String name = r.s("username"), pwd = r.s("password");
		if (name.isEmpty() || pwd.isEmpty()) return err(402);
		Account a = byLogin(name);
		if (a == null) return err(403);
		if (!a.password.equalsIgnoreCase(pwd)) return err(404);
		String uch = token();
		a.uchAuth.add(uch);
		return loggedIn(r, a, uch);
	}

	/** idtype 0 registers (the number must be new), 1 resets a password (the number must be known); one code a minute. */
	static Object getcode(Req r) {
		String tel = r.s("mobiletel"), key = tel + "/" + r.i("idtype", 0);
		if (tel.isEmpty()) return err(-1);
		if (!tel.matches(MOBILE)) return err(-2);
		boolean known = byLogin(tel) != null;
		if (r.i("idtype", 0) == 0 && known) return err(-3);
		if (r.i("idtype", 0) == 1 && !known) return err(-5);
		String[] last = sms.get(key);
		long now = System.currentTimeMillis();
		if (last != null && now - Long.parseLong(last[1]) < 60000) return err(-4);
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		sms.put(key, new String[] {code, "" + now});
		System.out.println("[standin] SMS to " + tel + ": 验证码 " + code);
		return ok(1);
	}

	static boolean codeOk(String tel, int idtype, String code) {
		String[] c = sms.get(tel + "/" + idtype);
		return c != null && c[0].equals(code);
	}

	/** 0 when the password is acceptable, else 2 (empty), 3 (short) or 4 (long). */
	static int pwdCheck(String p) { return p.isEmpty() ? 2 : p.length() < 6 ? 3 : p.length() > 16 ? 4 : 0; }

	static Object regist(Req r) {
		String tel = r.s("mobiletel"), pwd = r.s("password");
		if (!tel.matches(MOBILE)) return err(1);
		if (byLogin(tel) != null) return err(10);
		if (pwdCheck(pwd) != 0) return err(pwdCheck(pwd));
		if (!codeOk(tel, 0, r.s("code"))) return err(13);
		sms.remove(tel + "/0");
		addAccount(tel, pwd);
		return ok(14);
	}

	static Object resetpwd(Req r) {
		String tel = r.s("mobiletel"), pwd = r.s("password");
		if (tel.isEmpty()) return err(12);
		if (r.s("code").isEmpty() || pwd.isEmpty() || r.s("password2").isEmpty()) return err(6);
		if (!tel.matches(MOBILE)) return err(1);
		Account a = byLogin(tel);
		if (a == null) return err(5);
		if (!codeOk(tel, 1, r.s("code"))) return err(13);
		if (!pwd.equals(r.s("password2"))) return err(2);
		if (pwdCheck(pwd) != 0) return err(pwdCheck(pwd));
		sms.remove(tel + "/1");
		a.password = md5(pwd);
		return ok(8);
	}

	static Object editpwd(Req r) {
		Account a = r.user();
		String pwd = r.s("password");
		if (a == null) return err(10);
		if (r.s("oldpwd").isEmpty() || pwd.isEmpty() || r.s("password2").isEmpty()) return err(6);
		if (!pwd.equals(r.s("password2"))) return err(7);
		if (pwdCheck(pwd) != 0) return err(8);
		if (!a.password.equals(md5(r.s("oldpwd")))) return err(2);
		a.password = md5(pwd);
		return ok(1);
	}

	static Object profile(Req r) {
		Account a = r.user();
		if (a == null) return err(401);
		List<String> field = new ArrayList<>(List.of("contact_name", "user_email"));
		if (a.username.isEmpty()) field.add("username");
		return m("userinfo", m("username", a.username, "mobiletel", a.mobiletel, "contact_name", a.contact_name,
				"user_email", a.user_email, "zone_id", a.zone_id, "sex", a.sex), "field", field);
	}

	static Object editProfile(Req r) {
		Account a = r.user();
		if (a == null) return err(9);
		String tel = r.s("mobiletel"), mail = r.s("user_email");
		if (!tel.isEmpty() && !tel.equals(a.mobiletel)) {
			if (!tel.matches(MOBILE)) return err(-1);
			if (byLogin(tel) != null) return err(-2);
		}
		if (!mail.isEmpty() && !mail.equals(a.user_email)) {
			if (!mail.matches(EMAIL)) return err(-4);
			for (Account o : accounts.values()) if (mail.equals(o.user_email)) return err(-3);
		}
		if (r.has("zone_id") && !cities.containsKey(r.i("zone_id", 0))) return err(10);
		if (!tel.isEmpty()) a.mobiletel = tel;
		a.user_email = mail;
		a.contact_name = r.s("contact_name");
		if (a.username.isEmpty() && byLogin(r.s("username")) == null) a.username = r.s("username");
		if (r.has("zone_id")) a.zone_id = r.i("zone_id", 0);
		int sex = r.i("sex", a.sex);
		if (sex >= 0 && sex <= 2) a.sex = sex;
		return ok(1);
	}

	static List<Fav> favsOf(Account a) {
		List<Fav> out = new ArrayList<>();
		for (Fav f : favs.values()) if (f.uid == a.uid) out.add(f);
		out.sort(Comparator.comparingInt((Fav f) -> f.id).reversed());
		return out;
	}

	static Object favorites(Req r) {
		Account a = r.user();
		if (a == null) return err(503);
		List<Fav> all = favsOf(a);
		List<Object> list = new ArrayList<>();
		for (Fav f : slice(all, r)) {
			Line l = lines.get(f.line_id);
			list.add(m("id", "" + f.id, "line_id", "" + l.id, "lxs_id", "" + l.lxs, "title", l.title, "smallpic", pic("line", l.id),
					"price_cncn", l.price(), "from_city", zoneName(l.from), "hits", "" + l.hits, "addtime", f.addtime,
					"typeid2", l.typeid2, "fav_type", "xianlu"));
		}
		return m("nextpage", next(all, r), "list", list);
	}

	/** Success {"ok":<fav id>}; errors -1 bad id, -2 no such line, -4 already a favourite, -5 not signed in. */
	static Object addFav(Req r) {
		Account a = r.user();
		int id = r.i("line_id", 0);
		if (a == null) return err(-5);
		if (id <= 0) return err(-1);
		if (!lines.containsKey(id)) return err(-2);
		for (Fav f : favs.values()) if (f.uid == a.uid && f.line_id == id) return err(-4);
		Fav f = new Fav();
		f.id = ++seq;
		f.uid = a.uid;
		f.line_id = id;
		f.addtime = System.currentTimeMillis() / 1000;
		favs.put(f.id, f);
		return ok(f.id);
	}

	static Object cancelFav(Req r) {
		Account a = r.user();
		if (a == null) return err(-5);
		Fav f = favs.get(r.i("fav_id", 0));
		if (f == null || f.uid != a.uid) return err(-1);
		favs.remove(f.id);
		return ok(1);
	}
}

// Stands in for the app's backend request handling: merged query and form parameters and the PHPSESSID session.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Req {
	final HttpExchange ex;
	final Map<String, String> raw = new HashMap<>();
	final String sid;
	final boolean newSid;

	Req(HttpExchange ex) throws IOException {
		this.ex = ex;
		parse(ex.getRequestURI().getRawQuery());
		parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String s = null;
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null)
			for (String c : cookies)
				for (String kv : c.split(";"))
					if (kv.trim().startsWith("PHPSESSID=")) s = kv.trim().substring(10);
		newSid = s == null || !Store.sessions.containsKey(s);
		if (newSid) {
			s = Store.token();
			Store.sessions.put(s, 0);
		}
		sid = s;
	}

	/** PHP semantics: query first, then the form; a later duplicate wins. */
	private void parse(String q) {
		if (q == null || q.isEmpty()) return;
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty()) raw.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : kv.substring(i + 1));
		}
	}

	static String dec(String v, Charset cs) {
		try {
			return URLDecoder.decode(v, cs);
		} catch (IllegalArgumentException e) {
			return v;
		}
	}

	String p(String k) { return p(k, StandardCharsets.UTF_8); }

	String p(String k, Charset cs) { return raw.containsKey(k) ? dec(raw.get(k), cs) : null; }

	/** The parameter, or "" when absent. */
	String s(String k) { String v = p(k); return v == null ? "" : v.trim(); }

	boolean has(String k) { return raw.containsKey(k); }

	int i(String k, int def) {
		try {
			return Integer.parseInt(s(k));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The account the session is bound to, or null. */
	Store.Account user() {
		Integer uid = Store.sessions.get(sid);
		return uid == null ? null : Store.accounts.get(uid);
	}

	void bind(int uid) { Store.sessions.put(sid, uid); }
}

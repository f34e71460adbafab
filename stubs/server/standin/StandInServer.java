// Stands in for the app's backend: one in-process HTTP server on 127.0.0.1:80 for every host name the app uses.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class StandInServer {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	/** "c/m" of app.php, or a path, to its handler. */
	static final Map<String, Function<Req, Object>> ROUTES = new HashMap<>();
	static int versionCode = 1;
	static String versionName = "1.0";
	private static HttpServer server;

	static {
		LineApi.routes(ROUTES);
		AgencyApi.routes(ROUTES);
		AccountApi.routes(ROUTES);
		OrderApi.routes(ROUTES);
	}

	/** A reply other than JSON: text, a page, bytes or a redirect. */
	static final class Resp {
		final String type, location;
		final byte[] body;

		Resp(String type, byte[] body, String location) { this.type = type; this.body = body; this.location = location; }

		static Resp text(String s) { return new Resp("text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), null); }

		static Resp html(String title, String body) {
			return new Resp("text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>" + title
					+ "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8), null);
		}

		static Resp redirect(String url) { return new Resp("text/plain", new byte[0], url); }
	}

	/** Starts the server once per JVM; a server left by another class loader (another Robolectric sandbox) is asked to stop first. */
	public static synchronized void start() {
		if (server != null) return;
		if (Store.data == null) Store.reset();
		for (int i = 0; server == null; i++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			} catch (BindException e) {
				if (i == 0) askStop();
				if (i > 50) throw new IllegalStateException("port 80 in use", e);
				try { Thread.sleep(100); } catch (InterruptedException x) { throw new IllegalStateException(x); }
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		server.createContext("/", StandInServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	private static void askStop() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/standin/stop").openConnection();
			c.getResponseCode();
			c.disconnect();
		} catch (IOException ignored) {
		}
	}

	// ---- test API ----

	/** Clears all state (accounts, sessions, codes, favourites, orders, feedback, version) and reloads the data file. */
	public static void reset() {
		Store.reset();
		setVersion(1, "1.0");
	}

	/** What /data/version.txt announces; the app itself is versionCode 1. */
	public static void setVersion(int code, String name) { versionCode = code; versionName = name; }

	/** The last SMS code sent to a number (registration or password reset), or null. */
	public static String lastSms(String mobile) {
		String[] a = Store.sms.get(mobile + "/0"), b = Store.sms.get(mobile + "/1");
		if (a == null || b != null && Long.parseLong(b[1]) >= Long.parseLong(a[1])) a = b;
		return a == null ? null : a[0];
	}

	/** Registers an account as the regist endpoint would (password stored hashed). */
	public static Store.Account addAccount(String mobile, String password) { return Store.addAccount(mobile, password); }

	public static Map<Integer, Store.Account> accounts() { return Collections.unmodifiableMap(Store.accounts); }

	public static Map<Integer, Store.Fav> favourites() { return Collections.unmodifiableMap(Store.favs); }

	public static Map<String, Store.Order> orders() { return Collections.unmodifiableMap(Store.orders); }

	public static List<Store.Feedback> feedback() { return Collections.unmodifiableList(Store.feedback); }

	// ---- dispatch ----

	private static void handle(HttpExchange ex) throws IOException {
		try {
			Req r = new Req(ex);
			String path = ex.getRequestURI().getPath();
			Object out;
			synchronized (Store.class) {
				out = route(r, path);
			}
			Resp resp = out instanceof Resp ? (Resp) out : out == null
					? new Resp("text/plain", "not found".getBytes(), null)
					: new Resp("application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8), null);
			if (r.newSid) ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + r.sid + "; path=/");
			ex.getResponseHeaders().add("Content-Type", resp.type);
			if (resp.location != null) ex.getResponseHeaders().add("Location", resp.location);
			int code = out == null ? 404 : resp.location != null ? 302 : 200;
			ex.sendResponseHeaders(code, resp.body.length == 0 ? -1 : resp.body.length);
			ex.getResponseBody().write(resp.body);
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private static Object route(Req r, String path) {
		if (path.equals("/app.php")) {
			Function<Req, Object> f = ROUTES.get(r.s("c") + "/" + r.s("m"));
			return f == null ? Store.err(202) : f.apply(r);
		}
		if (path.equals("/standin/stop")) {
			new Thread(StandInServer::stop).start();
			return Resp.text("");
		}
		// Every /img/ path gets a generated 120 by 90 single-colour PNG, not a real picture. The
		// colour comes from the path's hash, so the same path always gives the same image.
		if (path.startsWith("/img/")) return new Resp("image/png", png(path), null);
		Function<Req, Object> f = ROUTES.get(path);
		return f == null ? null : f.apply(r);
	}

	/** The sign / encrypted encoding shared with the app's HttpUploader: URL-safe Base64 of UTF-8 JSON. */
	static String decode(String s) {
		try {
			return new String(Base64.getUrlDecoder().decode(s.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	/** A small solid PNG whose colour follows the path. */
	static byte[] png(String key) {
		int w = 120, h = 90, rgb = key.hashCode() & 0x7f7f7f | 0x404040;
		byte[] row = new byte[1 + w * 3];
		for (int x = 0; x < w; x++) {
			row[1 + 3 * x] = (byte) (rgb >> 16);
			row[2 + 3 * x] = (byte) (rgb >> 8);
			row[3 + 3 * x] = (byte) rgb;
		}
		ByteArrayOutputStream pix = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) pix.write(row, 0, row.length);
		Deflater d = new Deflater();
		d.setInput(pix.toByteArray());
		d.finish();
		byte[] buf = new byte[65536];
		byte[] z = java.util.Arrays.copyOf(buf, d.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10}, 0, 8);
		chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", z);
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int[] v = {data.length, (int) crc.getValue()};
		out.write(new byte[] {(byte) (v[0] >> 24), (byte) (v[0] >> 16), (byte) (v[0] >> 8), (byte) v[0]}, 0, 4);
		out.write(t, 0, 4);
		out.write(data, 0, data.length);
		out.write(new byte[] {(byte) (v[1] >> 24), (byte) (v[1] >> 16), (byte) (v[1] >> 8), (byte) v[1]}, 0, 4);
	}
}

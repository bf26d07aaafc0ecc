/*
 * A replacement of the app's own server for tests and local runs (not app code): one HTTP server on
 * port 80 that answers every host of stubs/hosts: the API paths the app calls, the images and GIF
 * archives it stored, and the stand-ins of the outside services (SnsPages, Google). Unknown paths
 * answer {"code":404,...}.
 */
package server;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class StubServer implements HttpHandler {
	/** System property holding the one HttpContext of this JVM (a JDK object, shared by every class loader). */
	public static final String KEY = "server.StubServer.context";
	private static Store store;
	private static StubServer handler;

	/** An answer other than success: code and message go into the JSON. */
	public static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		public Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** One path. Returns a JSONObject (JSON), a String (HTML page) or a byte[] (file). */
	public interface Route {
		Object answer(Req r) throws Exception;
	}

	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final Store s;

	private StubServer(Store s) {
		this.s = s;
		new AccountApi(s).routes(routes);
		new PhotoApi(s).routes(routes);
		new SocialApi(s).routes(routes);
		SnsPages.routes(s, routes);
		Google.routes(routes);
	}

	/** Starts the server on port 80 (or -Dstub.port). See start(int). */
	public static Store start() {
		return start(Integer.getInteger("stub.port", 80));
	}

	/**
	 * Binds the port once per JVM. Robolectric may load this class again in another class loader:
	 * each loader keeps its own store, and the loader that called start() last is the one served.
	 */
	public static synchronized Store start(int port) {
		if (store == null) {
			store = new Store();
			handler = new StubServer(store);
		}
		Properties p = System.getProperties();
		synchronized (p) {
			HttpContext ctx = (HttpContext) p.get(KEY);
			if (ctx != null && ctx.getHandler() == handler)
				return store;
			HttpServer server;
			if (ctx != null) {
				server = ctx.getServer();
				server.removeContext(ctx);
			} else {
				server = bind(port);
			}
			p.put(KEY, server.createContext("/", handler));
		}
		return store;
	}

	/** The store this class loader serves (null before start()). */
	public static Store store() {
		return store;
	}

	/** Binds in a daemon thread, so that the server's own dispatcher thread does not keep a test JVM alive. */
	private static HttpServer bind(int port) {
		final HttpServer[] server = new HttpServer[1];
		final IOException[] error = new IOException[1];
		Thread t = new Thread(() -> {
			try {
				server[0] = HttpServer.create(new InetSocketAddress(port), 50);
				server[0].setExecutor(Executors.newCachedThreadPool(r -> {
					Thread w = new Thread(r, "stub-server");
					w.setDaemon(true);
					return w;
				}));
				server[0].start();
			} catch (IOException e) {
				error[0] = e;
			}
		});
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		if (error[0] != null)
			throw new UncheckedIOException(error[0]);
		return server[0];
	}

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 80);
		start(port);
		System.out.println("stub server on port " + port);
		Thread.currentThread().join();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			Req r = new Req(s, ex);
			Route route = routes.get(r.path);
			Object o;
			synchronized (s) {
				o = route != null ? answer(route, r) : s.files.get(r.path);
			}
			if (o == null) {
				status = 404;
				o = new JSONObject().put("code", 404).put("message", "没有这个地址: " + r.path);
			}
			if (o instanceof byte[]) {
				out = (byte[]) o;
				type = out.length > 1 && out[0] == 'P' && out[1] == 'K' ? "application/zip"
						: out.length > 1 && out[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
			} else {
				if (o instanceof String)
					type = "text/html; charset=utf-8";
				out = o.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = ("{\"code\":500,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static Object answer(Route route, Req r) throws Exception {
		try {
			return route.answer(r);
		} catch (Fail f) {
			return new JSONObject().put("code", f.code).put("message", f.getMessage());
		}
	}

	/** One request: the parameters of the query string and of a form or multipart body, first value first. */
	public static class Req {
		public final Store s;
		public final String path;
		public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		public byte[] body;

		Req(Store s, HttpExchange ex) throws IOException {
			this.s = s;
			path = ex.getRequestURI().getRawPath();
			form(ex.getRequestURI().getRawQuery());
			body = read(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			type = type == null ? "" : type.toLowerCase();
			if (type.startsWith("multipart/form-data"))
				multipart(ex.getRequestHeaders().getFirst("Content-Type"));
			else if (!type.startsWith("text/") && !type.contains("json"))
				form(new String(body, StandardCharsets.UTF_8));
		}

		private static byte[] read(InputStream in) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				b.write(buf, 0, n);
			return b.toByteArray();
		}

		private void add(String k, String v) {
			List<String> l = params.get(k);
			if (l == null)
				params.put(k, l = new ArrayList<String>());
			l.add(v);
		}

		private void form(String q) throws IOException {
			if (q == null || q.isEmpty())
				return;
			for (String kv : q.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					add(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		}

		/** commons-httpclient's MultipartRequestEntity: parts split by CRLF--boundary, file parts carry a filename. */
		private void multipart(String type) {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			if (!m.find())
				return;
			byte[] delim = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
			while (at >= 0) {
				int head = at + (at == 0 ? delim.length - 2 : delim.length);
				if (head + 1 >= body.length || body[head] == '-')
					break;
				int data = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head) + 4;
				int end = indexOf(body, delim, data);
				if (data < 4 || end < 0)
					break;
				String headers = new String(body, head, data - head, StandardCharsets.UTF_8);
				Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
				if (name.find()) {
					byte[] content = Arrays.copyOfRange(body, data, end);
					if (headers.toLowerCase().contains("filename="))
						files.put(name.group(1), content);
					else
						add(name.group(1), new String(content, StandardCharsets.UTF_8));
				}
				at = end;
			}
		}

		private static int indexOf(byte[] b, byte[] x, int from) {
			outer: for (int i = Math.max(from, 0); i <= b.length - x.length; i++) {
				for (int j = 0; j < x.length; j++)
					if (b[i + j] != x[j])
						continue outer;
				return i;
			}
			return -1;
		}

		public String p(String k) {
			List<String> l = params.get(k);
			return l == null ? null : l.get(0);
		}

		/** A value that must be there and not blank. */
		public String req(String k, String message) {
			String v = p(k);
			if (v == null || v.trim().isEmpty())
				throw new Fail(400, message);
			return v;
		}

		public List<String> all(String k) {
			List<String> l = params.get(k);
			return l == null ? new ArrayList<String>() : l;
		}

		public int i(String k, int def) {
			try {
				return Integer.parseInt(p(k).trim());
			} catch (RuntimeException e) {
				return def;
			}
		}

		public double d(String k, double def) {
			try {
				return Double.parseDouble(p(k).trim());
			} catch (RuntimeException e) {
				return def;
			}
		}

		public boolean b(String k) {
			return "true".equalsIgnoreCase(p(k)) || "1".equals(p(k));
		}

		/** The user of the session token upwd, or null. */
		public Store.User me() {
			String id = p("upwd") == null ? null : s.sessions.get(p("upwd"));
			Store.User u = id == null ? null : s.users.get(id);
			if (u != null)
				u.lastSeen = System.currentTimeMillis();
			return u;
		}

		/** The user of the session token; a missing or stale token answers 230. */
		public Store.User need() {
			Store.User u = me();
			if (u == null)
				throw new Fail(230, "登录已失效，请重新登录");
			return u;
		}

		/** The viewer of a read: the session's user, else the first of these parameters that names a user; a stale token answers 230. */
		public Store.User viewer(String... keys) {
			Store.User u = me();
			if (u == null && p("upwd") != null)
				throw new Fail(230, "登录已失效，请重新登录");
			for (int i = 0; u == null && i < keys.length; i++)
				u = user(keys[i]);
			return u;
		}

		public Store.User user(String k) {
			return p(k) == null ? null : s.users.get(p(k));
		}
	}
}

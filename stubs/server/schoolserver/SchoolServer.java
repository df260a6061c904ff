// Stand-in for the school's server, written from the app's calls (common/http): the HTTP side.
// Routes /zteclass/client/<ns>!<action> to Campus, serves its images, web pages and the app file; 127.0.0.1 only.
package schoolserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SchoolServer {

	private static final String CLIENT = "/zteclass/client/";
	private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");

	private final HttpServer http;
	private final ExecutorService pool;
	private final Campus campus;

	private SchoolServer(HttpServer http, ExecutorService pool, Campus campus) {
		this.http = http;
		this.pool = pool;
		this.campus = campus;
	}

	public static SchoolServer start(int port) {
		try (InputStream in = SchoolServer.class.getResourceAsStream("seed.json")) {
			if (in == null)
				throw new IllegalStateException("seed.json not on the class path next to SchoolServer");
			JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			ExecutorService pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "school-server");
				t.setDaemon(true);
				return t;
			});
			SchoolServer server = new SchoolServer(http, pool, new Campus(seed, LocalDateTime.now()));
			http.createContext("/", server::handle);
			http.setExecutor(pool);
			http.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) {
		SchoolServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("http://127.0.0.1:" + server.port() + "/zteclass/client");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port() : host);
			Campus.Req r = new Campus.Req(base, cookie(ex, "JSESSIONID"));
			try {
				form(r.params, ex.getRequestURI().getRawQuery());
				body(ex, r);
			} catch (IllegalArgumentException e) {
				send(ex, 400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (path.startsWith(CLIENT)) {
				client(ex, path.substring(CLIENT.length()).replace("%21", "!"), r);
				return;
			}
			byte[] bytes;
			String type;
			synchronized (campus) {
				if (path.startsWith("/zteclass/upload/")) {
					bytes = campus.image(path);
					type = bytes != null && bytes.length > 1 && bytes[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
				} else if (path.equals("/zteclass/serv/appdownload")) {
					bytes = campus.appFile(r.p("pkgName"));
					type = "application/vnd.android.package-archive";
				} else {
					String html = campus.page(path, r);
					bytes = html == null ? null : html.getBytes(StandardCharsets.UTF_8);
					type = "text/html;charset=UTF-8";
				}
			}
			if (bytes == null)
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, type, bytes);
		} catch (RuntimeException e) {
			send(ex, 500, "application/json;charset=UTF-8", envelope(0, "server error", null));
		} finally {
			ex.close();
		}
	}

	private void client(HttpExchange ex, String action, Campus.Req r) throws IOException {
		int status = 200;
		byte[] body;
		synchronized (campus) {
			try {
				body = envelope(1, "success", campus.call(action, r));
			} catch (Campus.Fail f) {
				status = f.status;
				body = envelope(f.code, f.status == 403 ? "not logged in" : "failed", null);
			}
		}
		if (r.newSession != null)
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + r.newSession + "; Path=/; HttpOnly");
		send(ex, status, "application/json;charset=UTF-8", body);
	}

	private static byte[] envelope(int code, String msg, JsonElement data) {
		JsonObject o = Campus.obj("resultCode", code, "resultMsg", msg, "statusCode", code == 1,
				"requestTime", Campus.now(), "data", data);
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString().getBytes(StandardCharsets.UTF_8);
	}

	// The client turns every "" in the text into null before parsing, so no string may hold two quotes in a
	// row: quotes, backslashes and control characters inside strings go out as \\uXXXX.
	static void write(StringBuilder b, JsonElement e) {
		if (e == null || e.isJsonNull()) {
			b.append("null");
		} else if (e.isJsonObject()) {
			b.append('{');
			String sep = "";
			for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
				b.append(sep);
				quote(b, en.getKey());
				b.append(':');
				write(b, en.getValue());
				sep = ",";
			}
			b.append('}');
		} else if (e.isJsonArray()) {
			b.append('[');
			String sep = "";
			for (JsonElement x : e.getAsJsonArray()) {
				b.append(sep);
				write(b, x);
				sep = ",";
			}
			b.append(']');
		} else {
			JsonPrimitive p = e.getAsJsonPrimitive();
			if (p.isString())
				quote(b, p.getAsString());
			else
				b.append(p.getAsString());
		}
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\' || c < 0x20)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		}
		b.append('"');
	}

	private static String cookie(HttpExchange ex, String name) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String part : header.split(";")) {
				String kv = part.trim();
				if (kv.startsWith(name + "="))
					return kv.substring(name.length() + 1);
			}
		return null;
	}

	private static void form(Map<String, List<String>> params, String raw) {
		if (raw == null)
			return;
		for (String kv : raw.split("&")) {
			if (kv.isEmpty())
				continue;
			int i = kv.indexOf('=');
			String key = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
			String value = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
			params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}
	}

	private static void body(HttpExchange ex, Campus.Req r) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (body.length == 0)
			return;
		if (type == null || !type.toLowerCase().startsWith("multipart/")) {
			form(r.params, new String(body, StandardCharsets.UTF_8));
			return;
		}
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!m.find())
			throw new IllegalArgumentException("no boundary");
		byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 >= body.length || body[start] == '-' && body[start + 1] == '-')
				break;
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, blank, start);
			if (next < 0 || headEnd < 0 || headEnd > next)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			Matcher n = NAME.matcher(head);
			if (n.find()) {
				if (head.contains("filename="))
					r.files.put(n.group(1), data);
				else
					r.params.computeIfAbsent(n.group(1), k -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] in, byte[] what, int from) {
		outer:
		for (int i = from; i <= in.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (in[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
	}
}

package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK vendor's backend, which can't be had: a small HTTP server on loopback for
 * the endpoints the SDK posts to (register, config, feedback, exception, report, batch, update),
 * plus the designer relay. Its caller sets the dashboard below; every answer is computed from it,
 * and every post is recorded so the caller can read it back. It also serves files (update
 * packages, images) that the caller gives it.
 */
public class Backend {

	/** One post as received: the endpoint and its two JSON form fields. */
	public static class Received {
		public final String endpoint;
		public final JSONObject params;
		public final JSONObject message;

		Received(String endpoint, JSONObject params, JSONObject message) {
			this.endpoint = endpoint;
			this.params = params;
			this.message = message;
		}
	}

	// The dashboard.
	public final Set<String> secretKeys = new CopyOnWriteArraySet<String>();
	public final Set<String> blockedVersionCodes = new CopyOnWriteArraySet<String>();
	/** The running test: name, id, last_update and variations, each with name, id, percentage. */
	public volatile JSONObject test;
	/** An available update: version_code, title, message, url, and from_server. */
	public volatile JSONObject update;
	/** Plan features and config (syncTimeOut), sent only when given. */
	public volatile JSONObject features;
	public volatile JSONObject config;

	public final DesignerRelay designer;
	private final HttpServer server;
	private final List<Received> received = new ArrayList<Received>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();

	private Backend() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files/", this::serveFile);
		for (String endpoint : new String[] { "register", "config", "feedback", "exception", "report", "batch", "update" }) {
			server.createContext("/" + endpoint, this::handlePost);
		}
		server.start();
		designer = new DesignerRelay();
		System.setProperty("vessel.server", url(""));
		System.setProperty("vessel.designer", designer.url());
	}

	/** Starts the backend and the relay on free loopback ports and points the SDK at them. */
	public static Backend start() throws Exception {
		return new Backend();
	}

	public void stop() throws Exception {
		server.stop(0);
		designer.stop();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Serves bytes at /files/name and returns their address. */
	public synchronized String serve(String name, byte[] content) {
		files.put("/files/" + name, content);
		return url("/files/" + name);
	}

	public synchronized List<Received> received(String endpoint) {
		List<Received> matching = new ArrayList<Received>();
		for (Received r : received) {
			if (r.endpoint.equals(endpoint))
				matching.add(r);
		}
		return matching;
	}

	/** Waits until count posts to the endpoint have arrived, and returns them all. */
	public synchronized List<Received> await(String endpoint, int count, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (received(endpoint).size() < count && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return received(endpoint);
	}

	private synchronized void serveFile(HttpExchange exchange) throws IOException {
		byte[] content = files.get(exchange.getRequestURI().getPath());
		respond(exchange, content == null ? 404 : 200, content == null ? new byte[0] : content);
	}

	private void handlePost(HttpExchange exchange) throws IOException {
		String endpoint = exchange.getRequestURI().getPath().substring(1);
		int status = 200;
		JSONObject answer;
		try {
			Map<String, String> form = parseForm(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
			JSONObject params = new JSONObject(form.get("params"));
			JSONObject message = new JSONObject(form.get("message"));
			synchronized (this) {
				received.add(new Received(endpoint, params, message));
				notifyAll();
			}
			if (!secretKeys.contains(params.optString("secret_key"))) {
				status = 401;
				answer = new JSONObject().put("message", "unknown secret key");
			} else {
				answer = answer(endpoint, params);
			}
		} catch (Exception e) {
			status = 400;
			answer = new JSONObject();
		}
		respond(exchange, status, answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private JSONObject answer(String endpoint, JSONObject params) throws JSONException {
		JSONObject answer = new JSONObject();
		JSONObject response = new JSONObject();
		String versionCode = params.optString("app_version_code");
		if (blockedVersionCodes.contains(versionCode))
			answer.put("blocked", true);
		answer.putOpt("features", features);
		answer.putOpt("config", config);
		if (endpoint.equals("config")) {
			JSONObject update = this.update;
			boolean due = update != null && update.optLong("version_code") > Long.parseLong(versionCode);
			response.put("show_update", due);
			if (due) {
				response.put("update_msg", new JSONObject()
						.put("message_title", update.optString("title"))
						.put("message", update.optString("message"))
						.put("target_url", update.optString("url"))
						.put("update_from_server", update.optBoolean("from_server")));
			}
		} else if (endpoint.equals("feedback")) {
			response.put("message", "Thank you for your feedback");
		} else if (!endpoint.equals("exception")) {
			answer.putOpt("test", testFor(params.optString("uuid")));
		}
		return answer.put("response", response);
	}

	/** The running test with the variation the device's id falls in, or null when it falls in none. */
	JSONObject testFor(String deviceId) throws JSONException {
		JSONObject test = this.test;
		if (test == null)
			return null;
		int bucket = (deviceId.hashCode() & 0x7fffffff) % 100;
		JSONArray variations = test.getJSONArray("variations");
		double upTo = 0;
		for (int i = 0; i < variations.length(); i++) {
			JSONObject variation = variations.getJSONObject(i);
			upTo += variation.optDouble("percentage", 0);
			if (bucket < upTo) {
				return new JSONObject().put("name", test.optString("name")).put("id", test.optLong("id"))
						.put("last_update", test.optLong("last_update")).put("variation", variation);
			}
		}
		return null;
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}

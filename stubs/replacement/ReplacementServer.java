package replacement;

import android.content.Context;

import com.obvedor.mobile.tracb.android.support.PreferenceStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * REPLACEMENT of the outside servers, on 127.0.0.1: the gateway (register, receive), the map
 * server (CreateUser.ashx) and the geolytics server. It keeps what it gets and answers from it.
 */
public class ReplacementServer {

	/** Registrations by device id, as posted. */
	public final Map<String, JSONObject> registrations = new ConcurrentHashMap<String, JSONObject>();
	/** User ids by MSISDN. */
	public final Map<String, Integer> users = new ConcurrentHashMap<String, Integer>();
	/** Location documents PUT to receive. */
	public final List<JSONObject> locations = new CopyOnWriteArrayList<JSONObject>();
	/** Decoded queries sent to the geolytics server. */
	public final List<String> geolyticsQueries = new CopyOnWriteArrayList<String>();

	private final HttpServer server;

	public ReplacementServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/gateway/register", this::register);
		server.createContext("/gateway/receive", this::receive);
		server.createContext("/ashx/CreateUser.ashx", this::createUser);
		server.createContext("/geolytics", this::geolytics);
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Points the app's URL settings at this server. */
	public void configure(Context context) {
		PreferenceStore.setTracbGatewayUrl(context, baseUrl() + "gateway/");
		PreferenceStore.setMobileMapServerUrl(context, baseUrl() + "ashx/");
		PreferenceStore.setGeolyticsServerUrl(context, baseUrl() + "geolytics?");
	}

	public void stop() {
		server.stop(0);
	}

	/** POST JSON: 400 without msisdn, 201 for a new device, 200 for a known one. */
	private void register(HttpExchange exchange) throws IOException {
		try {
			JSONObject body = new JSONObject(readBody(exchange));
			if (body.optString("msisdn").isEmpty()) {
				answer(exchange, 400, "{\"error\":\"msisdn missing\"}");
				return;
			}
			boolean known = registrations.put(body.optString("deviceId"), body) != null;
			System.out.println("[server] register " + body);
			answer(exchange, known ? 200 : 201, "{}");
		} catch (Exception e) {
			answer(exchange, 400, "{\"error\":\"not JSON\"}");
		}
	}

	/** PUT of a location JSON: kept and printed. */
	private void receive(HttpExchange exchange) throws IOException {
		try {
			JSONObject location = new JSONObject(readBody(exchange));
			locations.add(location);
			System.out.println("[server] receive " + location);
			answer(exchange, 200, "{}");
		} catch (Exception e) {
			answer(exchange, 400, "{\"error\":\"not JSON\"}");
		}
	}

	/** GET: the MSISDN's user id, a new one for a new MSISDN. */
	private void createUser(HttpExchange exchange) throws IOException {
		String msisdn = parameter(exchange.getRequestURI().getRawQuery(), "MSISDN");
		if (msisdn == null || msisdn.isEmpty()) {
			answer(exchange, 400, "{\"error\":\"MSISDN missing\"}");
			return;
		}
		int userId;
		synchronized (users) {
			userId = users.computeIfAbsent(msisdn, m -> users.size() + 1);
		}
		System.out.println("[server] CreateUser " + msisdn + " -> " + userId);
		answer(exchange, 200, "{\"UserID\":" + userId + "}");
	}

	/** Keeps the query and answers this server's time and UTC offset. */
	private void geolytics(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		geolyticsQueries.add(query == null ? "" : URLDecoder.decode(query, "UTF-8"));
		System.out.println("[server] geolytics " + geolyticsQueries.get(geolyticsQueries.size() - 1));

		Date now = new Date();
		int offsetMinutes = TimeZone.getDefault().getOffset(now.getTime()) / 60000;
		String offset = String.format("%s%02d:%02d", offsetMinutes < 0 ? "-" : "+",
				Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now);
		answer(exchange, 200, "{\"serverTime\":\"" + time + "\",\"utcOffset\":\"" + offset + "\"}");
	}

	private static String parameter(String query, String name) throws IOException {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
				}
			}
		}
		return null;
	}

	private static String readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toString("UTF-8");
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}

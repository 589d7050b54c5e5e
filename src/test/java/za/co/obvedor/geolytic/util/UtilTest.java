/*
 * Tests the geolytic util classes: HttpRequest against ReplacementServer and a plain JDK
 * HttpServer, storing the UTC offset, GeoUtils.atan2 and haversineDistance checked against
 * java.lang.Math, and StringUtil number formatting and URL rewriting.
 */
package za.co.obvedor.geolytic.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import replacement.ReplacementServer;
import testing.Wait;
import za.co.obvedor.geolytic.model.GeoPoint;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void httpRequestReportsTextAndFailure() throws Exception {
		ReplacementServer server = new ReplacementServer();
		// Port 0 picks a free port; this second server returns fixed UTF-8 text.
		HttpServer textServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		Context context = RuntimeEnvironment.getApplication();
		List<Result> results = new CopyOnWriteArrayList<Result>();
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("device_time", "2026-01-02 03:04:05.006");
		try {
			HttpRequest request = new HttpRequest(results::add, context, server.baseUrl() + "geolytics?", params, 0, 0);
			// The test expects the tag to come back as the result's message.
			request.setTag("42");
			request.start();
			assertTrue(Wait.until(() -> results.size() == 1));
			assertTrue(results.get(0).isSuccess());
			assertEquals("42", results.get(0).getMessage());
			assertTrue(((String) results.get(0).getData()).contains("utcOffset"));
			// The space in device_time matches because ReplacementServer URL-decodes the query
			// before storing it.
			assertEquals("device_time=2026-01-02 03:04:05.006", server.geolyticsQueries.get(0));

			// No context serves /missing, so the 404 is expected to give a failed result with null
			// data.
			new HttpRequest(results::add, context, server.baseUrl() + "missing?", null, 0, 0, 5).start();
			assertTrue(Wait.until(() -> results.size() == 2));
			assertFalse(results.get(1).isSuccess());
			assertNull(results.get(1).getData());

			// One ASCII byte first, so a 2048-byte chunk ends inside a two-byte character
			String text = "a" + "\u00e9".repeat(1500);
			textServer.createContext("/", exchange -> {
				// The body is 1 + 1500 × 2 = 3001 bytes, and byte 2047, the last of the first
				// 2048, is the first half of an é. Decoding each chunk on its own would therefore
				// break the equality check.
				byte[] bytes = text.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			});
			textServer.start();
			new HttpRequest(results::add, context, "http://127.0.0.1:" + textServer.getAddress().getPort() + "/?", null, 0, 0).start();
			assertTrue(Wait.until(() -> results.size() == 3));
			assertEquals(text, results.get(2).getData());
		} finally {
			server.stop();
			textServer.stop(0);
		}
	}

	@Test
	public void utcOffsetSignAddsOrSubtractsHoursAndMinutes() {
		Context context = RuntimeEnvironment.getApplication();
		String serverTime = "2026-06-01 12:00:00.000";
		// Each call replaces the stored offset, so each read reflects only the call just before
		// it.
		GeoUtils.storeUtcOffset(serverTime, "+02:30", context);
		long plus = GeoUtils.getUtcOffset(context);
		GeoUtils.storeUtcOffset(serverTime, "-02:30", context);
		long minus = GeoUtils.getUtcOffset(context);
		GeoUtils.storeUtcOffset(serverTime, "+00:00", context);
		long zero = GeoUtils.getUtcOffset(context);

		// 2 h 30 min is 9,000,000 ms: "+02:30" is expected to read that much below "+00:00", and
		// "-02:30" that much above it.
		assertEquals(9000000, zero - plus, 1000);
		assertEquals(9000000, minus - zero, 1000);
	}

	@Test
	public void atan2AndHaversineMatchJavaMath() {
		// The points cover all four quadrants and the four axis directions, where an atan2 must
		// choose the branch by sign.
		double[][] points = { { 1, 2 }, { 2, 1 }, { -1, 2 }, { -2, -1 }, { 1, -3 }, { 0, 1 }, { 0, -1 }, { -1, 0 } };
		for (double[] p : points) {
			// The 1e-4 tolerance lets GeoUtils.atan2 be an approximation; the point is the failure
			// message.
			assertEquals(p[0] + "," + p[1], Math.atan2(p[0], p[1]), GeoUtils.atan2(p[0], p[1]), 1e-4);
		}
		// Both infinite gives exactly π/4, and NaN input gives NaN, as Math.atan2 does.
		assertEquals(Math.PI / 4, GeoUtils.atan2(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY), 0);
		assertTrue(Double.isNaN(GeoUtils.atan2(Double.NaN, 1)));

		// GeoPoint takes longitude then latitude, as the reference formula's use of the same
		// numbers shows.
		GeoPoint johannesburg = new GeoPoint(28.0473, -26.2041);
		GeoPoint capeTown = new GeoPoint(18.4241, -33.9249);
		double dLat = Math.toRadians(-33.9249 + 26.2041);
		double dLon = Math.toRadians(18.4241 - 28.0473);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(-26.2041)) * Math.cos(Math.toRadians(-33.9249)) * Math.pow(Math.sin(dLon / 2), 2);
		// The reference uses an Earth radius of 6371, so distances are in kilometres, checked to
		// within 0.1 km.
		double expected = 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		assertEquals(expected, GeoUtils.haversineDistance(johannesburg, capeTown), 0.1);
		assertEquals(0, GeoUtils.haversineDistance(capeTown, capeTown), 0);
	}

	@Test
	public void formatNumberRoundsToTheGivenDecimals() {
		// Examples: grouping commas are added; 0 decimals rounds to 1235 with no point; 6 decimals
		// shows 1,234.5678 with no trailing zeros; 7 decimals is expected to fall back to 2.
		assertEquals("1,234.57", StringUtil.formatNumber(1234.5678, 2));
		assertEquals("1235", StringUtil.formatNumber(1234.5678, 0));
		assertEquals("1,234.5678", StringUtil.formatNumber(1234.5678, 6));
		assertEquals("1,234.57", StringUtil.formatNumber(1234.5678, 7));
		assertEquals("-26.2041", StringUtil.formatNumber(-26.2041, 6));
	}

	@Test
	public void sessionParamsAndPlaceholdersAreReplaced() {
		// Only the values of app_session_id, device_time and device_sent_time change. Both time
		// values take the last argument, encoded "t 2" → "t+2", and the "c" and "n" arguments
		// appear nowhere. Absent keys are not added, and a null URL gives null.
		assertEquals("http://h/x?app_session_id=9&device_time=t+2&device_sent_time=t+2&y=2",
				StringUtil.updateSessionParams("http://h/x?app_session_id=1&device_time=a&device_sent_time=b&y=2",
						"9", "c", "n", "t 2"));
		assertEquals("http://h/x?app_session_id=9", StringUtil.updateSessionParams("http://h/x?app_session_id=1", "9", "c", "n", "t"));
		assertEquals("http://h/x?y=2", StringUtil.updateSessionParams("http://h/x?y=2", "9", "c", "n", "t"));
		assertNull(StringUtil.updateSessionParams(null, "9", "c", "n", "t"));

		// Whole fields "a" and "c" and any field starting with "n" are replaced, with the
		// arguments in the order card, app, nav; so "n7" becomes NAV, while the digit fields stay
		// as they are.
		assertEquals("APP|CARD|2|3|4|5|6|NAV|8|NAV", StringUtil.replacePlaceholders("a|c|2|3|4|5|6|n7|8|n9", "CARD", "APP", "NAV"));
		assertEquals("APP", StringUtil.replacePlaceholders("a", "CARD", "APP", "NAV"));
	}
}

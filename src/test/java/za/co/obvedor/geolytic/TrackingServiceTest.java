/*
 * Drives TrackingService under Robolectric against ReplacementServer. setUp points the app's URL
 * preferences at the server, fakes the telephony identity, and replaces the static
 * TrackingService.session so no session state leaks between tests. Each test starts the service
 * through create and startCommand, then polls service fields or server.geolyticsQueries with
 * Wait.until. The cases cover seeding the start point from the last known location, a GPS fix sent
 * as a pipe-separated record, an unanswered session logged and later flushed, and the
 * deadline-driven resend.
 */
package za.co.obvedor.geolytic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.obvedor.mobile.tracb.android.support.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.ReplacementServer;
import testing.Wait;
import za.co.obvedor.geolytic.config.Config;
import za.co.obvedor.geolytic.database.LogRepository;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
	private ReplacementServer server;
	private Application app;
	private LocationManager locationManager;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new ReplacementServer();
		server.configure(app);
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The record test reads these values back: the device id in field 8, the operator name in
		// field 10, and "65501" split into MCC "655" and MNC "01".
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(telephony).setNetworkOperator("65501");
		shadowOf(telephony).setNetworkOperatorName("Vodacom");
		// The session outlives a service; each test starts with a new one
		TrackingService.session = new TrackingSession();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Every fix shares longitude 28.0473, accuracy 12 and a speed of 10 m/s, so only the latitude
	 * tells fixes apart.
	 */
	private static Location fix(double latitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(28.0473);
		location.setAccuracy(12);
		location.setSpeed(10);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private TrackingService start() {
		// Flags 0 and start id 1; the flush test later sends start id 2 to the same instance.
		return Robolectric.buildService(TrackingService.class).create().startCommand(0, 1).get();
	}

	@Test
	public void sessionIsSeededFromLastKnownLocationAndSent() throws Exception {
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-26.2041));
		TrackingService service = start();

		// The server's reply carries utcOffset, which the test expects to end up stored under
		// UTC_OFFSET in the tag-named preferences.
		assertTrue(Wait.until(() -> service.utcReturned));
		String query = server.geolyticsQueries.get(0);
		assertTrue(query, query.contains("latitude=-26.2041"));
		assertTrue(query, query.contains("device_time="));
		assertEquals(-26.2041, service.getStartPoint().getLatitude(), 0);
		assertEquals(service.getStartPoint(), TrackingService.session.getLastFix());
		assertEquals(Config.getDefaultTimeout(), service.timeout);
		assertTrue(app.getSharedPreferences(Config.getTag(), 0).contains("UTC_OFFSET"));
	}

	@Test
	public void trackerFixReachesServerAsRecordLine() throws Exception {
		TrackingService service = start();
		// A session id must exist before the fix is simulated, because record field 17 is expected
		// to carry it; if this wait times out, the later assertions fail instead.
		Wait.until(() -> service.sessionId != null);
		shadowOf(locationManager).simulateLocation(fix(-33.9249));

		assertTrue(Wait.until(() -> server.geolyticsQueries.stream().anyMatch(q -> q.startsWith("record="))));
		// The -1 limit keeps trailing empty fields, so the record still counts 20 fields when the
		// last ones are blank.
		String[] record = server.geolyticsQueries.stream().filter(q -> q.startsWith("record=")).findFirst().get()
				.substring("record=".length()).split("\\|", -1);
		assertEquals(20, record.length);
		assertEquals("-33.9249", record[2]);
		// A speed of 10 m/s is expected as 36.0, that is 10 × 3.6 km/h.
		assertEquals("36.0", record[6]);
		assertEquals("356938035643809", record[8]);
		assertEquals("Vodacom", record[10]);
		assertEquals("655", record[11]);
		assertEquals("01", record[12]);
		assertEquals("65501", record[15]);
		assertEquals(service.sessionId, record[17]);
		assertEquals("f", record[19]);
		assertEquals(-33.9249, TrackingService.session.getLastFix().getLatitude(), 0);
	}

	@Test
	public void unansweredSessionIsLoggedThenFlushedByTheNextSession() throws Exception {
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-26.2041));
		// The /missing path answers 404, so the first session's send fails; the test expects it to
		// be logged as pending.
		PreferenceStore.setGeolyticsServerUrl(app, server.baseUrl() + "missing?");
		TrackingService service = start();
		LogRepository logs = LogRepository.getInstance(app);

		assertTrue(Wait.until(logs::hasPending));
		String firstSession = service.sessionId;
		assertFalse(service.utcReturned);

		// Re-pointing at the server and calling onStartCommand on the same instance starts a new
		// session, which the test expects to flush the logged request with its original
		// app_session_id.
		server.configure(app);
		service.onStartCommand(null, 0, 2);
		assertTrue(Wait.until(() -> !logs.hasPending()));
		// start_point is longitude first: 28.0473, then -26.2041.
		assertTrue(server.geolyticsQueries.stream().anyMatch(q -> q.contains("app_session_id=" + firstSession)
				&& q.contains("start_point=28.0473,-26.2041")));
	}

	@Test
	public void periodicCheckResendsPastTheDeadlineWithACappedTimeout() throws Exception {
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-26.2041));
		PreferenceStore.setGeolyticsServerUrl(app, server.baseUrl() + "missing?");
		TrackingService service = start();
		Wait.until(() -> service.sessionId != null);

		// The deadline is wall-clock time, which Robolectric's looper clock does not move
		service.deadline = System.currentTimeMillis() - 1;
		// With the server still failing, the test expects one resend, the timeout raised to
		// Config.maxTimeout and a new deadline in the future.
		assertTrue(Wait.until(() -> service.attempts == 1));
		assertEquals(Config.maxTimeout, service.timeout);
		assertTrue(service.deadline > System.currentTimeMillis());
		// Requests to /missing are never recorded, because only the /geolytics context adds to
		// geolyticsQueries.
		assertTrue(server.geolyticsQueries.isEmpty());

		server.configure(app);
		// The deadline is forced past again once the server answers, so the second attempt
		// succeeds.
		service.deadline = System.currentTimeMillis() - 1;
		assertTrue(Wait.until(() -> service.utcReturned));
		assertEquals(2, service.attempts);
		assertTrue(server.geolyticsQueries.get(0).contains("latitude=-26.2041"));
	}
}

/*
 * Tests TracbApplication under Robolectric with a ReplacementServer and shadow telephony state: a
 * device id, a network operator and a GSM cell. Where the app has no accessor, tests reach its
 * private fields through reflection. Stored fixes are read back through stored() as JSON from the
 * lastKnownLocation preference. Uploads are read from the JSON the server keeps in its locations
 * list. startRegistered registers a user and then reruns onCreate, the order in which a registered
 * start sets up tracking.
 */
package com.obvedor.mobile.tracb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import replacement.ReplacementServer;
import testing.Wait;
import za.co.obvedor.geolytic.model.LocationFix;

@RunWith(RobolectricTestRunner.class)
public class TracbApplicationTest {
	private ReplacementServer server;
	private TracbApplication app;
	private LocationManager locationManager;

	@Before
	public void setUp() throws Exception {
		app = (TracbApplication) RuntimeEnvironment.getApplication();
		server = new ReplacementServer();
		server.configure(app);
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("356938035643809");
		// This cell is the one startWithRegisteredUserTracks expects to be looked up into an
		// AGCellId fix at latitude -26.2041.
		shadowOf(telephony).setNetworkOperator("65501");
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(1100, 21001);
		shadowOf(telephony).setCellLocation(cell);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Only latitude, accuracy and time vary between calls; the time is what the newer-than checks
	 * compare.
	 */
	private static Location fix(double latitude, float accuracy, long time) {
		Location location = new Location("test");
		location.setLatitude(latitude);
		location.setLongitude(28.0473);
		location.setAccuracy(accuracy);
		location.setSpeed(3.5f);
		location.setTime(time);
		return location;
	}

	/**
	 * A missing preference gives an empty object, so a lookup such as getDouble then throws a
	 * JSONException instead of returning a default.
	 */
	private JSONObject stored() throws Exception {
		return new JSONObject(app.getPreferences().getString("lastKnownLocation", "{}"));
	}

	/** The app as it starts again once a user is registered. */
	private void startRegistered() {
		app.registerUser("0825551234", "");
		app.onCreate();
	}

	@Test
	public void startWithRegisteredUserTracks() throws Exception {
		startRegistered();

		// The upload alarm must target OnAlarmReceiver and repeat every 300000 ms, five minutes.
		// Both GPS and network providers must have update requests.
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertEquals(OnAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(300000, alarm.interval);
		assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

		assertTrue(Wait.until(() -> app.getPreferences().contains("lastKnownLocation")));
		JSONObject cellFix = stored();
		assertEquals(LocationSource.AGCellId.ordinal(), cellFix.getInt("fixType"));
		assertEquals(-26.2041, cellFix.getDouble("latitude"), 1e-6);
		// Accuracy is compared as the string "800.0", so the stored JSON holds it as text.
		assertEquals("800.0", cellFix.getString("accuracy"));
	}

	@Test
	public void fusedFixThroughUpdateServiceIsStoredAndBroadcast() throws Exception {
		List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, new IntentFilter("com.obvedor.mobile.tracb.android.PinMeLocationUpdated"));
		// The fix goes in under the fused-location extra key that UpdateService reads.
		Intent intent = new Intent(app, UpdateService.class)
				.putExtra("com.google.android.location.LOCATION", fix(-26.1, 20, 5000));
		ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);

		assertTrue(Wait.until(() -> app.getPreferences().contains("lastKnownLocation")));
		assertEquals(-26.1, stored().getDouble("latitude"), 1e-9);
		assertEquals(LocationSource.ClientGps.ordinal(), stored().getInt("fixType"));
		assertEquals("356938035643809", stored().getString("deviceId"));
		String json = stored().toString();
		// The PinMeLocationUpdated broadcast must carry the exact JSON string that was stored.
		assertTrue(Wait.until(() -> broadcasts.stream().anyMatch(b -> json.equals(b.getStringExtra("newLocation")))));

		// Destroying the service ends its worker thread
		Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
		// The looper is private to IntentService and has no accessor, so it is read by reflection
		// before destroy.
		looperField.setAccessible(true);
		Looper looper = (Looper) looperField.get(service.get());
		service.destroy();
		assertTrue(Wait.until(() -> !looper.getThread().isAlive()));
	}

	@Test
	public void connectedClientStartsFusedUpdatesForARegisteredUser() throws Exception {
		startRegistered();
		// Play services are missing here, so the client the app would build is a mock
		GoogleApiClient client = mock(GoogleApiClient.class);
		when(client.isConnected()).thenReturn(true);
		when(client.getLooper()).thenReturn(Looper.getMainLooper());
		// The mock replaces the private locationClient, so onConnected works on it. verify checks
		// that execute was called exactly once.
		Field field = TracbApplication.class.getDeclaredField("locationClient");
		field.setAccessible(true);
		field.set(app, client);
		app.onConnected(null);

		verify(client).execute(any());
	}

	@Test
	public void locationManagerFixIsTakenOnlyWhenNewer() throws Exception {
		// The fix with time 4000 is older than the stored 5000 and is dropped, while 6000 is newer
		// and replaces it.
		app.onLocationChanged(fix(-26.1, 20, 5000));
		app.onLocationChanged(fix(-33.9, 20, 4000));
		assertEquals(-26.1, stored().getDouble("latitude"), 1e-9);

		app.onLocationChanged(fix(-29.8, 20, 6000));
		assertEquals(-29.8, stored().getDouble("latitude"), 1e-9);
	}

	@Test
	public void alarmUploadsLastKnownLocation() throws Exception {
		// An unknown cell: its look-up stores nothing
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(1, 2);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
		startRegistered();
		// Stores a fix first so the alarm has something to upload.
		app.handleNewLocation(fix(-26.1, 20, System.currentTimeMillis()));
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Firing the alarm runs OnAlarmReceiver, which checks location health and then uploads the
		// last known location.
		shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());

		assertTrue(Wait.until(() -> app.getPreferences().contains("last.upload.time")));
		JSONObject received = server.locations.get(0);
		assertEquals(-26.1, received.getDouble("latitude"), 1e-9);
		// The upload carries the number as it was registered, not formatted.
		assertEquals("0825551234", received.getString("msisdn"));
	}

	@Test
	public void pingUploadsLastKnownLocation() throws Exception {
		app.handleNewLocation(fix(-26.1, 20, 5000));
		app.sendBroadcast(new Intent("com.obvedor.mobile.tracb.android.PingRequestReceived"));

		assertTrue(Wait.until(() -> !server.locations.isEmpty()));
		// The uploaded body must equal the stored JSON field for field.
		assertEquals(stored().toString(), server.locations.get(0).toString());
	}

	@Test
	public void givenFixIsUploadedAndStoredFixReadBack() throws Exception {
		app.uploadLocation(fix(-33.9, 20, 7000), LocationSource.CLientNetwork.ordinal());
		assertTrue(Wait.until(() -> !server.locations.isEmpty()));
		assertEquals(-33.9, server.locations.get(0).getDouble("latitude"), 1e-9);
		assertEquals(LocationSource.CLientNetwork.ordinal(), server.locations.get(0).getInt("fixType"));
		// uploadLocation sends the given fix without storing it as the last known location.
		assertFalse(app.getPreferences().contains("lastKnownLocation"));

		app.handleNewLocation(fix(-26.1, 20, 5000));
		// getLastLocation rebuilds the fix from the stored JSON, so each field round-trips.
		LocationFix last = app.getLastLocation();
		assertEquals(-26.1, last.getPoint().getLatitude(), 1e-9);
		assertEquals(28.0473, last.getPoint().getLongitude(), 1e-9);
		assertEquals(3.5f, last.getSpeed(), 0);
		assertEquals(20, last.getAccuracy(), 0);
		assertEquals(5000, last.getTime());
	}

	@Test
	public void healthCheckStoresFakeFixWhenBothProvidersAreOff() throws Exception {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// With both providers off, the health check stores a placeholder fix; the test expects
		// exactly latitude -90, longitude -359 and accuracy "9999.0".
		app.checkLocationHealth();

		assertEquals(-90, stored().getDouble("latitude"), 0);
		assertEquals(-359, stored().getDouble("longitude"), 0);
		assertEquals("9999.0", stored().getString("accuracy"));
	}

	@Test
	public void fixesOver60MetresAreTypedNetwork() throws Exception {
		// The boundary is strictly above 60 m: 60 stays ClientGps and 61 becomes CLientNetwork. A
		// fix with no accuracy counts as ClientGps.
		app.handleNewLocation(fix(-26.1, 60, 5000));
		assertEquals(LocationSource.ClientGps.ordinal(), stored().getInt("fixType"));
		app.handleNewLocation(fix(-26.1, 61, 5000));
		assertEquals(LocationSource.CLientNetwork.ordinal(), stored().getInt("fixType"));
		Location noAccuracy = fix(-26.1, 0, 5000);
		noAccuracy.removeAccuracy();
		app.handleNewLocation(noAccuracy);
		assertEquals(LocationSource.ClientGps.ordinal(), stored().getInt("fixType"));
	}

	@Test
	public void fixesOver800MetresCountUpAndBetterOnesDown() throws Exception {
		Field count = TracbApplication.class.getDeclaredField("lowAccuracyCount");
		count.setAccessible(true);
		// Six fixes at 801 m raise the count to 6, one at 800 m lowers it to 5, and a fix without
		// accuracy leaves it at 5.
		for (int i = 0; i < 6; i++) {
			app.updateLastKnownLocation(fix(-26.1, 801, 5000), 2);
		}
		assertEquals(6, count.getInt(app));
		app.updateLastKnownLocation(fix(-26.1, 800, 5000), 2);
		assertEquals(5, count.getInt(app));
		Location noAccuracy = fix(-26.1, 0, 5000);
		noAccuracy.removeAccuracy();
		app.updateLastKnownLocation(noAccuracy, 2);
		assertEquals(5, count.getInt(app));
	}

	@Test
	public void registrationHoldsForThisVersionAndARealNumber() {
		assertFalse(app.isUserRegistered());
		app.registerUser("0825551234", "");
		assertTrue(app.isUserRegistered());

		// Writing appVersion 0 ends the registration, so it holds only for the stored version. The
		// numbers "0" and "" do not count as registered.
		app.getPreferences().edit().putInt("appVersion", 0).commit();
		assertFalse(app.isUserRegistered());

		app.registerUser("0", "");
		assertFalse(app.isUserRegistered());
		app.registerUser("", "");
		assertFalse(app.isUserRegistered());
	}
}

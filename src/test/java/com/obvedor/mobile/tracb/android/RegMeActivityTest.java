/*
 * Drives RegMeActivity through its register button against a ReplacementServer. It checks what the
 * server recorded, what the app stored and what the screen shows. Each test gets a newly
 * configured server and the same shadow device id, and tearDown stops the server. submit builds a
 * fully set-up activity, fills in both fields and clicks, then returns at once, so tests that
 * expect a server answer wait for it.
 */
package com.obvedor.mobile.tracb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.obvedor.mobile.tracb.android.support.PreferenceStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.ReplacementServer;
import testing.Wait;

@RunWith(RobolectricTestRunner.class)
public class RegMeActivityTest {
	private ReplacementServer server;
	private TracbApplication app;

	@Before
	public void setUp() throws Exception {
		app = (TracbApplication) RuntimeEnvironment.getApplication();
		server = new ReplacementServer();
		server.configure(app);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("356938035643809");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static RegMeActivity submit(String msisdn, String email) {
		RegMeActivity activity = Robolectric.buildActivity(RegMeActivity.class).setup().get();
		activity.msisdnField.setText(msisdn);
		activity.emailField.setText(email);
		activity.findViewById(R.id.register_button).performClick();
		return activity;
	}

	@Test
	public void registersWithTheServerAndClosesTheScreen() throws Exception {
		RegMeActivity activity = submit("082 555 1234", "user@mail.example");

		// The expected msisdn matches InputValidator.formatMsisdn with country code 27: the digits
		// 0825551234 lose their leading 0, giving 27825551234. The app keeps the number exactly as
		// typed.
		assertTrue(Wait.until(activity::isFinishing));
		JSONObject registration = server.registrations.values().iterator().next();
		assertEquals("27825551234", registration.getString("msisdn"));
		assertEquals("user@mail.example", registration.getString("emailAddress"));
		assertEquals("356938035643809", registration.getString("deviceId"));
		assertEquals(1, PreferenceStore.getUserId(app));
		assertEquals("082 555 1234", app.getMsisdn());
		assertTrue(app.isUserRegistered());
	}

	@Test
	public void registeringAgainWhileTrackingClosesTheScreen() throws Exception {
		// Registering and rerunning onCreate first makes the app start as it would for a user who
		// is already registered and tracking.
		app.registerUser("0825551234", "");
		app.onCreate();
		RegMeActivity activity = submit("0027 72 000 1111", "bob@example.org");

		assertTrue(Wait.until(activity::isFinishing));
		// The stored number is the form text with its spaces and 00 prefix intact, not the
		// formatted digits.
		assertEquals("0027 72 000 1111", app.getMsisdn());
	}

	@Test
	public void emptyNumberShowsAnErrorAndSendsNothing() throws Exception {
		RegMeActivity activity = submit("", "user@mail.example");

		// attemptRegister returns before it creates a RegisterTask, so registerTask stays null and
		// the server sees nothing.
		assertEquals(activity.getString(R.string.error_field_required), activity.msisdnField.getError().toString());
		assertNull(activity.registerTask);
		assertTrue(server.registrations.isEmpty());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void refusedRegistrationShowsItsCodeOnTheForm() throws Exception {
		// "no digits" passes the emptiness check, so the request is sent; the test expects the
		// server to refuse it with 400, which handleResult puts on the number field.
		RegMeActivity activity = submit("no digits", "user@mail.example");

		assertTrue(Wait.until(() -> activity.msisdnField.getError() != null));
		assertEquals(activity.getString(R.string.error_register_failed, 400), activity.msisdnField.getError().toString());
		assertFalse(app.isUserRegistered());
		assertFalse(activity.isFinishing());
	}
}

package com.obvedor.mobile.tracb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obvedor.mobile.tracb.android.support.PreferenceStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class RegMeActivityTest {
	private ReplacementServer server;
	private TracbApplication app;

	@Before
	public void setUp() throws Exception {
		app = (TracbApplication) RuntimeEnvironment.getApplication();
		server = new ReplacementServer();
		server.configure(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void registersWithTheServerAndClosesTheScreen() throws Exception {
		RegMeActivity activity = Robolectric.buildActivity(RegMeActivity.class).setup().get();
		activity.msisdnField.setText("082 555 1234");
		activity.emailField.setText("user@mail.example");
		activity.findViewById(R.id.register_button).performClick();

		for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Thread.sleep(10);
		}
		assertTrue(activity.isFinishing());
		JSONObject registration = server.registrations.values().iterator().next();
		assertEquals("27825551234", registration.getString("msisdn"));
		assertEquals("user@mail.example", registration.getString("emailAddress"));
		assertEquals(1, PreferenceStore.getUserId(app));
		assertEquals("082 555 1234", app.getMsisdn());
		assertTrue(app.isUserRegistered());
	}
}

/*
 * Tests three support helpers under Robolectric: an asynchronous HTTP task against a local
 * ReplacementServer, the counted wake lock, and MSISDN normalisation. The HTTP test collects
 * callback results in a list and polls it with Wait.until, which runs the main looper while the
 * request proceeds.
 */
package com.obvedor.mobile.tracb.android.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.PowerManager;

import com.obvedor.mobile.tracb.android.WakeLockService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import replacement.ReplacementServer;
import testing.Wait;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

	@Test
	public void httpRequestTaskReportsTextAndFailure() throws Exception {
		ReplacementServer server = new ReplacementServer();
		Context context = RuntimeEnvironment.getApplication();
		// A thread-safe list, because results arrive through the callback while Wait.until keeps
		// reading its size.
		List<OperationResult> results = new CopyOnWriteArrayList<OperationResult>();
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("latitude", "-26.2");
		try {
			new HttpRequestTask(results::add, context, server.baseUrl() + "geolytics?", params, 0, 0).execute();
			assertTrue(Wait.until(() -> results.size() == 1));
			assertTrue(results.get(0).getSuccess());
			assertTrue(((String) results.get(0).getValue()).contains("serverTime"));
			// ReplacementServer stores the URL-decoded query, so the test expects the single
			// parameter to have been appended after the "?".
			assertEquals("latitude=-26.2", server.geolyticsQueries.get(0));

			// No server context matches /missing, so the JDK HttpServer answers 404, and null
			// parameters are passed as well; the test expects a failed result with a null value.
			new HttpRequestTask(results::add, context, server.baseUrl() + "missing?", null, 0, 0).execute();
			assertTrue(Wait.until(() -> results.size() == 2));
			assertFalse(results.get(1).getSuccess());
			assertNull(results.get(1).getValue());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void wakeLockIsCountedAcrossAcquireAndRelease() {
		Context context = RuntimeEnvironment.getApplication();
		WakeLockService.acquireWakeLock(context);
		WakeLockService.acquireWakeLock(context);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		WakeLockService.releaseWakeLock(context);
		// After one of the two acquires is released the lock is still held; only the second
		// release frees it, so acquires and releases must pair up.
		assertTrue(lock.isHeld());
		WakeLockService.releaseWakeLock(context);
		assertFalse(lock.isHeld());
	}

	@Test
	public void localAndInternationalNumbersBecomeInternationalDigits() {
		// Each form gives the same digits: spaces are dropped and the local leading 0 becomes
		// "27"; a "+" or a "00" prefix is removed.
		assertEquals("27825551234", InputValidator.formatMsisdn("082 555 1234", "27"));
		assertEquals("27825551234", InputValidator.formatMsisdn("0825551234", "27"));
		assertEquals("27825551234", InputValidator.formatMsisdn("+27825551234", "27"));
		assertEquals("27825551234", InputValidator.formatMsisdn("0027825551234", "27"));
	}
}

/*
 * Base for intent services that keep the device awake through one process-wide partial wake lock,
 * created lazily from the first context passed in. The lock is reference counted, so each
 * acquireWakeLock needs a matching releaseWakeLock before the CPU may sleep.
 */
package com.obvedor.mobile.tracb.android;

import android.app.IntentService;
import android.content.Context;
import android.os.PowerManager;

/**
 * IntentService base holding a shared, reference-counted partial wake lock.
 */
public abstract class WakeLockService extends IntentService {
	
	private static PowerManager.WakeLock wakeLock = null;
	
	public static void acquireWakeLock(Context c) {
		getWakeLock(c).acquire();
	}
	
	public static void releaseWakeLock(Context c) {
		getWakeLock(c).release();
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one lock.
	 */
	private synchronized static PowerManager.WakeLock getWakeLock(Context c) {
		if (wakeLock == null) {
			// Our locker instance
			PowerManager mgr = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"com.example.mobile.wakelock.Static");
			wakeLock.setReferenceCounted(true);		
		}
		return wakeLock;
	}
	
	protected WakeLockService() {
		super(null);
	}
}

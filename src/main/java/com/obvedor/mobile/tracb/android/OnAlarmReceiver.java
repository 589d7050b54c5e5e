package com.obvedor.mobile.tracb.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the upload alarm set in scheduleUploads: each alarm checks the location health, then
 * uploads the last known location.
 */
public class OnAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		TracbApplication app = (TracbApplication) context.getApplicationContext();
		app.checkLocationHealth();
		app.uploadLastKnownLocation();
	}
}

package com.obvedor.mobile.tracb.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Registered in onCreate for "com.obvedor.mobile.tracb.android.PingRequestReceived": a ping
 * uploads the last known location.
 */
class PingRequestReceiver extends BroadcastReceiver {

	final TracbApplication application;

	PingRequestReceiver(TracbApplication application) {
		this.application = application;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("PingRequestReceiver", "Ping request received");
		application.uploadLastKnownLocation();
	}
}

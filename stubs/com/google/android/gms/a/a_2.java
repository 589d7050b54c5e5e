package com.google.android.gms.a;

import android.content.Context;

import java.io.IOException;

/**
 * STAND-IN for the push-token client, which no package serves. It hands out a token made from
 * the sender id and the app's package; it talks to no push service.
 */
public class a_2 {

	private final Context context;

	private a_2(Context context) {
		this.context = context;
	}

	public static a_2 a(Context context) {
		return new a_2(context);
	}

	/** The token for senderId; declared to throw IOException as the real client does. */
	public String a(String senderId) throws IOException {
		if (senderId == null || senderId.isEmpty()) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		return senderId + ":" + context.getPackageName();
	}
}

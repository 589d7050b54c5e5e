package za.co.obvedor.geolytic.util;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import za.co.obvedor.geolytic.tracking.GoogleLocationClient;

public class PlayServicesChecker {

    public static boolean isAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Connects the fused client when Play services are there and it is not connected yet, so
     * that a later session finds its last location.
     */
    public static void finish(Context context) {
        if (isAvailable(context)) {
            GoogleLocationClient client = GoogleLocationClient.getInstance(context);
            if (!client.isConnected()) {
                client.connect();
            }
        }
    }
}

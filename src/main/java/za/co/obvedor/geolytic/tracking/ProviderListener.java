/*
 * Shared listener that turns provider updates into LocationFix objects for the tracker's callback.
 */
package za.co.obvedor.geolytic.tracking;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import za.co.obvedor.geolytic.model.LocationFix;

class ProviderListener implements LocationListener {
    final LocationTracker tracker;

    ProviderListener(LocationTracker tracker) {
        this.tracker = tracker;
    }

    public void onLocationChanged(Location location) {
        LocationFix fix = new LocationFix(location);
        if (location != null) {
            LastLocationCache.getInstance().update(location);

            // The first fix cancels the pending timeout, so onTimeout fires only if no fix arrives
            // in time.
            if (tracker.handler != null && tracker.timeoutTask != null) tracker.handler.removeCallbacks(tracker.timeoutTask);

            // Each fix is tagged with the tracker's fixId so callers can tell sessions apart.
            if (tracker.callback != null) tracker.callback.onFix(fix, tracker.fixId);
        }
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (tracker.callback != null) {
            // Status codes are forwarded without the provider name.
            tracker.callback.onStatusChanged(status);
        }
    }
}

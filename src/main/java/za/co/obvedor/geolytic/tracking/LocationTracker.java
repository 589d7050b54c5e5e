/*
 * Drives Android's LocationManager for one tracking session identified by fixId. startWithTimeout
 * registers a shared ProviderListener on the GPS, passive and network providers and posts a
 * TimeoutTask; the listener forwards fixes to the callback and cancels the timeout, while the task
 * reports a timeout and stops updates. A non-null locationManager marks a running session, so
 * stopUpdates must run before a restart takes effect.
 */
package za.co.obvedor.geolytic.tracking;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;

import java.util.List;

public class LocationTracker {

    private Context context;
    private LocationManager locationManager = null;
    /**
     * Package-visible so the listener and timeout task can read it; cleared by clearCallback.
     */
    FixCallback callback;
    private int interval = 1000;
    Handler handler = null;
    int fixId = -11;
    Runnable timeoutTask = new TimeoutTask(this);
    private final LocationListener listener = new ProviderListener(this);

    public LocationTracker(Context context, FixCallback callback, int fixId) {
        this.context = context;
        this.callback = callback;
        this.fixId = fixId;
    }

    /***
     * starts location provider with timeout = 2 minutes
     */
    public void start() {
        startWithTimeout(120000);
    }

    /***
     * starts location provider with custom specified timeout
     * @param timeout timeout in milliseconds, none if not positive
     */
    public void startWithTimeout(int timeout) {
        // Calls while a session is running do nothing, including setting a new timeout.
        if (locationManager == null) {

            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Zero minimum time and distance request every update each provider produces.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, listener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);


            if (handler != null && timeoutTask != null) handler.removeCallbacks(timeoutTask);
            // The Handler binds to the calling thread's Looper, so the timeout runs on that
            // thread.
            if (handler == null) handler = new Handler();

            if (timeout > 0) handler.postDelayed(timeoutTask, timeout);

        }
    }

    public void clearCallback() {
        if (callback != null) {
            callback = null;
        }
    }

    /***
     * stops location updates.
     */
    public void stopUpdates() {
        if (handler != null && timeoutTask != null) handler.removeCallbacks(timeoutTask);
        if (listener != null && locationManager != null) {
            locationManager.removeUpdates(listener);
            // Clearing the manager lets startWithTimeout register again.
            locationManager = null;
        }
    }

    /***
     * get last known location.
     * @return {@link android.location.Location}
     */
    public Location getLastKnownLocation() {
        // A local manager: the field held marks the tracker as started.
        LocationManager locationManager = this.locationManager;
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        Location location = null;
        // Includes disabled providers; every non-null result updates the cache and the last one in
        // list order is returned, or null if none has a location.
        List<String> providers = locationManager.getProviders(false);
        for (int i = 0; i < providers.size(); i++) {
            Location myLocation = locationManager.getLastKnownLocation(providers.get(i));
            if (myLocation != null) {
                location = myLocation;
                LastLocationCache.getInstance().update(location);
            }
        }
        return location;
    }

    /***
     * stop location updates and clear callback.
     */
    public void stop() {
        stopUpdates();
        clearCallback();
    }
}

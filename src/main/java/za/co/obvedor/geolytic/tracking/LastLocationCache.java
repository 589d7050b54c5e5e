/*
 * Process-wide holder of the most recent Location seen by the tracking code, with its point and
 * provider extracted.
 */
package za.co.obvedor.geolytic.tracking;

import android.location.Location;

import za.co.obvedor.geolytic.model.GeoPoint;

public class LastLocationCache {
    private static LastLocationCache instance = null;
    private Location location = null;
    private GeoPoint point = null;
    private String provider = null;

    private LastLocationCache() {
    }

    public static LastLocationCache getInstance() {
        if (instance == null) {
            instance = new LastLocationCache();
        }
        return instance;
    }

    /**
     * The location must not be null, as it is dereferenced at once; each call replaces all three
     * fields.
     */
    public void update(Location location) {
        this.location = location;
        this.point = new GeoPoint(this.location.getLongitude(), this.location.getLatitude());
        this.provider = this.location.getProvider();
    }
}

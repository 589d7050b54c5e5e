package za.co.obvedor.geolytic;

import za.co.obvedor.geolytic.model.GeoPoint;

/**
 * The tracking session's state: whether it runs and its latest point. It outlives the service
 * instance, so a restarted service picks up the last point.
 */
public class TrackingSession {
    private GeoPoint lastFix = null;
    private boolean active = false;

    public GeoPoint getLastFix() {
        return lastFix;
    }

    public void setLastFix(GeoPoint lastFix) {
        this.lastFix = lastFix;
    }

    public boolean isActive() {
        return active;
    }

    void setActive(boolean active) {
        this.active = active;
    }
}

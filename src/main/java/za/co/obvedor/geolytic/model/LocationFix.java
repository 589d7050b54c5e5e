/*
 * Snapshot of one position reading, built either from explicit values or from an Android Location,
 * which also stamps the local receive time. toRecord flattens it into a pipe-separated line,
 * mixing the fix with SIM and device data from the TrackingService singleton and the passed
 * DeviceInfo. toString gives a readable form with speed in km/h.
 */
package za.co.obvedor.geolytic.model;

import android.location.Location;

import java.io.Serializable;

import za.co.obvedor.geolytic.TrackingService;
import za.co.obvedor.geolytic.util.GeoUtils;
import za.co.obvedor.geolytic.util.StringUtil;
import za.co.obvedor.geolytic.util.device.DeviceInfo;

public class LocationFix implements Serializable {
    private GeoPoint point;
    private double altitude;
    private float speed;
    private double accuracy;
    private float bearing;
    private String provider;
    /**
     * Fix time reported by the provider, distinct from timestamp.
     */
    private long time;
    /**
     * Wall-clock time the fix was received, set by the Location constructor; the first constructor
     * leaves it 0 until setTimestamp is called.
     */
    private long timestamp;

    public LocationFix(double longitude, double latitude, double altitude, float speed, String provider,
            double accuracy, float bearing, long time) {
        point = new GeoPoint(longitude, latitude);
        this.altitude = altitude;
        this.speed = speed;
        this.provider = provider;
        this.accuracy = accuracy;
        this.bearing = bearing;
        this.time = time;
    }

    public LocationFix(Location location) {
        point = new GeoPoint(location.getLongitude(), location.getLatitude());
        altitude = location.getAltitude();

        // Negative speed is clamped to zero, e.g. -1.5 becomes 0.0, so the km/h value never goes
        // negative.
        if (location.getSpeed() < 0) {
            speed = 0.0f;
        } else {
            speed = location.getSpeed();
        }

        provider = location.getProvider();
        accuracy = location.getAccuracy();

        bearing = location.getBearing();

        time = location.getTime();
        timestamp = System.currentTimeMillis();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String toRecord(DeviceInfo source, String operatorId, String status, boolean inMotion, boolean disableSimChange) {
        TrackingService service = TrackingService.getInstance();

        String simCountryISO = "null";

        // SIM country is only looked up when in motion; otherwise the field carries the literal
        // text null.
        if (inMotion) {
            simCountryISO = service.getSimCountryIso();
        }

        String simSerial = service.getSimSerial();

        // Field order matters to whoever parses the line: coordinates are rounded to six decimals
        // with latitude first, speed goes from metres per second to km/h (10 m/s gives 36.0), the
        // formatted receive timestamp fills both the eighth and tenth fields, the second-to-last
        // field is empty, and the last is t or f.
        return new StringBuffer().append(simCountryISO).append('|')
                .append(simSerial).append('|')
                .append(StringUtil.formatNumber(point.getLatitude(), 6)).append('|')
                .append(StringUtil.formatNumber(point.getLongitude(), 6)).append('|')
                .append(getAltitude()).append('|')
                .append(getBearing()).append('|')
                .append((getSpeed() * 3.6)).append('|')
                .append(GeoUtils.formatTime(getTimestamp())).append('|')
                .append(service.getTelephonyDeviceId()).append('|')
                .append(GeoUtils.formatTime(getTimestamp())).append('|')
                .append(source.getCarrierName()).append('|')
                .append(source.getMcc()).append('|')
                .append(source.getMnc()).append('|')
                .append(source.getTimezoneId()).append('|')
                .append(source.getNetworkType()).append('|')
                .append(operatorId).append('|')
                .append(getAccuracy()).append('|')
                .append(status).append('|')
                .append("").append('|')
                .append(disableSimChange ? "t" : "f").toString();

    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public float getBearing() {
        return bearing;
    }

    public long getTime() {
        return time;
    }

    public String toString() {
        return "XY: " + point.toString() +
                " | ACCURACY(m): " + accuracy +
                " | SPEED(km/h): " + (speed * 3.6) +
                " | BEARING: " + bearing +
                " | ALTITUDE: " + altitude +
                " | PROVIDER: " + provider;
    }
}

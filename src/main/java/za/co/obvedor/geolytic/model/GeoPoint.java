/*
 * Holds a longitude/latitude pair with no setters, so copy and clone both return a new point built
 * from the same two values.
 */
package za.co.obvedor.geolytic.model;

import java.io.Serializable;

public class GeoPoint implements Serializable {

    private double longitude;
    private double latitude;

    public GeoPoint() {
    }

    public GeoPoint(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public GeoPoint copy() {
        return new GeoPoint(longitude, latitude);
    }

    public Object clone() {
        return copy();
    }

    public String toString() {
        // Longitude comes first, e.g. longitude 10.5 and latitude -20.25 print as 10.5,-20.25.
        return longitude + "," + latitude;
    }

}

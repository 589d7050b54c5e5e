/*
 * Wraps a fused location client from Google Play services as a process-wide singleton. The
 * constructor builds a low-power request and an API client that reports back to this object;
 * connect starts the connection, and onConnected reads the last known location and then subscribes
 * this object for updates, which are only logged. getLastLocation returns whatever was read at
 * connection time, or null before that.
 */
package za.co.obvedor.geolytic.tracking;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import za.co.obvedor.geolytic.util.Logger;

public class GoogleLocationClient
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Created on the first getInstance call; the context passed then is the one kept.
     */
    private static GoogleLocationClient instance = null;
    private GoogleApiClient mApiClient;
    private LocationRequest request;
    private Location lastLocation = null;

    private GoogleLocationClient(Context context) {
        // If the Play services classes are absent or building fails, the error is printed or
        // logged and mApiClient stays null.
        try {

            //build request.
            createRequest();

            //build api client.
            mApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
        } catch (NoClassDefFoundError noClassDefFoundError) {
            noClassDefFoundError.printStackTrace();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public static GoogleLocationClient getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleLocationClient(context);
        }

        return instance;
    }

    /***
     * create location request.
     */
    private void createRequest() {
        request = LocationRequest.create();
        // Updates every 1000 ms, accepting them as often as every 100 ms, at low-power priority.
        request.setInterval(1000);
        request.setFastestInterval(100);
        request.setPriority(LocationRequest.PRIORITY_LOW_POWER);
    }

    public void connect() {
        mApiClient.connect();
    }

    @Override
    public void onConnectionSuspended(int code) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates are only logged; lastLocation is not refreshed here.
        Logger.debug(getClass().getSimpleName(), "Google Location Changed......" + location.toString());
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.debug(getClass().getSimpleName(), "Google onConnected :: Api Client Connected:   Connected..");
        Logger.debug(getClass().getSimpleName(), "Google onConnected :: Api Client Connected:   Connected.." + mApiClient.isConnected());
        // The assignment inside the log argument still runs when debug is off, because the
        // argument is evaluated before Logger checks the flag. Moving it under a condition would
        // leave lastLocation null.
        Logger.debug(getClass().getSimpleName(), "Google onConnected :: location :" + (lastLocation = LocationServices.FusedLocationApi.getLastLocation(mApiClient)));
        // Subscribes after the last location is read, passing this object as listener for the
        // request built in createRequest.
        LocationServices.FusedLocationApi.requestLocationUpdates(mApiClient, request, this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    public boolean isConnected() {
        return mApiClient.isConnected();
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}

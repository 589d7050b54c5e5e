package com.obvedor.mobile.tracb.android;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.LocationServices;

import java.util.Date;

/**
 * Target of gpsIntent, where fused updates arrive with the Location in the extras. Intents are
 * handled one at a time on a worker thread.
 */
public class UpdateService extends IntentService{
	
	

	public UpdateService() {
		super("PinMeAutoUpdateService");
	}
	
	@Override
	public synchronized void onCreate() {
		
		super.onCreate();
		Log.d("UpdateService", "onCreate for UpdateService");
	}
	
	@Override
	public void onDestroy(){
		Log.d("UpdateService", "Destroying Update Service.");
		super.onDestroy();
	}

	@Override
	protected synchronized void onHandleIntent(Intent intent) {
		
		try {
			
			Bundle b = intent.getExtras();
			Location loc = null;
			TracbApplication app = (TracbApplication) getApplication();
			
			// No location in the extras means a plain start from onCreate or registerUser, or another
			// fused update. The client's last location is then used, but only while the client is
			// connected.
			if(b!= null && b.containsKey("com.google.android.location.LOCATION")){
				loc = (Location) b.get("com.google.android.location.LOCATION");
				Log.d("UpdateService","Got a location: ("+
			loc.getLatitude()+", "+loc.getLongitude()+"), timestamped "+
						new Date(loc.getTime())+", accuracy="+loc.getAccuracy());
			}
			
			else if(app.getLocationClient() != null && app.getLocationClient().isConnected()){ // these surprises can be nasty 
				Log.d("UpdateService","Going with last known location");
				loc = LocationServices.FusedLocationApi.getLastLocation(app.getLocationClient());
			}
			
			if(loc != null){
				app.handleNewLocation(loc);
				Log.i(this.getClass().getSimpleName(),"GCMIntent Service location altitude : "+loc.getAltitude());
			}
			
		} catch (Exception e) {
			Log.e("UpdateService", "Failed to upload last known location",e);
		}
		
		
	}
	
	@Override
	public synchronized void onStart(Intent intent, int startId) {
		
		super.onStart(intent, startId);
		Log.d("UpdateService", "Update Service starting...");
	}

}

package com.obvedor.mobile.tracb.android;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obvedor.mobile.tracb.android.support.InputValidator;
import com.obvedor.mobile.tracb.android.support.PreferenceStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import za.co.obvedor.geolytic.model.LocationFix;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application-wide tracker. Fixes come from the fused provider (delivered to UpdateService through
 * gpsIntent), from the LocationManager providers (this listener) and from cell ID lookups. The
 * newest fix is stored as JSON in preferences and broadcast. Most methods assume onCreate has
 * already run.
 */
public class TracbApplication extends Application implements LocationListener,GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {
	
	
	//Location PendingIntent
	private PendingIntent gpsIntent;
	//Location Request
	private LocationRequest locationRequest;
	/**
	 * These are enum ordinals sent as fixType, so reordering LocationSource changes the uploaded
	 * values.
	 */
	static final private int gpsFixType = LocationSource.ClientGps.ordinal();
	static final private int networkFixType = LocationSource.CLientNetwork.ordinal();
	private GoogleApiClient locationClient;
	/**
	 * Net count of fixes worse than 800 m. It drives the switch between high and balanced priority
	 * in updateLastKnownLocation.
	 */
	private volatile int lowAccuracyCount = 0;
	
	private SharedPreferences prefs;
	private AlarmManager alarmManager;
	private CellIdLookupTask cellIdTask;
	private PendingIntent alarmIntent;
	
	/**
	 * Wall-clock ms set in onCreate. checkLocationHealth waits until the app has run twice the GPS
	 * interval past this before dropping to raw providers.
	 */
	private long startTime = 0;
	/**
	 * Counted down on every health check. The client is only restarted once this is zero or below,
	 * so setting it to 5 delays a restart by five checks.
	 */
	private int checkCounter = 0;
	
	
	
	/**
	 * Takes milliseconds: 75000 gives "75.0 seconds".
	 */
	private String formatSeconds(double millis){
		return millis/1000+" seconds";
	}
	
	/**
	 * Connects only when the client is neither connected nor connecting. connect() is
	 * asynchronous, so the client is not yet usable when this returns.
	 */
	private void connectLocationClient(GoogleApiClient locationClient)
	{
		if(locationClient == null)
		{
			Log.w("TracbApplication", "Received null LocationClient...wtf?");
		}
		
		else if( (!locationClient.isConnected() & !locationClient.isConnecting()))
		{
			Log.d("TracbApplication", "Connecting location client....");
			locationClient.connect();
		}
		
			
	}
	
	
	/**
	 * A null JSON is ignored, so the previously stored fix stays.
	 */
	private void saveLastKnownLocation(JSONObject location)
	{
		if(location!=null)
		{
			Log.d("TracbApplication","Saving last known location");
			SharedPreferences prefs = getPreferences();
			Editor ed = prefs.edit();
			ed.putString("lastKnownLocation", location.toString());
			ed.commit(); // synchronous

			Log.d("TracbApplication","Location updated");
		}
		
		
	}
	
	/**
	 * Updates are removed and re-requested with the same PendingIntent so the new priority takes
	 * effect. Does nothing while the client is missing or not connected.
	 */
	private void updateLocationPriority(int priority){
		if(locationClient != null && getLocationClient().isConnected()){
			LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, gpsIntent);
			locationRequest.setPriority(priority);
			LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, gpsIntent);
		}
	}
	
	private void postLocationJson(JSONObject location){
		LocationUploadTask t = new LocationUploadTask(this);
		t.execute(new JSONObject[]{location});
		
		
	}
	
	/**
	 * Returns null only for a null location. Accuracy and speed are written as strings;
	 * coordinates, timestamp and altitude are written as numbers. getLastLocation reads them back
	 * in that form, and radius is always "0".
	 */
	private JSONObject buildLocationJson(Location location, int source) throws JSONException{
		JSONObject ret;
		
		if(location == null)
		{
			Log.w("TracbApplication", "Received NULL Location");
			ret = null;
		}
		
		else
		{
			ret = new JSONObject();
			ret.put("radius", "0");
			ret.put("latitude", location.getLatitude());
			ret.put("longitude", location.getLongitude());
			
			if(location.hasAccuracy())
				ret.put("accuracy", Float.valueOf(location.getAccuracy()).toString());
			
			// Wall-clock ms of the fix. onLocationChanged and checkLocationHealth compare against
			// this stored value.
			ret.put("fixTimestamp", location.getTime());
			ret.put("deviceId", getTelephonyDeviceId());
			
			if(location.hasSpeed())
				ret.put("speed", location.getSpeed()+"");
			
			ret.put("msisdn", getMsisdn());
			ret.put("fixType",source);
			ret.put("platform","android");
			
			if(location.hasAltitude())
			{
				Log.i(getClass().getSimpleName(),"Location Has Altitude ... :: "+location.getAltitude());
				ret.put("altitude", location.getAltitude());
			}
			else
			{
				Log.i(getClass().getSimpleName(),"Location Has No Altitude ... :: "+location.getAltitude());
			}
			
		}

		return ret;
	}
	
	
	/**
	 * Built once, starting at high accuracy. Later calls return the same request, whose priority
	 * updateLocationPriority changes in place.
	 */
	private LocationRequest createLocationRequest(){
		if(locationRequest == null){
			locationRequest = LocationRequest.create();
			locationRequest.setInterval(PreferenceStore.getGpsUpdateInterval(getApplicationContext()));
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationRequest.setFastestInterval(this.getFastestInterval());
		}
		return locationRequest;
	}
	
	/**
	 * Never returns null. A missing or unparsable value, or one of two characters or fewer, gives
	 * an empty object. Callers reading fixTimestamp then get 0 and treat the fix as very old.
	 */
	private JSONObject loadLastKnownLocation(){
		
		SharedPreferences prefs = getPreferences();

		String locJsonData = prefs.getString("lastKnownLocation", "");

		JSONObject loc = new JSONObject();

		try{

			if(locJsonData != null && locJsonData.trim().length() > 2)
				loc = new JSONObject(locJsonData);
			else
				Log.w("TracbApplication","Empty json loaded from prefs ("+locJsonData.trim()+"), returning empty json object");
		}
		catch(Exception e){
			Log.e("TracbApplication", "Invalid JSON loaded from prefs",e);
		}

		return loc;

	}
	
	
	
	
	// --- LOCATION CLIENT HANDLING --- //
	
	private synchronized void restartLocationClient(){
		
		// Every restart also starts a fresh cell ID lookup. If the old client is still connecting
		// after being stopped, it is kept and no new one is built. An exception while stopping is
		// logged and the client is dropped anyway.
		new CellIdLookupTask(this).execute(new Void []{});
		
		if(getLocationClient()!=null){ // we already have a location client running - so we need to disconnect
			
			try {
				stopLocationClient();
				
				if(getLocationClient().isConnecting()){
					
					Log.w("TracbApplication", "Hrm, location client is apparently still connecting - not sure what to do in this case?");
					return;
				}
				
			} catch (Exception e) {
				Log.e("TracbApplication", "Removing location update intent raised a shit storm.Which we are ignoring. So now stack trace. I keed, here you go:", e);
			}
			
			locationClient = null;
			Log.d("TracbApplication", "NULLed the current location client");
		}
		
		initLocationClient();
	}
	
	/**
	 * Only a connected client is torn down. A connecting one keeps its callbacks.
	 */
	private void stopLocationClient(){
		
		if(locationClient != null && getLocationClient().isConnected()){
			
			Log.d("TracbApplication", "Removing pending location intent");
			LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, gpsIntent);
			
			Log.d("TracbApplication", "Unregistering connection call backs");
			getLocationClient().unregisterConnectionCallbacks(this);
			
			Log.d("TracbApplication", "Unregistering connection failed call backs");
			getLocationClient().unregisterConnectionFailedListener(this);
			
			Log.d("TracbApplication", "Disconnecting location client");
			getLocationClient().disconnect();
		}
		
	}
	
	/**
	 * Stores the wall-clock time of the last upload, written synchronously.
	 */
	final synchronized void recordUploadTime(){
		SharedPreferences prefs = getPreferences();
		Editor ed= prefs.edit();
		ed.putLong("last.upload.time", System.currentTimeMillis());
		ed.commit();
	}
	
	
	/**
	 * Return interval in milliseconds between fastest checks. Defaults to 60seconds.
	 */
	private long getFastestInterval(){
		SharedPreferences prefs = getPreferences();
		return prefs.getLong("gps.fastest.interval", 60000);
	}
	
	
	/** Initializes the location client thing. Just in case it is currently null. */
	private void initLocationClient(){
		
		// A client is built only when none exists and Play services reports SUCCESS, with
		// callbacks going to this object. Otherwise locationClient stays null and
		// connectLocationClient only logs.
		try {
			int code;
			
			if(locationClient == null)
			{
			
				Log.d("TracbApplication", "Initializing location client...");
				
				code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
				
				if(code == ConnectionResult.SUCCESS)
				{
					locationClient = new GoogleApiClient.Builder(getApplicationContext())
							.addApi(LocationServices.API)
							.addConnectionCallbacks(this)
							.addOnConnectionFailedListener(this)
				            .build();
					
				}
				
				else
				{
					if (GooglePlayServicesUtil.isUserRecoverableError(code)) {
						Log.w("TracbApplication", "Seems error code '"+code+"' is user recoverable, but we can't figure how to get the fucken dialog. ffs.");
					}
					Log.e("TracbApplication", "Apparently google play services are not available?");
				}
			}
			
			connectLocationClient(locationClient);
			
		}
		
		catch (Exception e) {
			Log.e("TracbApplication", "Intent Service init failed",e);
		}
		
	}
	
	/** Gets a fake location fix if both the gps and the network location providers are turned off. */
	private Location getFallbackLocation(){
		
		// Returns null unless both providers report disabled. If the LocationManager lookup fails,
		// both checks throw and stay false, so the fake fix is returned.
		Location ret = null;
		LocationManager locationManager = null;
		boolean gps_enabled = false;
		boolean network_enabled = false;
		
		// --- LOAD LOCATION MANAGER --- //
		try {
			locationManager = (LocationManager) getApplicationContext()
					.getSystemService(LOCATION_SERVICE); 
			
		} catch (Exception e) {
			Log.w("TracbApplication", "Problem while loading location manager",e);
		}
		
		// --- FIND IF GPS PROVIDER IS ENABLED --- //
		
		try{
			gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		
		catch(Exception e){
			Log.w("TracbApplication", "Problem while checking if gps provider is enabled",e);
		}
		
		
		// --- FIND IF NETWORK PROVIDER IS ENABLED --- //
		
		try{
			network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		
		catch(Exception e){
			Log.w("TracbApplication", "Problem while checking if network provider is enabled",e);
		}
		
		
		// --- OK, WHAT NOW? --- //
		
		if(!network_enabled && ! gps_enabled){
			Log.d("TracbApplication", "Gotcha ye bastard! Bloody location services seem to be very solidly turned off sir!"); 
			// bunch of dummy locations
			ret = new Location("fake");
			ret.setAccuracy(9999);
			ret.setLatitude(-90);
			ret.setLongitude(-359);
			ret.setAltitude(0);
			ret.setBearing(0);
			ret.setSpeed(0);
			ret.setTime(System.currentTimeMillis());
		}
		
		return ret;
	}
	
	
	/**
	 * Both providers report to onLocationChanged at the GPS update interval with no minimum
	 * distance. stopProviderUpdates removes both at once.
	 */
	private void startProviderUpdates(){
		
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, PreferenceStore.getGpsUpdateInterval(getApplicationContext()), 0, this); 
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, PreferenceStore.getGpsUpdateInterval(getApplicationContext()), 0, this); 
	}
	
	private void stopProviderUpdates(){
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(this);
	}
	
	/** Start all the tracking stuff */
	public void startTracking(){
		
		// Nothing starts until a user is registered for the current app version.
		// requestLocationUpdates relies on gpsIntent and locationRequest set up in onCreate.
		if(this.isUserRegistered()){
			this.scheduleUploads();
			this.startProviderUpdates();
			
			// --- START CELLID LOOKUPS --- //
			if(cellIdTask == null || cellIdTask.getStatus() != AsyncTask.Status.PENDING)
				cellIdTask = new CellIdLookupTask(this);
			
			cellIdTask.execute(new Void[]{});
			
			// --- REQUEST LOCATION UPDATES --- //
			
			this.requestLocationUpdates();
		}
		
		
	}
	

	@Override
	public void onConnectionSuspended(int status) {
		
	}
	
	/**
	 * fix must not be null. Fixes less accurate than 60 m are typed as network; the rest are typed
	 * as GPS, including a fix without accuracy, which reports 0. The fix is uploaded directly
	 * without being stored.
	 */
	protected void processLocation(Location fix){
		int fixType = 0;
		
		if(fix.getAccuracy() > 60)
			fixType = networkFixType;
		else
			fixType = gpsFixType;
		
		uploadLocation(fix,fixType);	
	}
	
	/**
	 * Uploads without touching the stored last known location.
	 */
	public void uploadLocation(Location fix,int source){
		
		// --- VALIDATE INPUT --- //
		
		if(fix == null)
			Log.w("TracbApplication","NULL location received...what do you take me for? A fool? Come at me son, we will RUMBLE");
		
		else{
			try {
				JSONObject location = buildLocationJson(fix,source);
				
				postLocationJson(location);
			} catch (Exception e) {
				Log.e("TracbApplication", "Failed to upload location",e);
			}	
		}	
	}


	@Override
	public synchronized void onConnected(Bundle hints) {

		Log.d("TracbApplication", "Location services thing is apparently connected now, requestion updates...");
		if(this.isUserRegistered())
			this.requestLocationUpdates();
	}


	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.w("TracbApplication", "Connecting to LocationClient thing failed. Error code: "+result.getErrorCode());
	}
	
	/**
	 * Stores the app version with the number, so isUserRegistered stays true until the app is
	 * updated. UpdateService is then started with no extras, which makes it use the client's last
	 * location.
	 */
	public void registerUser(String msisdn, String token){
		
		SharedPreferences prefs = getPreferences();
		Editor ed= prefs.edit();
		ed.putInt("appVersion", InputValidator.getAppVersion(getApplicationContext()));
		ed.putString("current.user.msisdn", msisdn);
		ed.putString("pushToken", token);
		ed.commit();
		
		try {
			startService(new Intent(this, UpdateService.class));
			
		} catch (Exception e) {
			Log.e("TracbApplication", "Failed to start update service",e);
			
		}
		
		
		
	}
	
	/** Not getDeviceId: Context has that name for its virtual device id. */
	public String getTelephonyDeviceId() {
	    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    return telephonyManager.getDeviceId();
	 } 
	
	
	/**
	 * Uses the same 60 m typing as processLocation, but stores and broadcasts instead of
	 * uploading.
	 */
	public void handleNewLocation(Location location){	
		
		// --- VALIDATE INPUT --- //
		
		if(location == null){
			return;
		}
		
		int fixType;
		
		if(location.getAccuracy() > 60){
			fixType = networkFixType;
		}
		
		else
			fixType = gpsFixType;
		
		updateLastKnownLocation(location,fixType);
		
	}
	
	/**
	 * Synchronized because callers include UpdateService's worker thread, the main thread (cell ID
	 * results) and the health check.
	 */
	public synchronized void updateLastKnownLocation(Location location,int fixType){
		
		// --- VALIDATE INPUT --- //
		
		if(location == null){
			Log.d("TracbApplication", "NULL location, skipping");
			return;
		}
		
		try {
			
			// check data quality of incoming location
			
			if(location.hasAccuracy()){
				// A fix worse than 800 m counts up and a better one counts down a step. So six net
				// bad fixes are needed before priority goes high.
				if(location.getAccuracy() > 800){ // bad bad bad
					lowAccuracyCount++;
				}
				else if(lowAccuracyCount > 0){ // this one looks OK - we reduce bad counter
					lowAccuracyCount--;
				}
				
				else{
					lowAccuracyCount = 0;
				}
				
				Log.d("TracbApplication", "Low accuracy counter now "+lowAccuracyCount);
			}
			
			JSONObject locationJson = buildLocationJson(location, fixType);
			
			saveLastKnownLocation(locationJson);
			
			// Delivered only to this package. It carries the JSON plus the raw Location under the
			// fused provider's location key.
			Intent intent = new Intent("com.obvedor.mobile.tracb.android.PinMeLocationUpdated");
			intent.setPackage(getPackageName());
			intent.putExtra("newLocation", locationJson.toString());
			intent.putExtra("com.google.android.location.LOCATION", location);
			sendBroadcast(intent);
			
		} catch (Exception e) {
			Log.e("TracbApplication", "Failed to update last known location",e);
		}
		
		// --- ADJUST UPDATE INTERVALS BASED ON DATA QUALITY --- //
		
		if(lowAccuracyCount > 5 && locationRequest.getPriority() != LocationRequest.PRIORITY_HIGH_ACCURACY){ // we have looked bad a few times - try and goose things
			
			// Runs even when building or saving the JSON above failed.
			Log.d("TracbApplication", "Kicking location into HIGH accuracy");
			updateLocationPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		}
		
		else if(lowAccuracyCount <=0 && locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY){
			// Goes back to balanced once the bad-fix counter is down to zero.
			Log.d("TracbApplication", "Kicking location into BALANCED accuracy");
			updateLocationPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		}
		
		
		
		
	}
	
	/**
	 * False when the stored app version differs from the current one; a fresh install reads
	 * Integer.MIN_VALUE. Also false when the number is missing, empty or the default "0".
	 */
	public boolean isUserRegistered(){
		boolean ret;
		String msisdn = getMsisdn();
		
		// --- CHECK IF MSISDN WAS SAVED AGAINST SAME APP VERSION --- //
		
		int currentAppVersion = InputValidator.getAppVersion(getApplicationContext());
		int storedAppVersion = getPreferences().getInt("appVersion", Integer.MIN_VALUE);
		
		if(currentAppVersion != storedAppVersion)
		{
			Log.i("TracbApplication","App version changed.");
			ret = false;
		}
		
		// --- CHECK IF WE HAVE A MSISDN --- //
		else if(msisdn == null || msisdn.length() <= 0 || msisdn.equalsIgnoreCase("0"))
		{
			ret = false;
		}
		else{
			ret = true;
		}
		
		
		// --- SHOW IT TO PEPS --- //
		
		return ret;
	}
	
	
	public SharedPreferences getPreferences(){
		if(prefs==null){
			// The file name comes from the class's simple name, matching onCreate. Renaming the
			// class would point at a new, empty file.
			prefs = this.getSharedPreferences(getClass().getSimpleName()+".prefs", Context.MODE_PRIVATE);
		}
		return prefs;
	}
	
	public String getMsisdn(){
		SharedPreferences prefs = getPreferences();
		String ret = prefs.getString("current.user.msisdn", "0");
		return ret;
	}
	
	public LocationFix getLastLocation(){
		JSONObject fix = loadLastKnownLocation();
		// An empty store gives 0 for coordinates, altitude, speed and time, and NaN for accuracy.
		// Speed is parsed from the string written by buildLocationJson.
		LocationFix ret = new LocationFix(fix.optDouble("longitude",0),fix.optDouble("latitude",0),
				fix.optDouble("altitude",0),Float.parseFloat(fix.optString("speed", "0")),"",fix.optDouble("accuracy"),0, fix.optLong("fixTimestamp", 0));
		ret.setTimestamp(fix.optLong("fixTimestamp", 0));
		
		return ret;
	}
	
	/** In milliseconds */
	protected long getAllowedTimeDiff(){
		SharedPreferences prefs = getPreferences();
		// Default 300000 ms. checkLocationHealth uses a quarter of it (75 s) and three quarters
		// (225 s).
		return prefs.getLong("allowed.location.time.diff", 5*60*1000);
	}
	
	
	
	// --- PERIODIC UPLOADS --- //
	
	public void initAlarm(){
		alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, OnAlarmReceiver.class);
		// Uses the same component and request code 0 as scheduleUploads, so both refer to one
		// PendingIntent.
		alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
	}
	
	public void scheduleUploads(){
		
		if(alarmManager == null)
			alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		
		if(alarmIntent == null){
			Intent intent = new Intent(this, OnAlarmReceiver.class);
			alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		}
		
		// The first alarm fires 60 s from now on the elapsed-realtime clock, waking the device,
		// then repeats at the location update interval. Calling again replaces the alarm for this
		// PendingIntent.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() +
		        60*1000,PreferenceStore.getLocationUpdateInterval(getApplicationContext()), alarmIntent);
		
		Log.e(getClass().getSimpleName(),"TracB Upload Interval :: "+PreferenceStore.getLocationUpdateInterval(getApplicationContext()));
		
	}
	
	public void uploadLastKnownLocation(){
		JSONObject loc = this.loadLastKnownLocation();
		// Posts even when nothing is stored, because loadLastKnownLocation then returns an empty
		// object.
		postLocationJson(loc);
	}
	
	public void requestLocationUpdates(){
		try {
			LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, gpsIntent);
			Log.d("TracbApplication", "Location updates requested. It is now in the hands of Googlor.");
		} catch (Exception e) {
			Log.e("TracbApplication", "Failed to start location listener",e);
		}
	}
	
	
	
	
	// --- PLAY SERVICE RIDONC STUFF --- //
	
	public synchronized GoogleApiClient getLocationClient(){
		return this.locationClient;
	}
	
	public synchronized void checkLocationHealth(){ 
		
		// Each call counts down, injects the fake fix when both providers are off, then does one
		// of two things. A dead or missing client is restarted once the counter allows; otherwise
		// the age of the stored fix is checked.
		this.checkCounter--;
		// Lets use this fallback thingy anyway
		
		Location fallback = this.getFallbackLocation();
		
		if(fallback != null)
			this.handleNewLocation(fallback);

		
		// --- LETS CHECK IF ITS STILL ALIVE --- // 
		
		if((locationClient != null && (!this.getLocationClient().isConnected() && !this.getLocationClient().isConnecting())))
		{
			// dude - this is not good - no connection and no communication is solid... so lets restart the location client stuff here...

			if(this.checkCounter <= 0)
			{
				// we only come here if out checkCounter is smaller than one
				// so first - stop any provider updates
				
				Log.w(this.getClass().getSimpleName(),"DUDE - we are NOT connected to location API, and we don't seem to BUSY connecting - so we are now going to try and re-setart the whole mess");
				this.stopProviderUpdates();
				this.restartLocationClient();
				
			}
		}
		
		else if(locationClient == null && this.checkCounter <= 0){
				
			Log.i(this.getClass().getSimpleName(),"Location Client is currently null, and play service time out has reached zero, so we are killing the low level listeners and re-trying the play service stuff");
			this.stopProviderUpdates();
			this.restartLocationClient();
			
		}
		else{
			
			// lets check when we got out latest location fix
			
			long lastFixTime = loadLastKnownLocation().optLong("fixTimestamp", 0);
			long fixAge = System.currentTimeMillis() - lastFixTime;
			
			Log.d("TracbApplication","Last known location's age is "+formatSeconds(fixAge));
			
			// With the default limit this triggers after 75 s without a fix, and only while not
			// already balanced. The counter reset keeps the next good fix from switching straight
			// back to high.
			if(fixAge > getAllowedTimeDiff()/4.0 && locationRequest.getPriority() != LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY){
				
				Log.d("TracbApplication","Last known location timestamp to old,  so we are trying to fall back to network location");
				lowAccuracyCount = 0;
				this.updateLocationPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
				
				Location loc;
				
				loc = LocationServices.FusedLocationApi.getLastLocation(locationClient);
				
				if(loc != null){
					this.handleNewLocation(loc);
				}
				
				
				
			}
			
			// Re-read because handleNewLocation above may have stored a newer fix.
			lastFixTime = loadLastKnownLocation().optLong("fixTimestamp", 0);
			
			// and lets handle the super old locations right here right now
			
			if(((System.currentTimeMillis() - lastFixTime) > (getAllowedTimeDiff()*0.75)) && (System.currentTimeMillis() - startTime) > (PreferenceStore.getGpsUpdateInterval(getApplicationContext())*2)){
				// With the default limit this means a fix older than 225 s and a run time beyond
				// twice the GPS interval. It falls back to raw providers and sets checkCounter to
				// 5, so the fused client is restarted only after five more checks.
				Log.w("TracbApplication","OK - last known location's age is more than "+formatSeconds(getAllowedTimeDiff()*0.75)+", AND the app has been running for more than "+(PreferenceStore.getGpsUpdateInterval(getApplicationContext())*2)+"millis, so we will go lowlevel now, for 20 ticks.");
				this.checkCounter = 5;
				this.stopLocationClient();
				getLocationClient().disconnect(); 
				this.startProviderUpdates(); // ping on  low 
				
			}
			
			else{
				Log.d("TracbApplication", "GPS System Check done - we SEEM to be ok...");
			}
			
		}
			
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("TracbApplication","in onCreate");
		startTime = System.currentTimeMillis();
		prefs = this.getSharedPreferences(this.getClass().getSimpleName()+".prefs", Context.MODE_PRIVATE);
		this.startService(new Intent(this,UpdateService.class));
		Intent intent = new Intent(this,UpdateService.class);
		// gpsIntent and locationRequest must exist before startTracking, which requests fused
		// updates with them. FLAG_CANCEL_CURRENT cancels any matching PendingIntent first.
		gpsIntent = PendingIntent.getService(getApplicationContext(),0,intent, PendingIntent.FLAG_CANCEL_CURRENT);
		this.initAlarm();
		locationRequest = this.createLocationRequest();
		initLocationClient();
		cellIdTask = new CellIdLookupTask(this);
		this.startTracking();
		PingRequestReceiver pingRequestReceiver = new PingRequestReceiver(this);
		this.registerReceiver(pingRequestReceiver, new IntentFilter("com.obvedor.mobile.tracb.android.PingRequestReceived"));
		
	}

	@Override
	public void onLocationChanged(Location location) {
		
		
		Log.i(getClass().getSimpleName(),"GCMIntent Service location altitude from Location Manager : "+location.getAltitude()); 
		
		long lastFixTime = loadLastKnownLocation().optLong("fixTimestamp", 0);
		
		// Only fixes newer than the stored one are handled. With nothing stored, the stored time
		// is 0 and any fix passes.
		if(location != null && location.getTime() > lastFixTime){
			Log.i(this.getClass().getSimpleName(),"Location updated with timestap '"+new Date(location.getTime())+"', and accuracy "+location.getAccuracy());
			this.handleNewLocation(location);
		}
		
		else{
			Log.w(getClass().getSimpleName(), "Received location update is OLDER than the one we have dammit. Ignoring it.");
		}
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
		Log.w(getClass().getSimpleName(), "Provider disabled!!! - "+provider);
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.i(getClass().getSimpleName(), "Provider enabled!!! - "+provider);
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

		String statusStr = "???";
		
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			statusStr = "OUT_OF_SERVICE";
			break;

		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			statusStr = "TEMPORARILY_UNAVAILABLE";
			break;
		
		case LocationProvider.AVAILABLE:
			statusStr = "AVAILABLE";
			break;
		}
		
		Log.i(getClass().getSimpleName(), "Provider status channged to '"+statusStr+"'!!! - "+provider);
	}
	

}

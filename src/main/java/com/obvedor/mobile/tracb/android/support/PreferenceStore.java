package com.obvedor.mobile.tracb.android.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

/**
 * Access to the application's shared preferences.
 */
public class PreferenceStore {

	/** Tag Used Preference access for the application. **/
	static final String TAG = "PreferenceUtil";

	/**
	 * @param context the Application Contxt
	 * @param interval the value in seconds
	 */
	public static void setLocationUpdateInterval(Context context, int interval) {

		SharedPreferences prefs = getPreferences(context);
		Editor editor = prefs.edit();
		// Stored in milliseconds: 300 seconds becomes 300000, the same as the default below. Above
		// 2147483 seconds the int overflows.
		editor.putInt("LOCATION_DATA_UPDATE_INTERVAL", interval * 1000);
		editor.commit();
	}
	
	/**
	 * @return the interval in milliseconds
	 */
	public static int getLocationUpdateInterval(final Context context) {

		SharedPreferences prefs = getPreferences(context);
		int localDataUpdateInterval = prefs.getInt("LOCATION_DATA_UPDATE_INTERVAL",300000);

		return localDataUpdateInterval;
	}

	public static long getGpsUpdateInterval(Context context) {

		SharedPreferences prefs = getPreferences(context);
		// Read with getInt, so a value stored under this key as another type throws
		// ClassCastException.
		long gpsUpdateInterval = prefs.getInt("KEY_GPS_UPDATE_INTERVAL",120000);
		return gpsUpdateInterval;
	}

	public static String getGeolyticsServerUrl(Context context) {

		SharedPreferences prefs = getPreferences(context);
		String savedValue = prefs.getString("GEOLYTICS_SERVER_URL", "");

		return savedValue;
	}

	public static void setUserId(Context context, int userId) {
		SharedPreferences prefs = getPreferences(context);
		Editor editor = prefs.edit();
		editor.putInt("UserID", userId);
		editor.commit();
	}

	public static int getUserId(Context context) {

		SharedPreferences prefs = getPreferences(context);
		// -999999 is returned when no user id has been saved.
		return prefs.getInt("UserID", -999999);
	}

	public static void setGeolyticsServerUrl(Context context, String url) {

		SharedPreferences prefs = getPreferences(context);
		Editor editor = prefs.edit();
		editor.putString("GEOLYTICS_SERVER_URL", url);
		editor.commit();
	}

	public static String getMobileMapServerUrl(Context context) {

		SharedPreferences prefs = getPreferences(context);
		// Callers append "CreateUser.ashx" directly, so a stored URL must end with a slash, as the
		// default does.
		String savedValue =	prefs.getString("MOBILE_MAP_SERVER_URL", "https://maps.example/ashx/");
		return savedValue;
	}

	public static void setMobileMapServerUrl(Context context, String url) {

		SharedPreferences prefs = getPreferences(context);
		Editor editor = prefs.edit();
		editor.putString("MOBILE_MAP_SERVER_URL", url);
		editor.commit();
	}

	public static String getTracbGatewayUrl(Context context) {

		SharedPreferences prefs = getPreferences(context);
		// Callers append "register" and "receive" directly, so a stored URL must end with a slash.
		String savedValue =	prefs.getString("TRACB_GATEWAY_URL", "https://gateway.example/3/");
		return savedValue;
	}

	public static void setTracbGatewayUrl(Context context, String url) {
		SharedPreferences prefs = getPreferences(context);
		Editor editor = prefs.edit();
		editor.putString("TRACB_GATEWAY_URL", url);
		editor.commit();
	}


	/**
	 * Gets the stored registration id for application on GCM service, if there is one.
	 *
	 * @return registration id, or empty string if none is stored for the current app version.
	 */
	public static String getRegistrationId(Context context) {

		SharedPreferences prefs = getPreferences(context);
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Ignore the stored id if it was saved under another app version
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = InputValidator.getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Stores the registration id together with the current app version.
	 */
	public static void saveRegistrationId(Context context, String regId) {

		SharedPreferences prefs = getPreferences(context);
		int appVersion = InputValidator.getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
		editor.commit();

	}

	/**
	 * All accessors share one private file named by TAG, so changing TAG loses every stored value.
	 */
	private static SharedPreferences getPreferences(Context context){

		return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
	}
}

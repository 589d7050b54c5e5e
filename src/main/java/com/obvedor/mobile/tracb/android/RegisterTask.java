/*
 * Registers the user and device with the gateway on a background thread, then reports the HTTP
 * status to the activity. register gets a push token if the activity has none, POSTs a JSON body
 * to the gateway's "register" path, and builds the activity's createUserUrl. It then starts the
 * activity's worker thread and retry timer and blocks on RegMeActivity.lock until notified.
 * onPostExecute passes the status to handleResult, which stores the user in the application on
 * success codes before calling activity.handleResult.
 */
package com.obvedor.mobile.tracb.android;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import com.obvedor.mobile.tracb.android.support.InputValidator;
import com.obvedor.mobile.tracb.android.support.PreferenceStore;

/**
 * Asynchronous task that registers the device and user with the gateway.
 */
public class RegisterTask extends AsyncTask<Void, Void, Integer> {
	/**
	 * Stays 0 if an exception is thrown before a response arrives, so handleResult then takes the
	 * default branch.
	 */
	private int statusCode;
	private Context context;
	final RegMeActivity activity;

	public RegisterTask(RegMeActivity activity) {
		this.activity = activity;


	}

	protected Integer register(Void... params) {
		HttpClient client = null;
		try {

			// Token lookup runs only when the activity has no token; a stored id is reused unless
			// it was saved under another app version, in which case PreferenceStore returns an
			// empty string.
			if (activity.pushToken == null || activity.pushToken.length() <=0 || activity.pushToken.isEmpty() ){

				if (activity.checkPlayServices()) {
					activity.playServicesClient = com.google.android.gms.a.a_2.a(activity.appContext);
					activity.pushToken = PreferenceStore.getRegistrationId(activity.appContext);

					// An empty string means nothing usable was stored, so a new token is requested
					// and saved together with the current app version.
					if ( activity.pushToken.isEmpty()) {
						try {
							if (activity.playServicesClient == null) {
								activity.playServicesClient = com.google.android.gms.a.a_2.a(activity.appContext);
							}
							activity.pushToken = activity.playServicesClient.a("YOUR_GCM_SENDER_ID");

							String msg = "Device registered, registration ID="
									+ activity.pushToken;
							Log.i(getClass().getSimpleName(), "Reg      :" + msg);

							// Persist the regID
							PreferenceStore.saveRegistrationId(activity.appContext, activity.pushToken);
						} catch (IOException ex) {
							// A failed token request is only logged; registration still goes
							// ahead, and the token stays as it was.
							String msg = "Error :" + ex.getMessage();
							Log.e(getClass().getSimpleName(), msg, ex);
						}
					}
				} else {
					Log.i("RegisterMeActivity", "No valid Google Play Services APK found.");
				}


			}

			client = new DefaultHttpClient();
			//This is where the url is set
			String msisdn = InputValidator.formatMsisdn(activity.msisdnField.getText().toString(),"27");
			String appGatewayUrl = PreferenceStore.getTracbGatewayUrl(activity.getApplicationContext())+"register";
			Log.d("RegisterMeActivity", "Final URL: '" + appGatewayUrl+"'");
			HttpPost post = new HttpPost(appGatewayUrl);
			post.addHeader("Accept", "application/json");
			post.addHeader("Content-type", "application/json");
			post.addHeader("x-sec", "0");
			JSONObject obj = new JSONObject();
			obj.put("msisdn", msisdn);
			obj.put("deviceId", activity.getApplicationKey());
			obj.put("emailAddress", activity.emailField.getText().toString());
			// A null token is sent as an empty string, so the pushToken field is always present.
			obj.put("pushToken", activity.pushToken==null?"":activity.pushToken);
			obj.put("platform", "android");
			obj.put("deviceOS", InputValidator.getOsVersion());

			post.setEntity(new StringEntity(obj.toString()));

			HttpResponse response = client.execute(post);

			// Kept in a field so that register can still return it if a later step throws.
			statusCode = response.getStatusLine().getStatusCode();

			HttpEntity entity = response.getEntity();
			// Consuming the body frees the connection before the finally block shuts the manager
			// down.
			if (entity != null) entity.consumeContent();


			// A pooled worker thread may already have a Looper
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}

			//Preparing the create User URL
			activity.createUserUrl = 
					PreferenceStore.getMobileMapServerUrl(activity.getApplicationContext())+"CreateUser.ashx"+
							"?Application="+URLEncoder.encode("YOUR_APPLICATION_ID", "UTF-8")+
							"&MinorVersion="+URLEncoder.encode("0", "UTF-8")+
							"&MajorVersion="+URLEncoder.encode("2","UTF-8")+
							"&MSISDN="+URLEncoder.encode(msisdn ,"UTF-8")+
							"&Email="+URLEncoder.encode(activity.email,"UTF-8")+
							"&Rtype="+URLEncoder.encode("json", "UTF-8")+
							"&SendAuthSMS="+URLEncoder.encode("false", "UTF-8")+
							"&Device="+URLEncoder.encode(InputValidator.getManufacturer()+" "+
									InputValidator.getModel(),"UTF-8")
							;
			// The worker thread and timer start only after the gateway has answered; an exception
			// in the POST skips them and the wait.
			activity.workerThread.start();

			// Start the count down timer
			activity.retryTimer.start();


			// Wait until the timer or the activity notifies the lock
			synchronized ( RegMeActivity.lock ) {

				// At this point the thread will block, unless the map server has already answered
				// and its tick has notified before this wait
				if (!activity.registering) RegMeActivity.lock.wait();

			}
		} catch (Exception ex) {
			// Any failure, including an interrupted wait, is logged, and whatever statusCode holds
			// at that point is returned.
			Log.w("RegisterMeActivity", "Encountred exception while doing registration", ex);
		} finally {			
			// When HttpClient instance is no longer needed, shut down the connection manager to ensure
			// immediate deallocation of all system resources
			if(client!=null){
				client.getConnectionManager().shutdown();
			}
		}
		return statusCode;
	}

	public void setContext(Context baseContext) {
		this.context = baseContext;	
	}

	// Runs once the background work is complete
	protected void handleResult(Integer result) {
		// On completion the activity's reference is cleared, just as onCancelled does.
		activity.registerTask = null;

		// Statuses 200, 201 and 304 count as registered, and the application stores the raw msisdn
		// field text with the push token. Every other value, 0 included, only reaches
		// activity.handleResult.
		switch (result){
		case 200:
		case 201:
		case 304://Not modified  
		{
			TracbApplication app = (TracbApplication)activity.getApplication();
			app.registerUser(activity.msisdnField.getText().toString(), activity.pushToken);
		}

		break;

		default:
			break;
		}
		activity.handleResult(result);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return register(params);
	}

	@Override
	protected void onCancelled() {
		activity.registerTask = null;
		// Cancellation hides the progress view without calling activity.handleResult.
		activity.showProgress(false);
	}

	@Override
	protected void onPostExecute(final Integer success) {
		handleResult(success);
	}
}

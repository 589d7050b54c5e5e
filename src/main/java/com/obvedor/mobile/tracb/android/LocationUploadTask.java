/*
 * Uploads location JSON documents in the background, sending one HTTP PUT per document to the
 * stored gateway URL with "receive" appended. Each document gets its own client, and the
 * application's upload time is recorded after each exchange that completes without an exception. A
 * failure on one document is logged and the loop moves on to the next. The task returns false only
 * when the varargs array itself is null.
 */
package com.obvedor.mobile.tracb.android;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import com.obvedor.mobile.tracb.android.support.PreferenceStore;

// Params are the JSON location documents; progress is not used
class LocationUploadTask extends AsyncTask<JSONObject, Integer, Boolean>
{
	final TracbApplication application;
	
	LocationUploadTask(TracbApplication application)
	{
		this.application = application;
	}
	
    @Override
	protected Boolean doInBackground(JSONObject... locations) {
    	// Stays true even when every upload fails, because it only reflects whether an array was
    	// received.
    	Boolean acted = true;
		if (locations == null) {
	    	Log.w("TracbApplication", "NULL paramaters received in upload task - what gives?");
	    	acted = false;
	    } else {
	    	for (int i = 0; i < locations.length; i++) {
				JSONObject json = locations[i];
		    	// A null entry is skipped with a warning and does not stop the rest of the batch.
		    	if (json == null) {
		    		Log.w("TracbApplication", "NULL location received...what do you take me for? A fool? Come at me son, we will RUMBLE");
		    	} else {
		        	// The finally block shuts down this client's connection manager, so no
		        	// connection outlives one iteration.
		        	HttpClient httpClient = new DefaultHttpClient();
		        	String uri = PreferenceStore.getTracbGatewayUrl(application.getApplicationContext())+"receive";
		        	try {
		        		Log.i("TracbApplication", "PUTing data to '"+uri+"'");
		        		HttpPut httpPut = new HttpPut(uri);
		        		httpPut.addHeader("Content-type", "application/json");
		        		httpPut.addHeader("Accept", "application/json");
		        		httpPut.addHeader("x-sec", "0");
		        		Log.i("TracbApplication", "Accept and Content-type both set to 'application/json'");
		        		Log.i("TracbApplication", "Message body is \n '"+json.toString()+"'\n");
		        		StringEntity se = new StringEntity(json.toString());
		        		
		        		httpPut.setEntity(se);
		        		HttpResponse response = httpClient.execute(httpPut);
		        		Log.v("TracbApplication", "Response code: " + response.getStatusLine().getStatusCode()); 
		        		HttpEntity entity = response.getEntity();
		        		
		        		Log.d("TracbApplication","Server responsed with "+response.getStatusLine().getStatusCode());
		        		// Consuming the body releases the connection before the manager is shut
		        		// down.
		        		if (entity != null) entity.consumeContent();
		        		// This runs for any HTTP status, error codes included, because the status
		        		// is only logged, never checked.
		        		application.recordUploadTime();

		        	}catch(Exception e){
		        		Log.e("TracbApplication","Failed to upload location", e);
		        	}finally{
		        		httpClient.getConnectionManager().shutdown();
		        	}
		    	}
	    	}
	    	Log.d("TracbApplication", "Upload job complete, for better or ill");
	    }
		return acted;
    }
}

package com.obvedor.mobile.tracb.android;

import android.util.Log;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import com.obvedor.mobile.tracb.android.support.PreferenceStore;

/**
 * Does a blocking HTTP GET of the activity's createUserUrl, so it must run off the main thread.
 */
class UserIdFetcher implements Runnable{
	
	final RegMeActivity activity;
	
	UserIdFetcher(RegMeActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void run(){
		// execute this when the downloader must be fired

		DefaultHttpClient httpclient = new DefaultHttpClient();  
		try {
			Log.i("RegMeActivity","url : "+activity.createUserUrl);

		    HttpGet httpGet = new HttpGet(activity.createUserUrl);
			HttpResponse response = httpclient.execute(httpGet);

			// content may be null

			InputStream is = response.getEntity().getContent();
			String ret;

			if (is != null) {
				ret = RegMeActivity.readStream(is);
			}

			else {
				// This is not JSON, so parsing below throws and registering stays unchanged.
				ret = "Did not work!";
			}
			
			Log.i(this.getClass().getSimpleName(),"Result String : "+ret);

			JSONObject result = new JSONObject(ret);
			// -999999 marks a missing UserID; only a present value is stored.
			int userId = result.optInt("UserID", -999999);
			
			if(userId != -999999){
				PreferenceStore.setUserId(activity.getApplicationContext(), userId);
			}
				
			
			// Set after any parsable response, even one without a UserID. Any exception skips it.
			activity.registering = true;
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		
		
	}
}

package com.obvedor.mobile.tracb.android;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.obvedor.cellid.request.CellIdRequestImpl;
import com.obvedor.cellid.response.CellIdResponse;
import com.obvedor.cellid.response.CellIdResponseImpl;
import com.obvedor.cellid.service.CellIdService;
import com.obvedor.cellid.service.CellIdServiceImpl;

/**
 * Looks up the serving GSM cell's location off the main thread, then stores it as an AGCellId fix
 * on the main thread. Any failure yields null, which updateLastKnownLocation skips.
 */
public class CellIdLookupTask extends AsyncTask {

	private final TracbApplication app;
	
	public CellIdLookupTask(TracbApplication app){
		this.app = app;
	}
	
	protected Location lookupLocation(Void... params) {
		
		Location ret = null;
		
		try {
			
			Log.d("CellIdLookupTask", "Starting Cell ID stuff");
			
			CellIdService service = new CellIdServiceImpl();
			CellIdRequestImpl request = new CellIdRequestImpl();
			
			TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
			GsmCellLocation cellLoc =  (GsmCellLocation)tm.getCellLocation();
			
			Log.d("CellIdLookupTask", "Ok, we got a GSMCellClocation thing");
			
			request.setCellId(Integer.toString(cellLoc.getCid()));
			
			String networkOperator = tm.getNetworkOperator();
			
			// The operator string is the three-digit MCC followed by the MNC, so "12345" gives
			// "123" and "45".
			if (networkOperator != null) {
			   String mcc = networkOperator.substring(0, 3);
			   String mnc = networkOperator.substring(3);
			   Log.d("CellIdLookupTask", "mcc: "+mcc+", mnc: "+mnc);
			   request.setMcc(mcc);
			   request.setMnc(mnc);
			}
			
			request.setLac(Integer.toString(cellLoc.getLac()));
			request.setApiKey("YOUR_API_KEY");
			request.setClientName("YOUR_CLIENT_NAME");
			
			CellIdResponse response = new CellIdResponseImpl();
			service.lookup(request, response);
		
			Log.d("CellIdLookupTask", "CellID Response: "+response.getRawResponse());
			
			ret = new Location("CellID");
			ret.setAccuracy(response.getAccuracy());
			ret.setLatitude(response.getLatitude());
			ret.setLongitude(response.getLongitude());

		} catch (Exception e) {
			Log.e("CellIdLookupTask", "CellID stuff failed dude", e);
		}
		
		return ret;
	}
	
	protected void deliverLocation(Location loc){
		app.updateLastKnownLocation(loc, LocationSource.AGCellId.ordinal());
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		return lookupLocation((Void[])params);
	}
	
	@Override
	protected void onPostExecute(Object param){
		deliverLocation((Location)param);
	}

}

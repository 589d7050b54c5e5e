package za.co.obvedor.geolytic.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.obvedor.mobile.tracb.android.support.PreferenceStore;

import java.util.Hashtable;

import za.co.obvedor.geolytic.model.GeoPoint;
import za.co.obvedor.geolytic.util.HttpRequest;
import za.co.obvedor.geolytic.util.Logger;
import za.co.obvedor.geolytic.util.Result;
import za.co.obvedor.geolytic.util.ResultCallback;
import za.co.obvedor.geolytic.util.StringUtil;

/**
 * GeolyticsLog rows of sessions that got no reply, kept until the geolytics server takes them.
 */
public class LogRepository implements ResultCallback {

	private static final String TABLE = "GeolyticsLog";
	private static LogRepository instance = null;
	private final Context context;
	private final LogDatabaseHelper helper;

	private LogRepository(Context context) {
		this.context = context;
		helper = LogDatabaseHelper.getInstance(context);
	}

	/**
	 * The first caller's Context is kept, as in LogDatabaseHelper.
	 */
	public static LogRepository getInstance(Context context) {
		if (instance == null) {
			instance = new LogRepository(context);
		}
		return instance;
	}

	/**
	 * Inserts one row whose log_value holds the session's figures as a query string.
	 */
	public void save(String sessionId, GeoPoint start, GeoPoint end, long timeout, long deadline, boolean uploadable) {
		Hashtable<String, String> figures = new Hashtable<String, String>();
		figures.put("app_session_id", String.valueOf(sessionId));
		figures.put("start_point", String.valueOf(start));
		figures.put("end_point", String.valueOf(end));
		figures.put("timeout", String.valueOf(timeout));
		figures.put("deadline", String.valueOf(deadline));

		ContentValues values = new ContentValues();
		values.put(LogColumns.COLUMNS[1], "session");
		values.put(LogColumns.COLUMNS[2], StringUtil.toQueryString(figures));
		values.put(LogColumns.COLUMNS[3], sessionId);
		values.put(LogColumns.COLUMNS[5], System.currentTimeMillis());
		values.put(LogColumns.COLUMNS[6], uploadable ? 1 : 0);
		helper.getWritableDb().insert(TABLE, null, values);
		Logger.debug("LogRepository", "Saved session " + sessionId);
	}

	public boolean hasPending() {
		Cursor cursor = queryUploadable();
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Sends each uploadable row's log_value to the geolytics server, tagged with its pk_id; a row
	 * is deleted once the server has accepted it.
	 */
	public void flush() {
		String url = PreferenceStore.getGeolyticsServerUrl(context);
		Cursor cursor = queryUploadable();
		try {
			while (cursor.moveToNext()) {
				HttpRequest request = new HttpRequest(this, context, url + cursor.getString(2), null, 0, 0);
				request.setTag(cursor.getString(0));
				request.start();
			}
		} finally {
			cursor.close();
		}
	}

	@Override
	public void onResult(Result result) {
		if (result.isSuccess()) {
			helper.getWritableDb().delete(TABLE, LogColumns.COLUMNS[0] + " = ?", new String[] { result.getMessage() });
		}
	}

	private Cursor queryUploadable() {
		return helper.getWritableDb().query(TABLE, LogColumns.COLUMNS, LogColumns.COLUMNS[6] + " = ?",
				new String[] { "1" }, null, null, null);
	}
}

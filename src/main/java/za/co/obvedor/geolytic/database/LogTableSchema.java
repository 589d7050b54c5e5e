package za.co.obvedor.geolytic.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * the geolytic logging database table schema.
 *
 */
public class LogTableSchema implements SchemaMigration{

	/** sql statement making up the table columns */
	private String createSql = "GeolyticsLog(pk_id integer primary key autoincrement, log_type text, log_value text, app_session_id text, nav_session_id text, insertion_time BIGINT, uploadable integer); ";

	@Override
	public void create(SQLiteDatabase db) {
		// createSql holds only the table name and columns, so it must begin with the table name.
		db.execSQL(new StringBuilder().append("create table ").append(createSql).toString());
	}
	@Override
	public void upgrade(SQLiteDatabase db, int from, int to) {
	}
}

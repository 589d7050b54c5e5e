package za.co.obvedor.geolytic.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import za.co.obvedor.geolytic.config.Config;

/**
 * helper to handle geolytics logs schema
 *
 */
public class LogDatabaseHelper extends SQLiteOpenHelper{

	/**
	 * migrations needed to be run by the helper
	 */
	private SchemaMigration[] migrations = new SchemaMigration[] { new LogTableSchema() };
	

	private static LogDatabaseHelper instance = null;
	
	private LogDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * instance that brings a new helper to be used on database
	 * @param context
	 * @return  a {@link SQLiteOpenHelper} with the {@link LogTableSchema} schema
	 */
	public static LogDatabaseHelper getInstance(Context context) {
		// The first caller's Context creates the single helper; Contexts passed later are ignored.
		if (instance == null) {
			// The database is named by Config.getTag() at version 1; raising the version makes
			// onUpgrade run on every migration.
			instance = new LogDatabaseHelper(context, Config.getTag(),null, 1);
		}
		return instance;
	}
	
	/**
	 * Obtain the helper writable instance
	 * 
	 * @return a database to write on
	 */
	public SQLiteDatabase getWritableDb(){
		return super.getWritableDatabase();
	}
	
	@Override
	public void close(){
		super.close();
	}
	
	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase) {
		// Tables are created in the order the migrations array lists them.
		for (SchemaMigration migration : migrations) {
			migration.create(sqliteDatabase);
		}

	}

	@Override
	public void onOpen(SQLiteDatabase sqliteDatabase) {
		super.onOpen(sqliteDatabase);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Every migration gets the same version range and decides for itself what to apply.
		for (SchemaMigration migration : migrations) {
			migration.upgrade(database, oldVersion, newVersion);
		}
	}
}

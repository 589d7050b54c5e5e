package za.co.obvedor.geolytic.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Simple interface to handle schema migrations.
 * Use this interface to create and upgrade the existing database.
 */
public interface SchemaMigration {

	/**
	 * create the database tables
	 */
	public void create(SQLiteDatabase db);
	
	/**
	 * perform a migration on upgrades done on the database
	 * @param from - oldVersion code
	 * @param to - newVersion code
	 */
	public void upgrade(SQLiteDatabase db, int from, int to);	

}

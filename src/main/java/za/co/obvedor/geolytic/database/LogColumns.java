/*
 * Column names of the GeolyticsLog table, in schema order.
 */
package za.co.obvedor.geolytic.database;

public final class LogColumns {
	public static final String[] COLUMNS = { "pk_id", "log_type", "log_value", "app_session_id", "nav_session_id", "insertion_time", "uploadable" };
}

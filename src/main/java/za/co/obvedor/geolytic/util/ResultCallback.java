/*
 * Receives a Result, as delivered by ResultHandler on its thread.
 */
package za.co.obvedor.geolytic.util;

public interface ResultCallback {
	void onResult(Result result);
}

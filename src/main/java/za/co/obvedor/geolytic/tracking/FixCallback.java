/*
 * Receives status changes, fixes tagged with the tracker's id, and timeout notices.
 */
package za.co.obvedor.geolytic.tracking;

import za.co.obvedor.geolytic.model.LocationFix;

public interface FixCallback {
	void onStatusChanged(int status);

	void onFix(LocationFix fix, int fixId);

	void onTimeout(boolean isTimeout);
}

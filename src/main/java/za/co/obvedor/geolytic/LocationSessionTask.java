/*
 * Starts a tracking session on the given service. It first picks a starting location from the
 * session's saved fix, the service's last point, a cached fused or platform location, or live
 * tracking, in that order. It then resets the per-session state, flushes pending logs and starts
 * the timer and schedulers. The session id is set before the timer starts, so an expiring
 * SessionTimer saves its row under this session.
 */
package za.co.obvedor.geolytic;

import android.location.Location;

import za.co.obvedor.geolytic.database.LogRepository;
import za.co.obvedor.geolytic.model.GeoPoint;
import za.co.obvedor.geolytic.tracking.GoogleLocationClient;
import za.co.obvedor.geolytic.tracking.LocationTracker;
import za.co.obvedor.geolytic.util.Logger;
import za.co.obvedor.geolytic.util.PlayServicesChecker;

class LocationSessionTask implements Runnable {
	final TrackingService service;

	LocationSessionTask(TrackingService service) {
		this.service = service;
	}

	@Override
	public void run() {
		// The lookup below runs only when neither the session nor the service holds a point;
		// otherwise the two are reconciled in the else branch.
		if (TrackingService.session.getLastFix() == null && service.getLastPoint() == null) {

			if (PlayServicesChecker.isAvailable(TrackingService.appContext)) {
				GoogleLocationClient mLocClient = GoogleLocationClient.getInstance(TrackingService.appContext);
				Logger.debug(getClass().getSimpleName(), "GOOGLE Play Service Available.......");
				Location mCurrentLoc = null;
				// The cached location is read only while the client is connected; otherwise
				// mCurrentLoc stays null and the tracker fallback below is used.
				if (mLocClient.isConnected()) {
					mCurrentLoc = mLocClient.getLastLocation();
					Logger.debug(getClass().getSimpleName(), "Google Play :: location " + mCurrentLoc);
					if (mCurrentLoc != null) {
						Logger.debug(getClass().getSimpleName(), "Google Play :: location lat : " + mCurrentLoc.getLatitude());
					}
				}
				Logger.info(getClass().getSimpleName(), "Google Play :: connected : " + mLocClient.isConnected());
				if (mCurrentLoc != null) {
					GeoPoint pt = new GeoPoint(mCurrentLoc.getLongitude(), mCurrentLoc.getLatitude());
					TrackingService.setCurrentLocation(service, pt);
					TrackingService.sendLocation(service, pt);

				} else {
					// Replaces any earlier tracker on the service with a fresh one.
					service.tracker = new LocationTracker(TrackingService.appContext, service, 0x7D1);
					Location lastKnownLocation = service.tracker.getLastKnownLocation();
					if (lastKnownLocation != null) {
						GeoPoint pt = new GeoPoint(lastKnownLocation.getLongitude(), lastKnownLocation.getLatitude());
						TrackingService.setCurrentLocation(service, pt);
						TrackingService.sendLocation(service, pt);

					} else {
						// With no cached location at all, live tracking is started and no current
						// location is set here.
						service.tracker.start();
					}
				}
			} else {
				Logger.debug(getClass().getSimpleName(), "GOOGLE Play Service Un Availabale........");
				service.tracker = new LocationTracker(TrackingService.appContext, service, 0x7D1);
				Location lastKnownLocation = service.tracker.getLastKnownLocation();
				if (lastKnownLocation != null) {
					GeoPoint pt = new GeoPoint(lastKnownLocation.getLongitude(), lastKnownLocation.getLatitude());
					TrackingService.setCurrentLocation(service, pt);
					TrackingService.sendLocation(service, pt);

				} else {
					service.tracker.start();
				}
			}

		} else {
			// If only the service point exists, it becomes the session fix without being sent; if
			// only the session fix exists, it is sent; if both exist, neither call runs.
			if (TrackingService.session.getLastFix() == null) {
				TrackingService.session.setLastFix(service.getLastPoint());
			} else if (service.getLastPoint() == null) {
				TrackingService.sendLocation(service, TrackingService.session.getLastFix());
			}
			TrackingService.setCurrentLocation(service, TrackingService.session.getLastFix());
			service.lastFix = TrackingService.session.getLastFix();
		}
		// Runs on every path, whichever location source was used.
		PlayServicesChecker.finish(TrackingService.appContext);
		// The session id is the current epoch time in milliseconds, as a string.
		service.sessionId = "" + System.currentTimeMillis();
		Logger.debug(getClass().getSimpleName(), "SessionId :: " + service.sessionId);
		// SessionTimer saves timeout and deadline, so they must be set before it starts.
		service.attempts = 0;
		service.timeout = service.computeTimeout();
		service.deadline = service.computeDeadline();
		if (LogRepository.getInstance(TrackingService.appContext).hasPending()) {
			LogRepository.getInstance(TrackingService.appContext).flush();
		}
		service.sessionTimer.start();
		service.scheduleSession();
		Logger.info(getClass().getSimpleName(), "Connection Checking");
		TrackingService.scheduleCheck(TrackingService.scheduler,
				TrackingService.appContext);

	}
}

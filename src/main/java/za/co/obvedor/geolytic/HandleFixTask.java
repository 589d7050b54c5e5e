/*
 * Carries a fix and its session tag so that TrackingService.reportFix can post handleFix to its
 * handler instead of running it at once.
 */
package za.co.obvedor.geolytic;

import za.co.obvedor.geolytic.model.LocationFix;

/**
 * Defers service.handleFix(fix, tag) to whatever runs this Runnable.
 */
class HandleFixTask implements Runnable {

	final TrackingService service;
	final LocationFix fix;
	final String tag;

	HandleFixTask(TrackingService service, LocationFix fix, String tag) {
		this.service = service;
		this.fix = fix;
		this.tag = tag;
	}

	@Override
	public void run() {
			service.handleFix(fix, tag);
	}
}

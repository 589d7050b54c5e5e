/*
 * Hands one location fix, captured at construction, to TrackingService.reportFix on whichever
 * thread runs it.
 */
package za.co.obvedor.geolytic;

import za.co.obvedor.geolytic.model.LocationFix;

class ProcessTask implements Runnable {
	
	final TrackingService service;
	final LocationFix fix;

	ProcessTask(TrackingService service, LocationFix fix) {
		this.service = service;
		this.fix = fix;
	}

	@Override
	public void run() {
		TrackingService.reportFix(service , fix);
	}
}

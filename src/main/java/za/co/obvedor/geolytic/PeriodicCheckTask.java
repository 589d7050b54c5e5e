/*
 * Runs connection checks while the session is active, reposting itself on the service handler
 * every default timeout until removed.
 */
package za.co.obvedor.geolytic;

import za.co.obvedor.geolytic.config.Config;

class PeriodicCheckTask implements Runnable {
	final TrackingService service;

	PeriodicCheckTask(TrackingService service) {
			this.service = service;
	}

	@Override
	public void run() {
		
			if (TrackingService.session.isActive()) {
				service.checkConnection();
			}
			service.handler.postDelayed(this, Config.getDefaultTimeout());
	}
}

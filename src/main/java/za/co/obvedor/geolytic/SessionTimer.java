/*
 * Countdown whose ticks do nothing; on expiry, if the service has not had a UTC return, it saves a
 * log row with the session id, start and end points, timeout and deadline, flagged true.
 */
package za.co.obvedor.geolytic;

import android.os.CountDownTimer;

import za.co.obvedor.geolytic.database.LogRepository;
import za.co.obvedor.geolytic.util.Logger;

class SessionTimer extends CountDownTimer{
	final TrackingService service;

	SessionTimer(TrackingService service, long millisInFuture, long countDownInterval){
		super(millisInFuture, countDownInterval);
		this.service = service;
		
	}
	@Override
	public void onTick(long millisUntilFinished) {

	}

	@Override
	public void onFinish() {
		
			Logger.debug(getClass().getSimpleName(),
					"Utc Return at count down timer:: " + service.utcReturned);
			if (!service.utcReturned) {
				LogRepository.getInstance(TrackingService.appContext)
				.save(service.sessionId, service.getStartPoint(),
						service.getEndPoint(), service.timeout,
						service.deadline, true);
				// Cancels the timer after the row is saved.
				service. sessionTimer.cancel();
			}
		}
}

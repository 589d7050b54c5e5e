package com.obvedor.mobile.tracb.android.support;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * Handler that drives the ticks and the finish of a {@link TickCountDown}.
 */
class TimerHandler extends Handler {

	/**
	 * The instance of timer to push message on.
	 */
	final TickCountDown timer;

	/**
	 * super() binds to the constructing thread's Looper, so the timer must be created on a Looper
	 * thread, and its callbacks run there.
	 */
	TimerHandler(final TickCountDown timer) {
		super();
		this.timer = timer;
	}

	@Override
	public void handleMessage(final Message msg) {

		synchronized (timer) {
			long millisLeft = this.timer.finishTime - SystemClock.elapsedRealtime();

			// When paused, finish is skipped and nothing is requeued, so the timer just stops.
			if (millisLeft <= 0) {
				// only when not paused
				if(!this.timer.paused){
					this.timer.onFinish();
				}
			} else if (millisLeft < this.timer.countDownInterval) {
				// no tick, just delay until done
				sendMessageDelayed(obtainMessage(1), millisLeft); //MSG
			} else {
				long lastTickStart = SystemClock.elapsedRealtime();

				if(!this.timer.paused){
					this.timer.onTick(millisLeft);
				}

				// take into account user's onTick taking time to execute
				long delay = this.timer.countDownInterval + lastTickStart -
						SystemClock.elapsedRealtime();
				// special case: user's onTick took more than interval to
				// complete, skip to next interval
				while (delay < 0) {
					// Example: with interval 1000 and an onTick that took 2300 ms, delay goes
					// -1300, -300, then 700.
					delay += this.timer.countDownInterval;
				}
				// only when not paused
				if(!this.timer.paused){
					sendMessageDelayed(obtainMessage(1), delay); //MSG
				}
			}
		}
	}
} 	//end of handler class

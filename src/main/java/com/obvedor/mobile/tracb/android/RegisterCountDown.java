/*
 * Count down used while RegisterTask waits on RegMeActivity.lock. It wakes the waiting thread when
 * time runs out, or on a tick once the activity reports registering. In that case it also pauses
 * the activity's retry timer, which stops further ticks and suppresses the finish call.
 */
package com.obvedor.mobile.tracb.android;

import android.util.Log;

import com.obvedor.mobile.tracb.android.support.TickCountDown;

/**
 * Count down used during registration; wakes the thread waiting on
 * {@link RegMeActivity#lock}.
 */
class RegisterCountDown extends TickCountDown {
	final RegMeActivity activity;

	RegisterCountDown(RegMeActivity activity, final long millisInFuture,
			final long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.activity = activity;
		
	};

	@Override
	public void onFinish() {
		Log.e(getClass().getSimpleName(), "CountDownTime on Finish");
		synchronized (RegMeActivity.lock) {
			RegMeActivity.lock.notify();
		}

	}

	@Override
	public void onTick(final long millisUntilFinished) {
		Log.i(getClass().getSimpleName(), " callBack :"+activity.registering);
		if(activity.registering){
			synchronized (RegMeActivity.lock) {
				RegMeActivity.lock.notify();
			}
			activity.retryTimer.pause();		
		}			


	}

}

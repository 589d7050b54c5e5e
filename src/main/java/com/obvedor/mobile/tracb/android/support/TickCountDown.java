package com.obvedor.mobile.tracb.android.support;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Count down timer that can be paused; ticks are delivered through a Handler.
 */
public abstract class TickCountDown {

	/** Elapsed-realtime at which the count down ends */
	long finishTime;

	/** Set once the count down has been paused */
	boolean paused = false;

	/** Milli-seconds in the future */
	private final long millisInFuture;

	/** milli-second betwwen each tick */
	final long countDownInterval;

	/** The Handler driving the ticks */
	private Handler handler = new TimerHandler(this);

	/**
	 * @param millisInFuture Number of milliseconds in the future from "now"
	 * to count down.
	 * @param countDownInterval Number of milliseconds between ticks.
	 */
	public TickCountDown(final long millisInFuture, final long countDownInterval) {

		this.millisInFuture = millisInFuture;
		this.countDownInterval = countDownInterval;
	}

	/**
	 * Definition to be overriden for the on finish concrete implementation.
	 */
	public abstract void onFinish();

	/**
	 * Definition to be overriden for the on tick concrete implementation.
	 * @param millisUntilFinished milliseconds left until the count down ends
	 */
	public abstract void onTick(long millisUntilFinished);

	public final void pause() {
		// Removes the pending tick and sets paused. The handler then neither ticks, finishes nor
		// reschedules.
		this.handler.removeMessages(1); //MSG
		paused = true;
	}

	/**
	 * Start the counter down.
	 * @return this instance
	 */
	public final synchronized TickCountDown start() {

		// A non-positive duration finishes at once, on the caller's thread, with no tick.
		if (this.millisInFuture <= 0) {
			onFinish();
		} else {
			// Uses elapsedRealtime, so wall-clock changes don't move the end.
			this.finishTime = SystemClock.elapsedRealtime() + this.millisInFuture;
			this.handler.sendMessage(this.handler.obtainMessage(1)); //MSG
			// Both start and the handler lock this instance, so the queued message cannot run
			// before paused is cleared.
			paused = false;
		}
		return this;
	}
}

package com.obvorio.cocock.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class CountDownTimerX {
	
	private final long mMillisInFuture;
	private final long mCountdownInterval;

	private boolean mCancelled = false;
	private static final int MSG = 1;

	/**
	 * @param millisInFuture
	 *            The number of millis in the future from the call to
	 *            {@link #start()} until the countdown is done and
	 *            {@link #onFinish()} is called.
	 * @param countDownInterval
	 *            The interval along the way to receive
	 *            {@link #onTick(long)} callbacks.
	 */
	public CountDownTimerX(long millisInFuture, long countDownInterval) {
		mMillisInFuture = millisInFuture;
		mCountdownInterval = countDownInterval;
	}

	/**
	 * Cancel the countdown.
	 */
	public final void cancel() {
		mHandler.removeMessages(MSG);
		mCancelled = true;
	}

	/**
	 * Start the countdown.
	 */
	public final synchronized CountDownTimerX start() {
		// A zero or negative duration calls onFinish at once and posts no message, so onTick never
		// runs.
		if (mMillisInFuture <= 0) {
			onFinish();
		} else {
			mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
			mHandler.sendMessage(mHandler.obtainMessage(MSG));
			mCancelled = false;
		}
		return this;
	}

	/**
	 * Callback fired on regular interval.
	 * 
	 * @param millisUntilFinished
	 *            The amount of time until finished.
	 */
	public abstract void onTick(long millisUntilFinished);

	/**
	 * Callback fired when the time is up.
	 */
	public abstract void onFinish();
	
	private long mStopTimeInFuture;

	/**
	 * The Handler binds to the looper of the thread that creates this object, so onTick and
	 * onFinish run on that thread.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			synchronized (CountDownTimerX.this) {
				final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();

				if (millisLeft <= 0) {
					onFinish();
				} else if (millisLeft < mCountdownInterval) {
					// no tick, just delay until done
					sendMessageDelayed(obtainMessage(MSG), millisLeft);
				} else {
					// If onTick overruns, whole intervals are added to keep ticks aligned. With an
					// interval of 1000 and an onTick that takes 2300, delay goes from -1300 to
					// 700.
					final long lastTickStart = SystemClock.elapsedRealtime();
					onTick(millisLeft);

					// take into account user's onTick taking time to execute
					long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();

					// special case: user's onTick took more than interval to
					// complete
					while (delay < 0)
						delay += mCountdownInterval;

					// This is checked after onTick. A cancel() made inside onTick finds no queued
					// message to remove, so this flag alone stops the next tick.
					if (!mCancelled)
						sendMessageDelayed(obtainMessage(MSG), delay);
				}
			}
		}
	};

}

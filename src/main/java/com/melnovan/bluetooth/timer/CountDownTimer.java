package com.melnovan.bluetooth.timer;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * Counts down on the thread of the given looper. onTick and onFinish run while holding this
 * timer's monitor, the same lock that start() and cancel() take.
 */
public abstract class CountDownTimer {

	private final long millisInFuture;

	/**
	 * The interval in millis that the user receives callbacks
	 */
	private final long countDownInterval;

	private long stopTimeInMillis;

	/**
	 * boolean representing if the timer was cancelled
	 * 
	 */
	private boolean cancelled = false;

	private Handler handler;

	/**
	 * @param millisInFuture
	 *            The number of millis in the future from the call to
	 *            {@link #start()} until the countdown is done and
	 *            {@link #onFinish()} is called.
	 * @param countDownInterval
	 *            The interval along the way to receive
	 *            {@link #onTick(long)} callbacks.
	 */
	@SuppressLint("HandlerLeak")
	public CountDownTimer(long millisInFuture, long countDownInterval,
			Looper looper) {
		this.millisInFuture = millisInFuture;
		this.countDownInterval = countDownInterval;

		handler = new Handler(looper) {
			@Override
			public void handleMessage(Message msg) {

				// Shares the monitor with cancel(), so a cancel either lands before this check or
				// waits until the tick completes.
				synchronized (CountDownTimer.this) {
					if (cancelled) {
						return;
					}

					// Uses elapsedRealtime, which is monotonic, so changes to the wall clock do
					// not shorten or stretch the countdown.
					final long millisLeft = stopTimeInMillis - SystemClock.elapsedRealtime();

					if (millisLeft <= 0) {
						onFinish();
					} else if (millisLeft < countDownInterval) {
						// no tick, just delay until done
						sendMessageDelayed(obtainMessage(MSG_TICK),
								millisLeft);
					} else {
						// Example with a 1000 ms interval: if onTick takes 2500 ms, the delay
						// starts at -1500 and the loop raises it to 500, so the skipped tick
						// boundaries are dropped.
						long lastTickStart = SystemClock.elapsedRealtime();
						onTick(millisLeft);

						// take into account user's onTick taking time to
						// execute
						long delay = lastTickStart + countDownInterval - SystemClock.elapsedRealtime();

						// special case: user's onTick took more than interval
						// to
						// complete, skip to next interval
						while (delay < 0)
							delay += countDownInterval;

						sendMessageDelayed(obtainMessage(MSG_TICK), delay);
					}
				}
			}
		};
	}

	/**
	 * Cancel the countdown.
	 */
	public final synchronized void cancel() {
		cancelled = true;
		handler.removeMessages(MSG_TICK);
	}

	/**
	 * Start the countdown.
	 */
	public synchronized final CountDownTimer start() {

		cancelled = false;
		// A non-positive duration calls onFinish synchronously inside start(), and onTick never
		// fires.
		if (millisInFuture <= 0) {
			onFinish();
			return this;
		}
		stopTimeInMillis = SystemClock.elapsedRealtime() + millisInFuture;
		// The first message is sent without delay, so onTick fires almost at once with about
		// millisInFuture remaining.
		handler.sendMessage(handler.obtainMessage(MSG_TICK));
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

	private static final int MSG_TICK = 1;

}

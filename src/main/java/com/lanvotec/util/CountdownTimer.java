package com.lanvotec.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts down on the main looper. start() calls onCountdownStart, then onCountdownTick right away
 * with the full seconds and again every interval seconds with what is left, then onCountdownFinish. cancel() stops it
 * without calling the listener.
 */
public class CountdownTimer {

	public interface Listener {
		void onCountdownStart(CountdownTimer timer);

		void onCountdownTick(CountdownTimer timer, int secondsUntilFinished);

		void onCountdownFinish(CountdownTimer timer);
	}

	private final int seconds;
	private final int interval;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Listener listener;
	private boolean running;
	private int remaining;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (remaining <= 0) {
				running = false;
				if (listener != null) {
					listener.onCountdownFinish(CountdownTimer.this);
				}
				return;
			}
			if (listener != null) {
				listener.onCountdownTick(CountdownTimer.this, remaining);
			}
			remaining -= interval;
			handler.postDelayed(this, interval * 1000L);
		}
	};

	/**
	 * @param seconds  length of the countdown
	 * @param interval seconds between ticks
	 */
	public CountdownTimer(int seconds, int interval) {
		this.seconds = seconds;
		this.interval = interval;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public boolean isRunning() {
		return running;
	}

	public void start() {
		handler.removeCallbacks(tick);
		remaining = seconds;
		running = true;
		if (listener != null) {
			listener.onCountdownStart(this);
		}
		tick.run();
	}

	public void cancel() {
		handler.removeCallbacks(tick);
		running = false;
	}
}

package com.BelvoBex;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick now and then every half second on the main thread until stopped; the screens
 * blink the current time with it while playback is paused.
 */
public final class BlinkTimer {

	/**
	 * Runs on the main thread, so the 500 ms gap is between ticks only while that thread is free.
	 */
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Posting again after each tick keeps the loop going until stop() removes the pending
			// post.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts blinking; a timer already running starts over rather than running twice. */
	public void start() {
		handler.removeCallbacks(loop);
		// The first tick runs at once on the caller's thread; later ticks run on the main thread.
		loop.run();
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}

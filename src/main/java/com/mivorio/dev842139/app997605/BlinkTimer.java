package com.mivorio.dev842139.app997605;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task over and over on the main thread, every half second, from start() until stop(); the
 * audio screens use it to blink the current time while playback is paused.
 */
final class BlinkTimer {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// The task runs before the next post, so a task that throws ends the repeats.
			task.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	BlinkTimer(Runnable task) {
		this.task = task;
	}

	/** Starts the repeats; a timer already running keeps its pace. */
	void start() {
		if (!running) {
			running = true;
			// The first run comes at once, not after half a second.
			handler.post(tick);
		}
	}

	/** Ends the repeats. */
	void stop() {
		// After stop, start begins again at once, with a fresh pace.
		running = false;
		handler.removeCallbacks(tick);
	}
}

package com.mivorio.dev842139.app997605;

import java.util.Locale;

/** Formats a playback time for the player controls. */
final class TimeFormat {

	private TimeFormat() {
	}

	/** A time in milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
	static String format(int ms) {
		// Partial seconds are dropped: 3 725 999 ms gives "1:02:05", and 65 000 ms gives "1:05".
		final int seconds = ms / 1000;
		final int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}

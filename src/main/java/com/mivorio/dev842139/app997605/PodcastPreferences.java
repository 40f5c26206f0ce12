package com.mivorio.dev842139.app997605;

import android.content.Context;

/**
 * The audio tabs' player settings.
 */
final class PodcastPreferences {

	/**
	 * Not instantiable; static methods only.
	 */
	private PodcastPreferences() {
	}

	/** The player the tabs use: streaming is the only one there is. */
	static PlayerType getPlayerType(Context context) {
		// Always STREAM, whatever the context holds.
		return PlayerType.STREAM;
	}
}

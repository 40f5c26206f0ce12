package com.mivorio.dev842139.app997605;

/**
 * Gets the tags a tag lookup read, on the main thread; null when the track could not be read.
 */
interface TrackInfoCallback {
	/**
	 * info must be checked for null before use.
	 */
	void onTrackInfo(TrackInfo info);
}

package com.mivorio.dev842139.app997605;

/**
 * Gets a live stream's stats from {@link MetadataLoadTask}: shoutcastInfo is null when the lookup
 * failed, badHtml is true when the server answered with a page that gave no stats (codes -1, -3).
 */
interface MetadataLoadListener {
	/**
	 * Not called when the lookup is cancelled.
	 */
	void onMetadataLoaded(ShoutcastInfo shoutcastInfo, boolean badHtml);
}

package com.mivorio.dev842139.app997605;

/**
 * Holds the listener shape Audio554616 hands to its live-stream (Shoutcast) stats lookup.
 */
final class MivorioShoutcast {

	private MivorioShoutcast() {
	}

	/**
	 * Gets a live stream's stats from {@link MetadataLoadTask}: metadata is null when the lookup
	 * failed; html is the page got (null when the server could not be reached).
	 */
	interface IcyMetadataCallback {
		/**
		 * Called on the main thread, and not at all when the lookup is cancelled.
		 */
		void setTrackMetadata(ShoutcastInfo metadata, String html);
	}
}

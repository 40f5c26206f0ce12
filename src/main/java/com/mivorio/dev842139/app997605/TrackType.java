package com.mivorio.dev842139.app997605;

import java.util.Locale;

/**
 * The kind of a playlist entry, named in lower case in the tabs' R.array.Audio&lt;N&gt;_track_types:
 * "asset" (a file in the app's assets, under the playlist folder), "file" (an audio file on the web,
 * which can be downloaded to the cache), "stream" (a live stream, e.g. a Shoutcast server) and
 * "playlist" (an M3U playlist on the web, expanded into its entries by the playlist manager).
 */
public enum TrackType {
	ASSET,
	FILE,
	STREAM,
	PLAYLIST;

	/**
	 * Trims and upper-cases in the root locale, so " Stream" and "STREAM" both give STREAM. An
	 * unknown name throws IllegalArgumentException, and null throws NullPointerException.
	 */
	static TrackType fromName(String name) {
		return valueOf(name.trim().toUpperCase(Locale.ROOT));
	}

	public boolean isAsset() {
		return this == ASSET;
	}

	/**
	 * Only web files go through the download cache. Streams and playlists never do.
	 */
	public boolean isCacheable() {
		return this == FILE;
	}

	public boolean isLiveStream() {
		return this == STREAM;
	}

	public boolean isExpandable() {
		return this == PLAYLIST;
	}

	/** Web addresses can be shared; an asset path means nothing outside the app. */
	public boolean hasShareableUri() {
		return this == FILE || this == STREAM;
	}
}

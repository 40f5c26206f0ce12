package com.mivorio.dev842139.app997605;

/**
 * The tags of an asset or a file, as its tag lookup ({@link AssetTrackInfoTask}, {@link HttpTrackInfoTask})
 * read them; a tag the track lacks is null.
 */
final class TrackInfo {

	/**
	 * Read directly as well as through the getters; null for a tag the track lacks.
	 */
	final String title;
	final String artist;
	final String album;
	final String year;

	TrackInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}
}

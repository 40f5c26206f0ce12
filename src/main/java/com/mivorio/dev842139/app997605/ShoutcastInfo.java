package com.mivorio.dev842139.app997605;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a Shoutcast (v1) server tells of its live stream on its stats page /7.html, whose body is one
 * line "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song
 * title". The track-info dialog of a live-stream item shows it.
 */
final class ShoutcastInfo {

	/**
	 * DOTALL lets the body span lines. The reluctant match stops at the first </body>.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Zero counts and an empty title. Callers compare by identity, so this is the only instance.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** 1 while the server has a source for its stream (it is on air), 0 when not. */
	final int streamStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbit/s. */
	final int bitrate;
	/**
	 * Never null: it is either empty or a trimmed field.
	 */
	private final String songTitle;

	private ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * Reads a stats page. Its line is the text of the page's body, tags taken out; the song title is
	 * everything after the sixth comma (it may hold commas, or be empty).
	 *
	 * @throws IllegalArgumentException when html is not a stats page: no body, fewer than seven
	 *         fields, or a count that is not a number
	 */
	ShoutcastInfo(String html) {
		final String[] fields = fields(html);
		// parseInt's NumberFormatException is an IllegalArgumentException, as the constructor
		// documents.
		currentListeners = Integer.parseInt(fields[0].trim());
		streamStatus = Integer.parseInt(fields[1].trim());
		peakListeners = Integer.parseInt(fields[2].trim());
		maxListeners = Integer.parseInt(fields[3].trim());
		uniqueListeners = Integer.parseInt(fields[4].trim());
		bitrate = Integer.parseInt(fields[5].trim());
		songTitle = fields[6].trim();
	}

	private static String[] fields(String html) {
		final Matcher body = BODY.matcher(html);
		if (!body.find()) {
			throw new IllegalArgumentException("not a Shoutcast stats page: no body");
		}
		// The limit of 7 keeps commas in the title. "3,1,10,100,5,128,A, B" gives title "A, B".
		final String[] fields = body.group(1).replaceAll("<[^>]*>", "").split(",", 7);
		if (fields.length < 7) {
			throw new IllegalArgumentException("not a Shoutcast stats page: " + fields.length + " fields");
		}
		return fields;
	}

	/** The stats of a stream that gave none; the tabs compare with it by identity. */
	static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** The title the stream is playing now; empty when the server names none. */
	String getSongTitle() {
		return songTitle;
	}
}

package com.mivorio.dev842139.app997605;

import android.net.Uri;

/**
 * Sorts and names the links a web tab meets.
 */
final class UrlUtils {

	private static final int MAX_SHOWN = 40;

	private UrlUtils() {
	}

	/** True for a link in the app's own scheme, which other apps open. */
	static boolean isAppUri(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}

	/** True for a page the WebView loads itself. */
	static boolean isWebUri(Uri uri) {
		final String scheme = uri.getScheme();
		return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
	}

	/** The link as shown to the user. */
	static String describe(Uri uri) {
		return uri.toString();
	}

	/** The number of a tel link, as a uri the dialer takes. */
	static Uri toDialUri(Uri uri) {
		// Keeps everything after "tel:" as the number to dial.
		return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
	}

	/** Cuts a long text to fit a toast. */
	static String shorten(String text) {
		// The result is never longer than MAX_SHOWN: a 41-character text becomes its first 39
		// characters plus the ellipsis, 40 in all.
		return text.length() <= MAX_SHOWN ? text : text.substring(0, MAX_SHOWN - 1) + "\u2026";
	}
}

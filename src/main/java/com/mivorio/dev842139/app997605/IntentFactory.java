package com.mivorio.dev842139.app997605;

import android.net.Uri;

/**
 * Gives the uri a web tab hands to another app.
 */
final class IntentFactory {

	private IntentFactory() {
	}

	/** The uri to send with an intent of the given kind; the kind is opaque and the uri goes on as it is. */
	static Uri prepare(Uri uri, int kind) {
		// kind is not read, so every kind gets the same uri.
		return uri;
	}

	/** The uri to open outside the WebView. */
	static Uri resolve(Uri uri) {
		return uri;
	}
}

package com.mivorio.dev842139.app997605;

import android.graphics.Bitmap;

/**
 * Gets the end of a tag lookup: the tags read (a missing one is null), or reportFailure() when the
 * track could not be read.
 */
interface MetadataDispatcher {
	void reportFailure();

	/**
	 * The tag lookups pass a null bitmap and isReparsed false.
	 */
	void reportPartialSuccess(Bitmap bitmap, String title, String artist, String album, String year,
			boolean isReparsed);
}

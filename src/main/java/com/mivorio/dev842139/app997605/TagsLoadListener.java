package com.mivorio.dev842139.app997605;

/**
 * Gets the tags of an asset or a file from its tag lookup; a missing tag is null, and an unreadable
 * track gets all nulls.
 */
interface TagsLoadListener {
	/**
	 * Any argument may be null, so each must be checked.
	 */
	void onTagsLoaded(String title, String artist, String album, String year);
}

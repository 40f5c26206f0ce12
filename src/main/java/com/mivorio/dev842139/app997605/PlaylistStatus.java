package com.mivorio.dev842139.app997605;

/**
 * What a playlist manager last did with its playlist; the managers keep its name in their shared
 * preferences under "STATUS" and send it with their broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * Stored by name, so renaming a constant makes earlier saved values no longer match.
	 */
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVED,
	ERROR_SAVING
}

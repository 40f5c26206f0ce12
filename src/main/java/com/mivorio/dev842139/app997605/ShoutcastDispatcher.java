package com.mivorio.dev842139.app997605;

/**
 * Gets the end of a live stream's stats lookup ({@link MetadataLoadTask}): reportFailure() when the
 * server could not be reached; else reportSuccess(whether it answered 200, its stats or null when its
 * page gave none).
 */
interface ShoutcastDispatcher {
	void reportFailure();

	void reportSuccess(boolean status200, ShoutcastInfo shoutcastInfo);
}

package com.mivorio.dev842139.app997605;

/**
 * Follows a live stream's stats lookup ({@link MetadataLoadTask}): onFinished gets how it went and
 * the page it got (the stats page when OK, null when the server could not be reached).
 */
interface MetadataTaskListener {
	void onStarted(MetadataTask.Status status);

	void onFinished(MetadataTask.Status status, String html);

	/**
	 * MetadataLoadTask passes Status.CANCELLED and a null page.
	 */
	void onCancelled(MetadataTask.Status status, String html);
}

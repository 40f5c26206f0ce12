package com.mivorio.dev842139.app997605;

/**
 * Hands a stream's stats to the activity; on any error the failure toast always shows after the
 * uri check.
 */
final class Audio554615_StreamStatsListener implements MetadataLoadTask.LoadListener {
	final Audio554615 outer;
	final AudioItem item;

	Audio554615_StreamStatsListener(final Audio554615 activity,
			final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public void onLoaded(ShoutcastInfo info) {
		outer.showTrackInfo(this.item, info);
	}

	@Override
	public void onError(String html, int errorType) {
		// Only error types -3 and -1 (a server that gives no stats) record the stream's address,
		// which the next lookup compares with; an unreachable server (-2) may be asked again.
		if (errorType == MetadataTask.Status.HTTP_ERROR.code
				|| errorType == MetadataTask.Status.NOT_STATS_PAGE.code) {
			outer.lastBadUri = item.uri;
		}
		// Runs at once on the calling thread, not posted.
		new Audio554615_TrackInfoFailure(outer).run();
	}
}

package com.mivorio.dev842139.app997605;

/**
 * On error this listener neither shows a toast nor removes dialog 3; onLoaded hands the stats to
 * showTrackInfo.
 */
final class Audio554616_StreamStatsListener implements MetadataLoadTask.LoadListener {
	final Audio554616 outer;
	final AudioItem item;

	Audio554616_StreamStatsListener(final Audio554616 activity,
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
		// Only error types -3 and -1 record the stream's uri (it is not asked again); other errors are ignored here.
		if (errorType == MetadataTask.Status.HTTP_ERROR.code
				|| errorType == MetadataTask.Status.NOT_STATS_PAGE.code) {
			outer.lastBadUri = item.uri;
		}
	}
}

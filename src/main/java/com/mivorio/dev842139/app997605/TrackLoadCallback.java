package com.mivorio.dev842139.app997605;

/**
 * Forwards Shoutcast info lookups for one item to the activity.
 */
final class TrackLoadCallback implements MetadataLoadTask.LoadListener {
	final Audio554641 activity;
	final AudioItem item;

	TrackLoadCallback(Audio554641 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		// Codes -3 and -1 keep the item's address for the activity: its server answers without
		// stats, so it is not asked again; other errors are ignored.
		if (code == MetadataTask.Status.HTTP_ERROR.code
				|| code == MetadataTask.Status.NOT_STATS_PAGE.code) {
			activity.lastBadUri = this.item.uri;
		}
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		activity.showShoutcastInfo(this.item, info);
	}
}

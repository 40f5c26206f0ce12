package com.mivorio.dev842139.app997605;

/**
 * Forwards Shoutcast info lookups for one item to the activity.
 */
final class TrackLoadCallback implements ShoutcastInfoLoader.LoadListener {
	final Audio554641 activity;
	final AudioItem item;

	TrackLoadCallback(Audio554641 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String ErrorMessage, int Code) {
		// Only codes -3 and -1 keep their message for the activity; other errors are ignored.
		if (Code == -3 || Code == -1) {
			activity.errorMessage = ErrorMessage;
		}
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		activity.showShoutcastInfo(this.item, info);
	}
}

package com.mivorio.dev842139.app997605;

final class Audio554778$16 implements MetadataLoadTask.LoadListener {
	final Audio554778 activity;
	final AudioItem item;

	Audio554778$16(Audio554778 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		Audio554778.access$3300(activity, item, info);
	}

	@Override
	public final void onError(String message, int code) {
		// Only these two codes store the message as lastBadHtml; other errors are ignored.
		if ((code == -3) || (code == -1)) {
			activity.lastBadHtml = message;
		}
	}
}

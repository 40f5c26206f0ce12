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
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String message, int code) {
		// Only these two codes (a server that gives no stats) record the stream's address as
		// lastBadHtml, which the next lookup compares with; an unreachable server may be asked again.
		if ((code == -3) || (code == -1)) {
			activity.lastBadHtml = item.uri;
		}
		activity.metadataTask = null;
		activity.pendingTrackItem = null;
		new Audio554778$19(activity).run();
	}
}

package com.mivorio.dev842139.app997605;

final class Audio554778$18 implements Runnable {
	final Audio554778 activity;
	final AudioItem item;

	Audio554778$18(Audio554778 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// This fallback shows the dialog with only the item's title and description, all lookup
		// fields blank.
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.fillTrackInfoView();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}

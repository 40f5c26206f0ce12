package com.mivorio.dev842139.app997605;

final class Audio554778$17 implements TrackInfoCallback {
	final Audio554778 activity;
	final AudioItem item;

	Audio554778$17(Audio554778 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown, so only the track info dialog remains on
		// screen.
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		// A null info still shows the dialog, with empty artist, album and year instead of stale
		// values.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.fillTrackInfoView();

		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}

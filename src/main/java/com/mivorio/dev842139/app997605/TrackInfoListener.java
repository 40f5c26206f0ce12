/*
 * Takes a track-info lookup result and shows it in the activity's dialog: artist, title and album
 * come from the result, or are blank when it is null, while the name and address come from the
 * item.
 */
package com.mivorio.dev842139.app997605;

final class TrackInfoListener implements TrackInfoCallback {
	final Audio554641 activity;
	final AudioItem item;

	TrackInfoListener(Audio554641 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfoRequest();
		this.activity.infoTrackName = this.item.title;
		// A null result still opens the dialog, just with these fields empty.
		if (trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoTitle = trackInfo.title;
			this.activity.infoAlbum = trackInfo.album;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoTitle = "";
			this.activity.infoAlbum = "";
		}
		this.activity.infoComment = "";
		this.activity.infoUrl = this.item.uri;
		this.activity.updateTrackInfo();
		this.activity.trackInfoShown = true;
		activity.stopTrackInfoUpdates();
		this.activity.showDialog(2);
	}
}

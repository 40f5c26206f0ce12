/*
 * Shows the activity's track-info dialog using only the item's title and address, with artist,
 * title, album and comment left empty, after clearing the pending request and updates.
 */
package com.mivorio.dev842139.app997605;

final class BasicTrackInfoTask implements Runnable {
	final Audio554641 activity;
	final AudioItem item;

	BasicTrackInfoTask(Audio554641 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoRequest();
		this.activity.stopTrackInfoUpdates();
		this.activity.infoTrackName = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoTitle = "";
		this.activity.infoAlbum = "";
		this.activity.infoComment = "";
		this.activity.infoUrl = this.item.uri;
		// The fields are set before this call so that it displays these values.
		this.activity.updateTrackInfo();
		this.activity.trackInfoShown = true;
		this.activity.showDialog(2);
	}
}

/*
 * Receives a track's tags and shows them in dialog 2 after dismissing dialog 3 and clearing
 * metadataTask. Artist, album and year come from the TrackInfo, and the title and description come
 * from the item.
 */
package com.mivorio.dev842139.app997605;

final class Audio554616_TrackTagsCallback implements TrackInfoCallback {
	final Audio554616 outer;
	final AudioItem item;

	Audio554616_TrackTagsCallback(final Audio554616 activity,
			final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank but still shows the dialog.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Dialog 2 is filled from these fields when it is shown, scrolled to the top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// trackInfoItem is cleared only after the fields are filled, just before the dialog is
		// shown.
		outer.trackInfoItem = null;
		outer.showDialog(2);
	}
}

/*
 * Receives a track's tags and shows them in dialog 2. It first dismisses dialog 3 and clears the
 * pending lookup, then fills the display fields from the item and the TrackInfo.
 */
package com.mivorio.dev842139.app997605;

final class Audio554615_TrackTagsCallback implements TrackInfoCallback {
	final Audio554615 outer;
	final AudioItem item;

	Audio554615_TrackTagsCallback(final Audio554615 activity,
			final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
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
		// The dialog starts at the top; onPrepareDialog binds these fields when it shows.
		outer.trackScrollReset();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}

/*
 * Shows dialog 2 with only the item's title and description, leaving the other track fields blank.
 * Before that it dismisses dialog 3 and clears the pending lookup held in infoTask and
 * pendingTrackItem.
 */
package com.mivorio.dev842139.app997605;

final class Audio554615_ItemInfoFallback implements Runnable {
	final Audio554615 outer;
	final AudioItem item;

	Audio554615_ItemInfoFallback(final Audio554615 activity,
			final AudioItem item) {
		outer = activity;
		this.item = item;
	}
	
	@Override
	public void run() {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = this.item.title;
		// The blanks replace any values left from an earlier track.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		// The dialog starts at the top; onPrepareDialog binds these fields when it shows.
		outer.trackScrollReset();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
}

/*
 * Shows dialog 2 with only the item's title and description, leaving the other track fields blank.
 * Before that it dismisses dialog 3 and clears metadataTask and trackInfoItem, so no lookup is
 * left pending.
 */
package com.mivorio.dev842139.app997605;

final class Audio554616_ItemInfoFallback implements Runnable {
	final Audio554616 outer;
	final AudioItem item;

	Audio554616_ItemInfoFallback(final Audio554616 activity,
			final AudioItem item) {
		outer = activity;
		this.item = item;
	}
	
	@Override
	public void run() {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = this.item.title;
		// The blanks replace any values left from an earlier track.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		// Dialog 2 is filled from these fields when it is shown, scrolled to the top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
}

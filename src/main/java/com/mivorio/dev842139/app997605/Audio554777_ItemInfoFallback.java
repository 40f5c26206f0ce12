/*
 * Fills the activity's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast text empty, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev842139.app997605;

final class Audio554777_ItemInfoFallback
    implements Runnable
{

    final Audio554777 activity;
    final AudioItem item;

    Audio554777_ItemInfoFallback(Audio554777 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll offset goes back to 0 and showingTrackInfo is set before showDialog(2), so
        // the dialog reads final values.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

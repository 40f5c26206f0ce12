/*
 * Copies a TrackInfo for one item into the activity's track-info fields, clears metadataTask and
 * pendingTrackItem, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev842139.app997605;

final class Audio554777_TrackTagsCallback
    implements TrackInfoCallback
{

    final Audio554777 activity;
    final AudioItem item;

    Audio554777_TrackTagsCallback(Audio554777 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // A null info sets artist, album and year to empty strings rather than null; title and
        // description always come from the item.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

package com.mivorio.dev842139.app997605;

final class Audio554777_TrackTagsCallback
    implements TrackInfoCallback
{

    final Audio554777 activity;
    final AudioItem item;

    Audio554777_TrackTagsCallback(Audio554777 audio554777, AudioItem audioitem)
    {
        activity = audio554777;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Closes dialog 3 before the track info dialog 2 is filled and shown.
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

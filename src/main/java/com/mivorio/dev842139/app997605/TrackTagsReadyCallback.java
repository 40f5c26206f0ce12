/*
 * A callback that takes the track tags it receives and fills the activity's track-info fields with
 * them, together with the item's title and description, then clears the pending request and shows
 * dialog 2 in place of dialog 3. It follows the same steps as ShowTrackInfoRunnable except for the
 * tag fields.
 */
package com.mivorio.dev842139.app997605;

/*package*/ final class TrackTagsReadyCallback implements TrackInfoCallback
{
    final Audio554782 activity;
    final AudioItem item;

    /*package*/ TrackTagsReadyCallback(Audio554782 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.activity.removeDialog(3);

        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTask = null;

        this.activity.trackInfoTitle = this.item.title;

        // A null TrackInfo still shows the dialog, with the artist, album and year left blank.
        if (null != info)
        {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

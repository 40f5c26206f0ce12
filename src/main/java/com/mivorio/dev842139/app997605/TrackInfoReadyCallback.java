/*
 * TrackInfoCallback that fills the Audio554636 instance's track-info fields when a lookup returns,
 * then shows them. The title and description always come from the AudioItem, and artist, album and
 * year come from the TrackInfo when one is given. Once updateTrackInfoViews has copied the fields
 * into the views, showingTrackInfo is set and dialog 2 is shown.
 */
package com.mivorio.dev842139.app997605;

final class TrackInfoReadyCallback implements TrackInfoCallback {
        final Audio554636 activity;
        final AudioItem item;

        TrackInfoReadyCallback(Audio554636 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            activity.removeDialog(3);
            Audio554636.dismissTrackInfoProgress(activity);

            activity.trackInfoTitle = item.title;
            // A null result still opens the dialog, with artist, album and year left blank.
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // Always cleared on this path, so text from an earlier Shoutcast lookup is not shown.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Audio554636.updateTrackInfoViews(activity);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

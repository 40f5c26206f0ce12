/*
 * Runnable that shows track info built from the AudioItem alone. It removes dialog 3 and calls
 * dismissTrackInfoProgress, copies the item's title and description, blanks the artist, album,
 * year and Shoutcast fields, refreshes the views, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev842139.app997605;

final class TrackInfoFallbackTask implements Runnable {
        final Audio554636 activity;
        final AudioItem item;

        TrackInfoFallbackTask(Audio554636 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Audio554636.dismissTrackInfoProgress(activity);

            activity.trackInfoTitle = item.title;
            // The blanks replace values kept on the activity from an earlier lookup, so those
            // values never appear next to this item.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Audio554636.updateTrackInfoViews(activity);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

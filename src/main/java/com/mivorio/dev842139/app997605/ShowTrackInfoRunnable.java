/*
 * A Runnable that shows track info built from the AudioItem alone. It clears the activity's
 * pending request, sets the title and description, blanks the tag fields, resets the scroll and
 * shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev842139.app997605;

/*package*/ final class ShowTrackInfoRunnable implements Runnable
{
    final Audio554782 activity;
    final AudioItem item;

    /*package*/ ShowTrackInfoRunnable(final Audio554782 activity,
            final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);

        // Clearing these before the dialog opens ends the pending request for this item.
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTask = null;

        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

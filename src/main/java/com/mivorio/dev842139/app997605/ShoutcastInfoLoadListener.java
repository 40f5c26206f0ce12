/*
 * Links one live-stream stats lookup to the tab and item that asked for it. Stats that arrive open
 * that item's track-info dialog. For the two failure kinds it checks, the item's address is stored
 * on the tab.
 */
package com.mivorio.dev842139.app997605;

/*package*/ final class ShoutcastInfoLoadListener implements MetadataLoadTask.LoadListener
{
    final Audio554782 activity;
    final AudioItem item;

    /*package*/ ShoutcastInfoLoadListener(Audio554782 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo)
    {
        this.activity.showTrackInfo(this.item,
                shoutcastInfo);
    }

    @Override
    public final void onError(String html, int status)
    {
        // Keep the failing address for status -3 and -1: its server gives no stats
        if ((status == MetadataTask.Status.HTTP_ERROR.code)
                || (status == MetadataTask.Status.NOT_STATS_PAGE.code))
        {
            // The field is on the tab, so it outlives this listener.
            this.activity.lastBadUri = this.item.uri;
        }
    }
}

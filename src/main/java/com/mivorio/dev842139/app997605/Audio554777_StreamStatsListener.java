/*
 * Takes the result of a metadata load for one item: success passes the item and info to
 * showTrackInfo, and some errors record a value.
 */
package com.mivorio.dev842139.app997605;

final class Audio554777_StreamStatsListener implements MetadataLoadTask.LoadListener
{

    final Audio554777 activity;
    final AudioItem item;

    Audio554777_StreamStatsListener(Audio554777 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only HTTP_ERROR and NOT_STATS_PAGE store the html argument as lastBadUri; other codes
        // leave it unchanged.
        if (code == MetadataTask.Status.HTTP_ERROR.code || code == MetadataTask.Status.NOT_STATS_PAGE.code)
            activity.lastBadUri = html;
    }
}

package com.mivorio.dev842139.app997605;

/*package*/ final class TrackInfoLoadListener implements MetadataLoadTask.LoadListener
{
    final Audio554782 activity;
    final AudioItem item;

    /*package*/ TrackInfoLoadListener(Audio554782 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo)
    {
        this.activity.onShoutcastInfoLoaded(this.item,
                shoutcastInfo);
    }

    @Override
    public final void onResponse(String html, int status)
    {
        // Keep the response for status -3 and -1
        if ((status == -3) || (status == -1))
        {
            this.activity.lastHtml = html;
        }
    }
}

package com.mivorio.dev842139.app997605;

final class TrackInfoLoadListener implements MetadataLoadTask.LoadListener {
    final Audio554636 activity;
    final AudioItem item;

    TrackInfoLoadListener(Audio554636 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo trackResult) {
        // Forwards the fetched stream info to the activity for display of this item.
        activity.showTrackInfo(item,trackResult);
    }

    @Override
    public final void onError(String html, int resultCode) {
        // Only results -3 and -1 keep the failing item's URI on the activity (the next lookup
        // compares it, `isDifferentFromLastBad`); other error codes are ignored.
        if (resultCode == MetadataTask.Status.HTTP_ERROR.code
                || resultCode == MetadataTask.Status.NOT_STATS_PAGE.code)
            activity.lastBadUri = item.uri;
    }
}

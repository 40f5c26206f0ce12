package com.mivorio.dev842139.app997605;

import android.app.PendingIntent;

/**
 * What a client of the audio cache can ask of it; {@link AudioCacheService} implements it and hands
 * itself out through its {@link ServiceBinder}.
 */
public interface AudioCacheController {

    /** Told of every state change of a cache entry. */
    interface StatusListener {
        /**
         * Called outside the map's lock and only when an entry's state really changes, so a
         * listener may call back into the cache without deadlocking and never hears the same state
         * twice in a row.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void setProgress(String key, int progress);

    void updateProgress(String key, int progress, CacheItem.CacheState status);

    void setStatus(String key, CacheItem.CacheState status);

    void setPinned(String key, boolean pinned);

    boolean download(String key, boolean overwrite, boolean autoStart, PendingIntent autoplayIntent);

    String getCacheDirectory();

    void mergeAndDelete(String fileName);

    void selectFile(String fileName);

    boolean downloadFile(String key);

    void cancelDownload(String key);

    boolean deleteFile(String key);

    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    boolean hasCachedFile(String key);

    String getLocalPath(String key);

    String getCacheFileName(String key);
}

package com.mivorio.dev842139.app997605;

import android.app.PendingIntent;

/**
 * What a client of the audio cache can ask of it; {@link AudioCacheService} implements it and hands
 * itself out through its {@link ServiceBinder}.
 */
public interface AudioCacheController {

    /** Told of every state change of a cache entry. */
    interface StatusListener {
        void onStatusChanged(String file_path, CacheItem.CacheState status);
    }

    void setProgress(String key, int progress);

    void updateProgress(String file_path, int downloaded, CacheItem.CacheState status);

    void setStatus(String file_path, CacheItem.CacheState status);

    void setPinned(String key, boolean pinned);

    boolean download(String file_path, boolean overwrite, boolean auto_start, PendingIntent autoplay_intent);

    String getCacheDirectory();

    void mergeAndDelete(String file_path);

    void selectFile(String file_path);

    boolean downloadFile(String file_path);

    void cancelDownload(String file_path);

    boolean deleteFile(String file_path);

    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    boolean hasCachedFile(String key);

    String getLocalPath(String key);

    String getCacheFileName(String key);
}

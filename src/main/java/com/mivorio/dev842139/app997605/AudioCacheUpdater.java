package com.mivorio.dev842139.app997605;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH (pinned, DOWNLOADED) in the cache index file
 * AUDIO_CACHE_FILENAME, one that is not the cache service's current file, and saves that file.
 * The map registered under that name is updated when there is one, else the file's own entries.
 * It broadcasts SAVED, ERROR, or CANCELLED when the service is stopped first, each with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...). A foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev842139.app997605.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.mivorio.dev842139.app997605.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev842139.app997605.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivorio.dev842139.app997605.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev842139.app997605.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev842139.app997605.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev842139.app997605.extra.PATH";

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile. It is
     * checked once, after the map is read, so a stop that comes later still lets the save finish.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command goes foreground before its intent is queued, so each queued request
        // runs under the notification.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so a request still on the worker thread sees it at its next
        // check.
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        // An empty string counts as missing. Any missing value gives ERROR without reading or
        // writing the file.
        if (fileName == null || fileName.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            result = BROADCAST_ERROR;
        } else {
            try {
                // A map the cache service holds under this name is changed in place. Otherwise the
                // file is read, or, when there is no file yet, an empty map of the default size is
                // used.
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    File file = getFileStreamPath(fileName);
                    map = file.exists() ? AudioCacheLoader.readFile(file)
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                if (cancelled) {
                    result = BROADCAST_CANCELLED;
                } else {
                    map.setLocalPath(key, path);
                    map.setPinned(key, true);
                    map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    AudioCacheSaver.writeFile(this, fileName, map);
                    result = BROADCAST_SAVED;
                }
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent localIntent = new Intent(result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries every extra of the request, so a receiver can match it to its key and
        // path.
        localIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}

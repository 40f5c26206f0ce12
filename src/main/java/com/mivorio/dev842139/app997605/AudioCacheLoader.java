package com.mivorio.dev842139.app997605;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file (FILENAME, in the app's files directory) and registers the map it holds
 * with {@link AudioCacheService#registerCache} under that name, then broadcasts LOADED; or
 * FILE_NOT_FOUND, ERROR, or CANCELLED when the service is stopped while reading. Each broadcast
 * carries FILENAME and MERGE_AND_DELETE as the request had them.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.mivorio.dev842139.app997605.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev842139.app997605.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev842139.app997605.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivorio.dev842139.app997605.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app997605.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev842139.app997605.extra.MERGE_AND_DELETE";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so that the worker thread, still inside readFile, sees it
        // afterwards and does not register the map. It is volatile because that thread reads it.
        cancelled = true;
        super.onDestroy();
    }

    /** Reads a cache index file written by AudioCacheSaver. */
    static AudioCacheMap readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            // Closed even when readFrom throws, so a bad file does not leak its descriptor.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A missing or empty name sends no broadcast at all, so a receiver waiting on it hears
        // nothing.
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        String result;
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            result = BROADCAST_FILE_NOT_FOUND;
        } else {
            try {
                AudioCacheMap map = readFile(file);
                // Checked only once the whole file is read; a read in progress is not cut short.
                if (cancelled) {
                    result = BROADCAST_CANCELLED;
                } else {
                    AudioCacheService.registerCache(fileName, map);
                    result = BROADCAST_LOADED;
                }
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent localIntent = new Intent(result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        // The flag goes back unchanged for the receiver to act on; the loader itself never merges
        // or deletes.
        localIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}

package com.mivorio.dev842139.app997605;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME ({@link AudioCacheService#getCache}) to that cache index
 * file in the app's files directory, then broadcasts SAVED; or ERROR, or CANCELLED when the
 * service is stopped while writing. It is started as a foreground service, so it shows its
 * notification as soon as it is started.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.mivorio.dev842139.app997605.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev842139.app997605.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivorio.dev842139.app997605.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app997605.extra.FILENAME";

    /**
     * Volatile because onDestroy runs on the main thread while the worker thread reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a cache service in the foreground, on AudioCacheService's channel. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the map to the named file in the files directory: first to a temporary file, which
     * then replaces it, so that a failed write leaves the old file whole.
     */
    static void writeFile(Context context, String fileName, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // The temporary file lies beside the target, so the rename stays within one directory.
        File temp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            map.writeTo(out);
            // Forces the data to disk before the rename, so a crash cannot leave a renamed but
            // partly written index.
            out.getFD().sync();
        } finally {
            out.close();
        }
        // renameTo reports failure by returning false, not by throwing. The temporary file is
        // removed so none is left behind.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("cannot write " + file);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread for every start, before the worker handles the intent; the
        // same id updates a single notification.
        startForeground(R.id.audio_cache_save_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result;
        // When no map is registered under the name, ERROR is sent and the file is left as it was.
        if (map == null) {
            result = BROADCAST_ERROR;
        } else if (cancelled) {
            result = BROADCAST_CANCELLED;
        } else {
            try {
                writeFile(this, fileName, map);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent localIntent = new Intent(result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader's broadcasts, this one carries no MERGE_AND_DELETE flag.
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}

/*
 * Keeps one current audio cache map, starts the separate download, load, save and update services,
 * and turns their local broadcasts back into cache status changes and its own AudioCache
 * broadcasts. Controller calls such as download, deleteFile and selectFile act on the field cache,
 * and their results arrive later through the four BroadcastReceiver inner classes registered in
 * onCreate and unregistered in onDestroy. A static registry maps cache file names to maps, and
 * startSaving registers a map before passing only its name to the saver. Status-change and
 * save-start timestamps decide whether a save is due. A counter of started downloads keeps the
 * service in the foreground until the last tracked download ends.
 */
package com.mivorio.dev842139.app997605;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Static, so it outlives any one service instance. It is created by the first registerCache
     * call with a non-empty name, and until then getCache returns null for every name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each download that reaches the downloader raises this by one. Each end broadcast for a
     * tracked key lowers it, and at zero or below it is clamped to zero, a save runs if the map is
     * dirty, and the foreground notification is removed.
     */
    private int activeDownloads;



    /**
     * The same value is passed at each of the three places this class builds a new AudioCacheMap,
     * so changing it here changes all of them.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Keys whose download was started here or reported as downloading. It is created on first use
     * and set back to null when its last key is removed, so every reader must allow for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of the cache file the current map belongs to. While it is empty, selectFile treats the
     * service as having no file yet and merges the current map into the one it selects instead of
     * saving it first.
     */
    private String currentFileName = "";

    /**
     * Assigned in onCreate, and every notify method sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When set, it gets each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheController.StatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The cache counts as dirty when the last status change is newer than the start of the last
     * completed save. Both values are wall-clock milliseconds.
     */
    private long lastChangeTime;
    /**
     * For example, with a change at 1000, a save starting at 2000, another change at 2500 and
     * SAVED arriving at 3000, lastSaveTime becomes 2000, and since 2500 > 2000 the map still
     * counts as dirty.
     */
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Names of the load and save now running, used to drop duplicate requests and to ignore result
     * broadcasts for any other name. Both are reset to empty when their receiver is registered or
     * unregistered.
     */
    private String loadingFileName;
    private String savingFileName;
    /**
     * A name to load once the running save ends. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and loadFile clears it when it starts that same name.
     */
    private String pendingLoadFileName = "";

    /**
     * Given to every map this service owns, so a deletion done inside the map becomes either a
     * DELETED broadcast or an ERROR broadcast carrying the formatted unable-to-delete message with
     * the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener () {
        @Override
        public final void onDelete(String key, String path, boolean deleted) {
            if (deleted) {
                // notify that file is deleted
                notifyDeleted(key, path);
            } else {
                // notify error deleting file
                notifyErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created without a status listener; onCreate attaches cacheStatusListener before any
     * controller call can change it.
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);

    /**
     * Attached to every map that becomes current, so every state change is timestamped, broadcast
     * with the state's enum name and the key, and then forwarded to statusListener.
     */
    private AudioCacheController.StatusListener cacheStatusListener = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String file_path, CacheItem.CacheState status) {
            // Setting this makes hasChangedSinceSave true, which is what later lets saveIfChanged
            // and ONLY_IF_CHANGED save requests write the map.
            lastChangeTime = System.currentTimeMillis();
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev842139.app997605.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.mivorio.dev842139.app997605.extra.STATUS", status.name());
            localIntent.putExtra("com.mivorio.dev842139.app997605.extra.FILE", file_path);
            localBroadcastManager.sendBroadcast(localIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(file_path, status);
            }
        }
    };

    /**
     * Every call uses the same notification id, so several downloads share one notification while
     * the counter tracks how many are still open.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored, a null map removes the entry for that name, and any other
     * map replaces whatever was registered under the name.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheRegistry == null) {
            return;
        }
        if (map == null) {
            cacheRegistry.remove(fileName);
            return;
        }

        // A later call with the same name and a different map silently replaces this one.
        cacheRegistry.put(fileName, map);
    }

    /**
     * Returns null for a null or empty name, for an unknown name, and before any map has been
     * registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(fileName);
        }
        return null;
    }

    /**
     * Sets a "notfound_" flag for the name in the service's private preferences. isNotFound reads
     * it back, and mergeAndDelete then skips that name; nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() == 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        // apply writes asynchronously, but the in-memory preferences already return true to an
        // isNotFound call made right after.
        editor.putBoolean("notfound_" + key, true);
        editor.apply();
    }

    /**
     * Hands a map to AudioCacheSaver by name only, so the map is registered first. Null, empty or
     * map-less requests do nothing, and a request for the name already being saved is dropped. A
     * request for a different name replaces savingFileName, after which the saver receiver acts
     * only on broadcasts for the newer name.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() == 0
                || map == null) {
            return;
        }
        // The guard is cleared by any SAVED, CANCELLED or ERROR broadcast for this name, after
        // which the same name can be saved again.
        if (fileName.equals(savingFileName)) {
            // already saving
            return;
        }
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // Must happen before the saver is started, because the intent carries only the name and
        // not the map.
        registerCache(fileName, map);
        saveIntent.putExtra("com.mivorio.dev842139.app997605.extra.FILENAME", fileName);
        savingFileName = fileName;
        // Recorded before the saver starts, so any change made while the save runs is newer than
        // the later lastSaveTime and keeps the map dirty.
        saveStartTime = java.lang.System.currentTimeMillis();
        // ContextCompat uses startForegroundService on API 26 and later and plain startService
        // below that.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Makes the map registered under fileName current. When no map is registered, a fresh empty
     * map is made current and registered, and the file is loaded. The loader's LOADED broadcast
     * for the current name calls back here with overrideLocal true, and the map then registered
     * becomes current, with the old current map merged into it when they differ. currentFileName
     * is always set, even while the load is still running.
     */
    private void setCurrentFile(String fileName, boolean overrideLocal) {
        AudioCacheMap map = getCache(fileName);
        if (map == null) {
            // The previous map is dropped here without a merge; callers that must keep it save it
            // first, as selectFile does through saveAndQueueCurrent.
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(fileName, cache);
            loadFile(fileName);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;
            // Merging happens only when asked and only between two distinct maps, so a map that is
            // already current is never merged into itself.
            if (overrideLocal && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        currentFileName = fileName;
    }

    /**
     * Returns false for a null or empty key, so such names never count as known missing.
     */
    private static boolean isNotFound(Context context, String key) {
        if (key == null || key.length() == 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return false;
        }
        return prefs.getBoolean("notfound_" + key, false);
    }

    /**
     * Writes the current map under the current name only when the map is dirty. With an empty
     * currentFileName, startSaving returns without doing anything.
     */
    private void saveIfChanged() {
        if (this.hasChangedSinceSave()) {
            startSaving(currentFileName, cache);
        }
    }

    private void notifyAlreadyInCache(final String file_path, final String cache_file) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev842139.app997605.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev842139.app997605.extra.FROM_URI", file_path);
        localIntent.putExtra("com.mivorio.dev842139.app997605.extra.TO_PATH", cache_file);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Used by selectFile before switching, so the map being left is registered and written under
     * its own name.
     */
    private void saveAndQueueCurrent() {
        registerCache(currentFileName, cache);
        saveFile(currentFileName);
    }

    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused, so progress values set by the PROGRESS handler stay on it and show
     * again in the notification built by the next download. The channel id matches the channel
     * created in onCreate on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current map, whatever name is passed, so a SAVE_CACHE request naming
     * another file writes the current map under that name.
     */
    private void saveFile(String file_path) {
        startSaving(file_path, cache);
    }

    /**
     * An ArraySet holds each key once, so adding a key that is already pending leaves the set
     * unchanged.
     */
    private void addPendingDownload(final String file_path) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(file_path);
    }

    /**
     * Starts AudioCacheLoader as a plain service for a non-empty name that is not already loading.
     * The result comes back through AudioCacheLoaderReceiver, which clears loadingFileName.
     */
    final void loadFile(String file_path) {
        if (file_path == null || file_path.length() == 0) {
            return;
        }
        if (file_path.equals(loadingFileName)) {
            // already loading
            return;
        }
        Intent load_intent = new Intent(this, AudioCacheLoader.class);
        load_intent.putExtra("com.mivorio.dev842139.app997605.extra.FILENAME", file_path);
        loadingFileName = file_path;
        startService(load_intent);
        // Once this name has started loading, the queued request for it is no longer needed.
        if (file_path.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    /**
     * The status and progress setters below do nothing when there is no current map, as after
     * onDestroy.
     */
    @Override
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public final void updateProgress(String key, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.updateProgress(key, progress, status);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Sent for both current-file downloads and downloads finished through AudioCacheUpdater, each
     * with the source key and the local path.
     */
    final void notifyDownloaded(final String file_path, final String cache_file) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev842139.app997605.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev842139.app997605.extra.FROM_URI", file_path);
        localIntent.putExtra("com.mivorio.dev842139.app997605.extra.TO_PATH", cache_file);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public final void setPinned(String key, boolean pinned) {
        if (cache != null) {
            cache.setPinned(key, pinned);
        }
    }

    /**
     * Returns true for a key already pending, without starting anything, and for a cached file
     * still on disk, which is set READY and reported as ALREADY_IN_CACHE. Returns false when there
     * is no map or key, or when caching is disabled. Otherwise the key is set QUEUED, its local
     * path is pointed at a temporary path, and FileDownloader is started with the source key,
     * target path and the current cache file name, which later lets the receivers match its
     * broadcasts to this map.
     */
    @Override
    public final boolean download(String key, boolean overwrite, boolean autoStart, PendingIntent autoplayIntent) {
        // Checked before anything else, so a second request for the same key never raises the
        // download counter a second time.
        if (isPendingDownload(key)) {
            // pending request
            return true;
        }

        // Built before the checks below, so an early false return still leaves the shared
        // builder's text cleared.
        NotificationCompat.Builder builder = getNotificationBuilder();
        builder.setContentText("");
        Notification notification = builder.build();

        if (cache == null || key == null || key.length() == 0) {
            return false;
        }
        // get the name of the cache file
        if (!overwrite && cache.hasCachedFile(key)) {
            String cache_file = cache.getLocalPath(key);
            File cached_file = new File(cache_file);
            // If the recorded file is missing from disk, the key falls through to a fresh
            // download.
            if (cached_file.exists()) {
                cache.setStatus(key, CacheItem.CacheState.READY);
                notifyAlreadyInCache(key, cache_file);
                return true;
            }
        }

        // Tested after the cache hit, so files already on disk are still reported while caching is
        // disabled.
        if (!CacheSettings.isCacheEnabled()) {
            return false;
        }

        // Goes through the status listener, so the map becomes dirty and a STATUS_CHANGE broadcast
        // is sent before the download starts.
        cache.setStatus(key, CacheItem.CacheState.QUEUED);

        File cache_dir = new File(cache.getDirectory());

        // not in cache
        // ensure cache directory exists
        cache_dir.mkdirs();

        // temporary cache file name
        String temp_file_name = cache.getTempPath(key);
        // The local path now names the temporary file, so getLocalPath returns that path until
        // something else changes it.
        cache.setLocalPath(key, temp_file_name);

        // Read back from the map rather than reusing temp_file_name, so the downloader gets
        // whatever path the map actually stored.
        String cache_name = cache.getLocalPath(key);
        // start the download
        // we will download the file into a temporary cache
        Intent download_intent = new Intent(this, FileDownloader.class)
                .putExtra("com.mivorio.dev842139.app997605.extra.FROM_URI", key)
                .putExtra("com.mivorio.dev842139.app997605.extra.TO_PATH", cache_name)
                .putExtra("com.mivorio.dev842139.app997605.extra.ACCEPT_HEADER", "audio/*")
                .putExtra("com.mivorio.dev842139.app997605.extra.AUTOPLAY", autoStart)
                .putExtra("com.mivorio.dev842139.app997605.extra.AUDIO_CACHE_FILENAME", currentFileName)
                .putExtra("com.mivorio.dev842139.app997605.extra.TIMESTAMP", java.lang.System.currentTimeMillis());
        if (autoplayIntent != null) {
            download_intent.putExtra("com.mivorio.dev842139.app997605.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader always receives false here; the overwrite argument only decides whether
        // the cache-hit check above is skipped.
        download_intent.putExtra("com.mivorio.dev842139.app997605.extra.OVERWRITE", false);
        ArrayList<String> forbiden_mime_types = new ArrayList<>();
        forbiden_mime_types.add("text/html");
        download_intent.putStringArrayListExtra("com.mivorio.dev842139.app997605.extra.UNACCEPTABLE_MIME_TYPES", forbiden_mime_types);

        // Only a download that is started counts one foreground request; a download broadcast
        // ending it drops the count.
        startForegroundNotification(notification);

        // The counter was raised just before, so the matching end broadcast from the downloader
        // brings it back down.
        startService(download_intent);

        // Added after the service start, so any later request for this key returns early at the
        // top.
        addPendingDownload(key);

        return true;
    }

    /**
     * Returns the empty string when there is no current map.
     */
    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    final void notifyDeleted(final String file_path, final String cache_file) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev842139.app997605.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev842139.app997605.extra.FROM_URI", file_path);
        localIntent.putExtra("com.mivorio.dev842139.app997605.extra.TO_PATH", cache_file);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Carries an empty FILE extra and no message, unlike notifyErrorFor, so listeners cannot tell
     * which key or file failed.
     */
    final void notifyError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev842139.app997605.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev842139.app997605.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Loads another cache file so its map can take over the current map's items and the file can
     * then be removed. Empty names, names flagged as not found, and the current file itself are
     * skipped. loadingFileName is not set, so this load never blocks a normal loadFile.
     */
    @Override
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() == 0
                || isNotFound(this, fileName)
                || (fileName.equals(currentFileName))) {
            return;
        }
        Intent load_intent = new Intent(this, AudioCacheLoader.class);
        load_intent.putExtra("com.mivorio.dev842139.app997605.extra.FILENAME", fileName);
        // This flag travels with the loader's result broadcasts and makes AudioCacheLoaderReceiver
        // merge instead of switching files.
        load_intent.putExtra("com.mivorio.dev842139.app997605.extra.MERGE_AND_DELETE", true);
        startService(load_intent);
    }

    final void notifyErrorFor(final String key, final String message) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev842139.app997605.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev842139.app997605.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.mivorio.dev842139.app997605.extra.FILE", key);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * An empty name or the current name does nothing. With a map but no current file yet, the map
     * is merged into the selected file's map. With a current file, the current map is saved under
     * its own name first and the switch does not merge. With no map at all, as after onDestroy, it
     * switches directly.
     */
    @Override
    public final void selectFile(String fileName) {
        if (fileName.length() == 0) {
            return;
        }
        if (cache != null) {
            if (fileName.equals(currentFileName)) {
                return;
            }
            // This case covers items added before any file was selected; overrideLocal true
            // carries them into the selected map when that map is already registered.
            if (currentFileName == null || currentFileName.length() <= 0) {
                setCurrentFile(fileName, true);
                return;
            }
            // need to save current
            saveAndQueueCurrent();
        }
        setCurrentFile(fileName, false);
    }

    /**
     * Returns false for a null key and while no download is pending.
     */
    final boolean isPendingDownload(final String file_path) {
        return pendingDownloads != null && file_path != null && pendingDownloads.contains(file_path);
    }

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public final boolean downloadFile(final String key) {
        return download(key, false, false, null);
    }

    /**
     * Only a key whose status is QUEUED or DOWNLOADING gets a cancel request. The status itself
     * changes later, when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    @Override
    public final void cancelDownload(final String key) {
        if (cache == null || key == null || key.length() == 0) {
            return;
        }
        // A key missing from the map gives a status other than those two, so nothing is sent for
        // it.
        CacheItem.CacheState status = cache.getStatus(key);
        if (status != CacheItem.CacheState.QUEUED
                && status != CacheItem.CacheState.DOWNLOADING) {
            return;
        }

        // cancel the download
        Intent download_intent = new Intent("com.mivorio.dev842139.app997605.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class)
                .putExtra("com.mivorio.dev842139.app997605.extra.FROM_URI", key)
                .putExtra("com.mivorio.dev842139.app997605.extra.TIMESTAMP", java.lang.System.currentTimeMillis())
                .putExtra("com.mivorio.dev842139.app997605.extra.AUDIO_CACHE_FILENAME", currentFileName);

        // The timestamp and the cache file name go along so the downloader can match this cancel
        // to the download it started.
        startService(download_intent);
    }

    /**
     * Returns false for no map or key, disabled caching, or a key with no cached file. Otherwise
     * it returns true, which means handled, not deleted: an empty path changes nothing, a path
     * missing on disk unpins the key and sets it READY at once, and an existing file is deleted in
     * the background with the result reported by broadcast.
     */
    @Override
    public final boolean deleteFile(final String key) {
        if (cache == null || key == null || key.length() == 0) {
            return false;
        }

        if (!CacheSettings.isCacheEnabled()) {
            return false;
        }

        // Checked before the path, so a key with only a status and no file is rejected here.
        if (!cache.hasCachedFile(key)) {
            return false;
        }

        String cache_name = cache.getLocalPath(key);
        if (cache_name == null || cache_name.length() == 0) {
            return true;
        }

        File cache_file = new File(cache_name);
        // A file already gone counts as deleted, but no DELETED broadcast is sent for it.
        if (!cache_file.exists()) {
            cache.setPinned(key, false);
            cache.setStatus(key, CacheItem.CacheState.READY);
            return true;
        }
        // delete file asynchronously
        FileDeleter.DeleteResultCallback callback = new FileDeleter.DeleteResultCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    cache.setPinned(key, false);
                    cache.setStatus(key, CacheItem.CacheState.READY);
                    notifyDeleted(key, cache_name);
                } else {
                    String error_message = getString(R.string.unable_to_delete_file, cache_name);
                    notifyErrorFor(key, error_message);
                }
            }
        };
        // FileDeleter works on the path in the background and reports through the callback above.
        new FileDeleter(callback).execute(cache_name);

        // True here only means the delete was started; failure arrives later as an ERROR broadcast
        // with the formatted message.
        return true;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no current map, so callers need no
     * null check.
     */
    @Override
    public final CacheItem getCacheItem(final String key) {
        if (cache != null) {
            return cache.getCacheItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(final String key) {
        if (cache != null) {
            return cache.containsItem(key);
        }
        return false;
    }

    @Override
    public final boolean hasCachedFile(final String key) {
        if (cache != null) {
            return cache.hasCachedFile(key);
        }
        return false;
    }

    @Override
    public final String getLocalPath(final String key) {
        if (cache != null) {
            return cache.getLocalPath(key);
        }
        return "";
    }

    @Override
    public final String getCacheFileName(final String key) {
        if (cache != null) {
            return cache.getCacheFileName(key);
        }
        return "";
    }

    /**
     * Sent both after a normal load of the current file and after a merge-and-delete load, each
     * with the loaded file's name.
     */
    final void notifyLoaded(String file_name) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev842139.app997605.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev842139.app997605.extra.FILENAME", file_name);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Carries the name in the FILENAME extra, unlike the downloader-related broadcasts, which use
     * FROM_URI.
     */
    final void notifyCancelled(String file_path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev842139.app997605.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev842139.app997605.extra.FILENAME", file_path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Each bind creates a new ServiceBinder around this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return (new ServiceBinder<>(this));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first, since the receivers registered below and every notify method depend on
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.setDirectory(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; on older versions the channel id given to
        // the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY instance is replaced by a fresh map, so status changes
        // never go through a shared placeholder.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered only while its field is null, so a repeated onCreate on the
        // same instance does not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev842139.app997605.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev842139.app997605.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev842139.app997605.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev842139.app997605.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev842139.app997605.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev842139.app997605.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev842139.app997605.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev842139.app997605.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // Clearing the guard with each registration means no stale save name from before
                // can block new saves.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev842139.app997605.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev842139.app997605.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev842139.app997605.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev842139.app997605.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                // Same reset for loads, so a load started before registration does not block
                // loading that name again.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev842139.app997605.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev842139.app997605.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev842139.app997605.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered before cache is set to null, because FileDownloaderReceiver uses
     * cache without checking it for null.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver registers the current map under its name, so the map stays reachable through
        // the static registry after this instance lets go of it.
        saveIfChanged();

        // The listeners point back into this service; detaching them keeps a map still held by the
        // registry from calling into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches by action string; unknown actions, START and SET_ITEM do nothing here but still
     * leave the service running. START_NOT_STICKY means that if the process is killed, the service
     * is not recreated just to receive a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev842139.app997605.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev842139.app997605.AudioCache.action.SAVE_CACHE")) {
            // to save the cache we pass the name of the file
            String file_path = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.FILENAME");
            // if the name is not provided then we save current
            if ((file_path == null || file_path.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                file_path = currentFileName;
            }
            // check if we only need to save if changed
            boolean only_if_changed = intent.getBooleanExtra("com.mivorio.dev842139.app997605.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED every request saves. With it, a save happens only while the
            // map is dirty, for example after a status change or a completed load.
            if (!only_if_changed || hasChangedSinceSave()) {
                saveFile(file_path);
            }
        } else if (action.equals("com.mivorio.dev842139.app997605.AudioCache.action.LOAD_CACHE")) {
            String file_path = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.FILENAME");
            // file path is empty load current
            if ((file_path == null || file_path.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                file_path = currentFileName;
            }
            // With neither a name nor a current file, loadFile gets null or an empty string and
            // returns without loading.
            loadFile(file_path);
        } else if (action.equals("com.mivorio.dev842139.app997605.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev842139.app997605.AudioCache.action.DOWNLOAD")) {
            final String file_path = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev842139.app997605.extra.OVERWRITE", false);
            boolean auto_start = intent.getBooleanExtra("com.mivorio.dev842139.app997605.extra.AUTOPLAY", false);
            PendingIntent autoplay_intent = intent.getParcelableExtra("com.mivorio.dev842139.app997605.extra.AUTOPLAY_INTENT");
            download(file_path, overwrite, auto_start, autoplay_intent);
        } else if (action.equals("com.mivorio.dev842139.app997605.AudioCache.action.DELETE")) {
            final String file_path = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.FROM_URI");
            deleteFile(file_path);
        }
        // Returned for every action, including the ones that do nothing.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles results from AudioCacheUpdater, the service FileDownloaderReceiver starts for
     * downloads that belong to another cache file. On SAVED it fires any autoplay intent and
     * broadcasts DOWNLOADED. For SAVED, CANCELLED and ERROR, a key still pending is removed and
     * the download counter lowered. CANCELLED and ERROR send no AudioCache broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app997605.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }
                String cache_file = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app997605.extra.AUTOPLAY", false);
                // The autoplay extras read here are the ones FileDownloaderReceiver copied from
                // the downloader broadcast into the updater intent.
                if (autoplay) {
                    PendingIntent autoplay_intent = intent.getParcelableExtra("com.mivorio.dev842139.app997605.extra.AUTOPLAY_INTENT");
                    if (autoplay_intent != null) {
                        // send the intent so client starts the autoplay
                        try {
                            autoplay_intent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // do nothing
                        }
                    }
                }
                // Only a pending key lowers the counter, so a result for a download this instance
                // never counted cannot push it below its true value.
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    notifyDownloaded(key, cache_file);

                    // Paired with the increment in startForegroundNotification. At zero the map is
                    // saved if dirty and the notification is removed together with the foreground
                    // state.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads  = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    notifyDownloaded(key, cache_file);
                }
            } else if ("com.mivorio.dev842139.app997605.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Unlike SAVED, a cancelled or failed update for a key that is not pending is
                // ignored entirely.
                String key = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads  = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev842139.app997605.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads  = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A merge-and-delete load pours the current map into the
     * loaded one, makes that map current, removes the other file and flags it as not found. A
     * normal load is acted on only when it is for the current file. Cancel and error results clear
     * loadingFileName only when they match it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app997605.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file_path = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.FILENAME");
                if (file_path == null || file_path.length() == 0) {
                    return;
                }
                // Set only on loads started by mergeAndDelete.
                boolean merge_and_delete = intent.getBooleanExtra("com.mivorio.dev842139.app997605.extra.MERGE_AND_DELETE", false);
                if (merge_and_delete) {
                    boolean merged = false;
                    // this is a cache that was deleted
                    // we want to merge the cache to the current and delete
                    if (file_path == null
                            || file_path.length() <= 0
                            || (file_path.equals(currentFileName))) {
                        return;
                    }
                    // The map is looked up by the other file's name; when nothing is registered
                    // under it, nothing is merged and no LOADED broadcast is sent.
                    AudioCacheMap map = getCache(file_path);
                    if (map != null) {
                        // merge the two caches
                        // set the current cache to the new cache
                        map.deleteListener = deleteListener;
                        map.statusListener = cacheStatusListener;
                        // only merge if different caches
                        if (map != cache && cache != null) {
                            map.mergeFrom(cache);
                        }
                        // The merged map from the other file becomes the current map, even though
                        // it stays under the current file's name from here on.
                        cache = map;
                        // Re-registered under the current name so the next save writes the merged
                        // result to the current file.
                        registerCache(currentFileName, cache);
                        // delete the merged cache file in the background
                        File cache_file = getFileStreamPath(file_path);
                        String cache_name = cache_file.getAbsolutePath();
                        FileDeleter.DeleteResultCallback deleteCallback = new FileDeleter.DeleteResultCallback() {
                            @Override
                            public void onResult(boolean result) {
                            }
                        };
                        if (cache_file.exists()) {
                            new FileDeleter(deleteCallback).execute(cache_name);
                        }
                        // register that we do not have the locally cached file
                        markNotFound(AudioCacheService.this, file_path);
                        // remove this file from the registry
                        if (cacheRegistry != null) {
                            cacheRegistry.remove(file_path);
                        }
                        merged = true;
                    }
                    if (merged) {
                        // Marks the merged map as changed so saveIfChanged and ONLY_IF_CHANGED
                        // save requests will write it.
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(file_path);
                    }
                } else if(file_path.equals(currentFileName)) {
                    setCurrentFile(file_path, true);
                    if (file_path.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    // A freshly loaded map counts as changed, so the next saveIfChanged writes it
                    // back under the current name.
                    lastChangeTime = System.currentTimeMillis();
                    notifyLoaded(file_path);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev842139.app997605.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // cancelled
                String file_path = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.FILENAME");
                if (file_path != null && file_path.equals(loadingFileName)) {
                    notifyCancelled(file_path);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev842139.app997605.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // file not found
                String file_path = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.FILENAME");
                // For merge-and-delete a missing file is expected; flagging it stops
                // mergeAndDelete from requesting it again.
                boolean merge_and_delete = intent.getBooleanExtra("com.mivorio.dev842139.app997605.extra.MERGE_AND_DELETE", false);
                // A null name here reaches markNotFound, which ignores it.
                if (merge_and_delete) {
                    // this is a cache that was deleted
                    // file not found is ok
                    markNotFound(AudioCacheService.this, file_path);
                } else {
                    if (file_path != null && file_path.equals(loadingFileName)) {
                        notifyError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app997605.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // only report error if not merge and delete
                String file_path = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.mivorio.dev842139.app997605.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete failures stay silent; only a failed load of the name now
                // loading sends a generic ERROR.
                if (!merge_and_delete) {
                    if (file_path != null && file_path.equals(loadingFileName)) {
                        notifyError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the name in savingFileName only. Each result clears that
     * name and starts any load waiting in pendingLoadFileName. Only SAVED sets lastSaveTime and
     * rebroadcasts SAVED; CANCELLED and ERROR leave the map dirty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app997605.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // saved
                String file_path = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.FILENAME");
                if (file_path != null && file_path.equals(savingFileName)) {
                    // The save counts from its start, so a status change made while it ran
                    // keeps hasChangedSinceSave true.
                    lastSaveTime = saveStartTime;
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev842139.app997605.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev842139.app997605.extra.FILENAME", file_path);
                    localBroadcastManager.sendBroadcast(localIntent);

                    savingFileName = "";
                    // Loads wait until the save ends, so a file is not read back while the saver
                    // may still be writing.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app997605.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // cancelled
                String file_path = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the map stays dirty and
                // saveIfChanged will try again.
                if (file_path != null && file_path.equals(savingFileName)) {
                    notifyCancelled(file_path);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app997605.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // error
                String file_path = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.FILENAME");
                // A failed save also leaves the map dirty and reports only a generic ERROR,
                // without the file name.
                if (file_path != null && file_path.equals(savingFileName)) {
                    notifyError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast is acted on when it names the current cache
     * file, or when its key is in the current map. The DOWNLOADED, CANCELLED and ERROR cases lower
     * the download counter only for the current file or a pending key. Downloads for other cache
     * files are also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String downloader_audio_cache_file = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.AUDIO_CACHE_FILENAME");
            // Computed once for every action; a broadcast without the cache file name never
            // matches the current file.
            boolean has_current_file = (downloader_audio_cache_file != null) && downloader_audio_cache_file.equals(currentFileName);

            if("com.mivorio.dev842139.app997605.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String file_path = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.FROM_URI");
                if (file_path == null || file_path.length() == 0) {
                    return;
                }
                // The key check lets a download started for another cache file still update this
                // map when the map holds the same key.
                if (has_current_file || cache.containsItem(file_path)) {
                    String cache_file = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.TO_PATH");

                    cache.setStatus(file_path, CacheItem.CacheState.DOWNLOADING);
                    // Covers downloads this service did not start itself, so their later end
                    // broadcasts are counted as pending.
                    addPendingDownload(file_path);

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev842139.app997605.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev842139.app997605.extra.FROM_URI", file_path);
                    localIntent.putExtra("com.mivorio.dev842139.app997605.extra.TO_PATH", cache_file);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
            }

            if("com.mivorio.dev842139.app997605.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // broadcast intent for file downloaded
                final String file_path = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.FROM_URI");

                if (file_path == null || file_path.length() == 0) {
                    return;
                }

                if (has_current_file || cache.containsItem(file_path)) {
                    String file_name = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.TO_PATH");

                    // Pinned before the status change, so anything reacting to the DOWNLOADED
                    // status already sees the key pinned.
                    cache.setPinned(file_path, true);
                    cache.setStatus(file_path, CacheItem.CacheState.DOWNLOADED);

                    boolean auto_start = intent.getBooleanExtra("com.mivorio.dev842139.app997605.extra.AUTOPLAY", false);
                    if (auto_start) {
                        PendingIntent autoplay_intent = intent.getParcelableExtra("com.mivorio.dev842139.app997605.extra.AUTOPLAY_INTENT");
                        if (autoplay_intent != null) {
                            // send the intent so client starts the autoplay
                            try {
                                autoplay_intent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // Read before the key is removed from the pending set below, since
                    // isPendingDownload would be false afterwards.
                    boolean fromCurrentFile = has_current_file || isPendingDownload(file_path);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(file_path);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    notifyDownloaded(file_path, file_name);

                    if (fromCurrentFile) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Can run after the block above, when a key from another cache file is also in the
                // current map, so both maps are updated.
                if (!has_current_file) {
                    // file that is not for current file received
                    // set the status for the downloaded file
                    String file_name = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.TO_PATH");

                    if (downloader_audio_cache_file != null
                            && !downloader_audio_cache_file.isEmpty()
                            && file_path != null && !file_path.isEmpty()
                            && file_name != null && !file_name.isEmpty()) {
                        // set the downloaded status in the cache the download belongs to
                        Intent send_intent = new Intent("com.mivorio.dev842139.app997605.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies every extra from the downloader broadcast, including AUTOPLAY
                            // and AUTOPLAY_INTENT, so the updater's SAVED broadcast can still
                            // trigger autoplay.
                            send_intent.putExtras(intent.getExtras());
                        }
                        send_intent.putExtra("com.mivorio.dev842139.app997605.extra.AUDIO_CACHE_FILENAME", downloader_audio_cache_file);

                        send_intent.putExtra("com.mivorio.dev842139.app997605.extra.KEY", file_path);
                        send_intent.putExtra("com.mivorio.dev842139.app997605.extra.PATH", file_name);

                        // Started as a foreground service because it runs in response to a
                        // download that may finish while the app is in the background.
                        ContextCompat.startForegroundService(AudioCacheService.this, send_intent);
                    }
                }
            }

            if("com.mivorio.dev842139.app997605.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String file_path = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.FROM_URI");
                if (file_path == null || file_path.length() == 0) {
                    return;
                }
                if (!has_current_file && !cache.containsItem(file_path)) {
                    return;
                }

                long progress_bytes = intent.getLongExtra("com.mivorio.dev842139.app997605.extra.PROGRESS_BYTES", 0l);
                long total_bytes = intent.getLongExtra("com.mivorio.dev842139.app997605.extra.TOTAL_BYTES", 0l);
                String temp_name = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.TO_PATH");

                String cache_file = "";

                if (temp_name != null) {
                    // Keeps only the part after the last '/' or, failing that, the last '\', so
                    // "/data/cache/abc.tmp" is shown as "abc.tmp"; a name with neither separator
                    // is shown whole.
                    int separator_idx = temp_name.lastIndexOf('/');
                    if (separator_idx < 0) {
                        separator_idx = temp_name.lastIndexOf('\\');
                    }
                    if (separator_idx >= 0) {
                        cache_file = temp_name.substring(separator_idx + 1);
                    } else {
                        cache_file = temp_name;
                    }
                }

                NotificationCompat.Builder builder = getNotificationBuilder();
                builder.setContentText(cache_file);

                // Both long values are cast to int, so sizes above Integer.MAX_VALUE wrap;
                // 3,000,000,000 bytes becomes a negative int. Missing extras give 0 and 0.
                builder.setProgress((int) total_bytes, (int) progress_bytes, false);
                Notification notification = builder.build();

                // Uses the same id as the foreground notification, so this replaces it rather than
                // adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if("com.mivorio.dev842139.app997605.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String file_path = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.FROM_URI");
                if (file_path == null || file_path.length() == 0) {
                    return;
                }
                if (!has_current_file && !cache.containsItem(file_path)) {
                    return;
                }
                // The status is set for every handled key, but the counter below changes only for
                // the current file or a pending key.
                cache.setStatus(file_path, CacheItem.CacheState.CANCELLED);
                // A cancelled key of the current file that was never pending still lowers the
                // counter.
                if (has_current_file || isPendingDownload(file_path)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(file_path);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads  = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if("com.mivorio.dev842139.app997605.FileDownloader.broadcast.ERROR".equals(action)) {
                final String file_path = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.FROM_URI");
                if (file_path == null || file_path.length() == 0) {
                    return;
                }
                if (!has_current_file && !cache.containsItem(file_path)) {
                    return;
                }
                // The ERROR status is set before any broadcast, so status listeners hear of it
                // before the ERROR broadcast is sent.
                cache.setStatus(file_path, CacheItem.CacheState.ERROR);
                String error = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev842139.app997605.AudioCache.broadcast.ERROR");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev842139.app997605.extra.ERROR_MESSAGE", error);
                    localIntent.putExtra("com.mivorio.dev842139.app997605.extra.FILE", file_path);
                    localBroadcastManager.sendBroadcast(localIntent);
                } else {
                    notifyError();
                }
                // Same rule as cancel: a tracked download that failed ends, and the last one to
                // end saves a dirty map and leaves the foreground.
                if (has_current_file || isPendingDownload(file_path)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(file_path);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads  = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}

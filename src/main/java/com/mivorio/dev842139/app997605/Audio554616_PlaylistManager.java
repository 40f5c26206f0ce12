/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent sends LOAD to loadPlaylist, builds
 * EXPAND results itself, and passes SAVE to savePlaylist. Each status change goes through
 * setStatus, which also writes it to private SharedPreferences so the static readStatus helpers
 * can check progress from other components. The static currentPlaylist is shared: a successful
 * load or expand replaces it, and SAVE writes it out. CANCEL is handled in onStartCommand on the
 * main thread, which sets the volatile fields the worker thread polls.
 */
package com.mivorio.dev842139.app997605;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio554616_PlaylistManager extends IntentService {
    /**
     * Common start of this service's action and broadcast strings; each action and broadcast
     * literal below begins with it, while the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app997605.Audio554616.PlaylistManager.";
    }

    /**
     * Created in onCreate; its broadcasts stay inside this app's process, and every broadcast
     * method relies on onCreate having run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Set by a CANCEL intent on the main thread and read by the worker thread in onHandleIntent;
     * volatile so the worker sees the write without locking.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
     * cancelled while the worker thread is inside load or save.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    /**
     * Builder of the current or last expand; a cancel from another thread is detected afterwards
     * through isCancelled.
     */
    private volatile Playlist.Builder expander;

    /**
     * Kept in memory for onDestroy and the STATUS broadcast extras, and mirrored to
     * SharedPreferences for readStatus; every update goes through setStatus so the two stay in
     * step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }
    /**
     * Reads the same preferences file putStatus writes and falls back to UNKNOWN when the file or
     * key is absent. The stored text must be a PlaylistStatus name, as putStatus writes it,
     * because valueOf throws IllegalArgumentException on any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev842139.app997605.Audio554616.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            String statusName = settings.contains("STATUS") ?
                    settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()) :
                    PlaylistStatus.UNKNOWN.name();
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit blocks until the value is stored, so a readStatus call that starts after setStatus
     * returns sees the new status.
     */
    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev842139.app997605.Audio554616.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Static, so it outlives each service instance and serves the static accessors. It is replaced
     * only by setCurrentPlaylist and the loaded and expanded broadcast methods. EXPAND reads it as
     * its source and SAVE as the playlist to write.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    public Audio554616_PlaylistManager() {
        super("Audio554616_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Only LOAD, EXPAND and SAVE do work here; a null intent or an unknown action falls
        // through and sends no broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app997605.Audio554616.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME");
                // A missing extra gives 86400000 ms (24 hours); createLoadIntent passes 0, which
                // turns off the age check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // An empty or missing filename skips loading and reports ERROR_LOADING in an ERROR
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation beats a loaded playlist: if any cancel signal is set, the
                    // result is dropped and only an ERROR broadcast with CANCELLED_LOADING is
                    // sent. Otherwise a null playlist sends PLAYLIST_NOT_LOADED with the status
                    // loadPlaylist left, such as STALE or NOT_FOUND.
                    if (cancelled
                            || (fileTask != null && fileTask.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev842139.app997605.Audio554616.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local once so the whole expand uses one source; with no current
                // playlist there is nothing to expand, and ERROR_EXPANDING is broadcast without an
                // id.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    Playlist playlist = null;
                    String playlistId = sourcePlaylist.id;
                    // Each extra names a string-array resource and defaults to 0 when missing; the
                    // four arrays go together to addTracks.
                    int filesResId = intent.getIntExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME");
                    // Saving needs a filename: an empty string turns it off, while a null filename
                    // passes this test and then makes savePlaylist report ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before expansion starts ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes the source playlist's id, name, uri, cover,
                            // description and thumbnail, so the result keeps the source's identity
                            // with tracks from the resource arrays.
                            expander = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.uri = sourcePlaylist.uri;
                                expander.cover = sourcePlaylist.cover;
                                expander.description = sourcePlaylist.description;
                                expander.thumbnail = sourcePlaylist.thumbnail;
                                playlist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel that lands while addTracks or build runs is caught here afterwards,
                    // and any playlist already built is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist becomes current only inside broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(playlist);

                        broadcastPlaylistExpanded(playlist);

                        // Saving runs after the broadcast, so receivers see EXPANDED before status
                        // moves to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev842139.app997605.Audio554616.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME");
                // Writes whichever playlist is current at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev842139.app997605.Audio554616.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app997605.Audio554616.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileTask != null)
                    fileTask.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // don't cancel the file task while saving
        if (status != PlaylistStatus.SAVING) {
            // Only a loader still loading or saving is marked; one that has finished keeps its
            // state.
            if (fileTask != null && (fileTask.isLoading() || fileTask.isSaving())) {
                fileTask.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sets max age 0, so the file is accepted however old its stored timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev842139.app997605.Audio554616.PlaylistManager.action.LOAD", null, context, Audio554616_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and passed the age
     * check; otherwise it returns null, with the reason left in status on most paths (STALE,
     * ERROR_LOADING, NOT_FOUND).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                long startTimestamp = System.currentTimeMillis();
                fileTask.load(this, filename);
                // A cancelled or failed task leaves the playlist null; the caller reports a cancel,
                // and a file that holds no playlist is ERROR_LOADING.
                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    // Age is the load start minus the file's stored timestamp. Example: with
                    // maxAgeMillisecs 86400000 and a timestamp 90000000 ms before the start, age
                    // 90000000 is over the limit, so the result is STALE. A timestamp after the
                    // start gives a negative age, also STALE. A limit of 0 or less skips the
                    // check.
                    long ageMillisecs = startTimestamp - fileTask.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = fileTask.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist here, before onHandleIntent runs
                        // its cancel check and sends the broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (fileTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename fails at once with ERROR_SAVING and an
        // ERROR broadcast that carries the filename if there is one.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileTask with a loader built from the playlist lets a CANCEL in
            // onStartCommand reach the save in progress.
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask == null)
                return;
            try {
                fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Success returns here; an IOException falls through to ERROR_SAVING below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev842139.app997605.Audio554616.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev842139.app997605.Audio554616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist already get the
            // expanded playlist.
            currentPlaylist = playlist;
            localIntent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(localIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev842139.app997605.Audio554616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS carries the status loadPlaylist left, so receivers can tell STALE from NOT_FOUND
        // or ERROR_LOADING.
        localIntent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.STATUS", status.name());
        localIntent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev842139.app997605.Audio554616.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Becomes the current playlist before receivers are notified.
            currentPlaylist = playlist;
            localIntent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME", filename);
            localIntent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(localIntent);
        }
    }

    /**
     * STATUS is always taken from the current status; FILENAME and PLAYLIST_ID are added only when
     * non-null, so receivers must check for them before use.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev842139.app997605.Audio554616.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            localIntent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            localIntent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(localIntent);
    }
}

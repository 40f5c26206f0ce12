/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported twice: as a status name persisted in private SharedPreferences and as a
 * local broadcast. The intent's action picks the branch in onHandleIntent, and the static
 * isLoading, isExpanding and isSaving helpers read the persisted status, so any component with a
 * context can poll progress. The last playlist that was loaded or expanded is kept in a static
 * field; expanding uses it as its source and saving writes it out. A CANCEL intent is acted on in
 * onStartCommand on the main thread, by flagging the loader or expander the worker is using.
 */
package com.mivorio.dev842139.app997605;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio554636_PlaylistManager extends IntentService {

    /**
     * The action names, the broadcast names and the preferences file name are all built from this
     * prefix, so changing it renames them together and leaves any status saved under the old file
     * name unread.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app997605.Audio554636.PlaylistManager.";
    }

    /**
     * Shared by all instances and callers; it is set by setCurrentPlaylist or after a successful
     * load or expand, and it is read as the source for both expand and save.
     */
    private static Playlist currentPlaylist;

    // the playlist manager status and result are stored in this shared preferences table
    private static final String MANAGER_PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);

    // intent actions
    private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // intent extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME";
    /**
     * These four extras carry resource ids of string arrays; the expand branch reads each one with
     * a default of 0 and passes the four arrays together to Playlist.Builder.addTracks.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app997605.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app997605.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app997605.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app997605.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app997605.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Used only by the load action; a value of 0 or less turns off the staleness check, and when
     * the extra is absent onHandleIntent falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app997605.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Receivers get a PlaylistStatus name here, such as NOT_FOUND or STALE.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev842139.app997605.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app997605.PlaylistManager.extra.PLAYLIST_ID";

    // broadcasts that get sent to keep the UI up to date
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Set in onCreate; broadcasts sent through it stay inside the app's own process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * cancel the loader or expander that the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    /**
     * Mirrors the persisted status for this instance; the error and not-loaded broadcasts report
     * its value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    public Audio554636_PlaylistManager() {
        super("Audio554636_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, so a load started through this intent never
     * ends as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio554636_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist only when the file was read without cancellation or failure and
     * is fresh enough; otherwise it returns null and records the reason in status. A read that is
     * cancelled but has not failed sets no status here, which leaves LOADING for the caller to
     * replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                long now = System.currentTimeMillis();

                // reads the document from the file
                loader.load(this, filename);

                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // if max age supplied (>0) check if stale
                    long ageMillis = now - loader.timestamp;
                    // With a one-day limit of 86,400,000 ms, a timestamp two days old gives an age
                    // of 172,800,000 and is marked STALE. A timestamp in the future gives a
                    // negative age and is also treated as stale; in both cases the playlist is not
                    // built and null is returned.
                    if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // parse the read document into a playlist
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);

                        // inform the audio service of the new playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers can tell it apart from a read
                // error through EXTRA_STATUS.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status written by setStatus and returns UNKNOWN when nothing has been saved yet;
     * it needs only a context, so any component can call it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // An expand is reported as loading here and, in isSaving, as saving too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Every status change goes to both the field and the preferences, so readers inside this
     * service and the static readers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows it is sent.
                prefsEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every branch of onHandleIntent
        // broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel loading or expanding that is still running
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // This runs on the main thread when the intent arrives, not when the queue reaches it,
            // so a cancel can stop work already running on the worker thread. The intent is still
            // passed to super and later reaches onHandleIntent, which has no branch for it.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, one day (86,400,000 ms) is used; createLoadIntent
                // always supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24); // default 1 day max age

                // A null or empty name fails before any reading; when it is null, the error
                // broadcast carries no filename extra.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // the loadPlaylist() method can set the status & result in SharedPreferences
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked first, so a load cancelled during the read reports
                // CANCELLED_LOADING rather than NOT_LOADED.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                // notify UI that there's a new playlist
                else if(loadedPlaylist != null) {
                    if(loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason loadPlaylist recorded, such as STALE or NOT_FOUND.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // If save requested, this is the filename to save to
                String filename;

                // Get the built-in playlist from the playlist manager
                Playlist sourcePlaylist = Audio554636_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                // Expansion needs a playlist that is already loaded; without one it fails at once,
                // and the error broadcast carries neither a filename nor an id.
                if(sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // Saving is considered unless the name is exactly empty; a null name still reads
                // the flag, and savePlaylist then reports ERROR_SAVING for it.
                if(!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // Checked before building, so a cancel received earlier in this instance skips the
                // expansion entirely.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, sourcePlaylist.id);
                    return;
                }
                else {
                    if(sourcePlaylist != null) {
                        Resources res = getResources();
                        if(res != null) {
                            // The builder copies the id, name, description, author, artwork and
                            // link from the source, then appends tracks from four parallel string
                            // arrays.
                            expander = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.name);
                            if(expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.Builder builder = expander;
                                builder.description = sourcePlaylist.description;
                                builder.author = sourcePlaylist.author;
                                builder.artwork = sourcePlaylist.artwork;
                                builder.link = sourcePlaylist.link;
                                expandedPlaylist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }

                // A cancel that arrived while the builder was running takes precedence over a
                // built result, which is then discarded.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
                else if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // inform the audio service of the expanded playlist
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // notify UI that there's a new playlist
                    if(expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // The expanded broadcast has already gone out; the save then moves status to
                    // SAVING and on to SAVED or ERROR_SAVING.
                    if(saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            }
            else if(ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever getCurrentPlaylist holds; if it holds none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = Audio554636_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Writes through a new PlaylistLoader wrapping the playlist and replaces the loader field with
     * it, so cancel and onDestroy act on the save. Missing input or an IOException ends as
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    // error is cleared only after save returns, so an exception leaves it true.
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if(error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The current status name is always attached, so receivers can tell which operation failed;
     * the filename and id are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}

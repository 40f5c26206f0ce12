/*
 * Runs playlist work on a background IntentService: loading a playlist file, expanding the current
 * playlist with tracks taken from string-array resources, and saving it, each started by an Intent
 * action and answered with a local broadcast. Each step records a PlaylistStatus both in the
 * status field and in SharedPreferences, so other components can poll it through readStatus and
 * the isCurrentPlaylist helpers. A successful load or expand replaces the static current playlist,
 * which expand and save then read. Cancelling goes through onStartCommand, which runs outside the
 * worker queue and flags the loader and builder that onHandleIntent is working with.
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

public class Audio554778_PlaylistManager extends IntentService {
    /**
     * Also the name of the SharedPreferences file that holds the "STATUS" entry written by
     * saveStatusPref.
     */
    static final String PLAYLIST_PREFS_PREFIX = "com.mivorio.dev842139.app997605.Audio554778.PlaylistManager";

    // IntentService can perform e.g. ACTION_LOAD_PLAYLIST
    private static final String ACTION_LOAD_PLAYLIST =
            "com.mivorio.dev842139.app997605.Audio554778.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.mivorio.dev842139.app997605.Audio554778.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
            "com.mivorio.dev842139.app997605.Audio554778.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST =
            "com.mivorio.dev842139.app997605.Audio554778.PlaylistManager.action.CANCEL";
    // Broadcasts are sent on Playlist complete or failure
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev842139.app997605.Audio554778.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev842139.app997605.Audio554778.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev842139.app997605.Audio554778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev842139.app997605.Audio554778.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev842139.app997605.Audio554778.PlaylistManager.broadcast.ERROR";
    /**
     * A value of zero turns off the age check in loadPlaylistFile; when the extra is absent,
     * onHandleIntent uses 86400000 ms, which is 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLIS =
            "com.mivorio.dev842139.app997605.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev842139.app997605.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev842139.app997605.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name(), so receivers can tell outcomes such as STALE, NOT_FOUND and
     * ERROR_LOADING apart.
     */
    public static final String EXTRA_PLAYLIST_STATUS =
            "com.mivorio.dev842139.app997605.PlaylistManager.extra.STATUS";
    // Resource ids of the string arrays used when expanding
    public static final String EXTRA_FILES_RES =
            "com.mivorio.dev842139.app997605.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES =
            "com.mivorio.dev842139.app997605.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES =
            "com.mivorio.dev842139.app997605.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TYPES_RES =
            "com.mivorio.dev842139.app997605.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Just one active Playlist at a time
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
     * volatile; the broadcasts also copy it into EXTRA_PLAYLIST_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and builder of the job in progress are kept in fields so that onStartCommand and
     * onDestroy, on the main thread, can cancel them while onHandleIntent runs.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder builder;
    /**
     * Set by a cancel action in onStartCommand and checked by the load and expand branches of
     * onHandleIntent.
     */
    private volatile boolean cancelled;

    /**
     * Builds a load request with a max age of 0, so the file is accepted however old it is.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio554778_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);

        return intent;
    }

    /**
     * Returns the prefix with a trailing dot appended, while the prefs file itself is opened under
     * the bare prefix.
     */
    public static String getPrefix()
    {
        return PLAYLIST_PREFS_PREFIX + ".";
    }

    /**
     * Loads filename through a fresh PlaylistLoader and returns the built playlist, or null when
     * the load is cancelled, fails, finds no file or finds it too old. Each of those outcomes
     * except a plain cancel is recorded with setStatus; a cancelled load that has not failed
     * leaves the status as the caller set it.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Stored in the field before loading starts so a cancel arriving in onStartCommand can
        // reach this loader.
        loader = new Playlist.PlaylistLoader();

        if (null != loader)
        {
            try
            {
                // Taken before load so the age is measured from the time of the request, not from
                // the end of a slow load.
                long startMillis = System.currentTimeMillis();
                loader.load(Audio554778_PlaylistManager.this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = startMillis - loader.timestamp;

                    // Example: with maxAgeMillis 86400000 and a timestamp two days before start,
                    // age is 172800000, which exceeds the limit, so the status becomes STALE and
                    // null is returned. A timestamp later than start gives a negative age and
                    // counts as stale too, while a maxAgeMillis of 0 skips both tests.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                    {
                        // The file is older than maxAgeMillis
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.build(Audio554778_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent makes this the current
                        // playlist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException x)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException x)
            {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes playlist to filename and broadcasts BROADCAST_PLAYLIST_SAVED. A null playlist, a null
     * or empty filename, or an IOException leaves errorSaving true, which ends in ERROR_SAVING
     * plus a BROADCAST_ERROR carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean errorSaving = true;

        if (null != playlist)
        {
            if ((null != filename) && !"".equals(filename))
            {
                // SAVING is set before the write because onDestroy leaves the loader alone while
                // the status is SAVING.
                setStatus(PlaylistStatus.SAVING);

                // The loader now wraps the playlist for saving and replaces any loader from an
                // earlier load, so later cancels target this one.
                loader = new Playlist.PlaylistLoader(playlist);

                if (null != loader)
                {
                    try
                    {
                        loader.save(Audio554778_PlaylistManager.this, filename);
                        errorSaving = false;
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                    }
                    catch (IOException x)
                    {
                        x.printStackTrace();
                    }
                }
                else
                {
                    return;
                }
            }
        }

        if (errorSaving)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Persists the status as well as storing it, so readStatus in other components sees each
     * change.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_PREFIX, Context.MODE_PRIVATE);

        if (null != prefs)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (null != prefsEditor)
            {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // to its next step or sends a broadcast.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the last status saved by any instance of this service, or UNKNOWN when nothing has
     * been stored yet; any ContextWrapper, such as an activity, can call it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFS_PREFIX,
                Context.MODE_PRIVATE);

        if (null != prefs)
        {
            if (prefs.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isCurrentPlaylistExpanding(ContextWrapper ctx)
    {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isCurrentPlaylistLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isCurrentPlaylistSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Created in onCreate, which IntentService runs before any intent is handled, so every
     * broadcast below can use it.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * The name given to IntentService labels its worker thread.
     */
    public Audio554778_PlaylistManager() {
        super("Audio554778_PlaylistManager");
    }

    /**
     * Static, so the playlist outlives each service instance; load and expand set it, and expand
     * and save read it.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Sends BROADCAST_ERROR with the current status name; the filename and playlistId are added
     * only when non-null, so receivers must expect either to be absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Convey the Status value
        localIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());

        if (null != filename)
        {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (null != playlistId)
        {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcasts the Intent to receivers in this application.
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastSaved(String filename)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_FILENAME, filename);

        // Broadcasts the Intent to receivers in this application.
        localBroadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Local broadcasts to receivers in this application
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancelling is skipped while the status is SAVING so a save under way can finish.
        if ((status != PlaylistStatus.SAVING) && (null != loader))
        {
            // Cancel the loader, unless saving is in progress
            if (loader.isLoading() || loader.isSaving())
            {
                // Setting the state to CANCELLED is how this class stops a loader, as
                // onStartCommand also does.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // The builder is cancelled only while it is pending or running.
        if ((null != builder) && (builder.isPending() || builder.isRunning()))
        {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, and dispatches on the action.
     * Each branch first sets an in-progress status, so readStatus callers see LOADING, EXPANDING
     * or SAVING while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null != intent)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String plFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 24 hours are refused as stale.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);

                if ((null != plFilename) && !"".equals(plFilename))
                {
                    Playlist playlist = loadPlaylistFile(plFilename, maxAgeMillis);

                    // Loading or expanding was cancelled
                    if (cancelled || ((null != loader) && loader.isCancelled())
                            || ((null != builder) && builder.isCancelled()))
                    {
                        // Cancellation is tested before the playlist result, so a cancelled
                        // request reports CANCELLED_LOADING even though loadPlaylistFile left the
                        // status as LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(plFilename, null);
                    }
                    else if (null != playlist)
                    {
                        if (null != playlist)
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Make it the current playlist
                            setCurrentPlaylist(playlist);

                            // Convey the id of the Playlist
                            localIntent.putExtra(EXTRA_FILENAME, plFilename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // Broadcasts the Intent to receivers in this application.
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                    }
                    else
                    {
                        // Reached when loadPlaylistFile returned null without a cancel; status
                        // then holds the reason set there, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, and the broadcast passes it on.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Convey the Status value
                        localIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, plFilename);

                        // Broadcasts the Intent to receivers in this application.
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
                else
                {
                    // ERROR_LOADING here covers a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // No filename given
                    broadcastError(plFilename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static current playlist, so a load or an earlier expand
                // must have set it first.
                Playlist origPlaylist = Audio554778_PlaylistManager.getCurrentPlaylist();
                Playlist playlist = null;

                if (null != origPlaylist)
                {
                    String playlistId = origPlaylist.id;

                    // Resource ids of the string arrays describing the tracks to add
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES, 0);
                    // A missing id reads as 0, so callers are expected to supply all four array
                    // ids for the getStringArray calls below.
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES, 0);
                    int typesRes = intent.getIntExtra(EXTRA_TYPES_RES, 0);
                    String plFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;

                    // Only an empty filename turns saving off; with a null filename the flag is
                    // still read, and savePlaylist later reports ERROR_SAVING.
                    if (!"".equals(plFilename))
                    {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // cancelled is set from onStartCommand
                    if (cancelled)
                    {
                        // Checked before the arrays are read, so a cancel that arrived while this
                        // intent waited in the queue skips the work.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    }
                    else if (null != origPlaylist)
                    {
                        Resources resources = getResources();

                        if (null != resources)
                        {
                            // The new builder keeps the original id and name, and the copied
                            // title, category, description and artwork, so the expanded playlist
                            // replaces the original under the same id.
                            builder = new Playlist.Builder(origPlaylist.id,
                                    origPlaylist.name);

                            if (null != builder)
                            {
                                // Translate the supplied resource ids into string arrays
                                String[] files =
                                        resources.getStringArray(filesRes);
                                String[] titles =
                                        resources.getStringArray(titlesRes);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsRes);
                                String[] types =
                                        resources.getStringArray(typesRes);

                                // Copy these existing Playlist data items to the new instance
                                builder.title = origPlaylist.title;
                                builder.category = origPlaylist.category;
                                builder.description = origPlaylist.description;
                                builder.artwork = origPlaylist.artwork;

                                // Add and expand
                                playlist = builder.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // The builder may have been cancelled, in which case the current
                    // playlist is not replaced
                    if ((null != builder) && builder.isCancelled())
                    {
                        // Checked after build because a cancel from onStartCommand can land while
                        // tracks are being added; the current playlist then stays as it was.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told first, then the current playlist is replaced and
                        // BROADCAST_PLAYLIST_EXPANDED sent, and only then does the optional save
                        // write the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (null != playlist)
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Make it the current playlist
                            setCurrentPlaylist(playlist);

                            // Convey the id of the Playlist
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // Broadcasts the Intent to receivers in this application.
                            localBroadcastManager.sendBroadcast(localIntent);
                        }

                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, plFilename);
                        }
                    }
                    else
                    {
                        // Reached when getResources returned null or the builder produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // No current playlist to expand
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // Saves whatever the current playlist is; a null one ends in ERROR_SAVING through
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = Audio554778_PlaylistManager.getCurrentPlaylist();
                String plFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, plFilename);
            }
            else if (ACTION_CANCEL_PLAYLIST.equals(action))
            {
                // Don't do anything here - this action enables startService to be called with
                // this action so its onStartCommand is used which actually does the cancelling
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before IntentService queues the intent, so handling
     * cancel here can stop a job that onHandleIntent is still running. The cancel intent is still
     * passed to super and reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (null != intent)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL_PLAYLIST.equals(action))
            {
                cancelled = true;

                if (null != loader)
                {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (null != builder)
                {
                    builder.cancel();
                }

                // stopSelf asks the service to stop, and onDestroy then also cancels any loader or
                // builder that is still at work.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the path from the intent action. Each path reports its outcome as a local broadcast
 * carrying a status name, a filename or a playlist id. Every status change is also committed to
 * shared preferences, so other components can query progress through the static readers without a
 * service instance. The static currentPlaylist links the paths: a load or expand stores its result
 * there, and later expand and save requests read it. Cancel intents are caught in onStartCommand
 * on the main thread, which flags the loader or builder that the worker thread is using.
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

public class Audio554777_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names start with this prefix; with its trailing dot removed it also
	 * names the shared preferences file used by writeStatus and readStatus.
	 */
	private static final String prefix = "com.mivorio.dev842139.app997605.Audio554777.PlaylistManager.";
	private static final String extraPrefix = "com.mivorio.dev842139.app997605.PlaylistManager.";

	private static final String ACTION_LOAD = prefix + "action.LOAD";
	private static final String ACTION_EXPAND = prefix + "action.EXPAND";
	private static final String ACTION_SAVE = prefix + "action.SAVE";
	private static final String ACTION_CANCEL = prefix + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE = extraPrefix + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	/**
	 * Max age applied when a load intent has no EXTRA_MAX_AGE; buildLoadIntent always puts 0,
	 * which turns the age check off.
	 */
	private static final long ONE_DAY_IN_MS = 86400000L;

	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent in onStartCommand; the load and expand paths check it.
	 */
	private volatile boolean cancelled;

	/**
	 * Held in fields rather than locals so the main thread can mark them cancelled while the
	 * worker thread is still using them.
	 */
	private volatile Playlist.Builder builder;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Static, so it outlives a single service instance; it holds the last loaded or expanded
	 * playlist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;

	public Audio554777_PlaylistManager() {
		super("Audio554777_PlaylistManager");
	}


	/**
	 * Creates an intent to load the playlist with the given filename.
	 * 
	 * @param context Context
	 * @param filename File name without path for the playlist
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		// A max age of 0 means loads started from this intent never come back STALE.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio554777_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Loads the given file as a Playlist.
	 * 
	 * @param filename
	 * @param maxAge max age in milliseconds; if the file is older than this, the load is aborted; 0 means no max age check
	 */
	private Playlist loadPlaylistFile(String filename, long maxAge) {

		// Returns null on stale, failed, cancelled or exception outcomes; the status set here
		// tells the caller which, except on cancel, where the caller checks loader.isCancelled
		// itself.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus failStatus = PlaylistStatus.UNKNOWN;
			try {
				// Age is measured from when this call started, not from when reading finished.
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Compute age of the file we read
					long age = startTime - loader.timestamp;
					// Example: maxAge 86400000 with a file timestamp 90000000 ms before startTime
					// gives age 90000000, which is stale. A timestamp later than startTime gives a
					// negative age, which is also stale.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}

					playlist = loader.build(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				failStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				failStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
			setStatus(failStatus);
		}
		return playlist;
	}

	/**
	 * Called when the intent service is launched.  Dispatches the action.
	 *
	 * Errors are sent as a broadcast.
	 *
	 * @param intent Intent to dispatch.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day are treated as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, ONE_DAY_IN_MS);

				// A null filename produces an error broadcast with no filename extra, because
				// broadcastError skips null values.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					Playlist playlist = loadPlaylistFile(filename, maxAge);
					// Cancellation is checked before the result, so a cancel wins even if a
					// playlist was built.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((builder != null) && builder.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {

						if (playlist != null) {

							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast, so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;

							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							localBroadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						// Playlist was not loaded
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the reason set in loadPlaylistFile, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

						localBroadcastManager.sendBroadcast(notLoadedIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding rebuilds the current playlist with tracks read from four string-array
				// resources; it cannot run until a load or setCurrentPlaylist has stored a
				// playlist.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String basePlaylistId = basePlaylist.id;

					// Callers are expected to pass all four resource ids; the default 0 is not a
					// resource id that getStringArray can resolve.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							(!"".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					// A cancel that arrived before building starts stops the request here without
					// creating a builder.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {

						final Resources res = getResources();
						if (res != null) {
							// Assigned to the field before building so onStartCommand can cancel
							// it while addTracks is running.
							builder = new Playlist.Builder(basePlaylist.id, basePlaylist.name);
							if (builder != null) {
								final String[] files = res.getStringArray(filesResourceId);
								final String[] titles = res.getStringArray(titlesResourceId);
								final String[] descriptions = res.getStringArray(descriptionsResourceId);
								final String[] trackTypes = res.getStringArray(trackTypesResourceId);

								// The base playlist's metadata is carried over unchanged; only the
								// track list comes from the resources.
								builder.title = basePlaylist.title;
								builder.author = basePlaylist.author;
								builder.subtitle = basePlaylist.subtitle;
								builder.description = basePlaylist.description;

								playlist = builder.addTracks(files, titles, descriptions, trackTypes)
										.build();

							}
						}
					}

					// A cancel during addTracks is reported instead of the built playlist.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);

					} else if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {

							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replacing the static playlist means a later ACTION_SAVE writes the
							// expanded version.
							currentPlaylist = playlist;

							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							localBroadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving runs after the expanded broadcast, so receivers see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					// No current playlist to expand, so the error carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current; if none is stored, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING plus an error broadcast. The loader field is replaced by a saving loader, which
	 * onDestroy can detect through isSaving.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(playlistSavedIntent);
	}

	/**
	 * The broadcast reports the current status field, so callers set the status first.
	 */
	private void broadcastError(String filename, String basePlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (basePlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sets the status and saves to preferences.
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Every change is also persisted, so the static readers reflect it without access to this
		// instance.
		this.status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	private void writeStatus(String prefName, PlaylistStatus status) {

		final SharedPreferences prefs
				= getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				// commit writes synchronously, so the new status is readable as soon as setStatus
				// returns.
				editor.commit();
			}
		}
	}


	/**
	 * Reads playlist manager status from shared preferences.
	 * 
	 * @param context
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs
				= context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			// The stored name goes through valueOf, so only names of existing PlaylistStatus
			// constants can be read back.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}


	public static String getPrefix() {
		return prefix;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * These helpers read the persisted status, not the instance field, so any context can call
	 * them while the service runs or after it has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel can
		// reach a load or expand that the worker thread is still running.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set a "cancelled" flag checked by the load and expand handlers
				cancelled = true;
				// Mark the loader and builder as cancelled
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}

				// The cancel intent is still passed to super below, which queues it for
				// onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {

		// A save in progress is not interrupted; a loader that is still loading or saving
		// otherwise is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}

		// A builder that is pending or running is cancelled, so an expand does not carry on after
		// the service is destroyed.
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}
}

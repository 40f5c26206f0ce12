/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through a local broadcast. The current status is kept both in a field and in SharedPreferences,
 * so the static query methods can read it from other components. A load reads the file through a
 * PlaylistLoader, checks its age, builds the playlist and stores it in the static currentPlaylist.
 * An expand or a save works on that stored playlist, so one of them only succeeds after a load or
 * setCurrentPlaylist has stored one. Cancel requests are handled on the main thread in
 * onStartCommand, which sets flags that the worker checks after each stage.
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

public class Audio554782_PlaylistManager extends IntentService {

	public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app997605.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app997605.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app997605.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app997605.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app997605.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app997605.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app997605.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev842139.app997605.PlaylistManager.extra.STATUS";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so a loaded playlist outlives the service instance that loaded it and is visible to
	 * later expand and save intents.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_EXPAND = "com.mivorio.dev842139.app997605.Audio554782.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.mivorio.dev842139.app997605.Audio554782.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev842139.app997605.Audio554782.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.mivorio.dev842139.app997605.Audio554782.PlaylistManager.action.SAVE";

	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev842139.app997605.Audio554782.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev842139.app997605.Audio554782.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app997605.Audio554782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app997605.Audio554782.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = "com.mivorio.dev842139.app997605.Audio554782.PlaylistManager.broadcast.ERROR";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. It applies only when a load intent has no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE = 24 // hours
			* 60 // minutes
			* 60 // seconds
			* 1000; // milliseconds

	public static final String PREFS_NAME = "com.mivorio.dev842139.app997605.Audio554782.PlaylistManager";

	/**
	 * Carries the current status name so receivers can tell which stage failed. The filename and
	 * id extras are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);

	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Reads from SharedPreferences the status of the PlaylistManager.
	 * 
	 * @param context
	 *            A ContextWrapper for accessing the saved status.
	 * @return The status of the PlaylistManager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when nothing has been stored yet. valueOf throws
		// IllegalArgumentException if the stored string is not a constant name.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				result = PlaylistStatus.valueOf(settings.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getNamePrefix() {
		return "com.mivorio.dev842139.app997605.Audio554782.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		// EXPANDING also counts as loading, since an expand replaces the current playlist.
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.LOADING
				|| readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		// EXPANDING also counts as saving, because an expand may end with a save.
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.SAVING
				|| readStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an Intent to load a playlist.
	 * 
	 * @param context
	 *            A Context.
	 * @param filename
	 *            The file or URL of the playlist to load.
	 * @return The Intent with the action and extras set.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio554782_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the staleness check, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio554782_PlaylistManager() {
		super("Audio554782_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers use this instance, so they may only run after onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress keeps its loader state, so only a load or a save outside the SAVING
		// status is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs before the intent is queued, so a cancel takes effect at once rather than
			// waiting behind the intent now running. The cancel intent is still passed to super
			// and later ignored by onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an I/O error. On
	 * cancellation alone the status is left as is, and the caller then sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				// Age is measured from before the load, so the time spent reading does not count
				// toward the age.
				final long fileAge = start - loader.timestamp;
				// Example: start 10,000, timestamp 4,000, age 6,000; with a max age of 5,000 the
				// file is STALE. A timestamp later than start gives a negative age, which is also
				// treated as stale.
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.build(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent broadcasts
					// ACTION_PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void setStatus(PlaylistStatus status) {
		// The value is stored under the key "STATUS", the same key readStatus reads. commit()
		// writes synchronously, which suits the worker thread.
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				// An empty or missing filename fails at once, without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);
					// Cancellation is checked first, so a playlist that finished building is still
					// discarded if a cancel arrived.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) { // cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist,
						// and it tells receivers why nothing was loaded.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				String playlistId = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = playlist.id;
					// Each resource id defaults to 0, which names no resource, so callers must
					// supply all four array ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent
								.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
										false));
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.Builder(playlist.id,
										playlist.name);
								if (expander != null) {
									String[] files = res
											.getStringArray(filesResId);
									String[] titles = res
											.getStringArray(titlesResId);
									String[] descriptions = res
											.getStringArray(descriptionsResId);
									String[] types = res.getStringArray(typesResId);
									// The new builder takes the source playlist's metadata, while
									// its tracks come only from the four resource arrays.
									expander.description = playlist.description;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.category = playlist.category;
									expanded = expander.addTracks(files, titles,
											descriptions, types).build();
								}
							}
						}
					}
					// A cancel reported by the builder wins even if build returned a playlist.
					if (expander != null && expander.isCancelled()) { // cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one for later expand and
							// save intents.
							currentPlaylist = expanded;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									expanded.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// The save runs after the expanded broadcast, so receivers get EXPANDED
						// before SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was stored last, loaded or expanded. If none exists,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		// Any null input or an empty filename fails without creating a loader, and the error
		// broadcast carries the filename when there is one.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is set here again because the expand path calls this without going through
			// the save action.
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy and a cancel see the save loader rather
			// than the earlier load loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

}

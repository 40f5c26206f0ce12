/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a saved playlist and checks its
 * age, EXPAND rebuilds the current playlist with tracks taken from string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, where the static getters read it, and reports the outcome
 * through local broadcasts; AudioService is told about loaded and expanded playlists. The static
 * currentPlaylist is shared: LOAD and EXPAND replace it and EXPAND and SAVE read it, so EXPAND
 * needs a successful LOAD or a setCurrentPlaylist call first. CANCEL takes effect in
 * onStartCommand on the main thread, through volatile state that the worker checks.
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

public class Audio554615_PlaylistManager extends IntentService {
	private static final String PREFERENCES_NAME = "com.mivorio.dev842139.app997605.Audio554615.PlaylistManager";

	private static final String LOAD_ACTION = "com.mivorio.dev842139.app997605.Audio554615.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.mivorio.dev842139.app997605.Audio554615.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.mivorio.dev842139.app997605.Audio554615.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.mivorio.dev842139.app997605.Audio554615.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev842139.app997605.Audio554615.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev842139.app997605.Audio554615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev842139.app997605.Audio554615.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev842139.app997605.Audio554615.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_ACTION = "com.mivorio.dev842139.app997605.Audio554615.PlaylistManager.broadcast.ERROR";

	private static final String FILENAME_EXTRA = "com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_EXTRA = "com.mivorio.dev842139.app997605.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = "com.mivorio.dev842139.app997605.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev842139.app997605.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev842139.app997605.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev842139.app997605.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev842139.app997605.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TYPES_RES_ID_EXTRA = "com.mivorio.dev842139.app997605.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXTRA = "com.mivorio.dev842139.app997605.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;

	/**
	 * onStartCommand sets this on the main thread and the worker reads it, hence volatile. Nothing
	 * in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last status passed to setStatus. broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for the latest load or save. loadPlaylist and savePlaylist each replace it,
	 * so that onStartCommand and onDestroy can cancel the current one.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.Builder expandTask;
	/**
	 * Static, so it outlives a single service instance, and other classes read it through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio554615_PlaylistManager() {
		super("Audio554615_PlaylistManager");
	}
	
	public static String getPreferencesPrefix() {
		return "com.mivorio.dev842139.app997605.Audio554615.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored. Stored values are enum names written by
	 * putStatus, which valueOf maps back to constants.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;			
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING counts here as well as in isLoading, because onHandleIntent can go on from an
		// expansion to savePlaylist.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, ctx, Audio554615_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA,  filename);
		// A max age of 0 makes loadPlaylist accept the saved playlist however old it is. Without
		// this extra, onHandleIntent uses a one-day limit.
		intent.putExtra(MAX_AGE_EXTRA, 0L);
		return intent;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the worker moves on.
				editor.commit();
			}
		}		
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio554615_PlaylistManager.PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio554615_PlaylistManager.ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the field's current value, so callers set the error status before they call
		// this method.
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (LOAD_ACTION.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			// defaults to one day
			long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);
			Playlist playlist = null;
			String playlistId = null;
			// A null or empty filename fails at once, without creating a loader.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAge);

				// Cancellation can come from any of three sources: the flag set by onStartCommand,
				// a cancelled loader, or a cancelled builder left over from an earlier EXPAND. Any
				// of them overrides the load result, even a loaded playlist.
				if (!cancelled && ((loadTask == null) || !loadTask.isCancelled())
						&& (expandTask == null || !expandTask.isCancelled())) {
					if (playlist != null) {
						playlistId = playlist.id;
						currentPlaylist = playlist;
						Intent bcast = new Intent();
						bcast.setAction(Audio554615_PlaylistManager.PLAYLIST_LOADED_ACTION);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						bcast.putExtra(FILENAME_EXTRA, filename);
						bcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
						broadcastManager.sendBroadcast(bcast);
					} else {
						// No playlist was returned, so the status set by loadPlaylist (NOT_FOUND,
						// STALE or ERROR_LOADING) tells receivers why.
						Intent bcast = new Intent();
						bcast.setAction(Audio554615_PlaylistManager.PLAYLIST_NOT_LOADED_ACTION);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						bcast.putExtra(STATUS_EXTRA, status.name());
						bcast.putExtra(FILENAME_EXTRA, filename);
						broadcastManager.sendBroadcast(bcast);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		} else if (EXPAND_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist model = currentPlaylist;
			if (model == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String oldPlaylistId = model.id;
			Playlist playlist = null;
			// The caller must supply all four array ids. getStringArray throws
			// Resources.NotFoundException for an id that does not exist, such as the default 0.
			int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
			int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
			int typesResId = intent.getIntExtra(TYPES_RES_ID_EXTRA, 0);
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			// A null filename passes the empty-string test, so a save can be requested that
			// savePlaylist then reports as ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio554615_PlaylistManager.SAVE_AFTER_EXTRA, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, model.id);
				return;
			} else if (model != null) {
				Resources res = getResources();
				if (res != null) {
					// The builder keeps the model's id, name, folder, author, MIME type and
					// description; only the tracks come from the resource arrays.
					expandTask = new Playlist.Builder(model.id, model.name);
					if (expandTask != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] types = res.getStringArray(typesResId);
						expandTask.folder = model.folder;
						expandTask.author = model.author;
						expandTask.mimeType = model.mimeType;
						expandTask.description = model.description;
						playlist = expandTask.addTracks(files, titles, descriptions, types).build();
					}
				}
			}
			
			// After building, only the builder's own cancel flag is checked. onStartCommand or
			// onDestroy sets it.
			if (expandTask != null && expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
			} else if (playlist != null) {
				// AudioService learns of the new playlist before the broadcast goes out and before
				// currentPlaylist is replaced.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					Intent bcast = new Intent();
					bcast.setAction(Audio554615_PlaylistManager.PLAYLIST_EXPANDED_ACTION);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					bcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
					broadcastManager.sendBroadcast(bcast);				
				}
				// Saving afterwards overwrites EXPANDED with SAVING, and then with SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
		} else if (SAVE_ACTION.equals(action)) {
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; a null playlist is reported as ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);			
		} else if (CANCEL_ACTION.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel reaches work
			// already running on the worker. The queued CANCEL intent itself does nothing in
			// onHandleIntent.
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is left running while a save is in progress; an
		// expansion that has not finished is cancelled.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isLoading() || loadTask.isSaving())) {
			loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				final long startTime = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (loadTask.isCancelled() || loadTask.hasFailed()) {
					// A cancel is reported by the caller; a file that holds no playlist is an error.
					if (loadTask.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// This is the age of the saved playlist when the load started. For example, a
				// playlist saved two hours earlier is 7200000 ms old, which is within the one-day
				// default, so it is FRESH. A timestamp later than startTime gives a negative age,
				// which counts as STALE unless maxAge is 0 or less.
				final long millis = startTime - loadTask.timestamp;
				if (maxAge <= 0 || (millis >= 0 && millis <= maxAge)) {
					Playlist playlist = loadTask.build(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before the caller broadcasts the
					// result.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// A null result means the playlist was stale, missing or unreadable; the status says
		// which.
		return null;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save gets its own loader in loadTask, so a cancel or onDestroy acts on this save
			// rather than on an earlier load.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null) return;
			try {
				loadTask.save(this, filename);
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

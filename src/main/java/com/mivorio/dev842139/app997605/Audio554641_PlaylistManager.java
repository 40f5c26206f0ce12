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

/**
 * Runs each request on one worker thread in arrival order, so load, expand and save never overlap;
 * only a cancel is acted on at once, in onStartCommand.
 */
public class Audio554641_PlaylistManager extends IntentService {
	
	public static final String ACTION_LOAD = "com.mivorio.dev842139.app997605.Audio554641.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev842139.app997605.Audio554641.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev842139.app997605.Audio554641.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev842139.app997605.Audio554641.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app997605.Audio554641.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app997605.Audio554641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app997605.Audio554641.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app997605.Audio554641.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app997605.Audio554641.PlaylistManager.broadcast.ERROR";

	// Name of the shared preferences file to use to store the status,
	// and the name of the key within that file to use for the status.
	private static final String STATUS_SHARED_PREFS_FILENAME = "com.mivorio.dev842139.app997605.Audio554641.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	// Extras used when starting this service. 
	public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app997605.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// These extras are used when expanding a playlist.
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app997605.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app997605.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app997605.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app997605.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app997605.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// This extra is only broadcast (not used to receive data). 
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app997605.PlaylistManager.extra.PLAYLIST_ID";
	
	// This extra is used in broadcasts when a playlist has not been loaded or
	// expanded.  It indicates why loading / expanding has not been completed.
	public static final String EXTRA_STATUS = "com.mivorio.dev842139.app997605.PlaylistManager.extra.STATUS";
	
	/**
	 * Static, so the playlist outlives this service instance and can be read by other components
	 * through getPlaylist.
	 */
	private static Playlist sharedPlaylist = null;
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.Builder playlistExpander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never cleared on this instance, so every later load or expand it
	 * handles reports as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;		

	public Audio554641_PlaylistManager() {
		super("Audio554641_PlaylistManager");
	}

	// Returns the prefix used in this service's action Strings.
	public static String getPrefix() {
		return "com.mivorio.dev842139.app997605.Audio554641.PlaylistManager.";
	}
	
	// Use this method to create an intent used to load a playlist.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio554641_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 means don't reject any playlist based on age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Load a playlist from a file.  A positive maxAgeInMillis rejects the
	// playlist as stale if it is older than that.
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// A negative age, from a timestamp in the future, fails the age test below and
					// marks the playlist STALE.
					long age = now - playlistLoader.timestamp;
					// A zero or negative limit accepts any age; for example a limit of 86400000
					// accepts a file up to one day old.
					if (maxAgeInMillis <= 0 || (age >= 0 && age <= maxAgeInMillis)) {
						playlist = playlistLoader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// Pass the loaded playlist back to AudioService.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				} else if (playlistLoader.hasFailed()) {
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
	
	// Read the stored status of the intent service.
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = 
				context.getSharedPreferences(STATUS_SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	// Set the playlist shared with other components.
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist; 
	}
	
	// Method to obtain the shared playlist.
	static Playlist getPlaylist() {
		return sharedPlaylist;
	}
	
	// Return true if the stored status is EXPANDING.
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Return true if the PlaylistManager is either loading or expanding
	// a playlist.
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// Return true if the PlaylistManager is either saving or expanding
	// a playlist.
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void setStatus(PlaylistStatus status) {
		// The field feeds the EXTRA_STATUS of broadcasts; the stored copy is what readStatus
		// returns to callers.
		this.status = status;
		// Maintain the current status in the shared prefs so it can be
		// queried without binding to the service.
		putStatus(KEY_STATUS, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Do not cancel the playlist loader while a playlist is being saved.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the age limit is one day: 1000 * 60 * 60 * 24 = 86400000 ms;
				// createLoadIntent always passes 0 instead.
				final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						1000L * 60L * 60L * 24L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Report the failure along with the filename.
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					// Cancellation is checked first, so a playlist loaded before the cancel
					// arrived is dropped and not broadcast.
					if (cancelled 
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// Loading was cancelled.
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Also put the playlist in the service's shared playlist data.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// A loader that has failed to load a playlist has a status
						// that is not FRESH, and does not equal CANCELLED_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Report an error if we have no incoming shared playlist to expand.
				Playlist playlistToExpand = sharedPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlistToExpand.id;
					Playlist expandedPlaylist = null;
					// Use the Playlist.Builder to construct an expanded version of the playlist.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpand = false;
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						if (playlistToExpand != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.Builder(
										playlistToExpand.id, playlistToExpand.name);
								if (playlistExpander != null) {
									String[] trackFilenames = resources.getStringArray(filesResId);
									String[] trackTitles = resources.getStringArray(titlesResId);
									String[] trackDescriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.title = playlistToExpand.title;
									playlistExpander.link = playlistToExpand.link;
									playlistExpander.description = playlistToExpand.description;
									playlistExpander.image = playlistToExpand.image;
									expandedPlaylist = playlistExpander
											.addTracks(trackFilenames, trackTitles, trackDescriptions, trackTypes)
											.build();
								}
							}
						}
					}
					
					// Checked after the build so a cancel arriving during it wins over a finished
					// result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Let the AudioService know the playlist has been expanded.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// Broadcast a message to say that the playlist has been expanded.
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This sharedPlaylist is the expanded playlist.
							sharedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						// Saving happens only after the EXPANDED broadcast, so listeners see
						// expansion before the save result.
						if (saveAfterExpand)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the shared playlist to the given file.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Just allow onStartCommand to handle the cancellation.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onHandleIntent runs requests one at a time and would
			// reach this intent only after the current work ends.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any loading or expanding in progress and stop the service.
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				// A local copy is read once so the volatile field cannot turn null between the
				// check and the call.
				Playlist.Builder playlistExpander;
				if ((playlistExpander = this.playlistExpander) != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Store the current status in shared preferences, so that it can be read
	// without needing to bind to the service.
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(STATUS_SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus right after sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		// Broadcast a message to say that an error occurred.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Return the status of the PlaylistManager so that the handler can 
		// distinguish between cancelled loading and an actual error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	// Save the contents of a playlist to a file.
	private void savePlaylist(Playlist playlist, String filename) {
		// Report an error if we have no playlist to save.
		boolean success = false;
		// A null playlist or a null or empty filename skips the save and is reported as
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader kept from loading, so a later cancel or onDestroy targets this
			// save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);
			// Broadcast a message to say that the playlist has been saved.
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// Broadcast a message to indicate that the playlist has been saved.
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Broadcast the name of the file where the playlist was saved.
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}

/*
 * Lists a playlist in a RecyclerView and plays it through a bound AudioService, which it drives
 * with intents and follows through local broadcasts. onCreate asks Audio554778_PlaylistManager to
 * LOAD a saved playlist, and PlaylistManagerReceiver asks it to EXPAND the resource arrays when
 * that fails. On LOADED or EXPANDED the manager's static playlist is adopted, shared with the
 * service and shown. The service connection and AudioServiceReceiver keep the seek bar, times,
 * title and play/pause buttons in step with the service, but only while the service holds a
 * playlist matching this one. A context-menu choice stores pendingTrackItem and shows a progress
 * dialog; preparing that dialog starts a lookup whose callback fills the shared trackInfo fields
 * and swaps in the info dialog or a toast.
 */
package com.mivorio.dev842139.app997605;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * An audio tab: lists R.array.Audio554778_track_* as its playlist manager loads or expands them (the
 * last row is the local Shoutcast server's playlist), plays a tapped track through the AudioService with
 * the player controls following the service, and shows a track's info through its helpers
 * StreamStatsListener (a live stream's statistics), TrackTagsCallback (an asset's or a file's tags),
 * ItemInfoFallback (the item alone) and TrackInfoFailure (a failed lookup).
 */
public class Audio554778 extends MivorioActivity
		implements View.OnClickListener,
		        PlaylistAdapter.OnItemSelectedListener,
		        PlaylistAdapter.OnContextMenuListener {

	/**
	 * Group id of the track-info context menu entry; onContextItemSelected hands every other group
	 * to the superclass.
	 */
	private static final int CONTEXT_MENU_CATEGORY_TRACK_INFO = 6;

	/**
	 * Ids of the managed dialogs built in onCreateDialog; the progress dialog is removed, not
	 * dismissed, once a lookup ends.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Values read by fillTrackInfoView and written by showTrackInfo or a helper just before the
	 * info dialog is shown; a null or empty value hides its whole section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item for the lookup in progress: set by onContextItemSelected before the progress dialog is
	 * shown, read when that dialog is prepared, and cleared when the lookup ends or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Kept so the progress dialog's cancel and onDestroy can stop the running lookup.
	 */
	MetadataTask metadataTask;
	/**
	 * True while the info dialog should hold current data; onPrepareDialog refills the view only
	 * then, and OK or cancel clears it.
	 */
	boolean showingTrackInfo;
	// The address of the last live stream whose server answered without stats: it is not asked again
	volatile String lastBadUri;

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy; every use is guarded by a
	 * null check or by isCurrentPlaylistPlaying.
	 */
	private AudioService audioService;
	private View trackInfoView;
	private Playlist playlist;
	private boolean serviceBound = false;
	/**
	 * Set before bindService so a second onStart does not bind again while the first bind is
	 * pending; onStop unbinds and clears both flags.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Last text given to setTrackTitle; updatePlaybackUi and the Stopped case compare it with the
	 * no_track string.
	 */
	private String statusText;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Visibility the next blink tick applies, flipped on each tick.
	 */
	private boolean blinkState = false;
	/**
	 * Created on the thread that builds the activity; used to post dialog work out of
	 * onPrepareDialog.
	 */
	private final Handler mainHandler = new Handler();
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio554778_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onClick(View v) {
		// Clicks before the service connects do nothing.
		if (v == null || audioService == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			// Play hands this playlist to the service, so it replaces whatever the service was
			// playing, and starts at the playlist's current index (0 with no playlist).
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
			intent.putExtra("com.mivorio.dev842139.app997605.extra.TRACK_INDEX", trackIndex);
			// Same player type extra as the bind intent in onStart.
			intent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYER_TYPE", 0);
			startService(intent);
		} else if (id == R.id.pause) {
			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (id == R.id.prev) {
			// Prev and next act on the service only while it plays this playlist.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio554778_activity_title);

		// The player controls come from a ViewStub; the buttons can only be found after inflate().
		ViewStub controls = findViewById(R.id.music_controls);
		controls.setLayoutResource(R.layout.music_controls);
		// -1 is View.NO_ID, so the inflated layout keeps its own root id.
		controls.setInflatedId(-1);
		controls.inflate();
		playButton = findViewById(R.id.play);
		playButton.setOnClickListener(this);
		pauseButton = findViewById(R.id.pause);
		pauseButton.setOnClickListener(this);
		findViewById(R.id.prev).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		// this tab has no shuffle or repeat modes
		findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
		findViewById(R.id.indicator_repeat).setVisibility(View.GONE);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		// A single vertical list; the adapter is set later, when a playlist arrives.
		recyclerView.setLayoutManager(layoutManager);

		// The list holds a playlist row, so the manager builds it: LOAD reads the saved file (up to
		// 24 hours old, 86400000 ms), and when there is none the receiver asks it to EXPAND the
		// rows. While the manager is at work, its broadcast is awaited instead.
		if (!Audio554778_PlaylistManager.isCurrentPlaylistLoadingOrExpanding(this)) {
			loadPlaylist(86400000L);
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Kept so fillTrackInfoView can fill it; it stays null until this dialog is first
				// built.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Cancelling stops the lookup and forgets its item, so a late result cannot open
				// the info dialog, then removes the dialog so it is built afresh next time.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
						}
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Called on every showDialog; the info view is refilled from the fields only while
		// showingTrackInfo is set.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				fillTrackInfoView();
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Preparing the progress dialog starts the lookup; its helper closes this dialog and
			// shows the info dialog, or the failure toast.
			final AudioItem item = pendingTrackItem;
			if (item == null) {
				// e.g. a progress dialog restored without its item
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			} else if (item.type.isLiveStream()) {
				// A stream whose server gave no stats before is not asked again: its info is
				// shown from the item alone.
				if (item.uri != null && !item.uri.equals(lastBadUri)) {
					MetadataLoadTask loadTask = new MetadataLoadTask(new StreamStatsListener(this, item));
					metadataTask = loadTask;
					loadTask.execute(item.uri);
				} else {
					// Posted for the same reason as the removal above: the fallback removes this
					// dialog and shows another.
					mainHandler.post(new ItemInfoFallback(this, item));
				}
			} else if (item.isAsset()) {
				try {
					// Asset tracks live under the playlist folder when one is set.
					String trackFilename = item.uri;
					// The item came from playlist, so playlist is set here. With folder "music"
					// and uri "a.mp3" the asset path becomes "music/a.mp3"; an empty folder leaves
					// the uri alone.
					String folder = playlist.folder;
					if (folder != null && !"".equals(folder))
						trackFilename = folder + "/" + trackFilename;
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new TrackTagsCallback(this, item));
					metadataTask = assetTask;
					// openFd throws IOException when the asset cannot be opened, and the catch
					// then shows the item alone.
					assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFilename)});
				} catch (IOException e) {
					e.printStackTrace();
					mainHandler.post(new ItemInfoFallback(this, item));
				}
			} else {
				// Any item that is neither a live stream nor an asset has its uri given to the
				// HTTP tag reader.
				HttpTrackInfoTask infoTask = new HttpTrackInfoTask(new TrackTagsCallback(this, item));
				metadataTask = infoTask;
				infoTask.execute(item.uri);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binds once per start with auto-create; the connection callback fills audioService and
		// serviceBound.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev842139.app997605.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are nulled in onStop, so each start registers them again exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filterStateChanged = new IntentFilter("com.mivorio.dev842139.app997605.broadcast.STATE_CHANGED");
			filterStateChanged.addAction("com.mivorio.dev842139.app997605.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filterStateChanged.addAction("com.mivorio.dev842139.app997605.broadcast.POSITION_CHANGED");
			filterStateChanged.addAction("com.mivorio.dev842139.app997605.broadcast.ERROR");
			filterStateChanged.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, filterStateChanged);
		}
		if (playlistReceiver == null) {
			IntentFilter playlistLoadedFilter = new IntentFilter("com.mivorio.dev842139.app997605.Audio554778.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistLoadedFilter.addAction("com.mivorio.dev842139.app997605.Audio554778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistLoadedFilter.addAction("com.mivorio.dev842139.app997605.Audio554778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistLoadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, playlistLoadedFilter);
		}
		// Broadcasts are missed while stopped, so the controls are rebuilt from the service's
		// state.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unbinds even when only requested, since bindService was already called for that
		// connection.
		if (serviceBound || serviceBindRequested) {
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropped so they are looked up again; a null seekBar also ends the seekBarUpdater loop.
		titleView = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled so it does not report to a destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		// Stops the blink ticks so they no longer run for this activity.
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	private boolean isCurrentPlaylistPlaying() {
		// True only when the service is bound, a playlist is loaded and Playlist.matches accepts
		// the service's playlist; it gates most player actions and UI updates.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	@Override
	public void onPlaylistItemSelected(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Context menu items carry the playlist position as the item id and the action category as
		// the group id, as added in populateContextMenu.
		if (menuItem.getGroupId() != CONTEXT_MENU_CATEGORY_TRACK_INFO || playlist == null) {
			return super.onContextItemSelected(menuItem);
		}
		// The item id is the playlist position; a position with no item opens no dialog, yet the
		// event is still consumed.
		AudioItem item = playlist.getItem(menuItem.getItemId());
		if (item != null) {
			pendingTrackItem = item;
			showDialog(DIALOG_GETTING_TRACK_INFO);
		}
		return true;
	}

	@Override
	public void populateContextMenu(ContextMenu menu, int position) {
		// Positions outside the playlist add nothing, so no menu entry can point past its end.
		if (playlist != null && playlist.isValidIndex(position)) {
			menu.setHeaderTitle(playlist.getItem(position).title);
			menu.add(CONTEXT_MENU_CATEGORY_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app997605.Audio554778.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
					|| "com.mivorio.dev842139.app997605.Audio554778.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The manager holds the list in static state; the broadcast says it is ready.
				Playlist loadedPlaylist = Audio554778_PlaylistManager.getCurrentPlaylist();
				// A null playlist from the manager leaves the current one in place.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					shareWithService();
					refreshPlaylistView();
					updatePlaybackUi();
				}
			} else if ("com.mivorio.dev842139.app997605.Audio554778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is built from the resource arrays.
				expandPlaylist();
			}
		}
	}

	private void loadPlaylist(long cacheTimeMillis) {
		Intent intent = new Intent("com.mivorio.dev842139.app997605.Audio554778.PlaylistManager.action.LOAD", null, this, Audio554778_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME", "Audio554778_playlist.json");
		// Maximum age of the saved file the manager will accept, as given by onCreate.
		intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTimeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev842139.app997605.Audio554778.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554778_PlaylistManager.class);
		// The manager reads the current playlist it is handed in the EXPAND request, so it is set
		// before startService.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio554778/playlist_5";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		// The id is this activity's class name.
		builder.id = getClass().getName();
		// The manager expands the empty list it is handed into the rows of the arrays.
		Audio554778_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554778_track_files);
		intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554778_track_titles);
		intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554778_track_descriptions);
		intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554778_track_types);
		intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME", "Audio554778_playlist.json");
		// Saved under the same filename LOAD reads, so the next LOAD within its age limit finds
		// it.
		intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void shareWithService() {
		if (playlist == null || audioService == null) {
			return;
		}
		// Three cases: an empty service gets this playlist without auto-start; a matching one is
		// adopted so the list shows the service's own instance and state; a different one is left
		// playing untouched.
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist == null || servicePlaylist.size() == 0) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
		} else if (playlist.matches(servicePlaylist)) {
			playlist = servicePlaylist;
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			// The adapter may not exist yet if the service already had the list;
			// refreshPlaylistView then gives it the adopted playlist.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(servicePlaylist);
			}
		}
	}

	private ServiceConnection playlistServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service's binder carries a reference to the service itself, which is read out
			// here.
			ServiceBinder playlistService = (ServiceBinder) service;
			audioService = (AudioService) playlistService.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused service on this playlist resumes the paused blink.
			if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				blinker.start();
			}
			shareWithService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * The adapter is created once and then only given the new playlist.
	 */
	private void refreshPlaylistView() {
		// Only the first playlist creates the adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554778));
		} else {
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}

	/**
	 * Selects the row, hands the whole playlist to the service and starts it at that index;
	 * nothing plays before the service connects or while no adapter exists.
	 */
	private void playTrack(int newItem) {
		if (playlist != null) {
			playlist.setCurrentIndex(newItem);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(newItem) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio554778.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev842139.app997605.extra.TRACK_INDEX", newItem);
			startService(intent);
			// Nulling titleView makes updatePlaybackUi replace the title with the service's.
			titleView = null;
			updatePlaybackUi();
		}
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up again each time, and nothing is updated while the layout lacks
		// it.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (!isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseVisibility(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
		} else {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				// The title is only replaced when the view was reset, no text was set yet, or it
				// shows no_track, so a now-playing text from a broadcast is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getTitle());
				}
				int position = audioService.getPosition();
				// The service reports -1 for an unknown position or duration; these show as 0 and
				// "0:00".
				seekBar.setProgress(position != -1 ? position : 0);
				setCurrentTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
				setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
				if (audioService.isPlaying()) {
					// Starts the once-a-second position updater while playing.
					seekBar.postDelayed(seekBarUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Replaced on each update so seeks go to the current service.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek. Progress set from code must not feed back into the
					// service.
					if (fromUser && isCurrentPlaylistPlaying()) {
						audioService.seekTo(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseVisibility(audioService.isPlaying());
		}
		// Rows are redrawn so they reflect the new state.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	private void updatePlayPauseVisibility(boolean isPlaying) {
		// Pause shows only when the service plays this playlist; otherwise Play shows.
		isPlaying = isPlaying && isCurrentPlaylistPlaying();
		playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	private void setTrackTitle(String text) {
		// Recorded even when the title view is missing, so later checks still see it.
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Toggles visibility on each tick so the position text blinks while paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Stopping the blink timer and forcing the time text visible ends any blink, which would
	 * otherwise leave it hidden.
	 */
	private void stopBlinking() {
		// The timer is left running if the time view was never found.
		if (currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service plays; it ends once playback stops, the
	 * service is gone, or onStop has nulled seekBar.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}
			int position = audioService.getPosition();
			seekBar.setProgress(position != -1 ? position : 0);
			setCurrentTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
			if (audioService.isPlaying()) {
				seekBar.postDelayed(seekBarUpdater, 1000L);
			}
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts while the service plays another playlist are ignored.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev842139.app997605.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.STATE");
				// The state extra holds the name of a PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						setTrackTitle(audioService.getTitle());
						updatePlayPauseVisibility(true);
						stopBlinking();
						// seekBar is null after onStop until the next update finds it.
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseVisibility(false);
						stopBlinking();
						// Clears the title on stop, but keeps the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseVisibility(false);
						blinker.start();
						break;

					default:
						break;
				}
				recyclerView.getAdapter().notifyDataSetChanged();
			} else if ("com.mivorio.dev842139.app997605.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app997605.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.mivorio.dev842139.app997605.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.NOW_PLAYING_TEXT");
				// A missing or empty now-playing text shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev842139.app997605.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Shows the info dialog for a live stream with the statistics its server gave (StreamStatsListener).
	 */
	void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		// The progress dialog and lookup state are cleared before the info is built.
		removeDialog(DIALOG_GETTING_TRACK_INFO);
		metadataTask = null;
		pendingTrackItem = null;
		// With title "Radio" and song title "Song" the title becomes "Radio", two separators, then
		// "Song"; an empty song title leaves just "Radio".
		String rn = System.getProperty("line.separator");
		trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + rn + rn + shoutcastInfo.getSongTitle() : item.title;
		// A stream status of 0 reads as offline, any other value as online; the listener counts
		// and bitrate follow, one per line.
		trackInfoShoutcast = getString(shoutcastInfo.streamStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + rn +
				getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + rn +
				getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + rn +
				getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + rn +
				getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		// Tag fields are emptied so their sections hide for a live stream.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
		// Fills an existing view now; showDialog then prepares the dialog, which fills it again
		// because showingTrackInfo is true.
		fillTrackInfoView();
		showingTrackInfo = true;
		showDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Puts the track info fields into the info dialog, once it exists, scrolled to its top. Each
	 * section (heading, divider line, text) shows only for a non-empty value.
	 */
	void fillTrackInfoView() {
		if (trackInfoView == null) {
			return;
		}
		TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
		// A null or empty title shows the track_has_no_title string instead.
		titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		fillTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		fillTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		fillTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		fillTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		fillTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
		// Scrolls back to the top so a new track's info does not open part way down.
		trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
	}

	private void fillTrackInfoSection(int headingId, int lineId, int textId, String value) {
		// A value of "" or null hides heading, divider and text together; the text is still set.
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = trackInfoView.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
	}

	/**
	 * Result of a live stream's stats lookup, bound to the activity and item it was started for.
	 */
	static final class StreamStatsListener implements MetadataLoadTask.LoadListener {
		final Audio554778 activity;
		final AudioItem item;

		StreamStatsListener(Audio554778 audio, AudioItem audioItem) {
			activity = audio;
			item = audioItem;
		}

		@Override
		public final void onLoaded(ShoutcastInfo info) {
			activity.showTrackInfo(item, info);
		}

		@Override
		public final void onError(String message, int code) {
			// Only these two codes (a server that gives no stats) record the stream's address as
			// lastBadUri, which the next lookup compares with; an unreachable server may be asked again.
			if (code == MetadataTask.Status.HTTP_ERROR.code || code == MetadataTask.Status.NOT_STATS_PAGE.code) {
				activity.lastBadUri = item.uri;
			}
			// Clears the lookup state before the failure toast.
			activity.metadataTask = null;
			activity.pendingTrackItem = null;
			new TrackInfoFailure(activity).run();
		}
	}

	/**
	 * Result of an asset's or HTTP file's tag lookup; a null TrackInfo shows the item without
	 * tags.
	 */
	static final class TrackTagsCallback implements TrackInfoCallback {
		final Audio554778 activity;
		final AudioItem item;

		TrackTagsCallback(Audio554778 audio, AudioItem audioItem) {
			activity = audio;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.metadataTask = null;
			activity.pendingTrackItem = null;
			activity.trackInfoTitle = item.title;
			if (info != null) {
				activity.trackInfoArtist = info.artist;
				activity.trackInfoAlbum = info.album;
				activity.trackInfoYear = info.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			// Only live streams fill the Shoutcast section, so it is hidden here.
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.fillTrackInfoView();

			activity.showingTrackInfo = true;

			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Shows the item's own title and description with every other section hidden; used when a
	 * stream was skipped or an asset could not be opened.
	 */
	static final class ItemInfoFallback implements Runnable {
		final Audio554778 activity;
		final AudioItem item;

		ItemInfoFallback(Audio554778 audio, AudioItem audioItem) {
			activity = audio;
			item = audioItem;
		}

		@Override
		public final void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.metadataTask = null;
			activity.pendingTrackItem = null;
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.fillTrackInfoView();

			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Closes the progress dialog and shows a toast; the track info fields are left as they were.
	 */
	static final class TrackInfoFailure implements Runnable {
		final Audio554778 activity;

		TrackInfoFailure(Audio554778 audio) {
			activity = audio;
		}

		@Override
		public final void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}

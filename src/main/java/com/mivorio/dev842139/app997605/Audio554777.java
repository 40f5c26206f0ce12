package com.mivorio.dev842139.app997605;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The activity is its own click listener for the control buttons and its own item-selected and
 * context-menu listener; refreshPlaylistView passes this instance three times to PlaylistAdapter
 * for those roles.
 */
public class Audio554777 extends MivorioActivity
		implements View.OnClickListener,
		        PlaylistAdapter.OnItemSelectedListener,
		        PlaylistAdapter.OnContextMenuListener {

	/**
	 * Context-menu categories, used as the group id of each menu item. RINGTONE, NOTIFICATION and
	 * ALARM also serve as runtime-permission request codes and as the value kept in
	 * pendingRingtoneType, so onRequestPermissionsResult can tell which sound type to set when the
	 * answer comes back.
	 */
	private static final int CONTEXT_MENU_CATEGORY_RINGTONE = 1;
	private static final int CONTEXT_MENU_CATEGORY_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_CATEGORY_ALARM = 3;
	private static final int CONTEXT_MENU_CATEGORY_SHARE = 4;
	private static final int CONTEXT_MENU_CATEGORY_TRACK_INFO = 6;
	/**
	 * -1 means the app name resource has not been looked up; onCreate fills it once through
	 * AppUtils, and the share fallbacks pass it to AppUtils.getAppName.
	 */
	int appNameRes = -1;
	private int toolbarColor;

	/**
	 * Used both as the launch intent extra and as the saved-state key, so a recreated screen reads
	 * the request it had left rather than the original launch value.
	 */
	private static final String OPTION_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String OPTION_FROM_NOTIFICATION = "fromNotification";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Key under which lastBadUri is saved and restored.
	 */
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Ids for the managed dialogs created in onCreateDialog. Showing DIALOG_GETTING_TRACK_INFO is
	 * what starts a metadata fetch, because onPrepareDialog launches the task each time that
	 * progress dialog is prepared.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume a
	 * ringtone request that was parked in pendingRingtoneType and pendingItemIndex.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Text shown by the track info dialog. The metadata callbacks and showTrackInfo fill these,
	 * onPrepareDialog reads them, and they are saved and restored so a recreated dialog shows the
	 * same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The track whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown
	 * and cleared when the fetch ends, fails or is cancelled; a non-null value saved in the bundle
	 * makes onCreate treat the screen as having saved status.
	 */
	AudioItem pendingTrackItem;
	MetadataTask metadataTask;
	boolean showingTrackInfo;
	/**
	 * Uri of the last stream that gave no usable statistics; isDifferentFromLastBad compares
	 * against it so that stream is not probed again. volatile makes a write by one thread visible
	 * to reads on another.
	 */
	volatile String lastBadUri;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it when the playlist is
	 * expandable and onCreateOptionsMenu removes the item otherwise.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a request to show refresh progress that arrived while no refresh menu item existed
	 * yet; onCreateOptionsMenu honours it once the item is found, and hideRefreshAction clears it.
	 */
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance when the instance is being replaced for a
	 * configuration change, cleared in onPause. Posted runnables and metadata callbacks check it
	 * and skip showing dialogs on an instance that is going away.
	 */
	private boolean retainingConfig;
	int trackInfoScrollY;

	private static boolean defaultFlag = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable passes it this
	 * activity and the string "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Both -1 when no ringtone request is waiting. pendingRingtoneType holds a context-menu
	 * category (1, 2 or 3), not a RingtoneManager type; requestRingtonePermission maps it later.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private View trackInfoView;
	private Toast toast = null;
	private Playlist playlist;
	/**
	 * Default tint, 0xDF alpha over white; applyThemeColors replaces both values from the toolbar
	 * theme or the toolbar swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound becomes true when the audio service connects; serviceBindRequested becomes true
	 * as soon as bindService is called, so onStart does not bind twice before the connection
	 * arrives. onStop clears both.
	 */
	private boolean cacheBound;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioCacheService audioCacheService;
	private AudioCacheController cacheServiceHandle;
	/**
	 * Gates for the long-press actions: each flag both decides whether populateContextMenu adds
	 * the entry and whether onContextItemSelected acts on it.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing, saved across
	 * recreation and compared with the no_track string to decide whether a real title is on
	 * screen.
	 */
	private String statusText;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Flipped by blinkerRunnable on each tick so the current-time label alternates between visible
	 * and invisible while playback is paused.
	 */
	private boolean blinkState = false;
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private CacheSyncTask cacheTask;
	/**
	 * Track index to play once both the playlist and the service are ready, -1 when none.
	 * onServiceConnected or refreshPlaylistView, whichever gets there first with both present,
	 * serves it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
	 * it; showRefreshAction and hideRefreshAction test it before expanding or collapsing.
	 */
	private MenuItem refreshMenuItem;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio554777_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST_CODE:
				if (canWriteSettings()) {
					// Both values are set together in requestWriteSettingsPermission, but its
					// dialog's negative or cancel path resets them, so a request declined there is
					// not resumed.
					if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
						requestRingtonePermission(pendingRingtoneType, pendingItemIndex);
					}
				} else
				{
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
				break;
			default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			// Play hands the activity's playlist to the service and sends its play action with the
			// current index, or index 0 when there is no playlist, so tapping play after browsing
			// with prev or next starts at the highlighted row.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev842139.app997605.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist, prev and next go to the service. Otherwise
			// only the local cursor moves and the list is redrawn so the highlighted row follows.
			// isCurrentPlaylistPlaying also guarantees audioService is non-null for the
			// getPrevAction call.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each with
			// its own toast.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, naming the new mode in a
			// toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * accentColor -1 means take the primary colour of the toolbar theme; if that theme id is 0 as
	 * well, activeColor keeps its previous value. inactiveColor starts equal to activeColor and is
	 * replaced by the theme's secondary colour when a theme exists. Transport buttons and time
	 * texts get the active tint, the shuffle and repeat indicators the inactive one;
	 * updateShuffleIcon and updateRepeatIcon later retint those two by mode.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int themeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeIndex != 0) {
			    accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeIndex));
			    activeColor = accentColor;
			}
		} else {
			activeColor = accentColor;
		}
        inactiveColor = activeColor;
        int themeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeIndex != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeIndex), activeColor);
        }
		ImageView iv;
		TextView tv;
		iv = findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		iv = findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio554777_activity_title);

		// The control bar is a ViewStub filled with the music_controls layout. setInflatedId(-1),
		// which is View.NO_ID, leaves the inflated root with its own id instead of assigning one.
		ViewStub controls = findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(-1);
			if (controls.inflate() == null) {
				controls.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields because updatePlayPauseVisibility toggles them later;
		// the other buttons only need their click listener.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = AppUtils.getAppNameRes(this);
		}

		// hasSavedStatus becomes true when the previous instance was showing the info dialog or
		// fetching info for a track; it selects the max age passed to loadPlaylist below.
		boolean hasSavedStatus = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			hasSavedStatus = showingTrackInfo;
			lastBadUri = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_TRACK_INFO_ITEM);
			if (pendingTrackItem != null) {
				hasSavedStatus = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// Puts the saved now-playing text back on screen before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A recreated screen keeps its own request (-1 once served) instead of the launch one.
			autoPlayTrack = savedInstanceState == null
					? intent.getIntExtra(OPTION_AUTO_PLAY_TRACK, -1) : savedInstanceState.getInt(OPTION_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(OPTION_FROM_NOTIFICATION, false);
		}

		// Audio554777_PlaylistManager state outlives this instance. When it is idle, the playlist
		// is decided here: expandable playlists are requested from the manager, whose answer
		// arrives in PlaylistManagerReceiver, and the rest are built at once from the resource
		// arrays. When it is still busy, the restored flags are kept and only the spinner is shown
		// if an expansion is running.
		pendingPlaylistRefresh = false;
		if (!Audio554777_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio554777_track_types, R.array.Audio554777_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: after a recreation with the info dialog open the max age is 0,
				// otherwise 86400000 ms, which is one day.
				loadPlaylist(showingTrackInfo || hasSavedStatus ? 0L : 86400000L);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				// Name and id match those used in expandPlaylist, so both ways of building the
				// list describe the same playlist. The shuffle and repeat modes come from the
				// saved preferences.
				builder.name = "Audio554777/playlist_4";
				Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio554777_track_files, R.array.Audio554777_track_titles, R.array.Audio554777_track_descriptions, R.array.Audio554777_track_types);
				resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				this.playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio554777_track_types, R.array.Audio554777_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio554777_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);

		// The rotation at creation time is stored in displayRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		LayoutInflater inflater;
		switch (id) {
			case DIALOG_TRACK_INFO:
				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this);
				dialog = builder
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
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running task with interruption and
				// forgets the item. removeDialog discards the dialog, so the next showDialog
				// builds a new one and onPrepareDialog starts a new fetch. When no task is running
				// the cancel leaves this state as it is.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		int menuResource = R.menu.audio_list_options_menu;
		menuInflater.inflate(menuResource, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null ) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Publishes a playlist with this screen's name, id and current modes as the manager's current
	 * playlist, then sends EXPAND with the resource array ids for files, titles, descriptions and
	 * types, the JSON file name and a request to save afterwards. The answer arrives as
	 * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and the spinner is shown at once.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev842139.app997605.Audio554777.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554777_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio554777/playlist_4";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio554777_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554777_track_files);
		intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554777_track_titles);
		intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554777_track_descriptions);
		intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554777_track_types);
		intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME", "Audio554777_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		boolean sendResult = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		int itemId = item.getItemId();
		if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			sendResult = true;
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				sendResult = true;
			}
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				sendResult = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				sendResult = true;
			}
		} else if (itemId == R.id.share) {
			// Builds the share text. With a prepared service it uses listening_to with the service
			// title, skipping an empty title or the no_track text, then appends the current item's
			// uri when it is shareable. Without one it formats the playlist's current item through
			// buildListeningText. An empty result falls back to listening_to with the app name.
			String description = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += currentItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = buildListeningText(playlist.getCurrentItem());
				}
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(shareIntent);
			sendResult = true;
		} else if (itemId == R.id.refresh) {
			// The scroll position is stored before expanding because the reload calls
			// refreshPlaylistView, which scrolls back to the saved index.
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			sendResult = true;
		} else if (itemId == R.id.shuffle_mode_off) {
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
		} else if (itemId == R.id.shuffle_mode_on) {
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			sendResult = true;
		}
		if (sendResult)
			handled = true;
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Nothing is filled when the dialog is not meant to be showing or its view was never
			// created.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			final TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				final String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
				titleTextView.setText(title);
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView text = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			text = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);
					final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						// Posted so scrollTo runs after the description has been laid out and the
						// scroll view knows its content height; it restores the offset saved in
						// onSaveInstanceState.
						scroll.post(new Runnable() {
							@Override
							public void run() {
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams are probed over the network unless their uri equals lastBadUri; in
				// that case, and for a null uri, basic info is shown at once with
				// ShoutcastInfo.empty().
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastBad(item.uri)) {
						pendingTrackItem = item;
						DownloadCallback callback = new DownloadCallback(this, item);
						MetadataLoadTask loadTask = new MetadataLoadTask(callback);
						metadataTask = loadTask;
						loadTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					FileCallback callback = new FileCallback(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						metadataTask = assetTask;
						try {
							// Asset paths are relative to the playlist folder. Example: folder
							// "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
							// opens "a.mp3" as is.
							String trackFilename = item.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder))
								trackFilename = folder + "/" + trackFilename;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFilename)});
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								AssetFailureRunnable failureRunnable = new AssetFailureRunnable(this, item);
								mainHandler.post(failureRunnable);
							}
						}
					} else {
						HttpTrackInfoTask infoTask = new HttpTrackInfoTask(callback);
						metadataTask = infoTask;
						infoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// No pending item: NoItemRunnable removes the progress dialog and reports the
				// missing playlist together with the storage state.
				if (mainHandler != null) {
					Runnable runnable = new NoItemRunnable(this);
					mainHandler.post(runnable);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubmenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleSubmenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem menuItem = repeatSubmenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
																					String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_CATEGORY_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case CONTEXT_MENU_CATEGORY_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case CONTEXT_MENU_CATEGORY_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio554777_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(STATE_TRACK_INFO_ITEM, pendingTrackItem);
		}
		savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadUri);
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
		savedInstanceState.putInt(OPTION_AUTO_PLAY_TRACK, autoPlayTrack);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev842139.app997605.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev842139.app997605.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filterStateChanged = new IntentFilter("com.mivorio.dev842139.app997605.broadcast.STATE_CHANGED");
			filterStateChanged.addAction("com.mivorio.dev842139.app997605.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filterStateChanged.addAction("com.mivorio.dev842139.app997605.broadcast.POSITION_CHANGED");
			filterStateChanged.addAction("com.mivorio.dev842139.app997605.broadcast.TRACK_CHANGED");
			filterStateChanged.addAction("com.mivorio.dev842139.app997605.broadcast.ERROR");
			filterStateChanged.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filterStateChanged);
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneSetFilter = new IntentFilter("com.mivorio.dev842139.app997605.SetRingtoneService.RINGTONE_SET");
			ringtoneSetFilter.addAction("com.mivorio.dev842139.app997605.SetRingtoneService.ERROR");
			ringtoneSetFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneSetFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter playlistLoadedFilter = new IntentFilter("com.mivorio.dev842139.app997605.Audio554777.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistLoadedFilter.addAction("com.mivorio.dev842139.app997605.Audio554777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistLoadedFilter.addAction("com.mivorio.dev842139.app997605.Audio554777.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistLoadedFilter.addAction("com.mivorio.dev842139.app997605.Audio554777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistLoadedFilter.addAction("com.mivorio.dev842139.app997605.Audio554777.PlaylistManager.broadcast.ERROR");
			playlistLoadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistLoadedFilter);
		}
		// Brings seek bar, times, title and buttons in line with the service if it is already
		// known; otherwise the connection callback does it later.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio554777_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(playlistServiceConnection);
			unbindService(cacheServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarPrimary, int fabPressed) {
		if (toolbarPrimary != -1) {
			toolbarColor = toolbarPrimary;
			LinearLayout controlPane = findViewById(R.id.music_controls);
			if (controlPane != null) {
				controlPane.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(fabPressed);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * True when the bound service holds a playlist matching this screen's, whatever its playback
	 * state; the transport buttons, receivers and seek bar use this test to decide whether service
	 * updates belong to this screen.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
	 * a phone radio when a call ringtone is requested; each failure shows its own toast and stops.
	 * On success SetRingtoneService receives the item, the playlist folder and the type, and
	 * reports back through the broadcasts SetRingtoneReceiver listens for.
	 */
	private void setAsRingtone(int itemIndex, final int ringtoneType) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev842139.app997605.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev842139.app997605.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev842139.app997605.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * The manager reads the playlist from its static slot, so setCurrentPlaylist must come before
	 * startService; the file name matches the one used for loading and expanding.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev842139.app997605.Audio554777.PlaylistManager.action.SAVE", null, this, Audio554777_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME", "Audio554777_playlist.json");
		Audio554777_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onPlaylistItemSelected(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Context menu items carry the playlist position as the item id and the action category as
		// the group id, as added in populateContextMenu.
		int position = menuItem.getItemId();
		// -1 marks an item not added with a playlist position, which is passed to the superclass.
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int category = menuItem.getGroupId();
		switch (category) {
			// Download then play. A PLAY intent for the position, with playlist id, manager prefix
			// and title, is wrapped with a PendingIntent that can reload the playlist file. Each
			// PendingIntent gets a new IdGenerator request code, because getService hands back an
			// existing PendingIntent whose request code and intent filter match, and its old
			// extras would then be used. The cache service is called directly when bound,
			// otherwise started with a DOWNLOAD intent; live or non-cacheable items are skipped.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						int downloadRequest = IdGenerator.next();
						Playlist targetPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.mivorio.dev842139.app997605.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev842139.app997605.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYER_TYPE", 0);
						if (targetPlaylist != null)
							playIntent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYLIST_ID", targetPlaylist.id);
						playIntent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYLIST_MANAGER_PREFIX", Audio554777_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev842139.app997605.extra.TITLE", title);
						Intent loadIntent = Audio554777_PlaylistManager.buildLoadIntent(this, "Audio554777_playlist.json");
						PendingIntent loadPlaylist = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						playIntent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, downloadRequest, playIntent, 0);
						if (pendingPlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true, pendingPlayIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev842139.app997605.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev842139.app997605.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev842139.app997605.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev842139.app997605.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Download only: same path as above without autoplay, again only for cacheable items
			// that are not live streams.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev842139.app997605.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev842139.app997605.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev842139.app997605.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.downloadFile(item.uri);
						}
					}
				}
				break;

			// Cancelling a download needs the bound cache service; when it is not connected the
			// selection does nothing.
			case 13:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
				}
				break;

			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and the stop case below act only when the service holds this playlist and the
			// chosen row is its current track; autostart is turned off first.
			case 16:
				if (audioService != null) {
					if (playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.matches(servicePlaylist)) {
							if (playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
				}
				break;

			case 17:
				if (audioService != null) {
					if (playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.matches(servicePlaylist)) {
							if (playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
				}
				break;

			// Restart from the beginning. For the current track of the service's matching playlist
			// the player seeks to 0 and the cached progress is reset; for any other row only the
			// cached progress is reset, which needs the cache service. The list is redrawn when
			// something changed.
			case 18:
				if (audioService != null) {
					if (playlist != null) {
						boolean needUpdate = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							needUpdate = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
								needUpdate = true;
							}
						}
						if (needUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

			// Deletes the cached file directly when the cache service is bound, otherwise through
			// a DELETE intent that starts it.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev842139.app997605.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev842139.app997605.extra.FROM_URI", item.uri);
							startService(intent);
						} else {
							audioCacheService.deleteFile(item.uri);
						}
					}
				}
				break;

			// Setting a sound takes up to two permission steps: write-settings through the system
			// screen first when it is missing, then storage through requestRingtonePermission,
			// which finally calls setAsRingtone.
			case CONTEXT_MENU_CATEGORY_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(CONTEXT_MENU_CATEGORY_RINGTONE, position);
					} else {
						requestRingtonePermission(CONTEXT_MENU_CATEGORY_RINGTONE, position);
					}
				}
				break;

			case CONTEXT_MENU_CATEGORY_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(CONTEXT_MENU_CATEGORY_NOTIFICATION, position);
					} else {
						requestRingtonePermission(CONTEXT_MENU_CATEGORY_NOTIFICATION, position);
					}
				}
				break;

			case CONTEXT_MENU_CATEGORY_ALARM:
				if (alarmMenuEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(CONTEXT_MENU_CATEGORY_ALARM, position);
					} else {
						requestRingtonePermission(CONTEXT_MENU_CATEGORY_ALARM, position);
					}
				}
				break;

			case CONTEXT_MENU_CATEGORY_SHARE:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String description = buildListeningText(item);
							if (description.length() == 0) {
								description = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;

			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// fetch that eventually replaces it with the info dialog.
			case CONTEXT_MENU_CATEGORY_TRACK_INFO:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						pendingTrackItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void populateContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(CONTEXT_MENU_CATEGORY_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled && hasCellularRadio()) {
					menu.add(CONTEXT_MENU_CATEGORY_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(CONTEXT_MENU_CATEGORY_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(CONTEXT_MENU_CATEGORY_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(CONTEXT_MENU_CATEGORY_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Reads the mode name saved by setRepeatMode, defaulting to OFF; Enum.valueOf throws if the
	 * stored string names no constant. Returns null only when getAppPrefs returns null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Saved preference first; the playlist, then the service, then OFF are consulted only when
	 * getSavedRepeatMode returned null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode savedRepeatMode;
		savedRepeatMode = getSavedRepeatMode();
		if (savedRepeatMode == null) {
			if (playlist != null) {
				savedRepeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				savedRepeatMode = audioService.getRepeatMode();
			} else {
				savedRepeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return savedRepeatMode;
	}

	/**
	 * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode savedShuffleMode;
		savedShuffleMode = getSavedShuffleMode();
		if (savedShuffleMode == null) {
			if (playlist != null) {
				savedShuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				savedShuffleMode = audioService.getShuffleMode();
			} else {
				savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return savedShuffleMode;
	}

	/**
	 * Parks the request, then asks before opening the system write-settings screen for this
	 * package with WRITE_SETTINGS_REQUEST_CODE, so onActivityResult can resume it. Declining or
	 * cancelling clears the parked request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev842139.app997605"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Before API 23 (Marshmallow) there is no runtime write-settings grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
	 * anything else, including a context-menu category.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		String action;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				action = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				action = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				action = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return action;
	}

	/**
	 * Assumes a radio when no TelephonyManager is available; otherwise any phone type other than
	 * PHONE_TYPE_NONE counts.
	 */
	private boolean hasCellularRadio() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * type is a context-menu category. Without storage permission the category becomes the request
	 * code, either directly or after a rationale dialog, and onRequestPermissionsResult finishes
	 * the job. With permission the category is mapped here, for example 2 to TYPE_NOTIFICATION,
	 * setAsRingtone runs, and the parked request is cleared.
	 */
	private void requestRingtonePermission(final int type, final int itemIndex) {
		pendingRingtoneType = type;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRingtoneType still holds the category set at the
										// start of this method, so it works as the request code
										// just like the direct branch.
										ActivityCompat.requestPermissions(Audio554777.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);

										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}
						});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			int ringtoneType = -1;
			switch (type) {
				case CONTEXT_MENU_CATEGORY_RINGTONE:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					break;
				case CONTEXT_MENU_CATEGORY_NOTIFICATION:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					break;
				case CONTEXT_MENU_CATEGORY_ALARM:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					break;
			}
			if (ringtoneType != -1) {
				setAsRingtone(itemIndex, ringtoneType);
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * The same listener is attached to both buttons, so it tells OK from close by the which
	 * argument; dismissing without a button goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(R.string.close, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * When set, the first track is played once both the playlist and the service are present;
	 * onServiceConnected or refreshPlaylistView consumes it and resets it to false.
	 */
	private boolean pendingPlaylistRefresh;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app997605.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev842139.app997605.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Result side of the playlist manager. LOADED and EXPANDED adopt the manager's playlist with
	 * the saved modes, reconcile it with the service and redraw; LOADED also saves it again, and
	 * EXPANDED and ERROR_EXPANDING end the spinner. NOT_LOADED falls back to a fresh expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean refreshPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app997605.Audio554777.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the field is replaced, because matches compares against the
				// playlist that was shown so far: the service adopts the new list only when it had
				// none or was playing the old one.
				refreshPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio554777_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistFile();
					if (refreshPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					// A service paused on this playlist starts the blinking time display again, as
					// the Paused broadcast would.
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			} else if ("com.mivorio.dev842139.app997605.Audio554777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();

			} else if ("com.mivorio.dev842139.app997605.Audio554777.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				refreshPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio554777_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (refreshPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev842139.app997605.Audio554777.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev842139.app997605.Audio554777.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws for a string that names no status; only
                // ERROR_EXPANDING changes anything here.
                String statusString = intent.getStringExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
			}
		}
	}

	/**
	 * The max age goes to the manager as MAX_AGE_MILLISECS; callers pass 0 or 86400000 (one day).
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long cacheTimeMillis) {
		Intent intent = new Intent("com.mivorio.dev842139.app997605.Audio554777.PlaylistManager.action.LOAD", null, this, Audio554777_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME", "Audio554777_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTimeMillis);
		startService(intent);
	}

	/**
	 * The binder holds the service weakly, so audioService may be null after get; the checks below
	 * allow for that. After marking the binding and refreshing the controls, the playlists are
	 * reconciled: an empty service receives this screen's list, and a matching one is adopted so
	 * both sides share the same current index. Any pending auto-play request is served last.
	 */
	private ServiceConnection playlistServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder playlistService = (ServiceBinder) service;
			audioService = (AudioService) playlistService.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.matches(servicePlaylist)) {
					// Both the field and the adapter switch to the service's instance, so position
					// changes made by the service show in the list without another copy.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// autoPlayTrack wins over pendingPlaylistRefresh, and serving it consumes both.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlaylistRefresh = false;
				} else if (pendingPlaylistRefresh) {
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}
			// Icons are refreshed after the connection because the mode getters may fall back to
			// the service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * The seek bar is looked up on every call because onStop drops it. If the service is absent or
	 * holds another playlist, everything returns to the idle state. Otherwise the bar is enabled
	 * and, once the player is prepared, gets the duration as its maximum and the position as
	 * progress, with -1 shown as 0:00, and seekBarUpdater is scheduled one second ahead while
	 * playing.
	 */
	private void updatePlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService == null || !isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseVisibility(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		} else {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The service title replaces the shown text only when no title view is cached,
				// nothing has been set, or the placeholder is showing, so a now-playing text or
				// error set by the broadcast receiver stays.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getTitle());
				}
				int position = audioService.getPosition();
				String timeString;
				if (position != -1) {
					seekBar.setProgress(position);
					timeString = TimeFormat.format(position);
				} else {
					seekBar.setProgress(0);
					timeString = "0:00";
				}
				setCurrentTimeText(timeString);
				int duration = audioService.getDuration();
				timeString = duration != -1 ? TimeFormat.format(duration) : "0:00";
				setTotalTimeText(timeString);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// fromUser keeps the updater's own setProgress calls from seeking; the service
					// seeks only when it still holds this playlist, while the time label follows
					// the drag either way.
					if (fromUser && audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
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
	}

	/**
	 * Playing counts only when the service holds this playlist, and exactly one of play and pause
	 * is visible.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying) {
		if (!isPlaying || !isCurrentPlaylistPlaying()) {
			isPlaying = false;
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText is recorded before the view lookup, so the text survives into the saved state
	 * even when the title view is missing.
	 */
	private void setTrackTitle(String text) {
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
	 * The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
	 * shuffled separately only when there is no local playlist or isSameOrder reports the orders
	 * differ. The choice is committed synchronously under PLAYLIST_MODE and toasted only when a
	 * message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.isSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Service, local playlist, icon and preference are updated in that order; the menu path passes
	 * a null message and shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL and any
	 * other value reset the drawable with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleImage = findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick mode changes replace the text on screen instead of queueing
	 * several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * ONE_TRACK swaps to the repeat-one drawable. In ALL_TRACKS the second setColorFilter replaces
	 * the first, so the active tint is what shows.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (repeatMode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Each BlinkTimer tick flips the current-time label's visibility; it does nothing until the
	 * label has been looked up.
	 */
	private Runnable blinkerRunnable = new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	};

	/**
	 * Field initialisers run in declaration order, so blinkerRunnable above is already set when
	 * the timer is built here.
	 */
	private BlinkTimer blinker = new BlinkTimer(blinkerRunnable);

	/**
	 * Stopping the blink timer and forcing the time text visible ends any blink, which would
	 * otherwise leave it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reposts itself every 1000 ms for as long as the service reports playing, and stops once the
	 * service or the seek bar field is null, which onStop causes for the seek bar.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(seekBarUpdater, 1000L);
			}
		}
	};

	/**
	 * The fetch state is cleared at once; the dialog work is posted to the main thread. A
	 * ShoutcastInfo other than the shared empty instance, compared by identity, adds the song
	 * title under the track title and a statistics block of status, listeners, peak, maximum and
	 * bitrate. Example: title "Radio X" and song "Tune" give "Radio X", two line separators, then
	 * "Tune". Artist, album and year are cleared and the description comes from the item.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		metadataTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String rn = System.getProperty("line.separator");
                    String shoutcast = "";
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + rn + rn + shoutcastInfo.getSongTitle() : item.title;
						shoutcast = getString(shoutcastInfo.streamStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + rn +
								getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + rn +
								getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + rn +
								getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + rn +
								getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * A null uri is never considered different, so such an item skips the network probe in
	 * onPrepareDialog.
	 */
	private boolean isDifferentFromLastBad(String uri) {
		return uri != null && !uri.equals(lastBadUri);
	}

	/**
	 * Formats the title with whichever of artist, album and year exist, comma-separated in
	 * brackets, then appends a shareable uri. Examples: title "T", artist "A", year "Y" gives "T
	 * (A, Y)"; title "T" with only album "B" gives "T (B)"; no title gives the uri alone. The
	 * result is always wrapped in listening_to.
	 */
	private String buildListeningText(AudioItem item) {
		String trackInfo = "";
		if (item != null && item.title != null && item.title.length() > 0) {
            boolean haveArtist = item.artist != null && item.artist.length() > 0;
            boolean haveAlbum = item.album != null && item.album.length() > 0;
            boolean haveYear = item.year != null && item.year.length() > 0;
			trackInfo = item.title;
			if (haveArtist || haveAlbum || haveYear) {
				trackInfo = item.title + " (";
				if (haveArtist) {
					trackInfo += item.artist;
					if (haveAlbum) {
						trackInfo += ", " + item.album;
					}
					if (haveYear) {
						trackInfo += ", " + item.year;
					}
				} else if (haveAlbum) {
					trackInfo += item.album;
					if (haveYear) {
						trackInfo += ", " + item.year;
					}
				} else if (haveYear) {
					trackInfo += item.year;
				}
				trackInfo += ")";
			}
			if (item.hasShareableUri()) {
				if (trackInfo.length() > 0) {
					trackInfo += " ";
				}
				trackInfo += item.uri;
			}
		} else if (item != null) {
			if (item.uri != null && item.uri.length() > 0) {
				trackInfo = item.uri;
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Posted to the main handler, so it holds the activity weakly and does nothing once the
	 * activity is gone or being replaced; the message combines the no-playlist error with whether
	 * external storage is mounted.
	 */
	private static class NoItemRunnable implements Runnable {
		private WeakReference<Audio554777> popUpReference;

		NoItemRunnable(Audio554777 popUp) {
			popUpReference = new WeakReference<>(popUp);
		}

		@SuppressWarnings("deprecation")
        @Override
        public void run() {
			Audio554777 popUp = popUpReference != null ? popUpReference.get() : null;
			if (popUp == null) return;
			if (!popUp.retainingConfig) {
				popUp.removeDialog(DIALOG_GETTING_TRACK_INFO);
				String rn = System.getProperty("line.separator");
				String message = popUp.getString(R.string.error_no_playlist) + rn + rn + popUp.getString(R.string.external_storage_mounted, isStorageMounted() ? popUp.getString(R.string.yes) : popUp.getString(R.string.no));
				new AlertDialog.Builder(popUp)
						.setMessage(message)
						.setNegativeButton(R.string.close, null)
						.create()
						.show();
			}
		}
	}

	/**
	 * Same weak-reference pattern as NoItemRunnable; the error names the asset uri, or "unknown"
	 * when no item was given.
	 */
	private static class AssetFailureRunnable implements Runnable {

		private WeakReference<Audio554777> popUpReference;
		private AudioItem item;

		AssetFailureRunnable(Audio554777 popUp, AudioItem item) {
			this.popUpReference = new WeakReference<>(popUp);
			this.item = item;
		}

		@Override
		public void run() {
			Audio554777 activity = popUpReference != null ? popUpReference.get() : null;
			if (activity == null) return;
			if (!activity.retainingConfig) {
				activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
				String message;
				if (item != null) {
					message = activity.getString(R.string.error_reading_asset_file, item.uri, "*");
				} else {
					message = activity.getString(R.string.error_reading_asset_file, "unknown", "*");
				}
				new AlertDialog.Builder(activity)
						.setMessage(message)
						.setNegativeButton(R.string.close, null)
						.create()
						.show();
			}
		}
	}

	/**
	 * Receives results for asset and HTTP file metadata tasks on behalf of the weakly held
	 * activity.
	 */
	private static class FileCallback implements MetadataDispatcher {
		private WeakReference<Audio554777> popupReference;
		private AudioItem item;

		FileCallback(Audio554777 popup, AudioItem item) {
			this.popupReference = new WeakReference<>(popup);
			this.item = item;
		}

		/**
		 * The error dialog is posted to the UI thread and skipped during a configuration change;
		 * the fetch state and the progress dialog are cleared right away in this method.
		 */
		@Override
		public void reportFailure() {
			final Audio554777 activity = popupReference != null ? popupReference.get() : null;
			if (activity == null) return;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// During a configuration change no message is shown.
					if (activity.retainingConfig) return;
					String message = activity.getString(R.string.error_reading_asset_file, item.uri, "*");
					AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message);
					builder.setNegativeButton(R.string.close, null).create().show();
				}
			});
			activity.metadataTask = null;
			activity.pendingTrackItem = null;
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
		}

		@Override
		public void reportPartialSuccess(final Bitmap bitmap, final String title, final String artist, final String album, final String year, boolean isReparsed) {
			final Audio554777 activity = popupReference != null ? popupReference.get() : null;
			if (activity == null) {
				return;
			}
			if (title != null) {
				activity.trackInfoTitle = title;
			} else {
				activity.trackInfoTitle = "";
			}
			if (artist != null) {
				activity.trackInfoArtist = artist;
			} else {
				activity.trackInfoArtist = "";
			}
			if (album != null) {
				activity.trackInfoAlbum = album;
			} else {
				activity.trackInfoAlbum = "";
			}
			if (year != null) {
				activity.trackInfoYear = year;
			} else {
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
			if (!isReparsed) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!activity.retainingConfig) {
							activity.showingTrackInfo = true;
							activity.showDialog(DIALOG_TRACK_INFO);
						}
					}
				});
				activity.pendingTrackItem = null;
				activity.metadataTask = null;
				activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			}
		}
	}

	/**
	 * Receives the result of probing a remote stream. On a non-200 response the uri is remembered
	 * in lastBadUri, so the next request for it skips the network and shows basic info.
	 */
	private static class DownloadCallback implements ShoutcastDispatcher {
		private WeakReference<Audio554777> popupReference;
		private AudioItem item;

		DownloadCallback(Audio554777 popUp, AudioItem item) {
			this.popupReference = new WeakReference<>(popUp);
			this.item = item;
		}

		/**
		 * The error dialog is skipped during a configuration change, but the progress dialog is
		 * removed in either case.
		 */
		@Override
		public void reportFailure() {
			final Audio554777 activity = popupReference != null ? popupReference.get() : null;
			if (activity == null) return;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.metadataTask = null;
					// During a configuration change no message is shown.
					if (!activity.retainingConfig) {
						new AlertDialog.Builder(activity)
								.setMessage(activity.getString(R.string.error_reading_stream_file, item.uri, "*"))
								.setNegativeButton(R.string.close, null)
								.create()
								.show();
					}
					activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			});
			activity.pendingTrackItem = null;
		}

		@Override
		public void reportSuccess(boolean status200, ShoutcastInfo shoutcastInfo) {
			final Audio554777 activity = popupReference != null ? popupReference.get() : null;
			if (activity == null) {
				return;
			}
			activity.trackInfoTitle = "";
			if (status200) {
				if (shoutcastInfo != null) {
					activity.trackInfoArtist = "";
					activity.trackInfoAlbum = "";
					activity.trackInfoYear = "";
					activity.trackInfoShoutcast = shoutcastInfo.getSongTitle();
					activity.trackInfoDescription = "";
					activity.trackInfoScrollY = 0;
					activity.showTrackInfo(item, shoutcastInfo);
				} else {
					// Answered, but with no stats page: the uri is remembered as for a non-200
					// answer, and dialog 3 closes with a toast instead of an empty dialog.
					activity.lastBadUri = item.uri;
					activity.pendingTrackItem = null;
					activity.metadataTask = null;
					activity.runOnUiThread(new Audio554777_TrackInfoFailure(activity));
					return;
				}
			} else {
				activity.lastBadUri = item.uri;
				activity.showTrackInfo(item, ShoutcastInfo.empty());
			}
            // Both display paths end here: the task reference is dropped and, unless the instance
            // is being replaced, the info dialog is shown from the UI thread.
            activity.metadataTask = null;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!activity.retainingConfig) {
						activity.showingTrackInfo = true;
						activity.showDialog(DIALOG_TRACK_INFO);
					}
				}
			});
		}
	}

	/**
	 * Expands the refresh item's action view when it exists; otherwise the request is remembered
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the remembered request, even when there is no menu item to collapse.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The local index moves first and the item comes from the adapter, so nothing is played before
	 * the adapter exists. The service receives the playlist with autostart off and a PLAY intent
	 * for the index; titleView is dropped so the next setTrackTitle finds the view again. Without
	 * a binding yet, the same intent is used to bind, and onServiceConnected then refreshes the
	 * controls.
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
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio554777.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev842139.app997605.extra.TRACK_INDEX", newItem);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playlistServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Ignores every broadcast while the service holds some other playlist, so another screen's
	 * playback does not alter these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev842139.app997605.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app997605.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf throws when the state extra is missing or names no state.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch (playbackState) {
					// Preparing shows the pause button early and resets the time, Stopped clears a
					// real title, Playing runs the full refresh that restarts the seek updater,
					// and Paused starts blinking; the list is then redrawn so each row shows its
					// state.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseVisibility(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseVisibility(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseVisibility(false);
						if (blinker != null)
							blinker.start();
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev842139.app997605.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app997605.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.mivorio.dev842139.app997605.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder. A non-empty text arriving after a stop,
				// while a real title is showing, blanks the title instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev842139.app997605.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev842139.app997605.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Errors replace the track title; a missing message leaves the title as it is.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * On connection the shared cache file is selected first and the screen's own file is then
	 * merged into it with mergeAndDelete; a disconnect clears the bound flag.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder cacheService = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) cacheService.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio554777_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheServiceHandle = null;
		}
	};

	/**
	 * Reads from getPreferences, which is private to this activity class, unlike the shared file
	 * used for modes; 0 when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Named preference file holding the REPEAT_MODE and PLAYLIST_MODE values.
	 */
	private SharedPreferences getAppPrefs() {
		return getSharedPreferences("com.mivorio.dev842139.app997605.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible or an empty list) stored
	 * as 0, plus the playlist's playback state and current index; commit writes synchronously.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The first call creates the adapter with this activity as all three listeners; later calls
	 * only swap its playlist. After scrolling back, a pending auto-play plays when the service is
	 * stopped, or paused on a different playlist, since && binds tighter than ||. Example: paused
	 * on this same playlist, nothing plays but the request is still consumed.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554777));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending refresh the method returns here, leaving the flag untouched.
				if (!pendingPlaylistRefresh) {
					return;
				}
				boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
					playTrack(0);
				}
			}
			pendingPlaylistRefresh = false;
		}
	}

	// Carries the service's current track position over to a newly loaded playlist and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds the activity's own playlist object, the index is left alone. If its
		// list does not match the new one, the method returns and the service keeps its list.
		// Otherwise the service's index is reused when its item is the one playing, or the playing
		// item is found in the new list by item and then by uri. Example: service at index 3 on
		// the playing item sets index 3 in the new list. The playback state is copied before the
		// hand-over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isSameObject((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Needs the bound cache service and a non-empty name; the file is checked at the path the
	 * service gives for that name.
	 */
	private static boolean isCachedFile(Audio554777 activity, String localName) {
		return activity.audioCacheService != null && localName != null && localName.length() > 0
				&& new File(activity.audioCacheService.getLocalPath(localName)).exists();
	}

	/**
	 * Background pass that reconciles the cache service's records with the files on disk and with
	 * what the service is playing; the activity field has to be set before execute. Pinned entries
	 * whose file is gone are unpinned, downloaded entries become pinned or fall back to NONE,
	 * queued ones download when auto-download is on, stale PLAYING or STREAMING entries become
	 * STOPPED, and the current item gets STREAMING, PLAYING or PAUSED. The result tells
	 * onPostExecute whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio554777 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needUpdate = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean usingCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean hasService = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem serviceItem = hasService ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, playlistSize = activity.playlist.size(); i < playlistSize; i++) {
						// Cancellation is checked once per item, so a cancel from onStop stops the
						// pass between items.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameItem(serviceItem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									boolean fileExists = usingCache && isCachedFile(activity, cacheItem.fileName);
									if (!fileExists) {
										activity.audioCacheService.setPinned(uri, false);
										needUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = usingCache && isCachedFile(activity, cacheItem.fileName);
									if (fileExists) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									needUpdate = true;
								}
								CacheItem.CacheState cacheStatus = cacheItem.state;
								if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) && (!hasService || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									needUpdate = true;
								}
							}
							if (hasService && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									needUpdate = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									needUpdate = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file-based pin and download checks run;
					// no playback state is written.
					for (int i = 0, playlistSize = activity.playlist.size(); i < playlistSize; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									boolean fileExists = usingCache && isCachedFile(activity, cacheItem.fileName);
									if (!fileExists) {
										activity.audioCacheService.setPinned(uri, false);
										needUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = usingCache && isCachedFile(activity, cacheItem.fileName);
									if (fileExists) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									needUpdate = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return needUpdate;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws only when the pass changed something and was not cancelled.
			boolean needUpdate = (Boolean) result;
			if (!isCancelled() && needUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}

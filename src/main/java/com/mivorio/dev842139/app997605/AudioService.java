package com.mivorio.dev842139.app997605;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player. It plays the tracks of a playlist (or a given URL) with a MediaPlayer, driven by the
 * intents of its action getters and by the tabs that bind it; it holds audio focus while it plays,
 * shows what it plays in a foreground notification, and tells the tabs through local broadcasts
 * (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

	public enum PlaybackState {Preparing, Playing, Paused, Stopped}

	public enum AudioFocus {FOCUSED, NO_FOCUS}

	private static final String PREFIX = "com.mivorio.dev842139.app997605.";
	private static final String ACTION_URL = PREFIX + "audio.action.URL";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String CHANNEL_ID = "audio_player";

	/** The services that run now (main thread only), for the playlist managers' hooks. */
	private static final List<AudioService> running = new ArrayList<>();

	PlaybackState m_PlayerState = PlaybackState.Stopped;
	PlayerWrapper m_Player;
	AudioFocus m_AudioFocus = AudioFocus.NO_FOCUS;
	AudioFocusHelper m_AudioFocusHelper;

	/**
	 * The track a pending auto start plays: a PLAY intent for a playlist the service does not hold
	 * has the playlist's manager load it, and the service plays this track once the list arrives
	 * (onPlaylistLoaded). A tab that hands over its own list clears both.
	 */
	public int startIndex;
	private boolean autoStart;
	private String autoStartPlaylistId;

	private Playlist playlist;
	/** The entry loaded into the player (a playlist entry, or a URL). */
	private AudioItem currentItem;
	private String source;
	private String nowPlayingText = "";
	private boolean foreground;
	private boolean resumeOnFocusGain;
	private AudioFocusRequest audioFocusRequest;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			// The ticker ends itself once playback is not Playing and prepared. setPlayerState
			// posts it again on Playing.
			if (isPlaying() && isPrepared()) {
				int position = getPosition();
				// The hook gets whole seconds, e.g. 61500 ms gives 61.
				onPlayProgress(source, position / 1000);
				sendPosition(position);
				handler.postDelayed(this, 1000);
			}
		}
	};

	/** A playlist a manager loaded: a running service takes it (see onPlaylistArrived). */
	static void onPlaylistLoaded(final Playlist playlist) {
		if (playlist == null) {
			return;
		}
		// The managers call from their worker thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Iterates a copy, so a service that starts or ends during the loop does not upset
				// the iteration.
				for (AudioService service : new ArrayList<>(running)) {
					service.onPlaylistArrived(playlist);
				}
			}
		});
	}

	/** A playlist a manager expanded: a running service takes it as it takes a loaded one. */
	static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	/**
	 * A pending auto start plays its list; the same list as the service's replaces it, on the
	 * entry being played (a loaded list has no current entry).
	 */
	private void onPlaylistArrived(Playlist list) {
		// A pending auto start for this id wins over the replacement of a matching list.
		if (autoStart && TextUtils.equals(list.id, autoStartPlaylistId)) {
			setAutoStart(false);
			setPlaylist(list);
			playIndex(startIndex);
		} else if (playlist != null && playlist != list && playlist.matches(list)) {
			int index = -1;
			if (currentItem != null) {
				index = list.indexOf(currentItem);
				// When no equal entry is found, it is looked up by uri. The index stays -1 when
				// neither finds it, or when nothing is loaded.
				if (index == -1) {
					index = list.indexOfUri(currentItem.uri);
				}
			}
			list.setCurrentIndex(index);
			list.playbackState = m_PlayerState;
			playlist = list;
		}
	}

	// hooks for subclasses

	protected void onSourceSet(String localSource) {
	}

	protected void onPlayStarted() {
	}

	protected void onPlayProgress(String localSource, long seconds) {
	}

	protected void onPlayCompleted() {
	}

	protected void onPlayStopped() {
	}

	protected void onPlayPaused() {
	}

	// actions

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.SKIP";
	}

	public String getPrevAction() {
		return PREFIX + "audio.action.REWIND";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		m_AudioFocusHelper = new AudioFocusHelper();
		running.add(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/** START (the tabs bind with it) only starts the service. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action only starts the service. NOT_STICKY: a killed service
		// is not recreated without a new intent.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action)) {
			pause(true);
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			skip();
		} else if (getPrevAction().equals(action)) {
			rewind();
		} else if (ACTION_URL.equals(action)) {
			playUrl(intent);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(progressTicker);
		releasePlayer();
		releaseAudioFocus();
		running.remove(this);
		stopForeground(true);
		super.onDestroy();
	}

	// state

	public PlaybackState getState() {
		return m_PlayerState;
	}

	public boolean isPlaying() {
		return m_PlayerState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return m_PlayerState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return m_PlayerState == PlaybackState.Stopped;
	}

	/** A track is loaded and ready: its position and duration are known. */
	public boolean isPrepared() {
		return m_Player != null && m_Player.prepared;
	}

	/** The entry plays from the web rather than from the app's assets. */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The now-playing text: what the notification shows. */
	public String getTitle() {
		return nowPlayingText;
	}

	String getCurrentTitle() {
		if (currentItem == null) {
			return "";
		}
		return !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.uri;
	}

	/** In milliseconds; -1 when no track is ready. */
	public int getDuration() {
		return isPrepared() ? m_Player.player.getDuration() : -1;
	}

	/** In milliseconds; -1 when no track is ready. */
	public int getPosition() {
		return isPrepared() ? m_Player.player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		// Without a known duration the seek is dropped and no POSITION_CHANGED goes out.
		if (m_Player != null && m_Player.hasCapability(PlayerWrapper.Capability.SEEK_TO)) {
			m_Player.seekTo(position);
			sendPosition(position);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	void setPlayerState(PlaybackState state) {
		m_PlayerState = state;
		if (playlist != null) {
			playlist.playbackState = state;
		}
		// Removing first leaves at most one tick pending. The first tick comes one second after
		// Playing.
		handler.removeCallbacks(progressTicker);
		if (state == PlaybackState.Playing) {
			handler.postDelayed(progressTicker, 1000);
		}
		send(broadcast("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
	}

	// commands

	/**
	 * Plays the TRACK_INDEX entry of the playlist (by default the current one), resuming it when
	 * it is the entry loaded; without an index it resumes what is loaded. A PLAY for a list the
	 * service does not hold (PLAYLIST_ID, with the PLAYLIST_LOAD_INTENT that loads it) waits for
	 * that list.
	 */
	void play(Intent intent) {
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Only a PLAY carrying a load intent for a list other than the one held waits. The same id
		// plays from the held list.
		if (loadIntent != null && (playlist == null || !TextUtils.equals(playlist.id, playlistId))) {
			startIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			autoStartPlaylistId = playlistId;
			setAutoStart(true);
			// Only sets the now-playing text and broadcasts it; the notification changes only if
			// the service is already foreground.
			updateNotification(intent.getStringExtra(EXTRA_TITLE));
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				// A cancelled load intent drops the pending start, so nothing plays and the text
				// stays as set.
				setAutoStart(false);
			}
			return;
		}
		// Without an index, a prepared track resumes where it is; an unprepared one falls through
		// to the current index.
		if (!intent.hasExtra(EXTRA_TRACK_INDEX) && isPrepared()) {
			resume();
			return;
		}
		// With no playlist the index is -1, item is null and nothing happens.
		playIndex(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1));
	}

	private void playIndex(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		// Set before loading, so onTrackCompleted can later compare the list's current entry with
		// the loaded one.
		playlist.setCurrentIndex(index);
		// The same entry, already prepared, resumes at its position instead of being loaded again.
		if (isPrepared() && AudioItem.areSame(item, currentItem)) {
			resume();
		} else {
			load(item, playlist.folder);
		}
	}

	/** Plays the intent's data URL, titled by its TITLE extra. */
	void playUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			String title = intent.getStringExtra(EXTRA_TITLE);
			// A URL entry is not an asset, so it streams. As it is not the playlist's current
			// entry, its completion stops the player rather than skipping.
			load(new AudioItem(url, title != null ? title : url, null, TrackType.FILE), null);
		}
	}

	/**
	 * Pauses what plays or is being prepared. A stopped service goes to Paused too (so that a
	 * PLAY_IF_PAUSED plays), unless evenIfStopped is false.
	 */
	void pause(boolean evenIfStopped) {
		// With evenIfStopped false, a stopped service stays Stopped.
		if (m_PlayerState == PlaybackState.Paused || (m_PlayerState == PlaybackState.Stopped && !evenIfStopped)) {
			return;
		}
		if (m_Player != null) {
			m_Player.pause();
		}
		setPlayerState(PlaybackState.Paused);
		onPlayPaused();
	}

	void pauseIfPlaying() {
		if (m_PlayerState == PlaybackState.Playing) {
			pause(false);
		}
	}

	void playIfPaused(Intent intent) {
		if (m_PlayerState == PlaybackState.Paused) {
			play(intent);
		}
	}

	void stop() {
		// Read before releasing, so onPlayStopped and STATE_CHANGED fire only on a real change.
		boolean wasStopped = m_PlayerState == PlaybackState.Stopped;
		releasePlayer();
		releaseAudioFocus();
		if (!wasStopped) {
			setPlayerState(PlaybackState.Stopped);
			onPlayStopped();
		}
		stopForeground(true);
		foreground = false;
		stopSelf();
	}

	/** The next entry in play order; past the last one without repeat, the player stops. */
	void skip() {
		if (playlist == null) {
			return;
		}
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			// Cleared before stop, so nothing refers to the last entry after the list has run out.
			currentItem = null;
			stop();
		} else {
			load(item, playlist.folder);
		}
	}

	/** The previous entry in play order (the first one starts again). */
	void rewind() {
		if (playlist == null) {
			return;
		}
		playlist.previous();
		AudioItem item = playlist.getCurrentItem();
		if (item != null) {
			load(item, playlist.folder);
		}
	}

	private void resume() {
		requestAudioFocus();
		m_Player.start();
		setPlayerState(PlaybackState.Playing);
		onPlayStarted();
		updateNotification(getCurrentTitle());
		showNotification();
	}

	/** Asset entries are opened from the playlist folder; the others by URL. */
	private void load(AudioItem item, String folder) {
		// Releasing first makes m_Player point at the new wrapper, so callbacks from the old
		// player are ignored (m_Player != this).
		releasePlayer();
		currentItem = item;
		m_Player = new PlayerWrapper();
		// Preparing goes out before TRACK_CHANGED, so the tabs see the new state when they refresh
		// for the new track.
		setPlayerState(PlaybackState.Preparing);
		updateNotification(getCurrentTitle());
		send(broadcast("TRACK_CHANGED"));
		try {
			if (item.isAsset()) {
				// E.g. folder "pl" and uri "a.mp3" open "pl/a.mp3"; an empty folder opens "a.mp3".
				source = !TextUtils.isEmpty(folder) ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor afd = getAssets().openFd(source);
				m_Player.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The player keeps its own reference, so the descriptor can be closed once
				// setDataSource returns.
				afd.close();
			} else {
				source = item.uri;
				m_Player.player.setDataSource(source);
			}
			onSourceSet(source);
			// Focus is asked for before preparing. A denied request does not stop playback.
			requestAudioFocus();
			m_Player.player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(e.getMessage());
		}
	}

	/** The player stops first, so that the tabs show the error after the stopped state. */
	private void fail(String reason) {
		// Kept because the message needs it after stop. currentItem must be non-null whenever this
		// runs.
		AudioItem item = currentItem;
		stop();
		String message = getString(item.isAsset() ? R.string.error_reading_asset_file : R.string.error_reading_stream_file,
				item.uri, reason);
		send(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private void onTrackCompleted() {
		onPlayCompleted();
		// If the list has moved on, or a URL was played, the player stops instead of advancing.
		if (playlist == null || !AudioItem.areSame(playlist.getCurrentItem(), currentItem)) {
			stop();
		} else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
			// ONE_TRACK replays the prepared player in place, with no reload and no state change.
			m_Player.seekTo(0);
			m_Player.start();
		} else {
			skip();
		}
	}

	private void releasePlayer() {
		handler.removeCallbacks(progressTicker);
		if (m_Player != null) {
			m_Player.player.release();
			m_Player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// A pause during preparation leaves playWhenReady false, which ends in Paused rather than
		// Playing.
		setPlayerState(m_Player.playWhenReady ? PlaybackState.Playing : PlaybackState.Paused);
		updateNotification(getCurrentTitle());
		showNotification();
	}

	// broadcasts

	private static Intent broadcast(String name) {
		return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void sendPosition(int position) {
		send(broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
	}

	// notification

	int getNotificationId() {
		return R.id.audio_player_notification;
	}

	/** Sets the now-playing text, which the notification shows. */
	void updateNotification(String text) {
		nowPlayingText = text != null ? text : "";
		send(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
		if (foreground) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(getNotificationId(), buildNotification());
		}
	}

	void showNotification() {
		// The service goes foreground only once a track is prepared or resumed. Before that,
		// updateNotification only broadcasts.
		startForeground(getNotificationId(), buildNotification());
		foreground = true;
	}

	private Notification buildNotification() {
		// The channel is created on every build; creating it again with the same id adds no second
		// channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	// audio focus

	int getContentType() {
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(getContentType()).build();
	}

	/** Built once, because abandoning focus needs the request that gained it. */
	AudioFocusRequest getAudioFocusRequest() {
		if (audioFocusRequest == null) {
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(m_AudioFocusHelper).build();
		}
		return audioFocusRequest;
	}

	void requestAudioFocus() {
		// An already focused service asks again only after a loss. A denied request leaves
		// NO_FOCUS.
		if (m_AudioFocus != AudioFocus.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? m_AudioFocusHelper.requestFocus(getAudioFocusRequest())
				: m_AudioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
			m_AudioFocus = AudioFocus.FOCUSED;
		}
	}

	void releaseAudioFocus() {
		if (m_AudioFocus == AudioFocus.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? m_AudioFocusHelper.abandonFocus(getAudioFocusRequest())
				: m_AudioFocusHelper.abandonFocus())) {
			m_AudioFocus = AudioFocus.NO_FOCUS;
		}
	}

	/** Asks for and gives up audio focus; a loss pauses, and the end of a short loss resumes. */
	class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

		private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		boolean requestFocus(AudioFocusRequest request) {
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestFocus(int streamType) {
			return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus(AudioFocusRequest request) {
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus() {
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				m_AudioFocus = AudioFocus.FOCUSED;
				if (resumeOnFocusGain && isPaused() && isPrepared()) {
					resume();
				}
				resumeOnFocusGain = false;
			} else if (focusChange < 0) {
				m_AudioFocus = AudioFocus.NO_FOCUS;
				resumeOnFocusGain = focusChange != AudioManager.AUDIOFOCUS_LOSS && isPlaying();
				pauseIfPlaying();
			}
		}
	}

	/**
	 * The MediaPlayer of the loaded entry. It starts once prepared unless paused meanwhile, then
	 * tells the service (onPrepared).
	 */
	class PlayerWrapper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener {

		enum Capability {SEEK_TO}

		final MediaPlayer player = new MediaPlayer();
		boolean prepared;
		boolean playWhenReady = true;

		PlayerWrapper() {
			player.setAudioAttributes(getAudioAttributes());
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}

		/** A live stream has no duration, and cannot seek. */
		boolean hasCapability(Capability capability) {
			// The argument is ignored: every capability needs a prepared player with a positive
			// duration.
			return prepared && player.getDuration() > 0;
		}

		void seekTo(int position) {
			player.seekTo(position);
		}

		void start() {
			playWhenReady = true;
			// Before preparation this only records the wish; onPrepared starts the player.
			if (prepared) {
				player.start();
			}
		}

		void pause() {
			playWhenReady = false;
			if (prepared && player.isPlaying()) {
				player.pause();
			}
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			// A player that has since been replaced is ignored, so an old preparation cannot start
			// over the new track.
			if (m_Player != this) {
				return;
			}
			prepared = true;
			if (playWhenReady) {
				mp.start();
				onPlayStarted();
			}
			AudioService.this.onPrepared(mp);
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (m_Player == this) {
				onTrackCompleted();
			}
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (m_Player == this) {
				fail("error " + what + "/" + extra);
			}
			// Returning true marks the error handled, so no completion callback follows it.
			return true;
		}
	}
}

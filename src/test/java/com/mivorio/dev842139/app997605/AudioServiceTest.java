/*
 * Drives AudioService and SoundboardService directly. Each service is built with a START intent
 * and bound to check that ServiceBinder hands back the same instance. It then gets commands
 * through onStartCommand, with the main looper idled after each so posted work and broadcasts run.
 * Every source reports a 3000 ms length through ShadowMediaPlayer's media info provider. tab()
 * builds Audio554615's playlist from its resource arrays: three assets, then a live stream. The
 * recorder turns each local broadcast into one line, the last word of its action plus the state,
 * now-playing text and error extras it carries, so whole sequences can be compared. Every
 * controller made in bind is destroyed in tearDown.
 */
package com.mivorio.dev842139.app997605;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player, driven as the audio tabs drive AudioService (bound, with their play list and the
 * intents of its action getters) and as SoundboardService is driven (its soundboard actions).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String P = "com.mivorio.dev842139.app997605.";
	private static final String BOARD = P + "soundboard.action.";
	/**
	 * Base of the stream addresses used for URL playback and for the failing source.
	 */
	private static final String STREAM = "http://127.0.0.1:8000/";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// For example, a STATE_CHANGED action with state Playing becomes "STATE_CHANGED
			// Playing"; absent extras add nothing.
			String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
			String state = intent.getStringExtra(P + "extra.STATE");
			String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
			String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
			received.add(name + (state != null ? " " + state : "") + (text != null ? " " + text : "")
					+ (error != null ? " " + error : ""));
		}
	};
	/**
	 * Kept so tearDown destroys every service a test built, including the two built in
	 * pauseWhenStoppedAndTheBecomingNoisyPause.
	 */
	private final List<ServiceController<? extends AudioService>> controllers = new ArrayList<>();

	@Before
	public void setUp() {
		// every track (the assets, opened as file descriptors, and the web addresses) lasts 3 s
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		IntentFilter filter = new IntentFilter();
		for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
				"TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + name);
		}
		// An intent carrying the default category only matches a filter that lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		for (ServiceController<? extends AudioService> controller : controllers) {
			controller.destroy();
		}
	}

	/** Started with START and bound as the tabs do; the binder hands over the service. */
	private <T extends AudioService> T bind(Class<T> type) {
		// The same START intent, with a PLAYER_TYPE extra of 0, is used to create, bind and start
		// the service.
		Intent start = new Intent(P + "audio.action.START", null, app, type).putExtra(P + "extra.PLAYER_TYPE", 0);
		ServiceController<T> controller = Robolectric.buildService(type, start).create();
		controllers.add(controller);
		T service = controller.get();
		ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(start);
		// Binding must hand back the very instance that was created.
		assertSame(service, binder.serviceRef.get());
		// Start id 1; later commands use 2 and 3.
		service.onStartCommand(start, 0, 1);
		return service;
	}

	/** Audio554615's tracks: three assets in assets/Audio554615, then a live stream. */
	private Playlist tab(AudioService service) {
		// Built from four parallel resource arrays: files, titles, descriptions and types.
		Playlist.Builder builder = new Playlist.Builder(P + "Audio554615", "Audio554615/playlist_0")
				.fromResources(app, R.array.Audio554615_track_files, R.array.Audio554615_track_titles,
						R.array.Audio554615_track_descriptions, R.array.Audio554615_track_types);
		Playlist playlist = builder.build();
		// With null only the list is built, as when it is saved to a file before any service
		// exists.
		if (service != null) {
			service.setPlaylist(playlist);
			service.startIndex = 0;
			// Index 0 with auto start off, so nothing plays until a PLAY arrives.
			service.setAutoStart(false);
		}
		return playlist;
	}

	private static void send(AudioService service, String action, Integer track) {
		Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
		if (track != null) {
			// An Integer passed as it is would pick putExtra's Serializable overload; the int cast
			// stores an int extra.
			intent.putExtra(P + "extra.TRACK_INDEX", (int) track);
		}
		service.onStartCommand(intent, 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String title(AudioService service) {
		return service.getCurrentItem() == null ? null : service.getCurrentItem().title;
	}

	private static String notificationText(AudioService service) {
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// Null when no foreground notification has been posted.
		return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void startLeavesThePlayerStoppedAndPlayPlaysTheTrackFromItsAssetFolder() {
		AudioService service = bind(AudioService.class);
		// START alone plays nothing and sends no broadcast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertTrue(received.isEmpty());

		tab(service);
		// Index 1 is Low Hum.
		send(service, service.getPlayAction(), 1);

		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Low Hum", title(service));
		assertEquals("Low Hum", service.getTitle());
		assertEquals(3000, service.getDuration());
		assertFalse(service.isStreaming());
		// Preparing, then the track change, then Playing; the now-playing text is sent both while
		// preparing and once playing.
		assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Low Hum", "TRACK_CHANGED",
				"STATE_CHANGED Playing", "NOW_PLAYING_TEXT_CHANGED Low Hum"), received);
		assertEquals("Low Hum", notificationText(service));
		assertTrue(service.m_Player.player.isPlaying());
		assertEquals(AudioService.AudioFocus.FOCUSED, service.m_AudioFocus);
	}

	@Test
	public void pausePlayStopAndSeek() {
		AudioService service = bind(AudioService.class);
		Playlist playlist = tab(service);
		send(service, service.getPlayAction(), 0);
		// The position that resuming must keep.
		service.seekTo(1000);
		MediaPlayer player = service.m_Player.player;

		send(service, service.getPauseAction(), null);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertFalse(player.isPlaying());
		// the play button sends the current index: the paused track goes on where it was
		send(service, service.getPlayAction(), playlist.getCurrentIndex());
		assertTrue(player.isPlaying() && service.isPlaying());
		// Resuming keeps the same MediaPlayer, so the position is still 1000.
		assertSame(player, service.m_Player.player);
		assertEquals(1000, service.getPosition());

		received.clear();
		send(service, service.getStopAction(), null);
		assertTrue(service.isStopped() && !service.isPrepared());
		// A stopped player reports position -1.
		assertEquals(-1, service.getPosition());
		assertEquals(Arrays.asList("STATE_CHANGED Stopped"), received);
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertEquals(AudioService.AudioFocus.NO_FOCUS, service.m_AudioFocus);
		// Stop keeps the current item at index 0.
		assertEquals("Morning Chime", title(service));
	}

	@Test
	public void nextAndPreviousFollowThePlayOrderAndTheEndDependsOnRepeat() {
		AudioService service = bind(AudioService.class);
		Playlist playlist = tab(service);
		// From index 2 (Rising Sweep), next goes to index 3, the stream, and previous returns to
		// 2.
		send(service, service.getPlayAction(), 2);
		send(service, service.getNextAction(), null);
		assertEquals("Local Radio", title(service));
		assertTrue(service.isStreaming() && service.isPlaying());
		send(service, service.getPrevAction(), null);
		assertEquals("Rising Sweep", title(service));

		// With ALL_TRACKS, next from the last index 3 wraps to index 0, Morning Chime.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service, service.getPlayAction(), 3);
		send(service, service.getNextAction(), null);
		assertEquals("Morning Chime", title(service));
		assertTrue(service.isPlaying());

		// With OFF, next from the last index stops playback and clears the index to -1.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service, service.getPlayAction(), 3);
		send(service, service.getNextAction(), null);
		assertTrue(service.isStopped());
		assertNull(service.getCurrentItem());
		assertEquals(-1, playlist.getCurrentIndex());
	}

	@Test
	public void completionAdvancesPerRepeatMode() {
		AudioService service = bind(AudioService.class);
		Playlist playlist = tab(service);
		// Set on the playlist field directly rather than through the service.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		send(service, service.getPlayAction(), 0);
		MediaPlayer player = service.m_Player.player;
		// ONE_TRACK replays the same track on the same player.
		shadowOf(player).invokeCompletionListener();
		assertSame(player, service.m_Player.player);
		assertTrue(player.isPlaying());
		assertEquals("Morning Chime", title(service));

		// With OFF, completion of track 0 moves on to track 1; the looper is idled before the next
		// track is checked.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		shadowOf(player).invokeCompletionListener();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Low Hum", title(service));
		assertTrue(service.isPlaying());
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void aUrlIsPlayedAndOneThatFailsIsReported() {
		AudioService service = bind(AudioService.class);
		// The address is the intent's data, and TITLE names it.
		Intent url = new Intent(P + "audio.action.URL", Uri.parse(STREAM + "news.ogg"), app, AudioService.class)
				.putExtra(P + "extra.TITLE", "News");
		service.onStartCommand(url, 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPlaying() && service.isStreaming());
		assertEquals("News", service.getTitle());

		// The shadow player throws this exception when given this address as its data source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM + "gone.ogg"), new IOException("not found"));
		received.clear();
		// The same intent is reused with new data and start id 3.
		service.onStartCommand(url.setData(Uri.parse(STREAM + "gone.ogg")), 0, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isStopped());
		// The message is formatted from the address and the exception's text.
		assertEquals("ERROR " + app.getString(R.string.error_reading_stream_file, STREAM + "gone.ogg", "not found"),
				received.get(received.size() - 1));
	}

	/** A PLAY (e.g. from a download's PendingIntent) for a list the service does not hold. */
	@Test
	public void playForAnotherListHasItsManagerLoadItAndPlaysItThen() throws Exception {
		String file = "Audio554615_playlist.json";
		// The list is saved before any service exists, for the manager to load.
		new Playlist.PlaylistLoader(tab(null)).save(app, file);
		AudioService service = bind(AudioService.class);
		// The PLAY names a list the fresh service does not hold, and carries a PendingIntent that
		// starts the manager's LOAD.
		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 2)
				.putExtra(P + "extra.PLAYLIST_ID", P + "Audio554615")
				.putExtra(P + "extra.TITLE", "Rising Sweep")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
						Audio554615_PlaylistManager.createLoadIntent(app, file), PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 2);
		// The title is known at once from the extra, while the service stays stopped.
		assertEquals("Rising Sweep", service.getTitle());
		assertTrue(service.isStopped());

		Intent load = shadowOf(app).getNextStartedService();
		assertEquals(P + "Audio554615.PlaylistManager.action.LOAD", load.getAction());
		Audio554615_PlaylistManager manager = Robolectric.buildIntentService(Audio554615_PlaylistManager.class).create().get();
		// The manager's load runs on this thread; the idle then delivers the loaded list to the
		// service.
		ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, load));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPlaying());
		assertEquals("Rising Sweep", title(service));
		Playlist first = service.getPlaylist();

		// the same list loaded again replaces the service's, on the track being played
		ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, load));
		shadowOf(Looper.getMainLooper()).idle();
		// A new instance that matches the first replaces it and keeps index 2.
		assertTrue(service.getPlaylist() != first && service.getPlaylist().matches(first));
		assertEquals(2, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void focusLossPausesAndOnlyAShortOneResumesOnItsReturn() {
		AudioService service = bind(AudioService.class);
		tab(service);
		send(service, service.getPlayAction(), 0);
		// The listener the service passed with its latest focus request.
		AudioManager.OnAudioFocusChangeListener listener = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener;

		// A transient loss pauses playback, and the gain that follows resumes it.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());

		// A permanent loss pauses and drops focus, so a later gain leaves playback paused.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(service.isPaused());
		assertEquals(AudioService.AudioFocus.NO_FOCUS, service.m_AudioFocus);
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
	}

	@Test
	public void soundboardActionsDriveThePlayer() {
		SoundboardService board = bind(SoundboardService.class);
		tab(board);
		send(board, BOARD + "PLAY", 0);
		// The soundboard's notification adds the playing label in parentheses.
		assertEquals("Morning Chime (" + app.getString(R.string.audio_notification_playing) + ")", notificationText(board));
		MediaPlayer player = board.m_Player.player;
		// The position the replay below must reset.
		board.seekTo(2000);
		// a sound played again starts from the beginning
		send(board, BOARD + "PLAY", 0);
		assertSame(player, board.m_Player.player);
		assertEquals(0, board.getPosition());

		send(board, BOARD + "PAUSE_IF_PLAYING", null);
		assertTrue(board.isPaused() && !player.isPlaying());
		// A second PAUSE_IF_PLAYING while paused leaves it paused.
		send(board, BOARD + "PAUSE_IF_PLAYING", null);
		send(board, BOARD + "PLAY_IF_PAUSED", null);
		assertTrue(board.isPlaying() && player.isPlaying());
		// PLAY_IF_PAUSED with index 2 while playing changes nothing: the track is still Morning
		// Chime.
		send(board, BOARD + "PLAY_IF_PAUSED", 2);
		assertEquals("Morning Chime", title(board));

		// SKIP moves to the next track and REWIND back to the previous one.
		send(board, BOARD + "SKIP", null);
		assertEquals("Low Hum", title(board));
		send(board, BOARD + "REWIND", null);
		assertEquals("Morning Chime", title(board));
		board.onStartCommand(new Intent(BOARD + "URL", Uri.parse(STREAM), app, SoundboardService.class), 0, 3);
		shadowOf(Looper.getMainLooper()).idle();
		// A bare address plays with the address itself as its title.
		assertEquals(STREAM, title(board));
		assertTrue(board.isPlaying());
		send(board, BOARD + "PAUSE", null);
		assertTrue(board.isPaused());
		send(board, BOARD + "STOP", null);
		assertTrue(board.isStopped());
		assertEquals(AudioService.AudioFocus.NO_FOCUS, board.m_AudioFocus);
	}

	/** PAUSE leaves a stopped player Paused (PLAY_IF_PAUSED then plays); the unplugged-headphones pause does not. */
	@Test
	public void pauseWhenStoppedAndTheBecomingNoisyPause() {
		SoundboardService board = bind(SoundboardService.class);
		tab(board);
		// Becoming noisy while stopped leaves it stopped, and PLAY_IF_PAUSED then plays nothing.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(board.isStopped());
		send(board, BOARD + "PLAY_IF_PAUSED", 0);
		assertTrue(board.isStopped());

		// PAUSE from Stopped gives Paused.
		send(board, BOARD + "PAUSE", null);
		assertTrue(board.isPaused());
		send(board, BOARD + "PLAY_IF_PAUSED", 0);
		assertTrue(board.isPlaying());
		// Becoming noisy while playing pauses.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(board.isPaused());

		// A fresh AudioService also goes from Stopped to Paused on its pause action.
		AudioService service = bind(AudioService.class);
		send(service, service.getPauseAction(), null);
		assertTrue(service.isPaused());
	}
}

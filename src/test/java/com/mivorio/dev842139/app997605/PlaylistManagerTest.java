/*
 * Drives each tab's playlist IntentService directly and checks the local broadcasts it sends.
 * run() registers a receiver for the tab's five broadcast actions and hands each intent to the
 * manager on the test thread. It then drains the main looper and returns what arrived as "NAME
 * STATUS" strings. The current playlist and status are read and set through static methods on the
 * manager class, so each test sets the current playlist before running and reads the status
 * afterwards. Files land in the app's private files directory and persist between intents within a
 * test, so a SAVE can feed a later LOAD.
 */
package com.mivorio.dev842139.app997605;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlist managers' jobs, driven with the intents the audio tabs send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Prefix shared by every action, extra key and playlist id below.
	 */
	private static final String P = "com.mivorio.dev842139.app997605.";
	private static final String EXTRA = P + "PlaylistManager.extra.";
	/**
	 * Matches the tab + "_playlist.json" pattern the loop at the end builds for each tab.
	 */
	private static final String FILE = "Audio554615_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();

	private static final String TAB = "Audio554615";

	private final Resources res = app.getResources();

	/**
	 * The service is only created; intents reach it through run rather than through a started
	 * service.
	 */
	private static <T extends IntentService> T manager(Class<T> type) {
		return Robolectric.buildIntentService(type).create().get();
	}

	private static Intent load(String tab, String filename) {
		// 86400000 ms is one day, which is why a file back-dated by two days counts as stale.
		return request(tab, "LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
	}

	@Test
	public void expandGivesTheTabTracksInOrderAndSavesThem() {
		// The manager expands the current playlist, so an empty model is set first; with null the
		// expansion fails, as the later test shows.
		Audio554615_PlaylistManager.setCurrentPlaylist(model().build());

		// expand() sets SAVE_AFTER_EXPANDING, so one intent yields two broadcasts, expansion first
		// and saving second.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
				run(manager(Audio554615_PlaylistManager.class), TAB, expand(FILE)));
		assertEquals(PlaylistStatus.SAVED, Audio554615_PlaylistManager.getStatus(app));
		Playlist expanded = Audio554615_PlaylistManager.getCurrentPlaylist();
		assertArrayEquals(res.getStringArray(R.array.Audio554615_track_files), uris(expanded));
		// Item 3 keeps its title from the resource array and is typed as a live stream.
		assertEquals(res.getStringArray(R.array.Audio554615_track_titles)[3], expanded.getItem(3).title);
		assertTrue(expanded.getItem(3).type.isLiveStream());
		assertEquals("Audio554615", expanded.folder);
		assertTrue(expanded.matches(model().build()));
		assertTrue(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void loadFindsNothingFirstAndTheSavedListAfterSave() {
		Audio554615_PlaylistManager manager = manager(Audio554615_PlaylistManager.class);
		// No file has been written yet in this test, so the load reports NOT_FOUND instead of an
		// error.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(manager, TAB, load(TAB, FILE)));

		Playlist.Builder builder = model().fromResources(app, R.array.Audio554615_track_files,
				R.array.Audio554615_track_titles, R.array.Audio554615_track_descriptions,
				R.array.Audio554615_track_types);
		// SHUFFLE is set so the assertions can check that shuffle mode survives the round trip
		// through the file.
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Playlist saved = builder.build();
		Audio554615_PlaylistManager.setCurrentPlaylist(saved);

		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"),
				run(manager, TAB, request(TAB, "SAVE", FILE), load(TAB, FILE)));
		// A file only just written is within the one-day max age, so the status is FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio554615_PlaylistManager.getStatus(app));
		Playlist loaded = Audio554615_PlaylistManager.getCurrentPlaylist();
		// The loaded list is a new object that still matches the saved one and keeps its order.
		assertTrue(loaded != saved && loaded.matches(saved) && loaded.isSameOrder(saved));
		assertArrayEquals(res.getStringArray(R.array.Audio554615_track_files), uris(loaded));
		assertEquals(saved.getItem(1).description, loaded.getItem(1).description);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals("Audio554615", loaded.folder);
	}

	@Test
	public void cancelEndsTheExpansionAndLoadThatFollowWithOneErrorEach() {
		Audio554615_PlaylistManager.setCurrentPlaylist(model().build());

		// CANCEL runs first, yet both the expansion and the load after it report a cancellation
		// error. The status is left at the later of the two.
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING"),
				run(manager(Audio554615_PlaylistManager.class), TAB, request(TAB, "CANCEL", null),
						expand(FILE), load(TAB, FILE)));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio554615_PlaylistManager.getStatus(app));
	}

	@Test
	public void unreadableStaleOrUnnamedFilesAreNotLoaded() throws Exception {
		Audio554615_PlaylistManager manager = manager(Audio554615_PlaylistManager.class);
		try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			// A truncated JSON array cannot be parsed, giving ERROR_LOADING rather than NOT_FOUND.
			out.write("[1, 2".getBytes("UTF-8"));
		}
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(manager, TAB, load(TAB, FILE)));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio554615_PlaylistManager.getStatus(app));

		// A valid file is then written and back-dated two days, past the one-day limit of load().
		new Playlist.PlaylistLoader(model().build()).save(app, FILE);
		assertTrue(app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		// The stale file is refused by load() but loaded through the class's own createLoadIntent.
		// A load with a null filename ends in an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "ERROR ERROR_LOADING"),
				run(manager, TAB, load(TAB, FILE), Audio554615_PlaylistManager.createLoadIntent(app, FILE),
						load(TAB, null)));
	}

	@Test
	public void expandOrSaveWithoutAPlaylistIsAnError() {
		Audio554615_PlaylistManager.setCurrentPlaylist(null);

		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"),
				run(manager(Audio554615_PlaylistManager.class), TAB, expand(FILE), request(TAB, "SAVE", FILE)));
		// The status keeps the last failure, so saving's error overwrites expanding's.
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio554615_PlaylistManager.getStatus(app));
	}

	/** Every manager keeps its own copy of these steps. */
	@Test
	public void everyManagerLoadsItsFileAndReportsACancelOrAnUnreadableFileOnceAndHandsTheExpandedListToThePlayer() throws Exception {
		// One AudioService lives through the whole loop and is destroyed at the end; its playlist
		// is reset before each expansion.
		ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
		List<Class<? extends IntentService>> managers = Arrays.asList(Audio554615_PlaylistManager.class,
				Audio554616_PlaylistManager.class, Audio554636_PlaylistManager.class,
				Audio554641_PlaylistManager.class, Audio554777_PlaylistManager.class,
				Audio554778_PlaylistManager.class, Audio554782_PlaylistManager.class);
		for (Class<? extends IntentService> type : managers) {
			// For example, Audio554616_PlaylistManager gives the tab Audio554616 and the file
			// Audio554616_playlist.json.
			String tab = type.getSimpleName().replace("_PlaylistManager", "");
			String file = tab + "_playlist.json";
			// A valid file is written first so that the load succeeds before the cancel is tested.
			new Playlist.PlaylistLoader(model().build()).save(app, file);
			// The tab name is the assertion message, so a failure names the manager that broke.
			assertEquals(tab, Arrays.asList("PLAYLIST_LOADED", "ERROR CANCELLED_EXPANDING"),
					run(manager(type), tab, load(tab, file), request(tab, "CANCEL", null), request(tab, "EXPAND", file)));

			player.get().setPlaylist(model().build());
			// The intent has this tab's EXPAND action but takes the Audio554615 resource arrays
			// from expand(). That is why the player's list size is compared with those arrays.
			run(manager(type), tab, request(tab, "EXPAND", file).putExtras(expand(file)));
			assertEquals(tab, res.getStringArray(R.array.Audio554615_track_files).length, player.get().getPlaylist().size());

			try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
				// A lone brace is unreadable JSON, so each manager must report ERROR_LOADING once.
				out.write("{".getBytes("UTF-8"));
			}
			assertEquals(tab, Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(manager(type), tab, load(tab, file)));
		}
		player.destroy();
	}

	/** The activity's intent for one action of a tab's manager. */
	private static Intent request(String tab, String action, String filename) {
		// For example, tab Audio554615 and action LOAD give P +
		// "Audio554615.PlaylistManager.action.LOAD".
		Intent intent = new Intent(P + tab + ".PlaylistManager.action." + action);
		// The filename extra is put even when it is null, as it is for CANCEL and for the unnamed
		// load.
		intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	private static Intent expand(String filename) {
		// The action and resource arrays are always those of Audio554615, whatever file is passed.
		return request("Audio554615", "EXPAND", filename)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio554615_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio554615_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio554615_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio554615_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** The empty list the activity hands over before asking for an expansion. */
	private Playlist.Builder model() {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.name = "Audio554615/playlist_0";
		builder.id = P + "Audio554615";
		return builder;
	}

	/** Each intent handled in turn by one manager; the broadcasts sent, as "NAME STATUS". */
	private List<String> run(IntentService manager, String tab, Intent... intents) {
		// Broadcasts are collected in arrival order, which the tests compare as an ordered list.
		final List<String> sent = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(P + tab + ".PlaylistManager.broadcast." + name);
		}
		// An IntentFilter rejects an intent carrying any category the filter lacks, so the default
		// category is added to let broadcasts that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Keeps only the text after the last dot, e.g. "ERROR" from the full broadcast
				// action.
				String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				sent.add(status == null ? name : name + " " + status);
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		for (Intent intent : intents) {
			// CANCEL goes through onStartCommand, as a start request would. Every other action
			// calls the protected onHandleIntent through reflection, so it runs at once on the
			// test thread.
			if (intent.getAction().endsWith(".CANCEL")) {
				manager.onStartCommand(intent, 0, 1);
			} else {
				ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent",
						ReflectionHelpers.ClassParameter.from(Intent.class, intent));
			}
		}
		// LocalBroadcastManager delivers through the main looper, so it is idled before
		// unregistering or the receiver would miss the broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		return sent;
	}

	private static String[] uris(Playlist playlist) {
		// Collects each item's uri in list order, for comparison with the track_files array.
		String[] uris = new String[playlist.size()];
		for (int i = 0; i < uris.length; i++) {
			uris[i] = playlist.getItem(i).uri;
		}
		return uris;
	}
}

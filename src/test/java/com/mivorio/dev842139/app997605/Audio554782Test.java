/*
 * Opens the Audio554782 tab through TabHarness and checks, as a user reaches them, its list and
 * playback, the time display after the screen is destroyed during a pause, the track info for a
 * stream on port 8000 and for a tagged asset, the alarm-sound entry across the storage permission
 * request, and the merge of the tab's old cache file into the shared one. setUp starts no server
 * and opens no activity. Each test opens the tab itself through open() or its own
 * ActivityController, so it can first prepare files, storage state or shadow metadata. tearDown
 * destroys the harness and resets DataSource's static state.
 */
package com.mivorio.dev842139.app997605;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev842139.app997605.TabHarness.await;
import static com.mivorio.dev842139.app997605.TabHarness.infoDialog;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio554782 opened from the start screen: its list and playback, its track info on the live
 * stream (through its MetadataTaskListener) and on a tagged asset, the row position its sound
 * entries carry through the permission request, and its cache connection.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio554782Test {

	private TabHarness harness;
	private Audio554782 tab;

	@Before
	public void setUp() {
		harness = new TabHarness();
	}

	@After
	public void tearDown() {
		harness.destroy();
		DataSource.reset();
	}

	/**
	 * Sets tab; it must run before contextMenu or any other read of tab.
	 */
	private void open() {
		tab = harness.open(Audio554782.class).get();
	}

	/** Long-presses the row and picks the context menu entry, as a user does. */
	private void contextMenu(int position, int entry) {
		// Entries are matched by their text, not by position, so the test does not depend on menu
		// order; a missing entry fails and names its text.
		harness.row(position).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (tab.getString(entry).equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no entry " + tab.getString(entry));
	}

	private static String text(Dialog dialog, int id) {
		// A hidden view reads as (hidden), which lets a hidden field be told apart from an empty
		// one.
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
	}

	@Test
	public void opensFromTheLauncherListsItsTracksAndATappedRowPlays() {
		open();
		assertEquals("Audio 554782", tab.getTitle().toString());
		// Row 3 is the live stream entry.
		assertEquals("Game Room Radio", ((TextView) harness.row(3).findViewById(R.id.title)).getText().toString());

		harness.row(1).performClick();
		harness.runServices();
		assertTrue(harness.player.isPlaying());
		assertEquals("Power Up", harness.player.getCurrentItem().title);
		assertEquals(harness.player.getTitle(), ((TextView) tab.findViewById(R.id.track_title)).getText().toString());
		// The total time is formatted as m:ss, so three seconds reads 0:03.
		assertEquals("0:03", ((TextView) tab.findViewById(R.id.time_total)).getText().toString());
		assertEquals(View.GONE, tab.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void aPausedTracksTimeStopsBlinkingWithTheScreen() {
		// The controller is kept so the activity can be destroyed partway through the test.
		ActivityController<Audio554782> controller = harness.open(Audio554782.class);
		tab = controller.get();
		harness.row(1).performClick();
		harness.runServices();
		tab.findViewById(R.id.pause).performClick();
		harness.runServices();
		View time = tab.findViewById(R.id.time_current);
		// The screen goes away while the track is still paused.
		controller.pause().stop().destroy();
		// Visibility at the moment of destruction; a view still blinking would have toggled within
		// half a period.
		int shown = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // a blink's half period
		// Equal visibility means no blink toggled the view after the activity was destroyed.
		assertEquals(shown, time.getVisibility());
	}

	@Test
	public void liveStreamInfoComesFromItsServer() throws Exception {
		open();
		// try-with-resources closes the server even when an assertion fails, freeing port 8000.
		try (ShoutcastServer server = new ShoutcastServer(8000, new byte[4096], "Night Drive")) {
			contextMenu(3, R.string.audio_context_menu_track_info);
			Dialog info = infoDialog();
			// The row title and the stream's title are joined by a blank line.
			assertEquals("Game Room Radio\n\nNight Drive", text(info, R.id.title_text));
			assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\n"
					+ "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));
			// The artist field is hidden for the live stream.
			assertEquals("(hidden)", text(info, R.id.artist_text));
		}
	}

	@Test
	public void aStreamServerWithoutStatsIsToldAndThenNotAskedAgain() throws Exception {
		open();
		// Answers every path with 404 and no body (length -1), so the stats request fails.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			contextMenu(3, R.string.audio_context_menu_track_info);
			// The toast is posted from background work, so await polls for it.
			await(() -> "Unable to get the track info.".equals(ShadowToast.getTextOfLatestToast()));
			assertNull(shadowOf(tab).getDialogById(3));
		} finally {
			server.stop(0);
		}
		// the server is gone: the basic info shows without asking it
		contextMenu(3, R.string.audio_context_menu_track_info);
		// The dialog is shown through the main looper's queue, so the looper is idled before the
		// dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog info = ShadowDialog.getLatestDialog();
		// The info dialog is the support-library AlertDialog, not the framework one the context
		// menu uses.
		assertTrue(info instanceof android.support.v7.app.AlertDialog && info.isShowing());
		assertEquals("Game Room Radio", text(info, R.id.title_text));
		assertEquals("(hidden)", text(info, R.id.shoutcast_text));
		assertEquals("The live stream of the local Shoutcast server.", text(info, R.id.description_text));
		// Still one toast, so the second request produced no new failure.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void assetInfoShowsItsTags() throws Exception {
		open();
		// the shadow retriever reads no file: it is handed the tags the asset carries
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		AssetFileDescriptor asset = harness.app.getAssets().openFd("Audio554782/arcade_coin.ogg");
		// Built from the same descriptor, offset and length as the asset the tab opens, so the
		// tags added below are found for it.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Game Room");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");

		// Row 0 is Arcade Coin.
		contextMenu(0, R.string.audio_context_menu_track_info);
		Dialog info = infoDialog();
		assertEquals("Arcade Coin", text(info, R.id.title_text));
		assertEquals("Mivorio Tones", text(info, R.id.artist_text));
		assertEquals("Game Room", text(info, R.id.album_text));
		assertEquals("2016", text(info, R.id.year_text));
		assertEquals("A short rising blip.", text(info, R.id.description_text));
	}

	@Test
	public void aSoundIsSetFromTheLongPressedRowOnceStorageIsGranted() {
		// Storage is set as mounted before the tab opens, so the tab sees that state from the
		// start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		contextMenu(2, R.string.audio_context_menu_alarm_sound);
		// Nothing is started while the permission answer is pending.
		assertNull(shadowOf(harness.app).peekNextStartedService());
		ShadowActivity.PermissionsRequest request = shadowOf(tab).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// the position the row was long-pressed at waits for the answer
		tab.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		// Granting starts a service for row 2's item, Game Over, the position kept from the long
		// press.
		Intent set = shadowOf(harness.app).getNextStartedService();
		assertEquals("Game Over", ((AudioItem) set.getParcelableExtra(
				"com.mivorio.dev842139.app997605.SetRingtoneService.AUDIO_ITEM")).title);
		// The default of 0 would show up if the type extra were missing.
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(
				"com.mivorio.dev842139.app997605.SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void theCacheTakesTheSharedFileAndMergesTheTabsOldOne() throws Exception {
		String track = "http://127.0.0.1/track.mp3";
		// An old per-tab cache with one downloaded entry and an empty shared cache are both
		// written before the tab opens.
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setStatus(track, CacheItem.CacheState.DOWNLOADED);
		AudioCacheSaver.writeFile(harness.app, "Audio554782_cache.dat", old);
		AudioCacheSaver.writeFile(harness.app, "audio_cache.dat", new AudioCacheMap(10, null));

		open();
		// the shared file is the one in use, with the tab's old entries merged in
		assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheService.getCache("audio_cache.dat").getCacheItem(track).state);
		assertEquals(CacheItem.CacheState.DOWNLOADED, harness.cache.getCacheItem(track).state);
		File oldFile = harness.app.getFileStreamPath("Audio554782_cache.dat");
		// The old file is deleted off the main thread, so await polls until it is gone.
		await(() -> !oldFile.exists());
		assertTrue(harness.app.getFileStreamPath("audio_cache.dat").exists());
	}
}

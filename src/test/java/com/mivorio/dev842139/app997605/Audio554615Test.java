/*
 * Robolectric tests of the Audio554615 tab through TabHarness, which opens the tab, runs the
 * started services and exposes the player. Each test gets a fresh tab in open() and closes it in
 * close(). Helpers click a view and then run services so the player gets the command, pick "Track
 * info" from a row's context menu, and turn the main looper until a lookup is over. The two
 * live-stream tests get their server on port 8000 through on8000.
 */
package com.mivorio.dev842139.app997605;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev842139.app997605.TabHarness.on8000;
import static org.robolectric.Shadows.shadowOf;

/** The Audio554615 tab, opened from the start screen and driving the real player and cache service. */
@RunWith(RobolectricTestRunner.class)
public class Audio554615Test {

	private TabHarness harness;
	private ActivityController<Audio554615> controller;
	private Audio554615 tab;

	@Before
	public void open() {
		harness = new TabHarness();
		controller = harness.open(Audio554615.class);
		tab = controller.get();
	}

	@After
	public void close() {
		// The controller may point at a reopened tab, since the shuffle test replaces it, so this
		// closes whichever tab is current before the harness goes.
		controller.pause().stop().destroy();
		harness.destroy();
	}

	@Test
	public void listsItsTracksAndATappedRowPlays() {
		assertEquals("Audio 554615", tab.getTitle().toString());
		// Four rows; the last, position 3, is the live stream the track-info tests use.
		assertEquals(4, ((RecyclerView) tab.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Low Hum", text(harness.row(1), R.id.title));

		harness.row(1).performClick();
		// Lets the started service handle the play command before the player state is checked.
		harness.runServices();
		assertEquals(AudioService.PlaybackState.Playing, harness.player.getState());
		assertEquals("Low Hum", harness.player.getCurrentItem().title);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.play).getVisibility());
		assertEquals("Low Hum", text(R.id.track_title));
		// TimeFormat divides by 1000 and truncates, so any length from 3000 to 3999 ms reads
		// "0:03".
		assertEquals("0:03", text(R.id.time_total));
	}

	@Test
	public void playPauseNextPreviousAndTheSeekBarDriveThePlayer() {
		harness.row(0).performClick();
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, harness.player.getState());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, harness.player.getState());
		assertEquals(View.GONE, tab.findViewById(R.id.play).getVisibility());

		click(R.id.next);
		assertEquals("Low Hum", harness.player.getCurrentItem().title);
		assertEquals("Low Hum", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Morning Chime", harness.player.getCurrentItem().title);
		assertEquals("Morning Chime", text(R.id.track_title));

		SeekBar seekBar = tab.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would; the tab is expected to
		// seek the player to 1000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
		// Runs the posted work so the seek and the time label are done before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1000, harness.player.getPosition());
		assertEquals("0:01", text(R.id.time_current));
		// Moves the main looper's clock on by 1.5 s, so the tab's posted progress updates can run
		// while playback goes on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// the position the player reports moves the bar and the time
		assertTrue(seekBar.getProgress() > 1000);
		// Compared through TimeFormat.format, so the check holds for whatever position the bar
		// reached.
		assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatChoicesSetThePlayerAndIndicatorsAndOutliveTheScreen() {
		harness.row(0).performClick();
		harness.runServices();
		shadowOf(tab).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(tab).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.player.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.player.getRepeatMode());
		// Shuffle on shows as the play button's colour filter, and the repeat icon is the
		// single-track one.
		assertIndicators(true, R.drawable.ic_repeat_one_black_24dp);

		// the indicators cycle the modes with a toast
		click(R.id.indicator_repeat);
		// From ONE_TRACK, one tap on the indicator moves to ALL_TRACKS.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.player.getRepeatMode());
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, harness.player.getShuffleMode());
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertIndicators(false, R.drawable.ic_repeat_black_24dp);
		// A third tap turns shuffle back on: the reopened tab must show shuffle on and repeat all.
		click(R.id.indicator_shuffle);

		controller.pause().stop().destroy();
		// A new tab instance, so these modes can only come from what outlived the old one, not
		// from its views.
		controller = harness.open(Audio554615.class);
		tab = controller.get();
		assertIndicators(true, R.drawable.ic_repeat_black_24dp);
		// The PopupMenu only supplies an empty Menu for the tab to fill. onPrepareOptionsMenu is
		// what checks the current choices.
		Menu menu = new PopupMenu(tab, tab.findViewById(R.id.recycler)).getMenu();
		tab.onCreateOptionsMenu(menu);
		tab.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void trackInfoOnTheLiveStreamShowsItsServersStats() throws Exception {
		Dialog info;
		// try-with-resources closes the server once await() is back, before the dialog is checked;
		// the dialog no longer needs it.
		try (ShoutcastServer server = on8000(() -> new ShoutcastServer(8000, new byte[4096], "Night Drive"))) {
			// The progress dialog shows first, while the lookup runs.
			assertTrue(trackInfo(3) instanceof ProgressDialog);
			info = await();
		}
		assertTrue(info.isShowing());
		assertEquals("Local Radio\n\nNight Drive", text(info, R.id.title_text));
		// The server's line read as online, 0 current, 0 unique, 0 peak, 32 maximum listeners and
		// 64 kbit/s.
		assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\n"
				+ "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));
		assertEquals("The live stream of the local Shoutcast server.", text(info, R.id.description_text));
	}

	@Test
	public void aFailedStreamLookupClosesTheProgressAndAServerWithoutStatsIsNotAskedAgain() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		// A bare HTTP server on loopback port 8000 that answers every path with 404 and counts the
		// requests.
		HttpServer server = on8000(() -> HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0));
		server.createContext("/", exchange -> {
			asked.incrementAndGet();
			// A length of -1 sends the headers with no response body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			trackInfo(3);
			// A failed lookup opens no info dialog, only the toast.
			assertNull(await());
			assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
			assertEquals(1, asked.get());

			// Second request: the server's count stays at 1, and the dialog opens with the title
			// but no stats.
			trackInfo(3);
			Dialog info = await();
			assertEquals("Local Radio", text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			assertEquals(1, asked.get());
		} finally {
			// stop(0) frees port 8000 at once for the next test.
			server.stop(0);
		}
	}

	/**
	 * An indicator drawn in the play button's colour filter is on, and shuffle off shows a
	 * different filter. The repeat indicator always shares the filter, and its mode is told by its
	 * icon.
	 */
	private void assertIndicators(boolean shuffle, int repeatIcon) {
		ImageView play = tab.findViewById(R.id.play);
		ImageView shuffleIndicator = tab.findViewById(R.id.indicator_shuffle);
		ImageView repeatIndicator = tab.findViewById(R.id.indicator_repeat);
		if (shuffle) {
			assertEquals(play.getColorFilter(), shuffleIndicator.getColorFilter());
		} else {
			assertNotEquals(play.getColorFilter(), shuffleIndicator.getColorFilter());
		}
		assertEquals(play.getColorFilter(), repeatIndicator.getColorFilter());
		assertEquals(repeatIcon, shadowOf(repeatIndicator.getDrawable()).getCreatedFromResId());
	}

	/** Picks "Track info" from the row's context menu; returns the dialog it opens. */
	private Dialog trackInfo(int position) {
		harness.row(position).performLongClick();
		ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Track info", String.valueOf(entries.getItemAtPosition(0)));
		entries.performItemClick(null, 0, 0);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Runs the main thread until the lookup is over and the tab has removed the progress dialog (3);
	 * returns the tab's info dialog (2), if any.
	 */
	private Dialog await() throws InterruptedException {
		// Up to 1000 rounds of idle plus a 10 ms sleep, about 10 s, for the lookup to post its
		// result back to the main thread.
		for (int i = 0; i < 1000 && shadowOf(tab).getDialogById(3) != null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Fails the test if the progress dialog is still there after the wait.
		assertNull(shadowOf(tab).getDialogById(3));
		return shadowOf(tab).getDialogById(2);
	}

	private void click(int id) {
		tab.findViewById(id).performClick();
		harness.runServices();
	}

	private String text(int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	private static String text(Object parent, int id) {
		// A row is a View and a dialog is not, so each is searched in its own way.
		View view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}
}

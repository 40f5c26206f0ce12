/*
 * Tests the Audio554777 screen: its list and a tapped row, the current time blinking while paused,
 * and track info from the context menu on the live row and on the Meadow asset row. The track-info
 * tests cover a refused connection, a server without a stats page, a cancelled lookup, and stale
 * stream stats not carrying over to an asset's info. openTab measures and lays out the window at
 * 480x800, so getChildAt(i) returns the row for position i. The await helper polls until managed
 * dialog 3, the progress dialog, has been removed. Servers started by startServer are stopped in
 * close().
 */
package com.mivorio.dev842139.app997605;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio554777 opened from the launcher: its list and a tapped row, track info through the row's
 * context menu (row 3 is the live stream http://localhost:8000/, row 0 the asset Meadow) with its
 * failure paths and cancel, and the time that blinks while paused.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio554777Test {

	/**
	 * Row positions in the list: Meadow is the asset row and LIVE is the stream at localhost:8000.
	 */
	private static final int MEADOW = 0;
	private static final int LIVE = 3;
	/**
	 * The page served once the cancel test releases its handler.
	 */
	private static final String STATS = "<html><body>2,1,5,32,2,64,Song</body></html>";

	private TabHarness harness;
	private ActivityController<Audio554777> controller;
	private Audio554777 tab;
	/**
	 * Set by startServer and stopped in close(); a test that stops it itself sets it to null.
	 */
	private HttpServer server;

	@Before
	public void openTab() {
		harness = new TabHarness();
		controller = harness.open(Audio554777.class);
		tab = controller.get();
		View screen = tab.getWindow().getDecorView();
		// An exact 480x800 layout makes the RecyclerView lay out its rows; without it getChildAt
		// returns null.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
	}

	@After
	public void close() {
		if (server != null) {
			server.stop(0);
		}
		controller.pause().stop().destroy();
		harness.destroy();
	}

	@Test
	public void listsItsTracksAndATappedRowPlays() {
		assertEquals("Audio 554777", tab.getTitle().toString());
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Outdoor Radio", ((TextView) list().getChildAt(LIVE).findViewById(R.id.title)).getText().toString());
		list().getChildAt(1).performClick();
		harness.runServices();
		assertTrue(harness.player.isPlaying());
		assertEquals("Brook", harness.player.getCurrentItem().title);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void theTimeBlinksWhilePaused() {
		list().getChildAt(1).performClick();
		harness.runServices();
		tab.findViewById(R.id.pause).performClick();
		harness.runServices();
		View time = tab.findViewById(R.id.time_current);
		// Hidden straight after pausing, then shown again after 500 ms.
		assertEquals(View.INVISIBLE, time.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void failedStreamLookupsCloseTheProgressDialog() throws Exception {
		// nothing at :8000: the code's error dialog
		await(trackInfo(LIVE));
		// The error dialog names the stream address and "*".
		assertEquals(tab.getString(R.string.error_reading_stream_file, "http://localhost:8000/", "*"),
				text(ShadowDialog.getLatestDialog(), android.R.id.message));

		// a server that answers with no stats page: a toast, no empty info dialog
		startServer(exchange -> answer(exchange, "<html><body>It works!</body></html>"));
		Dialog progress = trackInfo(LIVE);
		await(progress);
		assertEquals(tab.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// Still the latest dialog, which shows that no info dialog, empty or not, was opened after
		// it.
		assertSame(progress, ShadowDialog.getLatestDialog());
		// The failed lookup leaves no track item waiting.
		assertNull(tab.pendingTrackItem);

		// its address is remembered: the next lookup asks no more and shows the item's own info
		server.stop(0);
		// Nulled so that close() does not stop this server a second time.
		server = null;
		// Nothing listens any more, yet the item's info appears instead of the error dialog, so no
		// request was made.
		await(trackInfo(LIVE));
		assertEquals("Outdoor Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
		// Holds the handler until the test has cancelled, so the cancel lands while the request is
		// open.
		CountDownLatch cancelled = new CountDownLatch(1);
		startServer(exchange -> {
			try {
				cancelled.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			answer(exchange, STATS);
		});
		Dialog progress = trackInfo(LIVE);
		// The task is kept here because it is checked after the cancel has gone through the tab.
		MetadataTask<?, ?> lookup = tab.metadataTask;
		// Cancelling the dialog is the path a back press would take.
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Lets the blocked handler answer, so the background call can return.
		cancelled.countDown();
		// Up to 1000 rounds of 10 ms for the task to reach FINISHED.
		for (int i = 0; i < 1000 && lookup.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// It ended cancelled, so no info dialog followed it.
		assertTrue(lookup.isCancelled());
		assertFalse(progress.isShowing());
		assertNull(shadowOf(tab).getDialogById(3));
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertNull(tab.pendingTrackItem);
	}

	@Test
	public void assetTrackInfoShowsItsTagsAndNoStaleStreamStats() throws Exception {
		try (ShoutcastServer shoutcast = new ShoutcastServer(8000, new byte[4096], "Song")) {
			await(trackInfo(LIVE));
		}
		// The live info shows stats, which is the state that must not carry into the asset's
		// dialog.
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
		// Robolectric prepares a managed dialog only when it creates it; the framework does each time
		tab.removeDialog(2);

		// the tab opens the asset itself: every descriptor read here is Meadow's
		DataSource.setFileDescriptorTransform((fd, offset) -> "meadow.ogg");
		// The key here equals the one the transform produces, so Meadow's tags are found.
		DataSource meadow = DataSource.toDataSource("meadow.ogg");
		ShadowMediaMetadataRetriever.addMetadata(meadow, MediaMetadataRetriever.METADATA_KEY_TITLE, "Meadow");
		ShadowMediaMetadataRetriever.addMetadata(meadow, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Tones");
		await(trackInfo(MEADOW));
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Meadow", text(info, R.id.title_text));
		assertEquals("Mivorio Tones", text(info, R.id.artist_text));
		// An asset's dialog hides the Shoutcast section left visible by the live lookup.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	private RecyclerView list() {
		return (RecyclerView) tab.findViewById(R.id.recycler);
	}

	/** Long-presses the row and picks "Track info" in its context menu; gives the progress dialog. */
	private Dialog trackInfo(int row) {
		list().getChildAt(row).performLongClick();
		// Idling lets the long press bring up the context menu before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The first adapter item must be Track info, because index 0 is clicked.
		assertEquals(tab.getString(R.string.audio_context_menu_track_info), shadowOf(menu).getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Track info must open a progress dialog first; callers wait on it.
		assertTrue(progress instanceof ProgressDialog);
		return progress;
	}

	/** Runs the main thread until the lookup has closed the progress dialog (removeDialog(3)). */
	private void await(Dialog progress) throws InterruptedException {
		// Loops while dialog 3 is still this progress dialog, up to 1000 rounds of 10 ms.
		for (int i = 0; i < 1000 && shadowOf(tab).getDialogById(3) == progress; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One more idle runs whatever the removal posted before the final check.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(tab).getDialogById(3));
	}

	/** A server in place of the live item's, at localhost:8000, answering its stats page so. */
	private void startServer(com.sun.net.httpserver.HttpHandler stats) throws Exception {
		// Only /7.html gets the given handler; any other path gets the server's own 404.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
		server.createContext("/7.html", stats);
		server.start();
	}

	private static void answer(HttpExchange exchange, String page) throws java.io.IOException {
		// ISO-8859-1 gives one byte per character, so the header length matches the bytes written.
		byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}

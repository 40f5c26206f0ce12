/*
 * Tests the Audio554641 screen: its four-row list, playback and pause from a tapped row, and track
 * info reached through each row's context menu. The live row's info is checked against a
 * ShoutcastServer on port 8000, an asset row's info against metadata handed to the shadow
 * MediaMetadataRetriever, and a 404-only server for the toast and the single request. open()
 * builds a fresh harness and activity before each test. close() tears both down and resets
 * DataSource, so a descriptor transform set by one test never reaches another. The statics await,
 * infoDialog and on8000 come from TabHarness.
 */
package com.mivorio.dev842139.app997605;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev842139.app997605.TabHarness.await;
import static com.mivorio.dev842139.app997605.TabHarness.infoDialog;
import static com.mivorio.dev842139.app997605.TabHarness.on8000;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio554641 opened from the start screen: its list and playback, and its track info through its
 * helpers: the live stream's stats from the Shoutcast stand-in, an asset's tags, and a stream server
 * without stats (the toast, then the basic info without asking it again).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio554641Test {

	private TabHarness harness;
	private ActivityController<Audio554641> controller;
	private Audio554641 tab;

	@Before
	public void open() {
		harness = new TabHarness();
		controller = harness.open(Audio554641.class);
		tab = controller.get();
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
		harness.destroy();
		// Clears the descriptor transform and registered sources that assetInfoShowsItsTags
		// installs.
		DataSource.reset();
	}

	@Test
	public void listsItsTracksAndATappedRowPlaysWithTheButtonsFollowing() {
		assertEquals("Audio 554641", tab.getTitle().toString());
		assertEquals(4, ((RecyclerView) tab.findViewById(R.id.recycler)).getAdapter().getItemCount());
		// Row 3 is the live stream, which the info tests use.
		assertEquals("Signal Radio", text(harness.row(3), R.id.title));

		harness.row(1).performClick();
		harness.runServices();
		// The tap takes effect only once the harness has run the services.
		assertEquals(AudioService.PlaybackState.Playing, harness.player.getState());
		assertEquals("Beacon", harness.player.getCurrentItem().title);
		assertEquals(harness.player.getTitle(), text(tab.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:03", text(tab.getWindow().getDecorView(), R.id.time_total));
		assertEquals(View.GONE, tab.findViewById(R.id.play).getVisibility());

		// Pause switches the state to Paused and swaps which of play and pause is visible.
		tab.findViewById(R.id.pause).performClick();
		harness.runServices();
		assertEquals(AudioService.PlaybackState.Paused, harness.player.getState());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void liveStreamInfoShowsTheStatsOfItsServer() throws Exception {
		Dialog info;
		// The server closes at the end of the block, after infoDialog has returned, so the lookup
		// is served first.
		try (ShoutcastServer server = on8000(() -> new ShoutcastServer(8000, new byte[4096], "Night Drive"))) {
			trackInfo(3);
			// A progress dialog is up while the lookup runs.
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			info = infoDialog();
		}
		// The title joins the row title and the stream's current song with a blank line: "Signal
		// Radio\n\nNight Drive".
		assertEquals("Signal Radio\n\nNight Drive", text(info, R.id.title_text));
		assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\n"
				+ "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));
		// For a stream, the description shows the stream's address.
		assertEquals("http://localhost:8000/", text(info, R.id.description_text));
		assertNull(shadowOf(tab).getDialogById(3));
	}

	@Test
	public void assetInfoShowsItsTags() throws Exception {
		// the shadow retriever reads no file: it is handed the tags the asset carries
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		AssetFileDescriptor asset = harness.app.getAssets().openFd("Audio554641/pulse.ogg");
		// Builds the same source the tab produces from pulse.ogg's descriptor and offset, so the
		// tags added below are what the tab reads.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Slow Pulse");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Signals");

		trackInfo(0);
		Dialog info = infoDialog();
		// The row title "Pulse" comes first, then the tag title after a blank line.
		assertEquals("Pulse\n\nSlow Pulse", text(info, R.id.title_text));
		assertEquals("Mivorio Tones", text(info, R.id.artist_text));
		assertEquals("Signals", text(info, R.id.album_text));
		// An asset has no stream stats, so the section is hidden.
		assertEquals("(hidden)", text(info, R.id.shoutcast_text));
		assertEquals("pulse.ogg", text(info, R.id.description_text));
		assertNull(shadowOf(tab).getDialogById(3));
	}

	@Test
	public void aStreamServerWithoutStatsGivesTheToastAndIsNotAskedAgain() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		// Each request is counted and answered with a 404 with no body.
		HttpServer server = on8000(() -> HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0));
		server.createContext("/", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			trackInfo(3);
			// The first lookup fails with the toast, and the progress dialog is gone.
			await(() -> "Unable to get the track info.".equals(ShadowToast.getTextOfLatestToast()));
			assertNull(shadowOf(tab).getDialogById(3));

			// The second lookup shows only the item's own basic info.
			trackInfo(3);
			Dialog info = infoDialog();
			assertEquals("Signal Radio", text(info, R.id.title_text));
			assertEquals("(hidden)", text(info, R.id.shoutcast_text));
			// One request and one toast in total prove that the second lookup never asked the
			// server.
			assertEquals(1, asked.get());
			assertEquals(1, ShadowToast.shownToastCount());
		} finally {
			server.stop(0);
		}
	}

	/** Long-presses the row and picks "Track info" in its context menu, as a user does. */
	private void trackInfo(int position) {
		harness.row(position).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Checks that the first entry is Track info, then clicks index 0.
		assertEquals(tab.getString(R.string.audio_context_menu_track_info), String.valueOf(menu.getListView().getItemAtPosition(0)));
		shadowOf(menu).clickOnItem(0);
	}

	private static String text(Dialog dialog, int id) {
		return text(dialog.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		// A view that is not visible reads as "(hidden)", so one equals checks both visibility and
		// text.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
	}
}

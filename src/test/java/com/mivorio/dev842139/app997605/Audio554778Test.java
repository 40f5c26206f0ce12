/*
 * Opens the Audio554778 tab through TabHarness while a ShoutcastServer titled Night Drive listens
 * on port 8000, and checks what a user reaches: the four list rows, playback started from a tapped
 * row with the play and pause buttons swapping, and the track info dialog for the live stream, for
 * a tagged asset and for a server that answers 404. Each test gets a fresh activity. open() starts
 * the server before the activity, and close() takes them down in reverse order, then resets
 * DataSource's static shadow state. trackInfo and text read the screen the way a user gets to it.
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
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev842139.app997605.TabHarness.await;
import static com.mivorio.dev842139.app997605.TabHarness.infoDialog;
import static com.mivorio.dev842139.app997605.TabHarness.on8000;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio554778 opened from the start screen with the Shoutcast stand-in running: its list is expanded
 * by its playlist manager (the last row is the stand-in's playlist), a tapped row plays, and track
 * info goes through its helpers: the stream's stats, an asset's tags, and a stream server without
 * stats (the toast, then the basic info without asking it again).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio554778Test {

	/**
	 * Row position of the live stream, the fourth row after the three assets Alarm, Buzzer and
	 * Gong.
	 */
	private static final int LIVE = 3;

	private ShoutcastServer shoutcast;
	private TabHarness harness;
	private ActivityController<Audio554778> controller;
	private Audio554778 tab;

	@Before
	public void open() throws Exception {
		// on8000 is handed a factory rather than a server; the title given here is the one the
		// live row and the info dialog are expected to show.
		shoutcast = on8000(() -> new ShoutcastServer(8000, new byte[4096], "Night Drive"));
		harness = new TabHarness();
		controller = harness.open(Audio554778.class);
		tab = controller.get();
	}

	@After
	public void close() throws Exception {
		controller.pause().stop().destroy();
		harness.destroy();
		shoutcast.close();
		// The descriptor transform set in assetInfoShowsItsTags is static DataSource state, so it
		// would leak into later tests without this reset.
		DataSource.reset();
	}

	@Test
	public void listsItsExpandedTracksAndATappedRowPlaysWithTheButtonsFollowing() {
		assertEquals("Audio 554778", tab.getTitle().toString());
		RecyclerView list = (RecyclerView) tab.findViewById(R.id.recycler);
		// Four rows: the three assets plus the single entry the playlist is expanded to.
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals(Arrays.asList("Alarm", "Buzzer", "Gong", "Night Drive"), Arrays.asList(text(harness.row(0), R.id.title),
				text(harness.row(1), R.id.title), text(harness.row(2), R.id.title), text(harness.row(LIVE), R.id.title)));
		// The live row's item holds the port-8000 address, the same port the server was opened on
		// in open().
		assertEquals("http://localhost:8000/", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(LIVE)).uri);

		harness.row(1).performClick();
		// Playback is handled by the service, so its pending work has to run before the player's
		// state can be read.
		harness.runServices();
		assertEquals(AudioService.PlaybackState.Playing, harness.player.getState());
		assertEquals("Buzzer", harness.player.getCurrentItem().title);
		View screen = tab.getWindow().getDecorView();
		assertEquals(harness.player.getTitle(), text(screen, R.id.track_title));
		// The total time is formatted as m:ss, so a three-second track reads 0:03.
		assertEquals("0:03", text(screen, R.id.time_total));
		assertEquals(View.GONE, tab.findViewById(R.id.play).getVisibility());

		tab.findViewById(R.id.pause).performClick();
		harness.runServices();
		assertEquals(AudioService.PlaybackState.Paused, harness.player.getState());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void liveStreamInfoShowsTheStatsOfItsServer() throws Exception {
		trackInfo(LIVE);
		// Right after the menu click the latest dialog is a progress dialog, which comes before
		// the info dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Dialog info = infoDialog();
		// The row title and the stream's title are joined by a blank line; here both happen to be
		// Night Drive.
		assertEquals("Night Drive\n\nNight Drive", text(info, R.id.title_text));
		assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\n"
				+ "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));
		assertEquals("The live stream of the local Shoutcast server, from its playlist.", text(info, R.id.description_text));
		assertNull(shadowOf(tab).getDialogById(3));
	}

	@Test
	public void assetInfoShowsItsTags() throws Exception {
		// the shadow retriever reads no file: it is handed the tags the asset carries
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		// Opening the same asset the tab plays gives the descriptor, offset and length the
		// DataSource key is built from, so the tags added below match what the tab's retriever
		// asks for.
		AssetFileDescriptor asset = harness.app.getAssets().openFd("Audio554778/gong.ogg");
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Alarms");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

		// Row 2 is Gong.
		trackInfo(2);
		Dialog info = infoDialog();
		// For an asset the shoutcast view is hidden, so text() reports it as (hidden).
		assertEquals(Arrays.asList("Gong", "Mivorio Tones", "Alarms", "2021", "(hidden)", "A low tone that fades away."),
				Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
						text(info, R.id.year_text), text(info, R.id.shoutcast_text), text(info, R.id.description_text)));
		assertNull(shadowOf(tab).getDialogById(3));
	}

	@Test
	public void aStreamServerWithoutStatsGivesTheToastAndIsNotAskedAgain() throws Exception {
		// The default server is closed to free port 8000 for one that answers 404 to every path.
		shoutcast.close();
		// Counts the requests that reach the server; the second info request must not add to it.
		AtomicInteger asked = new AtomicInteger();
		HttpServer server = on8000(() -> HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0));
		server.createContext("/", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			trackInfo(LIVE);
			// The failure is reported from background work, so await polls until the toast text
			// matches.
			await(() -> tab.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
			assertNull(shadowOf(tab).getDialogById(3));

			// The second request shows basic info straight away: the title alone, with the stats
			// hidden.
			trackInfo(LIVE);
			Dialog info = infoDialog();
			assertEquals("Night Drive", text(info, R.id.title_text));
			assertEquals("(hidden)", text(info, R.id.shoutcast_text));
			// One request and one toast in total show the server was not asked a second time.
			assertEquals(1, asked.get());
			assertEquals(1, ShadowToast.shownToastCount());
		} finally {
			// Stopped in finally so a failed assertion does not leave port 8000 bound for the next
			// test.
			server.stop(0);
		}
	}

	/** Long-presses the row and picks "Track info" in its context menu, as a user does. */
	private void trackInfo(int position) {
		harness.row(position).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Entry 0 must be Track info, because the click below picks by position.
		assertEquals(tab.getString(R.string.audio_context_menu_track_info), String.valueOf(menu.getListView().getItemAtPosition(0)));
		shadowOf(menu).clickOnItem(0);
	}

	private static String text(Dialog dialog, int id) {
		return text(dialog.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		// A hidden view reads as (hidden), which lets assertions tell a hidden field from an empty
		// one.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
	}
}

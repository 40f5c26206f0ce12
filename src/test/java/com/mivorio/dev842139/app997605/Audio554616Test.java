/*
 * Each test opens a fresh Audio554616 through TabHarness after a ShoutcastServer is put on port
 * 8000 and "audio_cache.dat" is registered. tearDown closes the harness, then the server, then
 * resets the shadow retriever's data sources. Asset tag lookups are faked through
 * ShadowMediaMetadataRetriever, keyed by one DataSource that every asset descriptor maps to.
 * Helpers pick a context-menu entry by its title, read the sent share intent, and wait for the
 * track-info AlertDialog.
 */
package com.mivorio.dev842139.app997605;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev842139.app997605.TabHarness.await;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio554616 opened from the start screen: its list is expandable, so it is built by the playlist
 * manager from the tab's rows and the Shoutcast stand-in's playlist; share, refresh, track info on an
 * asset, and a failed stream lookup that is not asked again.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio554616Test {

	/**
	 * The address of the stream row after expansion; the server from setUp listens on it.
	 */
	private static final String STREAM = "http://localhost:8000/";

	/**
	 * JUnit makes a new instance per test, so each test gets its own harness.
	 */
	private final TabHarness harness = new TabHarness();
	private ShoutcastServer shoutcast;
	private ActivityController<Audio554616> controller;
	private Audio554616 tab;

	@Before
	public void setUp() throws Exception {
		// Started before the tab opens, since the list's stream row comes from the playlist this
		// server hands out.
		shoutcast = new ShoutcastServer(8000, new byte[4096], "Song");
		// Registered before the tab binds the cache service, with null as the second argument; the
		// first test checks that getCache finds it.
		AudioCacheService.registerCache("audio_cache.dat", null);
		controller = harness.open(Audio554616.class);
		tab = controller.get();
	}

	@After
	public void tearDown() throws Exception {
		harness.destroy();
		shoutcast.close();
		// Resets DataSource, including the descriptor transform set by
		// everyAssetDescriptorIsOneSource, so it does not carry into the next test.
		DataSource.reset();
	}

	@Test
	public void listsItsTracksWithTheStreamFromThePlaylistAndPlaysATappedRow() {
		assertEquals("Audio 554616", tab.getTitle().toString());
		assertEquals(Arrays.asList("Doorbell", "Kettle", "Clock", "Song"), rowTitles());
		assertEquals(STREAM, ((AudioItem) adapter().getItem(3)).uri);
		assertNotNull(AudioCacheService.getCache("audio_cache.dat")); // the bound cache selected its file

		harness.row(1).performClick();
		harness.runServices();
		assertTrue(harness.player.isPlaying());
		assertEquals("Kettle", harness.player.getCurrentItem().title);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.pause).getVisibility());
		// Compared with what the player reports, so the check holds however the player builds its
		// title.
		assertEquals(harness.player.getTitle(), text(tab.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void refreshAsksTheManagerToExpandAndListsWhatItExpanded() {
		Object stream = adapter().getItem(3);
		MenuItem refresh = shadowOf(tab).getOptionsMenu().findItem(R.id.refresh);
		// Refresh starts the manager's EXPAND action. The refresh item's action view stays
		// expanded until the result comes back.
		shadowOf(tab).clickMenuItem(R.id.refresh);
		assertTrue(shadowOf(harness.app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
		assertTrue(refresh.isActionViewExpanded());

		// Running the services lets the manager expand and report. The list is then rebuilt with
		// the same titles but new item objects.
		harness.runServices();
		assertEquals(Arrays.asList("Doorbell", "Kettle", "Clock", "Song"), rowTitles());
		assertNotSame(stream, adapter().getItem(3)); // a newly expanded list
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void sharesThePlayingStreamFromTheMenuAndARowFromItsContextMenu() {
		harness.row(3).performClick();
		harness.runServices();
		// The menu share sends the playing track's title and, since a stream's address is
		// shareable, its address.
		shadowOf(tab).clickMenuItem(R.id.share);
		assertEquals(tab.getString(R.string.listening_to, "Song") + " " + STREAM, sent());

		choose(0, R.string.audio_context_menu_share);
		// Row 0 is an asset, whose path is not shareable, so the text carries no address.
		assertEquals(tab.getString(R.string.listening_to, "Doorbell"), sent());
	}

	@Test
	public void trackInfoOnAnAssetShowsProgressThenItsTags() throws Exception {
		// Must come before the lookup: the tab opens its own descriptors, and only the transform
		// makes them match this source.
		DataSource asset = everyAssetDescriptorIsOneSource();
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Tones");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Household");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		choose(0, R.string.audio_context_menu_track_info);
		Dialog progress = shadowOf(tab).getDialogById(3);
		// Dialog 3 is the progress the tab shows while the tags are read.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());

		View info = infoDialog();
		// The progress dialog is gone once the tags are back.
		assertNull(shadowOf(tab).getDialogById(3));
		assertEquals(Arrays.asList("Doorbell", "Mivorio Tones", "Household", "2020", "Two quick notes, like a doorbell."),
				Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
						text(info, R.id.year_text), text(info, R.id.description_text)));
		// An asset has no Shoutcast stats, so that section is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
	}

	@Test
	public void trackInfoOnAnUnreadableAssetShowsItsTitleAndDescription() throws Exception {
		// Every read of the asset fails, so the dialog keeps only the title and description from
		// the playlist.
		ShadowMediaMetadataRetriever.addException(everyAssetDescriptorIsOneSource(), new IllegalArgumentException());
		choose(1, R.string.audio_context_menu_track_info);
		View info = infoDialog();
		assertEquals(Arrays.asList("Kettle", "A high whistle."),
				Arrays.asList(text(info, R.id.title_text), text(info, R.id.description_text)));
		for (int heading : new int[] {R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading}) {
			assertEquals(View.GONE, info.findViewById(heading).getVisibility());
		}
	}

	@Test
	public void aStreamWhoseLookupFailedIsNotAskedAgain() throws Exception {
		// With the server closed, the stream's lookup cannot connect.
		shoutcast.close();
		choose(3, R.string.audio_context_menu_track_info);
		await(() -> shadowOf(tab).getDialogById(3) == null);
		assertEquals(tab.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

		// The second request shows the info dialog with the title and no stats section.
		choose(3, R.string.audio_context_menu_track_info);
		View info = infoDialog();
		assertEquals("Song", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
	}

	@Test
	public void aTurnedScreenDoesNotPlayItsLaunchTrackAgain() {
		// AutoPlayTrack 1 in the launch intent starts the second row, Kettle.
		ActivityController<Audio554616> launched = Robolectric.buildActivity(Audio554616.class,
				new Intent(harness.app, Audio554616.class).putExtra("AutoPlayTrack", 1)).setup();
		harness.runServices();
		assertEquals("Kettle", harness.player.getCurrentItem().title);
		shadowOf(launched.get()).clickMenuItem(R.id.stop);
		harness.runServices();

		// recreate brings the tab back with the same launch intent. A playing player after this
		// would mean the track was started again.
		launched.recreate();
		harness.runServices();
		assertFalse(harness.player.isPlaying());
	}

	@Test
	public void trackInfoStillBeingReadWhenTheScreenTurnsShowsBeforeTheListIsBack() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the asset's tags are not read yet
		choose(0, R.string.audio_context_menu_track_info);
		// The rebuilt tab must still fill the info dialog with the saved title and description,
		// though the tags were never read.
		tab = controller.recreate().get();
		tab.showDialog(3); // the device shows the saved progress dialog again; Robolectric does not
		View info = infoDialog();
		assertEquals(Arrays.asList("Doorbell", "Two quick notes, like a doorbell."),
				Arrays.asList(text(info, R.id.title_text), text(info, R.id.description_text)));
	}

	/**
	 * The shadow retriever knows a descriptor by its identity, and the tab opens its own: here every
	 * asset descriptor reads as the one source returned.
	 */
	private static DataSource everyAssetDescriptorIsOneSource() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		return DataSource.toDataSource("asset");
	}

	private PlaylistAdapter adapter() {
		return (PlaylistAdapter) ((RecyclerView) tab.findViewById(R.id.recycler)).getAdapter();
	}

	private List<String> rowTitles() {
		List<String> titles = new ArrayList<>();
		// Reads each row's drawn view through the harness, not the adapter's items.
		for (int i = 0; i < adapter().getItemCount(); i++) {
			titles.add(text(harness.row(i), R.id.title));
		}
		return titles;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Long-presses a row and picks the entry with this title from its context menu. */
	private void choose(int position, int title) {
		harness.row(position).performLongClick();
		ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			// Entries are matched by their shown title, so the menu's order does not matter; with
			// no match nothing is clicked.
			if (((MenuItem) entries.getItemAtPosition(i)).getTitle().toString().equals(tab.getString(title))) {
				entries.performItemClick(null, i, i);
			}
		}
	}

	private String sent() {
		// Takes the next started activity from the shadow, so each call uses up one share intent.
		Intent send = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Waits for the track-info dialog (id 2) and gives its content. */
	private View infoDialog() throws InterruptedException {
		// The info dialog is the support AlertDialog, while the context menu is the platform one,
		// so the type tells them apart.
		await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}
}

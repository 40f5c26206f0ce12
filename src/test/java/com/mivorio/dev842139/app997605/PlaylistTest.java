/*
 * Builds playlists from a tab's four resource arrays (files, titles, descriptions, types) and
 * checks how they behave. The tests cover navigation at the list ends with and without repeat, a
 * shuffled pass, and list and item comparisons, including a parcel round trip. They also cover
 * expanding an m3u track served by a local HTTP server, and each tab's track data against the
 * app's assets.
 */
package com.mivorio.dev842139.app997605;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules a playlist follows, and the tabs' track data. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;

	private final Application app = RuntimeEnvironment.getApplication();

	/** A tab's list, built as a tab whose list needs no expanding builds it. */
	private Playlist tab(String name, int[] arrays) {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.name = name;
		return builder.fromResources(app, arrays[0], arrays[1], arrays[2], arrays[3]).build();
	}

	private Playlist tab554615() {
		return tab("Audio554615/playlist_0", new int[] {R.array.Audio554615_track_files,
				R.array.Audio554615_track_titles, R.array.Audio554615_track_descriptions,
				R.array.Audio554615_track_types});
	}

	@Test
	public void nextAndPreviousAtTheEnds() {
		Playlist playlist = tab554615();
		// One manual advance on a fresh list lands on the first track.
		playlist.advance(MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(3);
		playlist.advance(MANUAL);
		// Index 3 is the last track, so advancing past it without repeat gives -1, and previous
		// from -1 returns to 3.
		assertEquals(-1, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(3, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		playlist.previous();
		// Without repeat, previous at index 0 stays at 0 instead of wrapping.
		assertEquals(0, playlist.getCurrentIndex());

		// With ALL_TRACKS both ends wrap: previous from 0 goes to 3 and advance from 3 goes to 0.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.previous();
		assertEquals(3, playlist.getCurrentIndex());
		playlist.advance(MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleStartsAtTheCurrentTrackAndPlaysEachOnce() {
		Playlist playlist = tab554615();
		playlist.setCurrentIndex(2);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		assertFalse(playlist.isSameOrder(tab554615()));

		Set<Integer> played = new HashSet<>();
		played.add(playlist.getCurrentIndex());
		int last = -1;
		// size - 1 advances from the current track must visit every index once and never reach -1.
		// One more advance then ends the list, and previous returns to the last shuffled track.
		for (int i = 1; i < playlist.size(); i++) {
			playlist.advance(MANUAL);
			last = playlist.getCurrentIndex();
			played.add(last);
		}
		assertEquals(playlist.size(), played.size());
		assertFalse(played.contains(-1));
		playlist.advance(MANUAL);
		assertEquals(-1, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(last, playlist.getCurrentIndex());
	}

	@Test
	public void samePlaylistAndSameItemChecks() {
		Playlist playlist = tab554615();
		Playlist copy = tab554615();
		// Two separate builds of the same tab match yet are distinct objects.
		assertTrue(playlist.matches(copy) && !playlist.isSameObject(copy));
		assertFalse(playlist.matches(tab("Audio554616/playlist_1", new int[] {R.array.Audio554616_track_files,
				R.array.Audio554616_track_titles, R.array.Audio554616_track_descriptions,
				R.array.Audio554616_track_types})));

		AudioItem renamed = copy.getItem(1);
		// Changing only the title makes the items differ and indexOf miss, while indexOfUri still
		// finds index 1 by uri.
		renamed.title = renamed.description;
		assertFalse(AudioItem.areSame(playlist.getItem(1), renamed));
		assertEquals(-1, playlist.indexOf(renamed));
		assertEquals(1, playlist.indexOfUri(renamed.uri));

		Parcel parcel = Parcel.obtain();
		playlist.getItem(3).writeToParcel(parcel, 0);
		// The parcel is rewound so reading starts at the first written value.
		parcel.setDataPosition(0);
		AudioItem passed = AudioItem.CREATOR.createFromParcel(parcel);
		// The unparcelled item is a new object yet is found at index 3, so indexOf compares
		// content rather than identity.
		assertEquals(3, playlist.indexOf(passed));
		assertFalse(AudioItem.areSame(passed, AudioItem.empty()));
	}

	@Test
	public void expandingReadsTheM3uPlaylistAndFailsWhenItCannot() throws Exception {
		// Port 0 asks for any free port. The m3u body has two entries: "/" with length -1 and the
		// relative "chime.ogg".
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/listen.m3u", exchange -> {
			byte[] body = "#EXTM3U\n#EXTINF:-1,On Air\n/\n#EXTINF:2,Chime\nchime.ogg\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		String[] files = {"gong.ogg", base + "listen.m3u"};
		String[] titles = {"Gong", "Radio"};
		String[] descriptions = {"", "Live"};
		String[] types = {"asset", "playlist"};
		Playlist playlist;
		// The build fetches the m3u, and the server is stopped in finally even if building throws.
		try {
			playlist = new Playlist.Builder(null, "Audio554778/playlist_5")
					.addTracks(files, titles, descriptions, types).build();
		} finally {
			server.stop(0);
		}

		// One asset plus the two m3u entries gives 3 items. "/" resolves against base to base
		// itself and "chime.ogg" to base + "chime.ogg". The titles come from the EXTINF lines.
		assertEquals(3, playlist.size());
		assertTrue(playlist.getItem(0).isAsset());
		assertEquals(base, playlist.getUri(1));
		assertEquals("On Air", playlist.getItem(1).title);
		assertTrue(playlist.getItem(1).type.isLiveStream());
		assertEquals(base + "chime.ogg", playlist.getUri(2));
		assertTrue(playlist.getItem(2).isCacheable());
		// With the server stopped, the same build cannot read the m3u and returns null.
		assertNull(new Playlist.Builder(null, "Audio554778/playlist_5")
				.addTracks(files, titles, descriptions, types).build());
	}

	@Test
	public void everyTabPlaysAssetsFromItsFolderAndALiveStream() throws Exception {
		// Each row holds the tab number followed by its four resource array ids.
		int[][] tabs = {
				{554615, R.array.Audio554615_track_files, R.array.Audio554615_track_titles,
						R.array.Audio554615_track_descriptions, R.array.Audio554615_track_types},
				{554616, R.array.Audio554616_track_files, R.array.Audio554616_track_titles,
						R.array.Audio554616_track_descriptions, R.array.Audio554616_track_types},
				{554636, R.array.Audio554636_track_files, R.array.Audio554636_track_titles,
						R.array.Audio554636_track_descriptions, R.array.Audio554636_track_types},
				{554641, R.array.Audio554641_track_files, R.array.Audio554641_track_titles,
						R.array.Audio554641_track_descriptions, R.array.Audio554641_track_types},
				{554777, R.array.Audio554777_track_files, R.array.Audio554777_track_titles,
						R.array.Audio554777_track_descriptions, R.array.Audio554777_track_types},
				{554778, R.array.Audio554778_track_files, R.array.Audio554778_track_titles,
						R.array.Audio554778_track_descriptions, R.array.Audio554778_track_types},
				{554782, R.array.Audio554782_track_files, R.array.Audio554782_track_titles,
						R.array.Audio554782_track_descriptions, R.array.Audio554782_track_types}};
		for (int[] arrays : tabs) {
			Playlist playlist = tab("Audio" + arrays[0] + "/playlist", new int[] {arrays[1], arrays[2], arrays[3], arrays[4]});
			// isExpandable, given the types and files arrays, holds for tabs 554778 and 554616
			// only.
			assertEquals(arrays[0] == 554778 || arrays[0] == 554616, Playlist.isExpandable(app, arrays[4], arrays[1]));
			int assets = 0;
			for (int i = 0; i < playlist.size(); i++) {
				AudioItem item = playlist.getItem(i);
				if (item.isAsset()) {
					// An asset is opened at folder + "/" + uri and must have a non-zero length.
					try (AssetFileDescriptor fd = app.getAssets().openFd(playlist.folder + "/" + item.uri)) {
						assertTrue(item.uri, fd.getLength() > 0);
					}
					assets++;
				} else {
					// Every track that is not an asset must point at the local stream address.
					assertTrue(item.uri, item.uri.startsWith("http://localhost:8000/"));
				}
			}
			// Each tab must have exactly 3 assets, and the tab name is the failure message.
			assertEquals("Audio" + arrays[0], 3, assets);
		}
	}
}

/*
 * Exercises the metadata lookup tasks through every listener shape they accept: live-stream
 * lookups against a local ShoutcastServer or throwaway HttpServers that serve /7.html, tag lookups
 * for assets and HTTP files through Robolectric's MediaMetadataRetriever shadow, and
 * ShoutcastInfo's parsing of a stats page. Results reach the listeners only when the main looper
 * is idled, so each test starts a task and then calls await, which idles until the shared heard
 * list holds the expected count, returns a copy and empties it. Every server made by server is
 * kept and stopped in tearDown.
 */
package com.mivorio.dev842139.app997605;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The track-info lookups: a live stream's stats from the Shoutcast stand-in and from servers that
 * give none, an asset's and a file's tags (MediaMetadataRetriever is Robolectric's shadow, which
 * reads no file: the tests hand it the tags the tagged asset carries), the stats page parser, and
 * what each listener shape the tabs hand the tasks gets.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

	/**
	 * A 200 page that does not parse as stats; the tasks hand it back unchanged.
	 */
	private static final String NOT_STATS = "<html><body>It works!</body></html>";
	private static final String NOT_FOUND = "<html><body>404 Not Found</body></html>";
	/**
	 * Never fetched: the retriever shadow answers for this address from whatever metadata a test
	 * registers for it.
	 */
	private static final String FILE = "http://127.0.0.1/tracks/kettle.ogg";

	/**
	 * Everything the listeners report, in arrival order; await empties it after each check.
	 */
	private final List<Object> heard = new ArrayList<>();
	private final List<HttpServer> servers = new ArrayList<>();
	/**
	 * Callbacks compare the item they get back by identity with this one, so a task must hand on
	 * the same object it was given.
	 */
	private final AudioItem item = new AudioItem("http://localhost:8000/", "Local Radio", "Live", TrackType.STREAM);

	@After
	public void tearDown() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	@Test
	public void liveStreamStatsComeFromItsServersStatsPage() throws Exception {
		// Port 0 lets the server take a free port; the socket opened next becomes its one
		// listener.
		try (ShoutcastServer shoutcast = new ShoutcastServer(0, new byte[4096], "Night Drive");
				Socket listener = new Socket(InetAddress.getLoopbackAddress(), shoutcast.getPort())) {
			listener.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			// Blocks until the server sends its first byte, so the listener is connected before
			// the lookup starts.
			listener.getInputStream().read(); // streaming to one listener now
			new MetadataLoadTask(loadListener()).execute("http://localhost:" + shoutcast.getPort() + "/");
			ShoutcastInfo info = (ShoutcastInfo) await(1).get(0);
			assertEquals("Night Drive", info.getSongTitle());
			// The order is current listeners, stream status, peak, max, unique listeners, bitrate;
			// the one connected listener gives 1 for current, peak and unique.
			assertEquals(Arrays.asList(1, 1, 1, 32, 1, 64), Arrays.asList(info.currentListeners, info.streamStatus,
					info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
		}
	}

	@Test
	public void failedLookupsHandBackThePageGotWithTheirCode() throws Exception {
		new MetadataLoadTask(loadListener()).execute(server(200, NOT_STATS));
		new MetadataLoadTask(loadListener()).execute(unreachable());
		new MetadataLoadTask(loadListener()).execute(server(404, NOT_FOUND));
		// Each failure has its own code: a 200 page that does not parse is -1 with that page, an
		// unreachable server is -2 with no page (null), and a 404 is -3 with its body.
		assertEquals(Arrays.asList("-1 " + NOT_STATS, "-2 null", "-3 " + NOT_FOUND), await(3));
	}

	@Test
	public void eachLiveListenerShapeGetsTheEndOfALookup() throws Exception {
		String notStats = server(200, NOT_STATS);
		new MetadataLoadTask(new MetadataTask.Callback() {
			@Override
			public void OnFinishedHttp(AudioItem audioItem, MetadataTask.HttpResult result) {
				// A failed lookup reaches this callback as OnFinishedHttp with a null result and
				// the same item.
				heard.add(audioItem == item && result == null ? "callback: failed" : "callback: " + result);
			}

			@Override
			public void OnFinishedTags(AudioItem audioItem, TrackInfo result) {
				fail();
			}

			@Override
			public void OnCancelled(AudioItem audioItem) {
				fail();
			}
		}, item).execute(notStats);
		assertEquals("callback: failed", await(1).get(0));
		new MetadataLoadTask((MivorioShoutcast.IcyMetadataCallback) (metadata, html) ->
				heard.add("icy: " + metadata + " " + html)).execute(notStats);
		// The Icy callback gets null metadata together with the raw page.
		assertEquals("icy: null " + NOT_STATS, await(1).get(0));
		MetadataLoadListener metadataListener = (info, badHtml) -> heard.add("bad html: " + info + " " + badHtml);
		new MetadataLoadTask(metadataListener).execute(notStats);
		// badHtml is true when a page came back but did not parse, and false (next check) when no
		// page came back at all.
		assertEquals("bad html: null true", await(1).get(0));
		new MetadataLoadTask(metadataListener).execute(unreachable());
		assertEquals("bad html: null false", await(1).get(0));
		ShoutcastDispatcher dispatcher = new ShoutcastDispatcher() {
			@Override
			public void reportFailure() {
				heard.add("failure");
			}

			@Override
			public void reportSuccess(boolean status200, ShoutcastInfo shoutcastInfo) {
				heard.add("success: " + status200 + " " + shoutcastInfo);
			}
		};
		new MetadataLoadTask(dispatcher).execute(notStats);
		// Any HTTP answer counts as success here, with status200 telling 200 from 404 and no
		// parsed info; only an unreachable server calls reportFailure.
		assertEquals("success: true null", await(1).get(0));
		new MetadataLoadTask(dispatcher).execute(server(404, NOT_FOUND));
		assertEquals("success: false null", await(1).get(0));
		new MetadataLoadTask(dispatcher).execute(unreachable());
		assertEquals("failure", await(1).get(0));
		new MetadataLoadTask(new MetadataTaskListener() {
			@Override
			public void onStarted(MetadataTask.Status status) {
				heard.add(status);
			}

			@Override
			public void onFinished(MetadataTask.Status status, String html) {
				heard.add(status + " " + html);
			}

			@Override
			public void onCancelled(MetadataTask.Status status, String html) {
				fail();
			}
		}).execute(notStats);
		// This listener hears RUNNING when the task starts and then NOT_STATS_PAGE with the page.
		assertEquals(Arrays.asList(MetadataTask.Status.RUNNING, "NOT_STATS_PAGE " + NOT_STATS), await(2));
	}

	@Test
	public void cancellingALookupHandsOnNoResult() throws Exception {
		try (ShoutcastServer shoutcast = new ShoutcastServer(0, new byte[4096], "Night Drive")) {
			MetadataLoadTask task = new MetadataLoadTask(new MetadataTask.Callback() {
				@Override
				public void OnFinishedHttp(AudioItem audioItem, MetadataTask.HttpResult result) {
					heard.add("finished");
				}

				@Override
				public void OnFinishedTags(AudioItem audioItem, TrackInfo result) {
					heard.add("finished");
				}

				@Override
				public void OnCancelled(AudioItem audioItem) {
					heard.add(audioItem);
				}
			}, item);
			task.execute("http://localhost:" + shoutcast.getPort() + "/");
			// Cancelled straight after execute: only OnCancelled with the item may arrive, since
			// await's exact-count check would also fail on an extra "finished".
			task.cancel(true);
			assertEquals(Arrays.asList(item), await(1));
		}
	}

	@Test
	public void assetTagsAreRead() throws Exception {
		AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd("Audio554615/morning_chime.ogg");
		// The shadow keys metadata by data source, so the task must build the same descriptor,
		// offset and length from the AssetFileDescriptor for these tags to be found.
		DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Chime");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Daybreak");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		new AssetTrackInfoTask((TrackInfoCallback) heard::add).execute(tagged);
		TrackInfo info = (TrackInfo) await(1).get(0);
		assertEquals(Arrays.asList("Morning Chime", "Mivorio Tones", "Daybreak", "2019"),
				Arrays.asList(info.title, info.artist, info.album, info.year));

		new AssetTrackInfoTask((TrackInfoCallback) heard::add)
				.execute(RuntimeEnvironment.getApplication().getAssets().openFd("Audio554615/rising_sweep.ogg"));
		// Nothing is registered for this asset, so the lookup still hands on a TrackInfo, with all
		// four fields null.
		info = (TrackInfo) await(1).get(0);
		assertEquals(Arrays.asList(null, null, null, null), Arrays.asList(info.title, info.artist, info.album, info.year));
	}

	@Test
	public void fileTagsAreReadAndAnUnreadableFileIsReportedToEachTagListenerShape() throws Exception {
		// Only the artist is registered, so every other key reads back null.
		ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Tones");
		MetadataDispatcher dispatcher = new MetadataDispatcher() {
			@Override
			public void reportFailure() {
				heard.add("failure");
			}

			@Override
			public void reportPartialSuccess(Bitmap bitmap, String title, String artist, String album, String year,
					boolean isReparsed) {
				heard.add(Arrays.asList(bitmap, title, artist, album, year, isReparsed));
			}
		};
		new HttpTrackInfoTask(dispatcher).execute(FILE);
		assertEquals(Arrays.asList(null, null, "Mivorio Tones", null, null, false), await(1).get(0));

		String unreadable = "http://127.0.0.1/tracks/gone.ogg";
		// Makes the shadow throw for this address; the checks below show how each listener shape
		// reports that: the dispatcher calls reportFailure, a TrackInfoCallback gets null, a
		// TagsLoadListener gets four nulls, and a MetadataTask.Callback gets the item with a
		// TrackInfo whose getters return null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
		new HttpTrackInfoTask(dispatcher).execute(unreadable);
		assertEquals("failure", await(1).get(0));
		new HttpTrackInfoTask((TrackInfoCallback) heard::add).execute(unreadable);
		assertNull(await(1).get(0));
		new HttpTrackInfoTask((TagsLoadListener) (title, artist, album, year) ->
				heard.add(Arrays.asList(title, artist, album, year))).execute(unreadable);
		assertEquals(Arrays.asList(null, null, null, null), await(1).get(0));
		new HttpTrackInfoTask(new MetadataTask.Callback() {
			@Override
			public void OnFinishedHttp(AudioItem audioItem, MetadataTask.HttpResult result) {
				fail();
			}

			@Override
			public void OnFinishedTags(AudioItem audioItem, TrackInfo result) {
				heard.add(Arrays.asList(audioItem, result.getArtist(), result.getAlbum(), result.getYear()));
			}

			@Override
			public void OnCancelled(AudioItem audioItem) {
				fail();
			}
		}, item).execute(unreadable);
		assertEquals(Arrays.asList(item, null, null, null), await(1).get(0));
	}

	@Test
	public void statsPageRules() {
		// as a real v1 server writes it: a head, tags in capitals, a song title with commas
		ShoutcastInfo info = new ShoutcastInfo("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<BODY>3,1,7,32,5,128,Artist - Song, Part 2</BODY></HTML>");
		// The body splits at its first six commas into the numbers, and everything after the sixth
		// comma is the title, so "Artist - Song, Part 2" keeps its comma.
		assertEquals(Arrays.asList(3, 1, 7, 32, 5, 128), Arrays.asList(info.currentListeners, info.streamStatus,
				info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
		assertEquals("Artist - Song, Part 2", info.getSongTitle());
		// A trailing comma with nothing after it gives an empty title, not a rejection.
		assertEquals("", new ShoutcastInfo("<html><body>0,0,0,32,0,64,</body></html>").getSongTitle());
		// Each of these throws IllegalArgumentException: a page with no numbers, numbers without a
		// body element, only six fields, and a first field that is not a number.
		for (String notStats : new String[] {NOT_STATS, "0,1,0,32,0,64,Song", "<html><body>0,1,0,32,0,64</body></html>",
				"<html><body>x,1,0,32,0,64,Song</body></html>"}) {
			try {
				new ShoutcastInfo(notStats);
				fail(notStats);
			} catch (IllegalArgumentException expected) {
				// not a stats page
			}
		}
	}

	/**
	 * Success adds the parsed info; failure adds "<code> <html>", which is the form the failure
	 * checks compare.
	 */
	private MetadataLoadTask.LoadListener loadListener() {
		return new MetadataLoadTask.LoadListener() {
			@Override
			public void onLoaded(ShoutcastInfo info) {
				heard.add(info);
			}

			@Override
			public void onError(String html, int code) {
				heard.add(code + " " + html);
			}
		};
	}

	/** The address of a stream whose server answers its stats page with this status and page. */
	private String server(int status, String page) throws Exception {
		// Only /7.html is answered; the returned address is the stream's root, so the task must
		// build the stats path from it.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		servers.add(server);
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The address of a stream whose server is gone. */
	private static String unreachable() throws Exception {
		// Binds a free loopback port and closes it on return, so the address names a port nothing
		// is listening on.
		try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return "http://127.0.0.1:" + gone.getLocalPort() + "/";
		}
	}

	/** Runs the main thread until the tasks have handed on this many results, which it takes out in order. */
	private List<Object> await(int count) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about 10 s; the idle after the loop delivers anything still
		// queued, so the exact-size assertion also catches extra results and prints what was
		// heard.
		for (int i = 0; i < 1000 && heard.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(heard.toString(), count, heard.size());
		List<Object> results = new ArrayList<>(heard);
		heard.clear();
		return results;
	}
}

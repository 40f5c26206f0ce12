/*
 * Runs the ringtone service under Robolectric with the same three extras a tab sends, then checks
 * what it broadcasts locally and what it leaves in the media store and the system default sounds.
 * Every test goes through run, which starts the service, rebuilds it from the captured intent,
 * handles that one intent on the test thread and idles the main looper so the local broadcasts
 * reach the receiver. The receiver cuts the shared prefix off each action, so results read as
 * "RINGTONE_SET" or "ERROR". Each service controller and the optional HTTP server are kept in
 * fields so tearDown can destroy and stop them.
 */
package com.mivorio.dev842139.app997605;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SetRingtoneService started with the intent an audio tab sends for its context menu entries. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Prefix shared by the service's extra keys and broadcast actions; the receiver removes
	 * exactly P.length() characters, so every action it hears must start with it.
	 */
	private static final String P = "com.mivorio.dev842139.app997605.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main looper by the receiver; run clears it before each start and returns a
	 * copy, so a test that runs the service several times sees only the latest run's broadcasts.
	 */
	private final List<String> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// For example P + "ERROR" becomes "ERROR".
			received.add(intent.getAction().substring(P.length()));
		}
	};
	/**
	 * Every controller built by run, destroyed in tearDown after the receiver is unregistered.
	 */
	private final List<IntentServiceController<SetRingtoneService>> services = new ArrayList<>();
	private HttpServer server;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Registers for both outcomes the service can report, so a run that sends neither yields
		// an empty list.
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Built from the same resource arrays the tab uses; playlist.folder is what the tests pass
		// as the folder extra.
		playlist = new Playlist.Builder("Audio554615", "Audio554615/playlist_0").fromResources(app,
				R.array.Audio554615_track_files, R.array.Audio554615_track_titles,
				R.array.Audio554615_track_descriptions, R.array.Audio554615_track_types).build();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (IntentServiceController<SetRingtoneService> service : services) {
			service.destroy();
		}
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void eachTypeMakesTheAssetTrackTheDefaultOfThatType() throws Exception {
		// The three arrays are parallel: index i pairs a ringtone type with its public directory
		// and its media-store flag column, and playlist item i is used for type i, so the playlist
		// needs at least three items.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		for (int i = 0; i < types.length; i++) {
			AudioItem item = playlist.getItem(i);
			assertEquals(Arrays.asList("RINGTONE_SET"), run(item, playlist.folder, types[i]));

			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			// The content behind the new default must equal the asset byte for byte.
			assertArrayEquals(asset("Audio554615/" + item.uri), read(app.getContentResolver().openInputStream(sound)));
			try (Cursor entry = app.getContentResolver().query(sound, null, null, null, null)) {
				assertTrue(entry.moveToFirst());
				assertEquals(item.title, entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
				// the public folder of the type
				assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]).getPath(),
						new File(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))).getParent());
				// Only the flag at the type's own index is 1; for the notification pass (i = 1),
				// IS_RINGTONE and IS_ALARM must read 0 and IS_NOTIFICATION 1.
				for (int f = 0; f < flags.length; f++) {
					assertEquals(flags[f], f == i ? 1 : 0, entry.getInt(entry.getColumnIndexOrThrow(flags[f])));
				}
			}
		}
		// each type keeps its own track
		assertEquals(3, new HashSet<>(Arrays.asList(RingtoneManager.getActualDefaultRingtoneUri(app, 1),
				RingtoneManager.getActualDefaultRingtoneUri(app, 2), RingtoneManager.getActualDefaultRingtoneUri(app, 4))).size());
	}

	@Test
	public void aFileTrackIsCopiedFromItsAddress() throws Exception {
		// The served body is an asset's bytes so the copied sound can be compared exactly.
		final byte[] body = asset("Audio554615/low_hum.ogg");
		// Port 0 lets the system pick a free port; the real one is read back into the item's
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		AudioItem item = playlist.getItem(1);
		// Changes the playlist's own item to point at the local server and marks it as a file
		// track, so the service fetches it over HTTP rather than from the assets.
		item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/low_hum.ogg";
		item.type = TrackType.FILE;

		assertEquals(Arrays.asList("RINGTONE_SET"), run(item, playlist.folder, RingtoneManager.TYPE_ALARM));
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		assertArrayEquals(body, read(app.getContentResolver().openInputStream(sound)));
	}

	@Test
	public void aTrackThatIsNotThereIsAnErrorAndSetsNothing() {
		// the tab's track looked for in another tab's folder
		assertEquals(Arrays.asList("ERROR"), run(playlist.getItem(0), "Audio554616", RingtoneManager.TYPE_NOTIFICATION));
		// Nothing is set: the default stays null and the content resolver saw no insert, so the
		// service stops before writing to the media store.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
	}

	/** Starts the service as the tab's setAsSound does and returns the broadcasts it sent. */
	private List<String> run(AudioItem item, String folder, int type) {
		// Clearing first keeps broadcasts from an earlier run out of this run's result.
		received.clear();
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", item);
		intent.putExtra(P + "AUDIO_FOLDER", folder);
		intent.putExtra(P + "RINGTONE_TYPE", type);
		// On Robolectric's application startService only records the intent; getNextStartedService
		// takes it back so it can be handed to the built service.
		app.startService(intent);
		Intent started = shadowOf(app).getNextStartedService();
		// handleIntent runs the service's work synchronously on the test thread.
		services.add(Robolectric.buildIntentService(SetRingtoneService.class, started).create().handleIntent());
		// Local broadcasts are delivered through the main looper, so it is idled before the list
		// is copied.
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<>(received);
	}

	private byte[] asset(String path) throws Exception {
		return read(app.getAssets().open(path));
	}

	/**
	 * Closes the given stream on return and copies it in 8192-byte chunks until read returns -1.
	 */
	private static byte[] read(InputStream stream) throws Exception {
		try (InputStream in = stream) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}
}

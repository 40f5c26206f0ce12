/*
 * Tests the Audio554636 screen under Robolectric, with a TabHarness opening the activity and
 * running its services on demand. The tests cover the track list and playback from a tapped row,
 * the stop menu item, the toast shown when no playlist is loaded, and setting row tracks as
 * ringtone, notification and alarm sounds. They also cover the refused write-settings and storage
 * permission paths, the live-stream refusal, and a stream whose server answers 404 being asked
 * only once. Every test calls open() before touching the tab. The row, menu and dialog helpers
 * idle the main looper so that posted work has run before each assertion.
 */
package com.mivorio.dev842139.app997605;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio554636 opened from the start screen, with the real player and download cache bound. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio554636Test {

	/**
	 * Shared by every test for resource strings, shared preferences and the app-level shadows such
	 * as granted permissions.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private TabHarness harness;
	/**
	 * Stays null until open() runs, which is why tearDown checks it.
	 */
	private ActivityController<Audio554636> controller;
	private Audio554636 tab;

	@Before
	public void setUp() {
		// A new harness per test, so player and service state from one test never reaches the
		// next.
		harness = new TabHarness();
	}

	@After
	public void tearDown() {
		// Null when a test threw before reaching open().
		if (controller != null) {
			// Moves the activity through pause, stop and destroy before the harness itself is
			// destroyed.
			controller.pause().stop().destroy();
		}
		harness.destroy();
	}

	@Test
	public void listsItsTracksAndPlaysATappedRow() {
		open();
		assertEquals(app.getString(R.string.Audio554636_activity_title), tab.getTitle());
		RecyclerView list = tab.findViewById(R.id.recycler);
		String[] titles = app.getResources().getStringArray(R.array.Audio554636_track_titles);
		for (int i = 0; i < titles.length; i++) {
			// Row i must show the i-th entry of the title array, in the same order.
			assertEquals(titles[i], text(row(i), R.id.title));
		}
		row(1).performClick();
		// The tap only queues service work; running it here is what lets the player report
		// playing.
		harness.runServices();
		assertTrue(harness.player.isPlaying());
		assertEquals(titles[1], harness.player.getCurrentItem().title);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.play).getVisibility());
		assertEquals(harness.player.getTitle(), text(tab.getWindow().getDecorView(), R.id.track_title));
		// Track 1 lasts three seconds, so the total time reads "0:03".
		assertEquals("0:03", text(tab.getWindow().getDecorView(), R.id.time_total));
		// Four items in all; row 3 is the live stream that the later tests rely on.
		assertEquals(4, list.getAdapter().getItemCount());
	}

	@Test
	public void theStopMenuItemStopsThePlayer() {
		open();
		row(0).performClick();
		harness.runServices();
		assertTrue(harness.player.isPlaying());
		// Clicks the item through the shadow, so the options menu never has to be opened.
		shadowOf(tab).clickMenuItem(R.id.stop);
		harness.runServices();
		assertTrue(harness.player.isStopped());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void withNoPlaylistNextShowsTheErrorText() {
		// the tab leaves the list to its manager while the manager's status says it is loading
		app.getSharedPreferences("com.mivorio.dev842139.app997605.Audio554636.PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		// The preference is written before open() so that the tab reads LOADING when it is
		// created.
		open();
		// With the manager still loading, the tab binds no rows.
		assertEquals(0, ((RecyclerView) tab.findViewById(R.id.recycler)).getChildCount());
		tab.findViewById(R.id.next).performClick();
		// Next with nothing to play gives the no-playlist toast and no player call.
		assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachSoundEntryMakesTheAssetTrackTheDefaultOfItsType() {
		// Mounted storage and a granted write permission let each save run without any prompt.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open();
		int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
				R.string.audio_context_menu_alarm_sound};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] titles = app.getResources().getStringArray(R.array.Audio554636_track_titles);
		// Index i pairs row i with entry i and type i: row 0 as ringtone, row 1 as notification,
		// row 2 as alarm.
		for (int i = 0; i < types.length; i++) {
			contextMenu(i, entries[i]);
			harness.runServices();
			// The new default must point at a media entry whose TITLE is that row's title.
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			try (Cursor entry = app.getContentResolver().query(sound, null, null, null, null)) {
				assertTrue(entry.moveToFirst());
				assertEquals(titles[i], entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
			}
		}
	}

	@Test
	public void refusedPermissionsRunTheRequestPathsAndSetNothing() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The storage permission is not granted here, so both request paths are reachable.
		open();
		// write settings: the tab explains, opens the system screen, and the user comes back without it
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		// With write settings errored, choosing a sound first brings up the explanation dialog.
		contextMenu(0, R.string.audio_context_menu_notification_sound);
		confirm(R.string.write_settings_permission_request);
		ShadowActivity.IntentForResult settings = shadowOf(tab).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
		// The user returns from the settings screen with RESULT_CANCELED, so nothing may be set.
		shadowOf(tab).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
		// storage: the tab explains, asks, and is refused
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Rationale true makes the tab explain before it asks for storage.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		confirm(R.string.file_save_permission_request);
		ShadowActivity.PermissionsRequest request = shadowOf(tab).getLastRequestedPermission();
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		// The denial is delivered straight to the tab, as the framework would after the system
		// prompt.
		tab.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED});
		harness.runServices();
		// Neither refused path may leave a default behind, even after queued service work has run.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void aLiveStreamIsNotSetAsASound() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open();
		// Row 3 is the live stream, and the toast names the sound type it was refused for.
		contextMenu(3, R.string.audio_context_menu_alarm_sound);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		// Runs any queued work so that a late write would show up in the check below.
		harness.runServices();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	/** Slip 7: the failing stream's address is kept and compared, so its server is asked once. */
	@Test
	public void aStreamWhoseServerGaveNoStatsIsNotAskedAgain() throws Exception {
		// Counts every request the server receives, across both lookups.
		AtomicInteger asked = new AtomicInteger();
		HttpServer server = null;
		// Up to 1201 bind attempts 100 ms apart, so about two minutes of waiting before the
		// BindException is rethrown.
		for (int tries = 0; server == null; tries++) { // the item's address; other runs on this machine may hold it a while
			try {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
			} catch (BindException busy) {
				if (tries == 1200) {
					throw busy;
				}
				Thread.sleep(100);
			}
		}
		// Every path answers 404 with no body (a length of -1).
		server.createContext("/", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		// The finally block frees the port even when an assertion fails.
		try {
			open();
			String[] titles = app.getResources().getStringArray(R.array.Audio554636_track_titles);
			// Two lookups on the same row; the count must still be 1 after the second.
			for (int i = 0; i < 2; i++) {
				contextMenu(3, R.string.audio_context_menu_track_info);
				// The lookup ends off the main thread, so the test waits for the dialog that
				// carries title_text.
				Dialog info = awaitDialog(R.id.title_text);
				assertEquals(titles[3], text(info.getWindow().getDecorView(), R.id.title_text));
				// With no stats from the server, the Shoutcast section stays gone.
				assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
				((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				// The message tells which pass failed: "lookup 0" or "lookup 1".
				assertEquals("lookup " + i, 1, asked.get());
			}
		} finally {
			server.stop(0);
		}
	}

	private void open() {
		controller = harness.open(Audio554636.class);
		tab = controller.get();
	}

	private View row(int position) {
		// Idling first lets the RecyclerView bind its rows; an unbound position gives a null
		// holder, and the next call then fails.
		shadowOf(Looper.getMainLooper()).idle();
		return ((RecyclerView) tab.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View in, int id) {
		return ((TextView) in.findViewById(id)).getText().toString();
	}

	/** Long-presses the row and picks the entry from the context menu it shows. */
	private void contextMenu(int position, int entry) {
		// The long press must be handled, and it shows the context menu as the latest dialog.
		assertTrue(row(position).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			// Entries are matched by their label, so the tests do not depend on the menu's order.
			if (app.getString(entry).equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) {
				shadowOf(menu).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when no label matches, for example if a row offers no such entry.
		throw new AssertionError("no entry " + app.getString(entry) + " for row " + position);
	}

	/** Checks the confirm dialog's message and presses its positive button. */
	private void confirm(int message) {
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		// The message is read from the platform's message view inside the support AlertDialog.
		assertEquals(app.getString(message), text(dialog.getWindow().getDecorView(), android.R.id.message));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the lookup to end in the shown dialog that has the view. */
	private static Dialog awaitDialog(int viewId) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about ten seconds, for the background lookup to finish.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Requiring the view and a showing dialog skips the context menu and any progress
			// dialog shown earlier.
			if (dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null) {
				return dialog;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no dialog");
	}
}

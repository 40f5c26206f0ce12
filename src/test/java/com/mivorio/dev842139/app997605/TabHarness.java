package com.mivorio.dev842139.app997605;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.net.BindException;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs an audio tab as the app joins it: the tab is opened from the start screen, binding gives it
 * the real player, and the services it starts (player commands, its playlist manager, the ringtone
 * and cache services) are run with the intents it sent. Every track lasts 3 s for the shadow
 * MediaPlayer.
 */
final class TabHarness {

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService player;
	private final ServiceController<AudioService> playerController;
	private final ServiceController<AudioCacheService> cacheController =
			Robolectric.buildService(AudioCacheService.class).create();
	final AudioCacheService cache = cacheController.get();
	private final List<Runnable> destroyers = new ArrayList<>();
	private Activity opened;

	TabHarness() {
		// Every source reports 3000 ms with no preparation delay, so each track lasts 3 s and
		// prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		playerController = Robolectric.buildService(AudioService.class).create();
		player = playerController.get();
		// Binding to AudioService hands back this player's binder, so the tab and the harness
		// drive one instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				player.onBind(new Intent()));
		// Only a bind with this exact action reaches the harness's cache service.
		final Intent bindCache = new Intent("com.mivorio.dev842139.app997605.AudioCache.action.START", null, app,
				AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
				new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));
	}

	/** Opens the tab by tapping its entry on the start screen, then runs what it starts. */
	<T extends Activity> ActivityController<T> open(Class<T> tab) {
		final Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The start screen's list is the first child of its content view.
		final ListView screens = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
		// Rows follow activity_000_classes, so the tab's row is its class name's index there. A
		// class not in the array gives -1.
		final int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes))
				.indexOf(tab.getName());
		screens.performItemClick(null, position, position);
		final ActivityController<T> controller = Robolectric.buildActivity(tab,
				shadowOf(start).getNextStartedActivity()).setup();
		opened = controller.get();
		runServices();
		return controller;
	}

	/** Runs every service intent started so far (and those they start), then idles the main looper. */
	void runServices() {
		// Idled first so starts posted to the looper get recorded. The loop also picks up services
		// started by those it runs.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			final String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				// AudioService commands go to the bound player, not a new instance, each with
				// start id 1.
				player.onStartCommand(intent, 0, 1);
			} else {
				run(intent, name);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@SuppressWarnings("unchecked")
	private void run(Intent intent, String name) {
		try {
			final Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
			// An IntentService handles the intent on this thread, and any other service gets one
			// start command. Both are kept for destroy().
			if (IntentService.class.isAssignableFrom(type)) {
				destroyers.add(Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create()
						.handleIntent()::destroy);
			} else {
				final ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
				destroyers.add(service::destroy);
				service.startCommand(0, 1);
			}
		} catch (ClassNotFoundException e) {
			// A started class that cannot be loaded fails the test.
			throw new AssertionError(e);
		}
	}

	/** The opened tab's playlist row at the position, laid out on a 480x800 screen. */
	View row(int position) {
		final RecyclerView list = (RecyclerView) opened.findViewById(R.id.recycler);
		// A RecyclerView makes no view holders until laid out. Only rows that fit in the 800 px
		// are found.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Idles the main looper until done holds, for up to 10 s (lookups run on worker threads). */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about 10 s, before the final assertion fails.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The track-info dialog (id 2) once it shows. */
	static Dialog infoDialog() throws InterruptedException {
		await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Starts a server on the live items' port 8000, which another run on this machine may hold a moment. */
	static <T> T on8000(Callable<T> server) throws Exception {
		for (int i = 0; ; i++) {
			try {
				return server.call();
			} catch (BindException busy) {
				// Other exceptions pass straight out. A busy port is retried every 100 ms and
				// rethrown after 600 retries, about 60 s.
				if (i == 600) {
					throw busy;
				}
				Thread.sleep(100);
			}
		}
	}

	void destroy() {
		// Services started during the test go first, then the player and the cache.
		for (Runnable destroyer : destroyers) {
			destroyer.run();
		}
		playerController.destroy();
		cacheController.destroy();
	}
}

/*
 * Tests AudioCacheService against a local HttpServer on a free port. The server returns 404 for
 * paths starting with /missing, text/html for paths starting with /page, and 20000 bytes of
 * audio/mpeg for any other path. The service is created and bound through a ServiceController, and
 * commands reach it through startCommand. The IntentServices it starts (FileDownloader,
 * AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) do not run on their own: each test takes
 * the started intent from the shadow application and calls onHandleIntent itself, then idles the
 * main looper so results and broadcasts are delivered. received records the service's local
 * broadcasts, and events() turns them into words for ordered assertions. saveAndRestart saves a
 * cache, then destroys the service and binds a new one.
 */
package com.mivorio.dev842139.app997605;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives AudioCacheService as the audio tabs do, with its intents and through its ServiceBinder,
 * and runs the services it starts, against an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix shared by every action, extra and broadcast name used here.
     */
    private static final String P = "com.mivorio.dev842139.app997605.";
    private static final String BROADCAST = P + "AudioCache.broadcast.";
    /**
     * The download body, filled with 7s in setUp so a downloaded file can be compared byte for
     * byte.
     */
    private static final byte[] BODY = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast recorded, in arrival order; tests clear it between phases so later
     * assertions see only new events.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A /page path still returns 200 but with text/html, which failedDownloadsReportError
            // expects to fail just as a 404 does.
            int code = path.startsWith("/missing") ? 404 : 200;
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
            // Length -1 sends no body for the 404; a 200 declares exactly BODY.length bytes.
            exchange.sendResponseHeaders(code, code == 200 ? BODY.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (code == 200) {
                    out.write(BODY);
                }
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Only these broadcast actions are recorded; any other is missed by events().
        for (String action : new String[]{"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
                "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // An intent carrying the default category only matches a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        cache = startCache();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a process-wide singleton: leave no receiver behind
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    /** Creates the service and binds to it as the tabs' connections do. */
    private AudioCacheService startCache() {
        // The service is created but not started; binding with the START action hands back the
        // instance through ServiceBinder's serviceRef.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get()
                .onBind(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        return (AudioCacheService) binder.serviceRef.get();
    }

    private String url(String path) {
        // Prefixes the path with the loopback host and the port the server was given.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void command(String action, String extra, String value) {
        // Action and extra names are built from the prefix, so command("DOWNLOAD", "FROM_URI",
        // uri) sends the AudioCache.action.DOWNLOAD action with extra.FROM_URI set to uri.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value);
        controller.withIntent(intent).startCommand(0, 1);
        // Idling runs what the service posted to the main thread, including its broadcasts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(Class<?> type) {
        // Takes the oldest started-service intent, so tests must consume the started services in
        // the order the service started them; a mismatch fails on the class name.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(type.getSimpleName() + " started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void runDownloader(Intent request) {
        // The downloader's work runs on this thread, and the idle then delivers what it posted
        // back to the service.
        Robolectric.buildIntentService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();
    }

    private void runLoader() {
        Intent request = nextStarted(AudioCacheLoader.class);
        Robolectric.buildIntentService(AudioCacheLoader.class, request).create().get().onHandleIntent(request);
        idle();
    }

    private void runSaver() {
        Intent request = nextStarted(AudioCacheSaver.class);
        Robolectric.buildIntentService(AudioCacheSaver.class, request).create().get().onHandleIntent(request);
        idle();
    }

    /** The actions received, STATUS_CHANGE ones written as the state they report. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps the action suffix after the broadcast prefix; a STATUS_CHANGE becomes its
            // STATUS extra, so a QUEUED status and a DOWNLOADED broadcast both show as plain
            // words.
            String action = intent.getAction().substring(BROADCAST.length());
            events.add(action.equals("STATUS_CHANGE") ? intent.getStringExtra(P + "extra.STATUS") : action);
        }
        return events;
    }

    /** Waits for the files deleted off the main thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times at 10 ms, about 5 s, idling each time so main-thread results
        // arrive; the final assertion fails if the condition never holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Saves one downloaded entry under the name, then starts over as a new process would. */
    private void saveAndRestart(String name, String uri) {
        // selectFile starts a loader, which has to run before entries are added to that file.
        cache.selectFile(name);
        runLoader();
        cache.setPinned(uri, true);
        // Progress 42 is checked after loading to show the value survives the save and load.
        cache.updateProgress(uri, 42, CacheItem.CacheState.DOWNLOADED);
        command("SAVE_CACHE", "FILENAME", name);
        runSaver();
        // The save must have finished before the service is torn down.
        assertEquals("SAVED", events().get(events().size() - 1));

        controller.destroy();
        // Drops intents left by the old service, so nextStarted sees only those of the new one.
        shadowOf(app).clearStartedServices();
        AudioCacheService.registerCache(name, null);
        cache = startCache();
        // Cleared so events() in the test covers only the new service's broadcasts.
        received.clear();
    }

    private String downloadTrack(String uri) {
        command("DOWNLOAD", "FROM_URI", uri);
        runDownloader(nextStarted(FileDownloader.class));
        // The path is read after the download has run.
        return cache.getLocalPath(uri);
    }

    @Test
    public void downloadFetchesIntoCacheAndPlaysThenAnswersAlreadyInCache() throws Exception {
        String uri = url("/track.mp3");
        // The PLAY intent the service is to start once the download completes.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0));
        // Started directly with the intent carrying AUTOPLAY and the PendingIntent.
        controller.withIntent(download).startCommand(0, 1);
        runDownloader(nextStarted(FileDownloader.class));

        // DOWNLOADING and DOWNLOADED each appear twice, because a STATUS_CHANGE and the action
        // broadcast of the same name both render as that word; received.get(4) is the final
        // DOWNLOADED broadcast, which carries the path.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), events());
        CacheItem item = cache.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // A download requested with autoplay ends up pinned.
        assertTrue(item.pinned);
        String path = cache.getLocalPath(uri);
        assertEquals(path, received.get(4).getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        // The PendingIntent was sent: the PLAY is the next started service.
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());

        received.clear();
        command("DOWNLOAD", "FROM_URI", uri);
        // A second request for a cached file answers with READY and ALREADY_IN_CACHE, and starts
        // no downloader.
        assertEquals(Arrays.asList("READY", "ALREADY_IN_CACHE"), events());
        assertEquals(path, received.get(1).getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        // the answer from the cache puts no "Downloading" notification up
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void failedDownloadsReportError() {
        // Both the 404 and the text/html response must end in the same ERROR state.
        for (String uri : new String[]{url("/missing.mp3"), url("/page.mp3")}) {
            received.clear();
            downloadTrack(uri);
            Intent error = received.get(received.size() - 1);
            assertEquals(BROADCAST + "ERROR", error.getAction());
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            // The error message names the address that failed.
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(uri));
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
            // No partial file is left behind.
            assertFalse(new File(cache.getLocalPath(uri)).exists());
            assertFalse(cache.hasCachedFile(uri));
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelDownloadCancels() {
        String uri = url("/track.mp3");
        // download reports true when it queues the request, and its FileDownloader intent is taken
        // before cancelling.
        assertTrue(cache.download(uri, false, false, null));
        Intent request = nextStarted(FileDownloader.class);
        cache.cancelDownload(uri);
        Intent cancel = nextStarted(FileDownloader.class);
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());

        // The downloader receives the CANCEL through onStartCommand before it handles the download
        // request, so that request is handled as cancelled.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(request);
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
        assertFalse(new File(cache.getLocalPath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // only a queued or running download is cancelled
        cache.cancelDownload(uri);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = url("/track.mp3");
        String path = downloadTrack(uri);
        assertTrue(new File(path).exists());

        received.clear();
        command("DELETE", "FROM_URI", uri);
        // Deletion finishes off the main thread, so await polls until DELETED arrives.
        await(() -> events().contains("DELETED"));
        assertEquals(path, received.get(received.size() - 1).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        CacheItem item = cache.getCacheItem(uri);
        // Deleting also unpins the entry and returns it to READY.
        assertFalse(item.pinned);
        assertEquals(CacheItem.CacheState.READY, item.state);
        // nothing left to delete
        assertFalse(cache.deleteFile(uri));
    }

    @Test
    public void savedCacheLoadsBack() {
        String name = "saved_cache.dat";
        String uri = url("/track.mp3");
        saveAndRestart(name, uri);
        // LOAD_CACHE starts a loader for the saved file; after it runs, the entry is read through
        // selectFile on the same name.
        command("LOAD_CACHE", "FILENAME", name);
        runLoader();
        cache.selectFile(name);
        CacheItem item = cache.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        // 42 is the progress set in saveAndRestart before saving.
        assertEquals(42, item.progress);
        // the loaded map was taken up: no second load
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mergeAndDeleteTakesInTheOldFile() throws Exception {
        String old = "merged_old.dat";
        String uri = url("/track.mp3");
        String other = url("/other.mp3");
        saveAndRestart(old, uri);
        // A second, current file gets its own loader run and one QUEUED entry for the other track.
        cache.selectFile("merged_current.dat");
        runLoader();
        cache.setStatus(other, CacheItem.CacheState.QUEUED);
        // mergeAndDelete starts a loader for the old file; running it brings the saved entry into
        // the current map.
        cache.mergeAndDelete(old);
        runLoader();

        assertEquals("LOADED", events().get(events().size() - 1));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        assertTrue(cache.getCacheItem(uri).pinned);
        // The current file's own entry survives the merge.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(other).state);
        // The merged file is deleted off the main thread, so await polls until it is gone.
        await(() -> !app.getFileStreamPath(old).exists());
        // a merged file is done with: asking again starts nothing
        cache.mergeAndDelete(old);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsMarkedInThatFile() throws Exception {
        String first = "updater_first.dat";
        String uri = url("/track.mp3");
        cache.selectFile(first);
        runLoader();
        // The download is requested while first is selected, and its FileDownloader request is
        // held back for later.
        assertTrue(cache.downloadFile(uri));
        Intent request = nextStarted(FileDownloader.class);
        // switching files saves the first and loads the second
        cache.selectFile("updater_second.dat");
        // The saver runs before the loader, the order the service started them in.
        runSaver();
        runLoader();
        received.clear();
        // The held download finishes only after second is selected; the service hands the result
        // to an AudioCacheUpdater, which runs next.
        runDownloader(request);
        Intent update = nextStarted(AudioCacheUpdater.class);
        Robolectric.buildIntentService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
        idle();

        assertEquals("DOWNLOADED", events().get(events().size() - 1));
        // The current file has no entry for the track.
        assertFalse(cache.containsItem(uri));
        // The entry is read straight from the first file on disk.
        CacheItem item = AudioCacheLoader.readFile(app.getFileStreamPath(first)).getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        // The downloaded file is on disk under the entry's file name.
        assertTrue(new File(cache.getLocalPath(item.fileName)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}

/*
 * Runs one download at a time on the IntentService worker thread, while CANCEL requests are
 * recorded at once on the main thread in a map both threads share. A request is checked against
 * that map before it starts, on every buffer read and after its streams close. Data lands in a
 * .part file, which is renamed onto the target only after a full, uncancelled transfer. Each
 * outcome goes out as a local broadcast that copies the request's extras, so receivers can tell
 * which download it concerns.
 */
package com.mivorio.dev842139.app997605;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into a temporary file beside TO_PATH, then moves it to TO_PATH.
 * Every broadcast carries the request's extras: DOWNLOADING when the transfer starts, PROGRESS as
 * bytes arrive (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE).
 * A CANCEL action cancels the URI's downloads requested up to its TIMESTAMP, whether running or
 * still queued; it is taken in at once rather than queued behind the download it cancels.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.mivorio.dev842139.app997605.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.mivorio.dev842139.app997605.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.mivorio.dev842139.app997605.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.mivorio.dev842139.app997605.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev842139.app997605.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivorio.dev842139.app997605.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.mivorio.dev842139.app997605.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev842139.app997605.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev842139.app997605.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev842139.app997605.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev842139.app997605.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev842139.app997605.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev842139.app997605.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev842139.app997605.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app997605.extra.ERROR_MESSAGE";

    /**
     * Applies separately to the connect and to each read, so a slow but steady stream never times
     * out, while 30 seconds of silence does.
     */
    private static final int TIMEOUT_MS = 30000;
    /**
     * The minimum gap between PROGRESS broadcasts, so a buffer filling many times a second sends
     * at most about two a second.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** URI to the TIMESTAMP of its latest CANCEL. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent reaches onHandleIntent, so that send always has a
        // broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so the cancel time is stored
        // even while a download runs on the worker thread, whose loop sees it on its next read. A
        // CANCEL without a TIMESTAMP uses the current time, which cancels every request for that
        // URI stamped up to now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // A CANCEL still goes through the queue (where it does nothing), so that the service stops
        // itself once the queue is done.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request is cancelled when the stored cancel time for its URI is at or after its own
     * timestamp. For example, a cancel at 1200 stops a request stamped 1000 but not one stamped
     * 1500, and a request without a TIMESTAMP reads 0, so any cancel for its URI stops it.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void send(String action, Intent request, String errorMessage) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all of the request's extras lets receivers match a broadcast to its request by
        // FROM_URI and TO_PATH.
        intent.putExtras(request);
        if (errorMessage != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A missing or empty source or destination fails at once, before any cancel check, and the
        // message is built with the uri even when it is null.
        if (uri == null || uri.length() == 0 || toPath == null || toPath.length() == 0) {
            send(BROADCAST_ERROR, intent, getString(R.string.unable_to_download_file, uri, "no source or destination"));
            return;
        }
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        File target = new File(toPath);
        // Partial data goes to a sibling file, for example /x/a.mp3.part for /x/a.mp3, so TO_PATH
        // only ever holds a complete download.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // Checked before any network work, so a request cancelled while still queued sends
            // only CANCELLED and never DOWNLOADING.
            if (isCancelled(uri, timestamp)) {
                send(BROADCAST_CANCELLED, intent, null);
                return;
            }
            // Without OVERWRITE, an existing target ends the request as ERROR before DOWNLOADING
            // is sent, and the catch deletes only the temp file, so that target stays.
            if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
                throw new IOException("file exists: " + toPath);
            }
            send(BROADCAST_DOWNLOADING, intent, null);

            // A URL whose connection is not an HttpURLConnection makes this cast throw
            // ClassCastException, which the RuntimeException branch reports as ERROR; a malformed
            // URL throws MalformedURLException, an IOException.
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && refused != null) {
                // Drops parameters before the comparison, so "audio/mpeg; charset=x" is matched as
                // "audio/mpeg", ignoring case.
                String mimeType = type.split(";")[0].trim();
                for (String refusedType : refused) {
                    if (refusedType.equalsIgnoreCase(mimeType)) {
                        throw new IOException("content type " + mimeType);
                    }
                }
            }

            // getContentLength returns -1 when the length is unknown, which becomes a TOTAL_BYTES
            // of 0.
            long total = Math.max(0, connection.getContentLength());
            long received = 0;
            // Starting at 0 makes the first chunk always broadcast progress, since the current
            // time minus 0 exceeds the interval.
            long lastProgress = 0;
            File parent = temp.getParentFile();
            if (parent != null) {
                // The result is not checked; if the directory cannot be made, the FileOutputStream
                // below throws and the request ends as ERROR.
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before the write, so no chunk read after a cancel reaches the file.
                    if (isCancelled(uri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    received += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        // A copy, so the progress extras never enter the request intent that later
                        // broadcasts copy.
                        Intent progress = new Intent(intent)
                                .putExtra(EXTRA_PROGRESS_BYTES, received)
                                .putExtra(EXTRA_TOTAL_BYTES, total);
                        send(BROADCAST_PROGRESS, progress, null);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again after the streams close, which catches both the break above and a
            // cancel that arrived after the last read; the partial file is dropped and the target
            // is left as it was.
            if (isCancelled(uri, timestamp)) {
                temp.delete();
                send(BROADCAST_CANCELLED, intent, null);
                return;
            }
            // The && binds before the ||, so the request fails when an existing target cannot be
            // deleted (the rename is then skipped) or when the rename itself fails.
            if (target.exists() && !target.delete() || !temp.renameTo(target)) {
                throw new IOException("cannot move " + temp + " to " + toPath);
            }
            send(BROADCAST_DOWNLOADED, intent, null);
        } catch (IOException | RuntimeException e) {
            // Any failure removes the partial file, and the message falls back to the exception's
            // toString when it has no message of its own.
            temp.delete();
            send(BROADCAST_ERROR, intent, getString(R.string.unable_to_download_file, uri,
                    e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            // Runs on every path, including the early returns for cancelled requests.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

package com.mivorio.dev842139.app997605;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Looks up a live stream's statistics: execute(streamUrl) fetches the stats page /7.html of the
 * stream's Shoutcast (v1) server and reads it into a {@link ShoutcastInfo}.
 * <p>
 * A failed lookup hands back the page it got, with a code ({@link MetadataTask.Status}):
 * <ul>
 * <li>-1: the server answered (200), but not with a stats page;</li>
 * <li>-2: the server could not be reached, or its answer could not be read (no page: null);</li>
 * <li>-3: the server answered with another HTTP status (its error page, or "").</li>
 * </ul>
 * On -1 and -3 a server is there but gives no stats, so the tabs keep that page as the "last bad"
 * one and ask no more; on -2 they may ask again.
 */
final class MetadataLoadTask extends MetadataTask<String, MetadataTask.HttpResult> {

	/** Gets the stats, or the page and code of a failed lookup. */
	interface LoadListener {
		void onLoaded(ShoutcastInfo info);

		void onError(String html, int code);
	}

	private static final int TIMEOUT_MS = 15000;
	/** A stats page is one line; a server that sends its stream instead is not read to the end. */
	private static final int MAX_PAGE_CHARS = 8192;

	/**
	 * There is no cancelled handler, so a cancelled lookup calls neither listener method.
	 */
	MetadataLoadTask(LoadListener listener) {
		super(result -> {
			if (result.shoutcastInfo != null) {
				listener.onLoaded(result.shoutcastInfo);
			} else {
				listener.onError(result.html, result.status.code);
			}
		});
	}

	/** result is null when the lookup failed. */
	MetadataLoadTask(final MetadataTask.Callback callback, final AudioItem item) {
		super(new Report<HttpResult>() {
			@Override
			public void finished(HttpResult result) {
				// Passing null on every failure hides which code the lookup ended with.
				callback.OnFinishedHttp(item, result.shoutcastInfo != null ? result : null);
			}

			@Override
			public void cancelled() {
				callback.OnCancelled(item);
			}
		});
	}

	/** metadata is null when the lookup failed; html is the page got (null on -2). */
	MetadataLoadTask(MivorioShoutcast.IcyMetadataCallback callback) {
		super(result -> callback.setTrackMetadata(result.shoutcastInfo, result.html));
	}

	/** shoutcastInfo is null when the lookup failed; badHtml tells a page that gave no stats (-1, -3). */
	MetadataLoadTask(MetadataLoadListener listener) {
		super(result -> listener.onMetadataLoaded(result.shoutcastInfo,
				result.status == Status.NOT_STATS_PAGE || result.status == Status.HTTP_ERROR));
	}

	/**
	 * reportFailure() when the server could not be reached (-2); else reportSuccess(whether it
	 * answered 200, the stats or null).
	 */
	MetadataLoadTask(ShoutcastDispatcher dispatcher) {
		super(result -> {
			if (result.status == Status.UNREACHABLE) {
				dispatcher.reportFailure();
			} else {
				// NOT_STATS_PAGE counts as answered with 200, with null stats.
				dispatcher.reportSuccess(result.status != Status.HTTP_ERROR, result.shoutcastInfo);
			}
		});
	}

	/** onFinished(OK, the stats page) or (the failure, the page got); the listener reads the page. */
	MetadataLoadTask(final MetadataTaskListener listener) {
		super(new Report<HttpResult>() {
			@Override
			public void started() {
				listener.onStarted(Status.RUNNING);
			}

			@Override
			public void finished(HttpResult result) {
				listener.onFinished(result.status, result.html);
			}

			@Override
			public void cancelled() {
				listener.onCancelled(Status.CANCELLED, null);
			}
		});
	}

	@Override
	protected HttpResult doInBackground(String... streamUrls) {
		final int responseCode;
		final String html;
		try {
			final HttpURLConnection connection =
					(HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// A v1 server sends its stream instead of the page to a client that isn't a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				responseCode = connection.getResponseCode();
				// getErrorStream() may give null when no body came; read() turns that into "".
				html = read(responseCode < 400 ? connection.getInputStream() : connection.getErrorStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException unreachable) {
			return new HttpResult(Status.UNREACHABLE, null, null);
		}
		// Any status below 400 other than 200 also lands here, with its body as the page.
		if (responseCode != HttpURLConnection.HTTP_OK) {
			return new HttpResult(Status.HTTP_ERROR, html, null);
		}
		try {
			// ShoutcastInfo rejects a page that holds no stats with IllegalArgumentException.
			return new HttpResult(Status.OK, html, new ShoutcastInfo(html));
		} catch (IllegalArgumentException notStats) {
			return new HttpResult(Status.NOT_STATS_PAGE, html, null);
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		final StringBuilder page = new StringBuilder();
		// ISO-8859-1 maps every byte to one char, so no input fails to decode.
		try (Reader reader = new InputStreamReader(in, StandardCharsets.ISO_8859_1)) {
			final char[] buffer = new char[1024];
			int n;
			// The cap is checked before each read, so the page can overrun it by up to 1023 chars
			// (8191 + 1024 = 9215).
			while (page.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) != -1) {
				page.append(buffer, 0, n);
			}
		}
		return page.toString();
	}
}

package com.mivorio.dev842139.app997605;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups a tab starts when it prepares its progress dialog (id 3): a live
 * stream's Shoutcast stats ({@link MetadataLoadTask}), an asset's tags ({@link AssetTrackInfoTask}) or a
 * file's tags ({@link HttpTrackInfoTask}). A task reads in the background and hands its one result to
 * the listener its caller gave it, on the main thread; a cancelled task hands on no result, only its
 * cancellation to the listeners that have a method for it.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * How a stats-page lookup went. A failure's code is the one {@link MetadataLoadTask.LoadListener#onError}
	 * gets: -1, -2 or -3 (see {@link MetadataLoadTask}).
	 */
	enum Status {
		/**
		 * OK, RUNNING and CANCELLED all have code 0, so tell statuses apart by the constant, not
		 * by code.
		 */
		OK(0),
		/** Handed to MetadataTaskListener.onStarted. */
		RUNNING(0),
		/** The server answered, but not with a stats page (-1). */
		NOT_STATS_PAGE(-1),
		/** The server could not be reached, or the answer could not be read (-2). */
		UNREACHABLE(-2),
		/** The server answered with an HTTP status other than 200 (-3). */
		HTTP_ERROR(-3),
		/** Handed to MetadataTaskListener.onCancelled. */
		CANCELLED(0);

		final int code;

		Status(int code) {
			this.code = code;
		}
	}

	/** One listener for all three lookups; item is the one the task was made for. */
	interface Callback {
		/** result is null when the stats lookup failed. */
		void OnFinishedHttp(AudioItem item, HttpResult result);

		/** result holds the tags read; all of them null when the track could not be read. */
		void OnFinishedTags(AudioItem item, TrackInfo result);

		void OnCancelled(AudioItem item);
	}

	/** What a stats lookup got: the page (null when none came) and, when it was one, its stats. */
	static final class HttpResult {
		final Status status;
		final String html;
		final ShoutcastInfo shoutcastInfo;

		HttpResult(Status status, String html, ShoutcastInfo shoutcastInfo) {
			this.status = status;
			this.html = html;
			this.shoutcastInfo = shoutcastInfo;
		}
	}

	/** How a task hands its result to the listener its caller gave it. */
	interface Report<R> {
		void finished(R result);

		default void started() {
		}

		default void cancelled() {
		}
	}

	/**
	 * Set once; each task reports to exactly one listener.
	 */
	private final Report<Result> report;

	MetadataTask(Report<Result> report) {
		this.report = report;
	}

	@Override
	protected void onPreExecute() {
		// AsyncTask calls this, onPostExecute and onCancelled on the main thread. After a cancel,
		// onCancelled runs instead of onPostExecute, so finished is not called.
		report.started();
	}

	@Override
	protected void onPostExecute(Result result) {
		report.finished(result);
	}

	@Override
	protected void onCancelled() {
		report.cancelled();
	}

	// The two tag lookups share how they read tags and hand them on.

	/** Hands a track to a retriever. */
	interface TagSource {
		void open(MediaMetadataRetriever retriever);
	}

	/** The track's tags; null when it can't be read. */
	static TrackInfo readTags(TagSource track) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A source the retriever cannot open throws a RuntimeException, which ends as null.
			track.open(retriever);
			return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		} catch (RuntimeException unreadable) {
			return null;
		} finally {
			// Runs after both success and failure, so the retriever is released either way;
			// release() declares IOException.
			try {
				retriever.release();
			} catch (IOException ignored) {
				// nothing left to free
			}
		}
	}

	static Report<TrackInfo> tagReport(TrackInfoCallback callback) {
		// An unreadable track reaches onTrackInfo as null.
		return callback::onTrackInfo;
	}

	static Report<TrackInfo> tagReport(final Callback callback, final AudioItem item) {
		return new Report<TrackInfo>() {
			@Override
			public void finished(TrackInfo info) {
				// This callback never gets null: an unreadable track becomes four null tags.
				callback.OnFinishedTags(item, info != null ? info : new TrackInfo(null, null, null, null));
			}

			@Override
			public void cancelled() {
				callback.OnCancelled(item);
			}
		};
	}

	/** An unreadable track gets all nulls. */
	static Report<TrackInfo> tagReport(TagsLoadListener listener) {
		// There is no cancelled handler, so a cancelled lookup reports nothing.
		return info -> {
			if (info != null) {
				listener.onTagsLoaded(info.title, info.artist, info.album, info.year);
			} else {
				listener.onTagsLoaded(null, null, null, null);
			}
		};
	}

	/** The tabs show no artwork: the bitmap is null, and a lookup is never a reparse. */
	static Report<TrackInfo> tagReport(MetadataDispatcher dispatcher) {
		return info -> {
			if (info != null) {
				dispatcher.reportPartialSuccess(null, info.title, info.artist, info.album, info.year, false);
			} else {
				dispatcher.reportFailure();
			}
		};
	}
}

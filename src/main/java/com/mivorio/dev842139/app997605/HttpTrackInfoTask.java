package com.mivorio.dev842139.app997605;

import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of a file track from its uri (an http(s) address or a
 * path), handed to execute(..).
 */
final class HttpTrackInfoTask extends MetadataTask<String, TrackInfo> {

	HttpTrackInfoTask(TrackInfoCallback callback) {
		super(tagReport(callback));
	}

	HttpTrackInfoTask(MetadataTask.Callback callback, AudioItem item) {
		super(tagReport(callback, item));
	}

	HttpTrackInfoTask(TagsLoadListener listener) {
		super(tagReport(listener));
	}

	HttpTrackInfoTask(MetadataDispatcher dispatcher) {
		super(tagReport(dispatcher));
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		// Only the first uri is read. The empty header map adds no HTTP headers for an http(s)
		// uri.
		return readTags(retriever -> retriever.setDataSource(uris[0], new HashMap<String, String>()));
	}
}

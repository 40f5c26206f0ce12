package com.mivorio.dev842139.app997605;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags (title, artist, album, year) of an asset track, which the caller opened with
 * getAssets().openFd(..) and hands to execute(..); the task closes it.
 */
final class AssetTrackInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

	AssetTrackInfoTask(TrackInfoCallback callback) {
		super(tagReport(callback));
	}

	AssetTrackInfoTask(MetadataTask.Callback callback, AudioItem item) {
		super(tagReport(callback, item));
	}

	AssetTrackInfoTask(TagsLoadListener listener) {
		super(tagReport(listener));
	}

	AssetTrackInfoTask(MetadataDispatcher dispatcher) {
		super(tagReport(dispatcher));
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
		// Only the first descriptor is read and closed; any further ones passed are left alone.
		final AssetFileDescriptor asset = assets[0];
		try {
			// An asset descriptor points into the package file, so the start offset and length are
			// needed to read just this track and not the whole file.
			return readTags(retriever -> retriever.setDataSource(asset.getFileDescriptor(),
					asset.getStartOffset(), asset.getLength()));
		} finally {
			// Runs whether readTags returns or throws, so the descriptor is closed on every path.
			try {
				asset.close();
			} catch (IOException ignored) {
				// already closed
			}
		}
	}
}

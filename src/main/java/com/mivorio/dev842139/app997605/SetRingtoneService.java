package com.mivorio.dev842139.app997605;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist entry as the ringtone, notification sound or alarm sound, as the audio tabs ask
 * with AUDIO_ITEM (the entry), AUDIO_FOLDER (the playlist folder its asset path is relative to) and
 * RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). The track is
 * copied to the public Ringtones, Notifications or Alarms folder, entered in the media store and
 * made the default sound of its type; RINGTONE_SET or ERROR is broadcast locally.
 */
public class SetRingtoneService extends IntentService {
	private static final String TAG = "SetRingtoneService";

	private static final String AUDIO_ITEM_EXTRA = "com.mivorio.dev842139.app997605.SetRingtoneService.AUDIO_ITEM";
	private static final String AUDIO_FOLDER_EXTRA = "com.mivorio.dev842139.app997605.SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_TYPE_EXTRA = "com.mivorio.dev842139.app997605.SetRingtoneService.RINGTONE_TYPE";

	private static final String RINGTONE_SET_ACTION = "com.mivorio.dev842139.app997605.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR_ACTION = "com.mivorio.dev842139.app997605.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// With no intent there is no request, so nothing is broadcast.
		if (intent == null) return;
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM_EXTRA);
		String folder = intent.getStringExtra(AUDIO_FOLDER_EXTRA);
		// -1 is none of the three types, so a missing extra ends in ERROR.
		int type = intent.getIntExtra(RINGTONE_TYPE_EXTRA, -1);
		// Stays false when setAsDefault throws, so every failure broadcasts ERROR.
		boolean set = false;
		try {
			set = setAsDefault(item, folder, type);
		} catch (IOException | RuntimeException e) {
			// e.g. a missing asset, an unreachable file, or no WRITE_SETTINGS access
			Log.w(TAG, "Unable to set the sound of type " + type, e);
		}
		Intent bcast = new Intent(set ? RINGTONE_SET_ACTION : ERROR_ACTION);
		// A local receiver's filter must list CATEGORY_DEFAULT, or this intent will not match it.
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
	}

	/** False for a type other than the three, or when the media store takes no entry. */
	private boolean setAsDefault(AudioItem item, String folder, int type) throws IOException {
		String directory;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				return false;
		}
		// The last path segment, e.g. "Audio1/song.mp3" gives "song.mp3". It names the copy and
		// gives the extension for the MIME type.
		String name = new File(Uri.parse(item.uri).getPath()).getName();
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// Null when the extension is not known.
		values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		// Exactly one of the three flags is true, matching the target folder.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Uri entry;
		// The track is opened before any file or store entry is made, so a missing asset or an
		// unreachable address fails before anything is written.
		try (InputStream in = openTrack(item, folder)) {
			// From Q on, the store creates the file from DISPLAY_NAME and RELATIVE_PATH; before Q,
			// the file is written first and its path is given as DATA.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store makes the file in the folder and hands it out for writing.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				entry = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (entry == null) {
					return false;
				}
				try (OutputStream out = resolver.openOutputStream(entry)) {
					copy(in, out);
				} catch (IOException e) {
					// Drops the half-written entry so the store keeps no broken track.
					resolver.delete(entry, null, null);
					throw e;
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// The result is ignored. If the folder cannot be made, opening the file below
				// throws.
				dir.mkdirs();
				// An existing file of the same name is overwritten.
				File file = new File(dir, name);
				try (OutputStream out = new FileOutputStream(file)) {
					copy(in, out);
				} catch (IOException e) {
					file.delete();
					throw e;
				}
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				entry = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (entry == null) {
					return false;
				}
			}
		}
		// type is one of the three here, and entry is non-null.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
		return true;
	}

	/** An asset is read from the playlist folder; any other entry from the address it names. */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		// Non-asset entries are opened with java.net.URL, so uri must use a scheme it supports.
		if (!item.isAsset()) {
			return new URL(item.uri).openStream();
		}
		String path = item.uri;
		// Folder "Audio1" and uri "song.mp3" give "Audio1/song.mp3". A null or empty folder reads
		// from the assets root.
		if (folder != null && !"".equals(folder)) {
			path = folder + "/" + path;
		}
		return getAssets().open(path);
	}

	/**
	 * Does not close either stream; the callers' try-with-resources do.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
	}
}

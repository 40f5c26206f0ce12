package com.mivorio.dev842139.app997605;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A tab's track list with the entry being played, its repeat mode and its play order: the list
 * order, or a shuffled order that is kept until the next shuffle.
 */
public class Playlist extends PlaylistHeader {

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum AdvanceReason {MANUAL}

	public enum PlaylistType {AUTOMATIC}

	public PlaylistType type = PlaylistType.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The service's state, copied in when a list is handed to the service. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** The shuffled play order: positions in items. */
	private final int[] order;
	/**
	 * -1 means that no entry is current.
	 */
	private int currentIndex = -1;

	Playlist(PlaylistHeader header, List<AudioItem> items) {
		header.copyHeaderTo(this);
		// A name with a slash after its first character gives a folder: "rock/live" gives "rock",
		// and "/live" gives none.
		if (folder == null && name != null && name.lastIndexOf('/') > 0) {
			folder = name.substring(0, name.lastIndexOf('/'));
		}
		// Copied, so later changes to the caller's list do not reach the playlist.
		this.items = new ArrayList<>(items);
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/** True when the list has entries that the playlist manager expands (see TrackType). */
	public static boolean isExpandable(Context context, int typesArr, int filesArr) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArr);
		String[] files = res.getStringArray(filesArr);
		// Stops at the shorter array; only types is looked at.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TrackType.fromName(types[i]).isExpandable()) {
				return true;
			}
		}
		return false;
	}

	/** Called before a list is handed to the service; a list holds no shared state to settle. */
	static void checkState() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index outside the list leaves no entry current. */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same list: the same owner and name, whatever its entries. */
	public boolean matches(Playlist other) {
		return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
	}

	public boolean isSameObject(Object other) {
		return this == other;
	}

	public boolean isSameOrder(Playlist other) {
		return other != null && Arrays.equals(order, other.order);
	}

	/** A new play order, starting with the current entry so that the rest follow it. */
	public void shuffle() {
		List<Integer> positions = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			// Four entries with entry 2 current shuffle 0, 1 and 3 and put 2 in front, e.g. [2, 3,
			// 0, 1]. With no current entry, all of them are shuffled.
			if (i != currentIndex) {
				positions.add(i);
			}
		}
		Collections.shuffle(positions);
		if (isValidIndex(currentIndex)) {
			positions.add(0, currentIndex);
		}
		for (int i = 0; i < order.length; i++) {
			order[i] = positions.get(i);
		}
	}

	/**
	 * The next entry in play order. Past the last one the list starts again when it repeats, and
	 * otherwise ends with no entry current; from there the next is the first.
	 */
	public void advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return;
		}
		// With no current entry, playPosition gives -1, so the next step is 0, the first entry.
		int step = playPosition(currentIndex) + 1;
		if (step == items.size()) {
			// ONE_TRACK goes round just as ALL_TRACKS does.
			if (repeatMode == RepeatMode.OFF) {
				currentIndex = -1;
				return;
			}
			step = 0;
		}
		currentIndex = entryAt(step);
	}

	/**
	 * The previous entry in play order. Before the first one the list goes round to the last when it
	 * repeats, and otherwise stays on the first; with no entry current it goes to the last.
	 */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		int step = playPosition(currentIndex);
		if (step > 0) {
			step--;
		} else if (step == -1 || repeatMode != RepeatMode.OFF) {
			step = items.size() - 1;
		}
		currentIndex = entryAt(step);
	}

	private int entryAt(int step) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[step] : step;
	}

	private int playPosition(int index) {
		if (!isValidIndex(index)) {
			return -1;
		}
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return index;
		}
		for (int step = 0; step < order.length; step++) {
			if (order[step] == index) {
				return step;
			}
		}
		return -1;
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		writeHeader(json);
		// Enums are stored by name, so renaming a constant makes saved files fail to load.
		json.put("type", type.name());
		json.put("shuffleMode", shuffleMode.name());
		json.put("repeatMode", repeatMode.name());
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			JSONObject track = new JSONObject();
			// JSONObject.put with a null value removes the key, so a null field is left out and
			// read back as null by optString.
			track.put("uri", item.uri);
			track.put("title", item.title);
			track.put("description", item.description);
			track.put("type", item.type.name());
			track.put("album", item.album);
			track.put("artist", item.artist);
			track.put("year", item.year);
			tracks.put(track);
		}
		json.put("tracks", tracks);
		JSONArray playOrder = new JSONArray();
		// Saved in every mode, so a shuffled order survives a reload.
		for (int position : order) {
			playOrder.put(position);
		}
		json.put("order", playOrder);
		return json;
	}

	static Playlist fromJson(JSONObject json) throws JSONException {
		PlaylistHeader header = new PlaylistHeader();
		header.readHeader(json);
		JSONArray tracks = json.getJSONArray("tracks");
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			// uri and type are required: a missing one throws JSONException, and an unknown type
			// name throws IllegalArgumentException.
			AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
					track.optString("description", null), TrackType.valueOf(track.getString("type")));
			item.album = track.optString("album", null);
			item.artist = track.optString("artist", null);
			item.year = track.optString("year", null);
			items.add(item);
		}
		Playlist playlist = new Playlist(header, items);
		playlist.type = PlaylistType.valueOf(json.getString("type"));
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		JSONArray playOrder = json.getJSONArray("order");
		// Takes as many positions as there are tracks; a shorter "order" array throws
		// JSONException.
		for (int i = 0; i < playlist.order.length; i++) {
			playlist.order[i] = playOrder.getInt(i);
		}
		return playlist;
	}

	/**
	 * Makes a playlist from rows of entries (uri, title, description, type). The managers expand a
	 * list on their worker thread with addTracks, and can cancel it meanwhile.
	 */
	public static class Builder extends PlaylistHeader {

		public enum State {PENDING, RUNNING, FINISHED, CANCELLED}

		private static final int TIMEOUT_MS = 15000;

		public PlaylistType type = PlaylistType.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * volatile because cancel() runs on a different thread from addTracks.
		 */
		private volatile State state = State.PENDING;
		private volatile boolean failed;

		public Builder(Context context) {
		}

		public Builder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds the rows of the four arrays as they are. */
		public Builder fromResources(Context context, int filesArr, int titlesArr, int descriptionsArr, int typesArr) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesArr);
			String[] titles = res.getStringArray(titlesArr);
			String[] descriptions = res.getStringArray(descriptionsArr);
			String[] types = res.getStringArray(typesArr);
			// titles, descriptions and types must be at least as long as files.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.fromName(types[i])));
			}
			return this;
		}

		/**
		 * Adds the rows in order, a playlist row replaced by the entries of the M3U playlist it
		 * names. The playlist is read from the web, so this runs off the main thread; if it cannot
		 * be read, build() gives no playlist.
		 */
		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			moveTo(State.RUNNING);
			// Cancel and failure are checked once per row, so an expand() under way finishes its
			// playlist first.
			for (int i = 0; i < files.length && !failed && !isCancelled(); i++) {
				TrackType type = TrackType.fromName(types[i]);
				if (type.isExpandable()) {
					expand(files[i], titles[i], descriptions[i]);
				} else {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
			return this;
		}

		/** Each entry takes its title from "#EXTINF:seconds,title" (-1 seconds: a live stream). */
		private void expand(String playlistUri, String title, String description) {
			try {
				URL base = new URL(playlistUri);
				URLConnection connection = base.openConnection();
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				try (BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
					String entryTitle = title;
					boolean live = false;
					String line;
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						if (line.startsWith("#EXTINF:")) {
							int comma = line.indexOf(',');
							// 8 skips "#EXTINF:". "#EXTINF:-1,Radio" gives "-1", a live stream;
							// "#EXTINF:245,Song" gives a file titled "Song".
							live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
							// A line with nothing after the comma keeps the title it had.
							if (comma >= 0 && comma + 1 < line.length()) {
								entryTitle = line.substring(comma + 1).trim();
							}
						} else if (line.length() > 0 && !line.startsWith("#")) {
							items.add(new AudioItem(new URL(base, line).toString(), entryTitle, description,
									live ? TrackType.STREAM : TrackType.FILE));
							// Reset so that an #EXTINF line applies only to the entry after it.
							entryTitle = title;
							live = false;
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Stops addTracks and makes build() return null, dropping the entries already
				// added.
				failed = true;
			}
		}

		/** The playlist, or null when the builder was cancelled or a playlist row could not be read. */
		public Playlist build() {
			if (failed || isCancelled()) {
				return null;
			}
			// build() needs no addTracks call; a builder filled by fromResources goes straight
			// from PENDING to FINISHED.
			moveTo(State.FINISHED);
			Playlist playlist = new Playlist(this, items);
			playlist.type = type;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// Shuffles with no entry current, so every position is shuffled.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public synchronized void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		private synchronized void moveTo(State next) {
			// Once CANCELLED, the state stays so. Being synchronized with cancel() keeps the check
			// and the set from interleaving with it.
			if (state != State.CANCELLED) {
				state = next;
			}
		}
	}

	/**
	 * Reads a playlist from, or writes one to, a file in the app's private files. A manager cancels
	 * it by setting its state to CANCELLED; a load or save under way then leaves it so.
	 */
	public static class PlaylistLoader {

		public enum State {IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED}

		public volatile State state = State.IDLE;
		/** When the loaded file was last written, in milliseconds. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * A missing file throws FileNotFoundException; a file that holds no playlist leaves the
		 * loader failed.
		 */
		public void load(Context context, String filename) throws IOException {
			// A cancelled loader still loads, but its state stays CANCELLED.
			moveTo(State.LOADING);
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			// If this throws, the state stays LOADING.
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					text.write(buffer, 0, n);
				}
			}
			timestamp = context.getFileStreamPath(filename).lastModified();
			try {
				playlist = fromJson(new JSONObject(text.toString("UTF-8")));
				moveTo(State.LOADED);
			} catch (JSONException | RuntimeException e) {
				playlist = null;
				moveTo(State.FAILED);
			}
		}

		/** The loaded playlist. */
		public Playlist build(Context context) {
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			moveTo(State.SAVING);
			byte[] text;
			try {
				text = playlist.toJson().toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				// Wrapped so that callers handle one exception type.
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any existing file with the new text.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(text);
			}
			// A failed write leaves the state at SAVING.
			moveTo(State.SAVED);
		}

		public boolean isLoading() {
			return state == State.LOADING;
		}

		public boolean isSaving() {
			return state == State.SAVING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		private synchronized void moveTo(State next) {
			if (state != State.CANCELLED) {
				state = next;
			}
		}
	}
}

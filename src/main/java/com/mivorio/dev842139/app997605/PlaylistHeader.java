package com.mivorio.dev842139.app997605;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The describing fields of a playlist, shared by Playlist and Playlist.Builder: the managers copy
 * them from the playlist they expand into the builder, and the playlist file keeps them.
 */
class PlaylistHeader {

	/** The owner: the class name of the tab that built the list. */
	public String id;
	/** "Audio&lt;N&gt;/playlist_&lt;n&gt;"; the part before the slash is the default folder. */
	public String name;
	/** The assets folder that asset entries are relative to. */
	public String folder;
	public String title;
	public String subtitle;
	public String description;
	public String author;
	public String category;
	public String link;
	public String uri;
	public String mimeType;
	public String artwork;
	public String image;
	public String cover;
	public String thumbnail;

	/**
	 * Every non-static String field declared here is copied, written and read automatically. A new
	 * field joins all three, and renaming a field renames its JSON key.
	 */
	private static final List<Field> FIELDS = new ArrayList<>();
	static {
		for (Field field : PlaylistHeader.class.getDeclaredFields()) {
			if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
				FIELDS.add(field);
			}
		}
	}

	void copyHeaderTo(PlaylistHeader to) {
		// Null fields are copied too, so the target's old values are overwritten.
		for (Field field : FIELDS) {
			set(field, to, get(field, this));
		}
	}

	void writeHeader(JSONObject json) throws JSONException {
		for (Field field : FIELDS) {
			// org.json's put with a null value removes the key, so unset fields are left out of
			// the file.
			json.put(field.getName(), get(field, this));
		}
	}

	void readHeader(JSONObject json) {
		// A key missing from the file gives null, which replaces any value already held.
		for (Field field : FIELDS) {
			set(field, this, json.optString(field.getName(), null));
		}
	}

	private static Object get(Field field, PlaylistHeader from) {
		try {
			return field.get(from);
		} catch (IllegalAccessException e) {
			// The fields are public and reached from this class, so this is not expected to
			// happen; it is wrapped to stay unchecked.
			throw new IllegalStateException(e);
		}
	}

	private static void set(Field field, PlaylistHeader to, Object value) {
		try {
			field.set(to, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}

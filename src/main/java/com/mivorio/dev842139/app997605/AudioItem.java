package com.mivorio.dev842139.app997605;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One playlist entry: where it plays from (uri, relative to the playlist folder for an asset), what
 * the tab shows of it, and the tags the track-info lookup fills in (album, artist, year).
 */
public class AudioItem implements Parcelable {

	public String uri;
	public String title;
	public String description;
	public TrackType type;
	public String album;
	public String artist;
	public String year;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** An entry with nothing in it, which matches no real entry. */
	static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	public boolean isAsset() {
		return type.isAsset();
	}

	public boolean isCacheable() {
		return type.isCacheable();
	}

	public boolean hasShareableUri() {
		return type.hasShareableUri();
	}

	/** The same entry: same uri, kind, title and description (the looked-up tags may differ). */
	public boolean isSameItem(AudioItem other) {
		// Album, artist and year are not compared, so filling in the looked-up tags does not make
		// this a different entry.
		return other != null && TextUtils.equals(uri, other.uri) && type == other.type
				&& TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description);
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls are the same. A null and a non-null are not, whichever side the null is on.
		return a == b || (a != null && a.isSameItem(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in createFromParcel. The type travels by name,
		// so renaming a constant breaks valueOf on read, and a null type throws here.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

package com.BelvoBex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream, or (before expansion) a
 * playlist file that the PlaylistManager expands into its tracks.
 */
public class AudioItem implements Parcelable {
	/** The track types of the screens' {@code R.array.AudioNNNNNN_track_types} arrays, by lower-case name. */
	public enum Type {
		ASSET, REMOTE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	public String title;
	public String description;
	/** Path under the playlist's asset folder, or the URL of a remote file, stream or playlist file. */
	public String uri;
	public String album;
	public String artist;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A placeholder that matches no item. */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, Type.ASSET);
	}

	/**
	 * A null first item gives false.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A remote file, which can be downloaded into the cache. */
	public boolean isCacheable() {
		return type == Type.REMOTE;
	}

	/** The item has a web URL to show or share. */
	public boolean isRemote() {
		// Streams count as remote but not as cacheable.
		return type == Type.REMOTE || type == Type.STREAM;
	}

	public boolean isSameAs(AudioItem other) {
		// Only uri and type are compared; title, description and tags are ignored. Items with null
		// uris never match.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here must match createFromParcel: uri, title, description, type, then album,
		// artist, year.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so they read uri, title, description and
			// type in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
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

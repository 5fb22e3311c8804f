package com.BelvoBex;

/**
 * A live stream's status, the seven comma-separated values of its server's status page (7.html):
 * current listeners, status (0 = offline), peak, max and unique listeners, bitrate and the song title.
 */
final class TrackInfo2 {
	/**
	 * The single instance that empty() returns; another TrackInfo2 with equal fields is not this
	 * one under ==.
	 */
	private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	/**
	 * Nothing is checked here, so a non-null title holds only while callers pass one; parse passes
	 * a piece of split, which is never null.
	 */
	TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The shared "no information" value; callers compare with ==. */
	public static TrackInfo2 empty() {
		return EMPTY;
	}

	/** The song now playing, never null. */
	public String getSongTitle() {
		return songTitle;
	}
}

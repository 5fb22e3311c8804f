package com.BelvoBex;

/**
 * The tags of a track (title, artist, album, year, genre) as MediaMetadataRetriever reads them; a tag
 * the file lacks is null.
 */
final class TrackInfo {
	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String genre;

	/**
	 * Stores the tags as given; none is checked, and any may be null.
	 */
	TrackInfo(String title, String artist, String album, String year, String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.genre = genre;
	}
}

/*
 * Once track info arrives, closes dialog 3, clears the pending metadata task and item, fills the
 * activity's track-info fields from the item and the result, and opens dialog 2. A null result
 * leaves artist, album and year as empty strings rather than null. The shoutcast field is always
 * blank, and the scroll position resets to 0.
 */
package com.BelvoBex;

final class Audio237027TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio237027 activity;
	final AudioItem item;

	Audio237027TrackInfoLoadedCallback(Audio237027 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.metadataTask = null;
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.pendingItem = null;
		this.activity.showDialog(2);
	}
}

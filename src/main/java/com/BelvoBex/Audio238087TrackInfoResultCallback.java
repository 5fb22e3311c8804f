/*
 * Handles a track-info result by removing dialog 3, clearing owner.trackInfoTask, and filling the
 * owner's track-info fields from the item and the result. It uses empty strings when the result is
 * null, resets the scroll position, clears contextItem, and then shows dialog 2.
 */
package com.BelvoBex;

final class Audio238087TrackInfoResultCallback implements TrackInfoCallback {
	final Audio238087 owner;
	final AudioItem item;

	Audio238087TrackInfoResultCallback (Audio238087 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		owner.removeDialog (3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.contextItem = null;
		owner.showDialog (2);
	}
}

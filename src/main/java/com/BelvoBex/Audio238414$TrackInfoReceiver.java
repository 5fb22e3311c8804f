/*
 * Dismisses dialog 3, clears the owner's pending task and item, fills the track-info fields from
 * the received TrackInfo (blank when it is null), resets scrolling to the top, and shows dialog 2.
 */
package com.BelvoBex;

final class Audio238414$TrackInfoReceiver implements TrackInfoCallback {
	final Audio238414 owner;
	final AudioItem item;

	Audio238414$TrackInfoReceiver(Audio238414 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist; 
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// no track info; leave track info fields blank.
			owner.trackInfoArtist = ""; 
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		owner.pendingItem = null;
		owner.showDialog(2);
	}
}

/*
 * Implements TrackInfoCallback for one item: it removes dialog 3, clears the owner's pending task
 * and item, fills the track info fields and opens dialog 2. Artist, album and year come from the
 * parsed info, or become empty strings when it is null, and the scroll position goes back to 0.
 */
package com.BelvoBex;

// / <summary>
/// Shows the track info dialog once the track info has been loaded.
/// </summary>
final class Audio238422TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio238422 owner;
	final AudioItem item;

	Audio238422TrackInfoLoadedCallback(Audio238422 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo parsedTrackInfo) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		if (parsedTrackInfo != null) {
			owner.trackInfoArtist = parsedTrackInfo.artist;
			owner.trackInfoAlbum = parsedTrackInfo.album;
			owner.trackInfoYear = parsedTrackInfo.year;
		} else {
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

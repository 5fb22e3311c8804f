/*
 * Fills the owner's track-info fields for its item when a lookup finishes, then clears the pending
 * task and track, resets the scroll to the top and shows dialog 2.
 */
package com.BelvoBex;

final class Audio238196TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio238196 owner;

	final AudioItem item;

	Audio238196TrackInfoLoadedCallback(Audio238196 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with the item's title and description and blank
		// artist, album and year.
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
		owner.pendingTrack = null;
		owner.showDialog(2);
	}
}

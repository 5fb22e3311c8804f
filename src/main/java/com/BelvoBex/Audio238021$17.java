/*
 * Takes a TrackInfo result for one AudioItem, removes dialog 3, clears the owner's pending task
 * and fills the owner's trackInfo fields, then shows dialog 2. Title and description always come
 * from the item. Artist, album and year come from the result, or become empty strings when it is
 * null. Shoutcast is always empty and the scroll position resets to 0.
 */
package com.BelvoBex;

final class Audio238021$17 implements TrackInfoCallback {
	final Audio238021 owner;
	final AudioItem item;

	Audio238021$17(Audio238021 audio238021, AudioItem audioItem) {
		this.owner = audio238021;
		this.item = audioItem;
		return;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
        return;
    }

}

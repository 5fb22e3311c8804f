/*
 * Fills the owner's track-info fields when a lookup finishes, then removes dialog 3 and shows
 * dialog 2. Title and description always come from the item, while artist, album and year come
 * from the result.
 */
package com.BelvoBex;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
	final Audio236271 owner;
	final AudioItem item;

	TrackInfoCallbackImpl(final Audio236271 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
        owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
			
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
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
        owner.pendingItem = null;

        owner.showDialog(2);
	}
}

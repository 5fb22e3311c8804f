/*
 * Closes dialog 3, clears the pending task and item, fills the owner's track-info fields from the
 * item and the result, then shows dialog 2.
 */
package com.BelvoBex;

final class Audio238425$17 implements TrackInfoCallback {
	final Audio238425 owner;
	final
	AudioItem item;

	Audio238425$17(Audio238425 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.infoTitle = item.title;
		// A null result blanks artist, album and year rather than keeping an earlier track's
		// values.
		if (null != info) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}

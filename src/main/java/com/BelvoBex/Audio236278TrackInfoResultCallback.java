/*
 * Handles a metadata result. It clears the outer activity's pending task and item, fills the
 * track-info fields from the item plus the result's artist, album and year (blanks when the result
 * is null), resets the scroll to the top, and shows dialog 2 after removing dialog 3.
 */
package com.BelvoBex;

final class Audio236278TrackInfoResultCallback implements TrackInfoCallback {
	final Audio236278 outer;
	final AudioItem item;

	Audio236278TrackInfoResultCallback(final Audio236278 outer,
	                        final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.trackInfoTitle = item.title;
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.trackInfoShowing = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}

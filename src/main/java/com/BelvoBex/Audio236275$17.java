/*
 * Callback for a track-info lookup. It removes dialog 3, clears the outer trackInfoTask, copies
 * the item's title and description and the result's artist, album and year into the outer fields,
 * then shows dialog 2.
 */
package com.BelvoBex;

final class Audio236275$17 implements TrackInfoCallback {
	final Audio236275 outer;
	final AudioItem item;
	
	Audio236275$17(Audio236275 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackItem = null;
		outer.showDialog(2);				
	}
}

/*
 * Fills the outer activity's track-info fields from a TrackInfo result for one item, clears
 * metadataTask and pendingItem, then removes dialog 3 and shows dialog 2.
 */
package com.BelvoBex;

final class Audio238031$17 implements TrackInfoCallback {
	final Audio238031 outer;
	final AudioItem item;

	Audio238031$17(Audio238031 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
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
		outer.trackInfoShowing = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}

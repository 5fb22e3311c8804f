/*
 * Closes dialog 3, clears the pending task, copies the item's title and description plus any
 * received artist, album and year into the Audio237012 instance, then shows dialog 2.
 */
package com.BelvoBex;

final class Audio237012$17 implements TrackInfoCallback {
	Audio237012$17(final Audio237012 instance, final AudioItem audioItem) {
		outer = instance;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final com.BelvoBex.TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Reset so the new details open scrolled to the top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
	}

	private final Audio237012 outer;

	private final AudioItem item;

}

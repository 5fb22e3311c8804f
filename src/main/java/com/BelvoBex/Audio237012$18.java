/*
 * Shows the track details dialog without fetched data: dialog 3 is removed, artist, album, year
 * and Shoutcast text are emptied, and only the item's title and description appear in dialog 2.
 */
package com.BelvoBex;

final class Audio237012$18 implements Runnable {
	Audio237012$18(final Audio237012 instance, final AudioItem audioItem) {
		outer = instance;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private final Audio237012 outer;

	private final AudioItem item;

}

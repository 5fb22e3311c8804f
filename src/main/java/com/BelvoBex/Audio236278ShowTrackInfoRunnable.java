/*
 * Fills the outer activity's track-info fields from the item's title and description, clearing
 * artist, album, year and the stream field, then removes dialog 3 and shows dialog 2.
 */
package com.BelvoBex;

final class Audio236278ShowTrackInfoRunnable implements Runnable {
	final Audio236278 outer;
	final AudioItem item;

	Audio236278ShowTrackInfoRunnable(final Audio236278 outer,
	                      final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio236278.access$5300(outer);
		Audio236278.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio236278.access$5100(outer);
		outer.trackInfoShowing = true;
		outer.showDialog(2);
	}
}

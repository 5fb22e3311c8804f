/*
 * Runnable that fills the outer activity's track-info fields from the item alone, leaving artist,
 * album, year and shoutcast empty, then removes dialog 3 and shows dialog 2.
 */
package com.BelvoBex;

final class Audio238031$18 implements Runnable {
	final Audio238031 outer;
	final AudioItem item;

	Audio238031$18(Audio238031 audio238031, AudioItem audioitem) {
		outer = audio238031;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio238031.access$5300(outer);
		Audio238031.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio238031.access$5100(outer);
		outer.trackInfoShowing = true;
		outer.showDialog(2);
	}
}

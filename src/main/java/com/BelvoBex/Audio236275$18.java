/*
 * Runnable that shows dialog 2 for an item without any fetched track info. Only the item's title
 * and description are filled in; artist, album, year and shoutcast are blanked.
 */
package com.BelvoBex;

final class Audio236275$18 implements Runnable {
	final Audio236275 outer;
	final AudioItem item;
	
	Audio236275$18(Audio236275 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio236275.resetTrackInfo(outer);
		Audio236275.prepareTrackInfoDialog(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Audio236275.fillTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);			
	}
}

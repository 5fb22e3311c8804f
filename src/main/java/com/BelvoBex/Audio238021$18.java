/*
 * Fills the owner's track-info fields from the item alone, with empty artist, album, year and
 * shoutcast and the scroll at 0, then replaces dialog 3 with dialog 2. This gives the same values
 * as the null-result path of Audio238021$17.
 */
package com.BelvoBex;

final class Audio238021$18 implements Runnable {
	final Audio238021 owner;
	final AudioItem item;

	Audio238021$18(Audio238021 audio238021, AudioItem audioItem) {
		this.owner = audio238021;
		this.item = audioItem;
		return;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        return;
    }

}

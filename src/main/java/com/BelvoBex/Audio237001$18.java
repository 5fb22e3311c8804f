/*
 * Opens dialog 2 for the captured item with only its title and description. The other track-info
 * fields are set to empty strings, and calls to Audio237001's access methods come before and after
 * these assignments.
 */
package com.BelvoBex;

final class Audio237001$18 implements Runnable {
    final Audio237001 outer;
    final AudioItem item;

    Audio237001$18(Audio237001 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
     public final void run() {
        outer.removeDialog(3); Audio237001.access$5300(outer);
        String s;
        Audio237001.access$5500(outer);
        outer.trackInfoTitle = item.title;
        s = "";
        outer.trackInfoArtist = s;
        outer.trackInfoAlbum = s;
        outer.trackInfoYear = s;
        outer.trackInfoShoutcast = s;
        s = item.description;
        outer.trackInfoDescription = s;
        Audio237001.access$5100(outer);
        // The fields are set before the flag and showDialog, so dialog 2 reads this item's values.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

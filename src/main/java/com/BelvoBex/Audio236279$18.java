/*
 * Runnable that removes dialog 3 and shows dialog 2 for one AudioItem. Only the item's title and
 * description are filled in; artist, album, year and shoutcast are set to empty strings.
 */
package com.BelvoBex;

final class Audio236279$18 implements Runnable {

    final Audio236279 outer;
    final AudioItem item;

    Audio236279$18(Audio236279 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio236279.access$5300(outer);
        Audio236279.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio236279.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

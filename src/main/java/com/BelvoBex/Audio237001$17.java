/*
 * Fills Audio237001's track-info fields from a TrackInfo result for the captured item, then swaps
 * dialog 3 for dialog 2.
 */
package com.BelvoBex;

final class Audio237001$17 implements TrackInfoCallback {
    final Audio237001 outer;
    final AudioItem item;

    Audio237001$17(Audio237001 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3); outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with empty artist, album and year, so the title and
        // description still show.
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
        // All fields and the scroll position are set before showDialog, so dialog 2 starts from
        // the top and shows this item's data.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}

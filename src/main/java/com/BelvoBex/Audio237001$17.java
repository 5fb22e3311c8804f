package com.BelvoBex;

final class Audio237001$17 implements TrackInfoCallback {
    final Audio237001 outer;
    final AudioItem item;

    Audio237001$17(Audio237001 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Closes the loading dialog and fills the track-info fields. A null trackInfo leaves artist,
     * album and year empty. It then shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3); Audio237001.access$5300(outer);
        outer.trackInfoTitle = item.title;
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
        Audio237001.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio237001.access$5500(outer);
        outer.showDialog(2);
    }
}

/*
 * Callback that runs when track info for one AudioItem arrives. It removes dialog 3, clears
 * infoTask and infoItem, fills the activity's track-info fields from the result and the item,
 * resets the scroll position to 0 and shows dialog 2.
 */
package com.BelvoBex;

final class Audio236279$17 implements TrackInfoCallback {

    final Audio236279 outer;
    final AudioItem item;

    Audio236279$17(Audio236279 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year alongside the
        // item's own title and description.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.infoItem = null;
        outer.showDialog(2);
    }
}

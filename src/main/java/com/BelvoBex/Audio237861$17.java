/*
 * Callback that closes dialog 3, fills the activity's track-info fields from the item and the
 * result, and then opens dialog 2.
 */
package com.BelvoBex;

final class Audio237861$17 implements TrackInfoCallback{

    final Audio237861 activity;
    final AudioItem item;
    
    Audio237861$17(Audio237861 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoYear = trackInfo.year;
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
        } else {
            activity.trackInfoYear = "";
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The pending item is cleared before showDialog opens the info dialog.
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}

/*
 * Receives the track info lookup result, fills the activity's track info fields and opens dialog 2
 * to show them, then clears the pending task and item. Title and description always come from the
 * focused item. A null result leaves artist, album and year empty, and trackInfoShoutcast is
 * always blank.
 */
package com.BelvoBex;

final class Audio237000TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio237000 activity;
    final AudioItem focusedItem;

    Audio237000TrackInfoLoadedCallback(Audio237000 activity, AudioItem focusedItem) {
        this.activity = activity;
        this.focusedItem = focusedItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed first, then the fields are set before dialog 2 is shown with them.
        activity.removeDialog(3);
        activity.pendingTrackInfoTask = null;

        activity.trackInfoTitle = focusedItem.title;

        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = focusedItem.description;

        // The scroll position is reset so dialog 2 opens at the top.
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}

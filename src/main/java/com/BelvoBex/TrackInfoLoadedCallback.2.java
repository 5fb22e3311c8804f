package com.BelvoBex;

/**
 * Fills the track info dialog fields from the loaded info, or with empty strings when none came,
 * and then shows the dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio237000 activity;
    final AudioItem focusedItem;

    TrackInfoLoadedCallback(Audio237000 activity, AudioItem focusedItem) {
        this.activity = activity;
        this.focusedItem = focusedItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed first, then the fields are reset and set before dialog 2 is prepared
        // and shown with them.
        activity.removeDialog(3);
        activity.resetTrackInfoFields();

        activity.trackItemTitle = focusedItem.title;

        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            // The title line shows the year from the track info.
            activity.trackInfoTitleLine = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoTitleLine = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = focusedItem.description;

        activity.refreshTrackInfoViews();

        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}

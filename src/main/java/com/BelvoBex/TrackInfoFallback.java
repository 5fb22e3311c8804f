/*
 * Runnable that shows dialog 2 without fetched track info. It closes dialog 3, has the activity
 * reset and prepare its fields, fills in the focused item's title and description and blanks the
 * rest, then refreshes the views before showing the dialog.
 */
package com.BelvoBex;

final class TrackInfoFallback implements Runnable {
    final Audio237000 activity;
    final AudioItem focusedItem;

    TrackInfoFallback(Audio237000 activity, AudioItem focusedItem) {
        this.activity = activity;
        this.focusedItem = focusedItem;
    }

    @Override
    public void run() {
        activity.removeDialog(3);

        activity.resetTrackInfoFields();
        activity.prepareTrackInfoDialog();

        activity.trackItemTitle = focusedItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoTitleLine = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = focusedItem.description;

        activity.refreshTrackInfoViews();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

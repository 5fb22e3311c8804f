package com.BelvoBex;

/**
 * Shows dialog 2 with only the item's own title and description, and leaves the other fields
 * empty.
 */
final class Audio238100$18 implements Runnable {
    final Audio238100 activity;
    final AudioItem item;

    Audio238100$18(final Audio238100 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio238100.resetTrackInfoDialog(activity);
        // Here prepareTrackInfoDisplay runs before the fields are set; in Audio238100$17 it runs
        // after the refresh.
        Audio238100.prepareTrackInfoDisplay(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio238100.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

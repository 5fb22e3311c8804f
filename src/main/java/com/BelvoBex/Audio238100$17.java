/*
 * Fills the activity's track-info fields for one item from a loaded TrackInfo, then removes dialog
 * 3 and opens dialog 2. Title and description always come from the item, not from the info.
 */
package com.BelvoBex;

final class Audio238100$17 implements TrackInfoCallback {

    final Audio238100 activity;
    final AudioItem item;

    Audio238100$17(final Audio238100 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        activity.removeDialog(3);
        Audio238100.resetTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio238100.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio238100.prepareTrackInfoDisplay(activity);
        // Dialog 2 opens last, after refreshTrackInfoViews and prepareTrackInfoDisplay have run on
        // the new field values.
        activity.showDialog(2);
    }
}

/*
 * Removes dialog 3, clears the activity's current task and pending item, and opens dialog 2 with
 * only the item's title and description. Every other info field is left blank.
 */
package com.BelvoBex;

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
        activity.currentTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The stored scroll offset is set back to 0 before dialog 2 is shown.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

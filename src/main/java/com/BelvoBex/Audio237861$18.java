/*
 * Runnable that shows dialog 2 for the item with no fetched details.
 */
package com.BelvoBex;

final class Audio237861$18 implements Runnable { 

    final Audio237861 activity;
    final AudioItem item;
    
    Audio237861$18(Audio237861 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // All info fields are emptied, so only the item's title and description appear.
        activity.trackInfoYear = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

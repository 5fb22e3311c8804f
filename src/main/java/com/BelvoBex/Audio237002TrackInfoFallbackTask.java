/*
 * Runnable that shows track info from the item alone. It closes dialog 3, clears the pending task
 * and item, and fills title and description from the item with the other fields blank. It then
 * resets the scroll to zero and opens dialog 2.
 */
package com.BelvoBex;

final class Audio237002TrackInfoFallbackTask implements Runnable {

    final Audio237002 activity;
    final AudioItem item;
    
    Audio237002TrackInfoFallbackTask(Audio237002 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        this.activity.pendingTrackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Blank strings rather than null, the same values TrackInfoLoadCallback uses when it gets
        // no info.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

}

/*
 * Callback that fills the activity's track info fields once a TrackInfo lookup finishes, then
 * shows dialog 2 in place of dialog 3. Title and description always come from the AudioItem;
 * artist, album and year come from the result.
 */
package com.BelvoBex;

final class TrackInfoLoadCallback implements TrackInfoCallback {

    final Audio237002 activity;
    final AudioItem item;
    
    TrackInfoLoadCallback(Audio237002 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        this.activity.pendingTrackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        
        // A null result still opens the dialog, with artist, album and year blank, matching the
        // fallback task.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // This path never fills the shoutcast text, so it is cleared to avoid showing a value left
        // from an earlier item.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackInfoItem = null;
        this.activity.showDialog(2);
    }

}

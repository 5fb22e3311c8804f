package com.BelvoBex;

final class TrackInfoFallbackTask implements Runnable {

    final Audio237002 activity;
    final AudioItem item;
    
    TrackInfoFallbackTask(Audio237002 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        Audio237002.clearTrackInfo(this.activity);
        // Refreshes before filling the fields, unlike TrackInfoLoadCallback, so the view shows the
        // cleared state.
        Audio237002.refreshTrackInfoView(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        
        Audio237002.applyTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

}

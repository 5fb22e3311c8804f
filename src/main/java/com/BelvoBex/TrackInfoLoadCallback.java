package com.BelvoBex;

final class TrackInfoLoadCallback implements TrackInfoCallback {

    final Audio237002 activity;
    final AudioItem item;
    
    TrackInfoLoadCallback(Audio237002 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Any previous track info is cleared before the fields are filled, so nothing stale mixes in.
     */
    @Override
    public void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio237002.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        
        // With no info, artist, album and year are blanked while title and description still come
        // from the item.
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
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        
        Audio237002.applyTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        Audio237002.refreshTrackInfoView(this.activity);
        // Set before showing so the dialog is built from the filled fields.
        this.activity.showDialog(2);
    }

}

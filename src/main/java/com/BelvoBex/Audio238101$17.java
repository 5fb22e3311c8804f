/*
 * Callback that fills the owning Audio238101's track-info fields for one AudioItem and replaces
 * dialog 3 with dialog 2 once the lookup returns.
 */
package com.BelvoBex;

final class Audio238101$17 implements TrackInfoCallback {
    final /* synthetic */ Audio238101 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio238101$17(Audio238101 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings;
        // the title and description always come from the item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The scroll position is reset to the top and the pending item is cleared before dialog 2
        // opens.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.showDialog(2);
    }
}

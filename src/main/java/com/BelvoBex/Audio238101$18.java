/*
 * Runnable that shows dialog 2 for one AudioItem without a track lookup. It closes dialog 3,
 * dismisses any track-info task and unregisters the sleep timer before resetting the artist,
 * album, year and shoutcast fields.
 */
package com.BelvoBex;

final class Audio238101$18 implements Runnable {
    final /* synthetic */ Audio238101 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio238101$18(Audio238101 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.dismissTrackInfoTask();
        this.this$0.unregisterForSleepTimer();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // displayShoutcastTrackInfo runs after the fields are reset and before showingTrackInfo is
        // set and dialog 2 opens.
        this.this$0.displayShoutcastTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

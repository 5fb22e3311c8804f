/*
 * Listener given to StreamInfoTask2 for one AudioItem. Track info is handed to the owning
 * Audio238101 for display, and for response codes -3 or -1 the returned HTML is kept in
 * lastBadHtml.
 */
package com.BelvoBex;

final class Audio238101$16 implements StreamInfoTask2.Listener {
    final /* synthetic */ Audio238101 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio238101$16(Audio238101 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Any other error code is ignored.
        if (responseCode == -3 || responseCode == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}

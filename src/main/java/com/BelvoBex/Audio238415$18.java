/*
 * Shows track info for the captured item with only its title and description, after removing
 * dialog 3 and calling autoRemovePopupStream, refreshLastPlayedTrackInfo and updateAd. Unlike
 * Audio238415$17, it leaves the scroll position, pendingTask and pendingItem untouched.
 */
package com.BelvoBex;

final class Audio238415$18
    implements Runnable {

    final Audio238415 this$0;
    final AudioItem val$item;

    Audio238415$18(Audio238415 audio238415, AudioItem audioitem) {
        this$0 = audio238415;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.autoRemovePopupStream();
        this$0.refreshLastPlayedTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateAd();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

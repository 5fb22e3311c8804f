/*
 * Listener for one audio item: track info goes with that item to the owner's showTrackInfo, and on
 * response code -3 or -1 the message is kept in lastBadHtml; other errors are ignored.
 */
package com.BelvoBex;

final class Audio236280$16 implements StreamInfoTask2.Listener {

    final Audio236280 owner;
    final AudioItem audioItem;

    Audio236280$16(Audio236280 audio236280, AudioItem item) {
        this.owner = audio236280;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        owner.showTrackInfo(audioItem, trackInfo);
    }

    @Override
    public final void onError(String errorMessage, int responseCode) {
        if (   (responseCode == -3)
            || (responseCode == -1)
           ) {
            owner.lastBadHtml = errorMessage;
        }
    }
}

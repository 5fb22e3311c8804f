/*
 * Listener bound to one item: it forwards track info to the activity for display, and on failure
 * it stores the message.
 */
package com.BelvoBex;

final class Audio237861$16 implements StreamInfoTask2.Listener {

    final Audio237861 activity;
    final AudioItem item;

    Audio237861$16(Audio237861 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        activity.showTrackInfo(item, trackInfo2);
    }
    
    @Override
    public final void onError(String message, int resultCode) {
        // Keep the message for these failure codes
        if (resultCode == -3 || 
                resultCode == -1) {
            // Any other result code is dropped without effect.
            activity.lastBadHtml = message;
        }
    }
}

package com.BelvoBex;

/**
 * Passes a loaded track info to the activity; on error codes -3 and -1 keeps the message.
 */
final class Audio237000TrackDownloadListener implements StreamInfoTask2.Listener {
    final Audio237000 activity;
    final AudioItem focusedItem;

    Audio237000TrackDownloadListener(Audio237000 activity, AudioItem focusedItem) {
        this.activity = activity;
        this.focusedItem = focusedItem;
    }

    @Override
    public void onTrackInfo(TrackInfo2 trackInfo) {
        // Success is passed on with the item captured when the listener was made, not with
        // whatever is focused now.
        activity.showTrackInfo(focusedItem, trackInfo);
    }

    @Override
    public void onError(String message, int code) {
        // Other error codes are ignored and leave lastBadUrl as it was.
        if (code == -3
                || code == -1) {
            // Each such error overwrites the last kept message.
            activity.lastBadUrl = message;
        }
    }
}

package com.BelvoBex;

/**
 * Listener for the track info requested by Audio238041.
 */
final class Audio238041DownloadListener implements StreamInfoTask2.Listener {
    final Audio238041 audio;
    final AudioItem item;

    Audio238041DownloadListener(Audio238041 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Passes the received track info on to the activity.
     *
     * @param trackInfo the received track info
     */
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        // Forwards to the activity through its accessor, with the item that was requested.
        audio.showTrackInfo(item, trackInfo);
    }

    /**
     * For error codes -3 and -1, remembers the given text in the activity's
     * lastBadHtml field.
     *
     * @param filename text reported with the error
     * @param errorCode code of the error
     */
    @Override
    public final void onError(String filename, int errorCode) {
        // Other error codes are ignored here; only -3 and -1 keep the text.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = filename;
        }
    }
}

/*
 * Receives the result of a StreamInfoTask2 lookup for one AudioItem and hands the track info to
 * the activity's showTrackInfo for that item. On error it may keep the returned contentType text
 * in the activity's lastBadHtml.
 */
package com.BelvoBex;

final class Audio237002TrackInfoDownloadListener implements StreamInfoTask2.Listener {

    final Audio237002 activity;
    final AudioItem item;
    
    Audio237002TrackInfoDownloadListener(Audio237002 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo2 result) {
        this.activity.showTrackInfo(item, result);
    }

    @Override
    public void onError(String contentType, int responseCode) {
        // Only these two error codes keep the returned text
        if (responseCode == -3 ||
                responseCode == -1) {
            activity.lastBadHtml = contentType;
        }
    }
}

/*
 * Passes the track info for one item to the activity's showTrackInfo, and on error records the
 * returned HTML in the activity's lastBadHtml.
 */
package com.BelvoBex;

final class Audio238100$16 implements StreamInfoTask2.Listener {

    final Audio238100 activity;
    final AudioItem item;

    Audio238100$16(final Audio238100 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * The item given to the constructor is paired with each delivered TrackInfo2, so one listener
     * serves one item.
     */
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String html, final int state) {
        // remember the response only for these two error states
        if (state == -3
                || state == -1)
            activity.lastBadHtml = html;
    }
}

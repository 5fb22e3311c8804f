/*
 * Passes the StreamInfoTask2 result for one captured AudioItem to its Audio237001, and keeps the
 * error text only for error codes -3 and -1.
 */
package com.BelvoBex;

final class Audio237001$16 implements StreamInfoTask2.Listener {
    final Audio237001 outer;
    final AudioItem item;

    Audio237001$16(Audio237001 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String error, int code) {
        // Errors with any other code are ignored.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = error;
        }
    }
}

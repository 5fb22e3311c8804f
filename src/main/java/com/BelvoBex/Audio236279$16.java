/*
 * Listener for one AudioItem: it passes stream track info to the Audio236279 activity's
 * showTrackInfo, and for error codes -3 and -1 stores the error string in lastBadHtml, ignoring
 * all other codes.
 */
package com.BelvoBex;

final class Audio236279$16 implements StreamInfoTask2.Listener {

    final Audio236279 outer;
    final AudioItem item;

    Audio236279$16(Audio236279 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        outer.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }
}

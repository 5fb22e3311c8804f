/*
 * Handles stream info for one AudioItem on behalf of an Audio238415 instance: a result goes with
 * that item to showTrackInfo, and an error may leave its message in lastBadHtml.
 */
package com.BelvoBex;

final class Audio238415$16 implements StreamInfoTask2.Listener {
    final Audio238415 this$0;
    final AudioItem   val$item;

    Audio238415$16(Audio238415 audio238415, AudioItem audioitem) {
        this$0 = audio238415;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 p_Result) {
        this$0.showTrackInfo(val$item, p_Result);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only the messages of error codes -3 and -1 are kept
        if ((errorCode == -3) || (errorCode == -1)) {
            this$0.lastBadHtml = errorMessage;
        }
    }
}

package com.BelvoBex;

final class Audio238415$16 implements DownloadCallbacks.DownloadListener {
    final Audio238415 this$0;
    final AudioItem   val$item;

    Audio238415$16(Audio238415 audio238415, AudioItem audioitem) {
        this$0 = audio238415;
        val$item = audioitem;
    }

    @Override
    public final void onItemResolved(DownloadResult p_Result) {
        this$0.onHttpDownloadItemResolved(val$item, p_Result);
    }

    /**
     * Only error codes -3 and -1 are kept in lastBadHtml; other codes are dropped.
     */
    @Override
    public final void onErrorMessage(String errorMessage, int errorCode) {
        // Only the messages of error codes -3 and -1 are kept
        if ((errorCode == -3) || (errorCode == -1)) {
            this$0.lastBadHtml = errorMessage;
        }
    }
}

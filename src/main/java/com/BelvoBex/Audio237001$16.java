package com.BelvoBex;

/**
 * Forwards a download's result to the outer activity. Error codes -1 and -3 store the error text
 * on the outer activity.
 */
final class Audio237001$16 implements DownloadCallbacks.DownloadListener {
    final Audio237001 outer;
    final AudioItem item;

    Audio237001$16(Audio237001 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audio237001.access$3300(outer, item, result);
    }

    @Override
    public final void onError(String error, int code) {
        if (code == -3 || code == -1) {
            outer.lastBadHtml = error;
        }
    }
}

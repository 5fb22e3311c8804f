/*
 * Passes a StreamInfoTask2 result for one AudioItem to its owner. Track info goes to
 * showTrackInfoDialog, error codes -3 and -1 keep the HTML in lastBadHtml, and other errors are
 * ignored.
 */
package com.BelvoBex;

final class Audio238021$16 implements StreamInfoTask2.Listener {
	final Audio238021 owner;
	final AudioItem item;

	Audio238021$16(Audio238021 audio238021, AudioItem audioItem) {
		this.owner = audio238021;
		this.item = audioItem;
		return;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
        owner.showTrackInfoDialog(this.item, trackInfo);
        return;
    }

	@Override
	public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }

        return;
    }

}

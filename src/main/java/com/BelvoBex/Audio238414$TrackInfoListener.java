/*
 * Forwards received track info and the item to the owner's showTrackInfo; on error codes -3 or -1
 * it keeps the HTML in lastBadHtml, and other errors are ignored.
 */
package com.BelvoBex;

final class Audio238414$TrackInfoListener implements StreamInfoTask2.Listener {
	final Audio238414 owner;
	final AudioItem item;

	Audio238414$TrackInfoListener(Audio238414 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2) {
		owner.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String html, int error) {
		if (error == -3 || error == -1) {
			owner.lastBadHtml = html;
		}
	}
}

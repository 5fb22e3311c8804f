/*
 * Passes track info for its item to the owner's showTrackInfo. On error codes -3 or -1 it stores
 * the URL in owner.lastFailedUrl and ignores any other code.
 */
package com.BelvoBex;

final class Audio238087TrackInfoDownloadListener implements StreamInfoTask2.Listener {
	final Audio238087 owner;
	final AudioItem item;

	Audio238087TrackInfoDownloadListener (Audio238087 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError (String url, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			owner.lastFailedUrl = url;
		}
	}
}

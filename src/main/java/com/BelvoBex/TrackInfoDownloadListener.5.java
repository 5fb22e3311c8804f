package com.BelvoBex;

final class TrackInfoDownloadListener implements StreamInfoTask2.Listener {
	final Audio238087 owner;
	final AudioItem item;

	TrackInfoDownloadListener (Audio238087 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoReceived (TrackInfo2 trackInfo) {
		owner.onStreamInfoReceived(item, trackInfo);
	}

	@Override
	public final void onError (String url, int errorCode) {
		// Only error codes -3 and -1 record the failing URL on the owner; other errors are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastFailedUrl = url;
		}
	}
}

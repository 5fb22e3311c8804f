/*
 * Sends a successful StreamInfoTask2 result to the track info dialog; error codes -3 and -1 store
 * the message, and other errors are ignored.
 */
package com.BelvoBex;

final class Audio238022TrackInfoListener implements StreamInfoTask2.Listener {
	final AudioItem item;
	final Audio238022 outer;
	Audio238022TrackInfoListener(Audio238022 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onSuccess(TrackInfo2 currentTrackInfo) {
		outer.show2DialogTrackInfo(item, currentTrackInfo);
	}
	@Override
	public final void onError(String errorMessage, int errorCode) {
		if (errorCode == -3
				|| errorCode == -1) {
			outer.trackInfoError = errorMessage;
		}
	}
}

/*
 * Forwards stream track info for the bound item to the activity, and stores the error string in
 * lastBadHtml for error codes -3 and -1.
 */
package com.BelvoBex;

final class Audio237014$16 implements StreamInfoTask2.Listener {
	final Audio237014 activity;
	final AudioItem item;

	Audio237014$16(Audio237014 audio237014, AudioItem audioItem) {
		activity = audio237014;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 downloadResult) {
		activity.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onError(String str, int i) {
		if (i == -3 || i == -1) {
			activity.lastBadHtml = str;
		}
	}
}

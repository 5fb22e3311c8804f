/*
 * Relays stream info results for one audio item to the activity that requested them, which
 * displays any track info.
 */
package com.BelvoBex;

final class Audio238010TrackInfoDownloadListener implements StreamInfoTask2.Listener {
	private final Audio238010 activity;
	private final AudioItem item;
	
	Audio238010TrackInfoDownloadListener(Audio238010 audioActivity, AudioItem audioItem) {
		activity = audioActivity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int error) {
		// Any other error code leaves the activity unchanged.
		if (error == -3 || error == -1) {
			// Save the bad html
			activity.lastBadHtml = html;
		}
	}
}

/*
 * Forwards downloaded track info to the activity for its item.
 */
package com.BelvoBex;

final class Audio236274TrackInfoDownloadListener implements StreamInfoTask2.Listener {
	final Audio236274 activity;
	final AudioItem item;
	
	Audio236274TrackInfoDownloadListener(Audio236274 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	final public void onTrackInfo(TrackInfo2 r) {
		activity.showTrackInfo(item, r);
	}
	
	@Override
	final public void onError(String badHtml, int iReturnCode) {
		// Only return codes -3 and -1 keep the raw text in lastBadHtml; other errors are dropped.
		if (iReturnCode == -3 || iReturnCode == -1) {
			activity.lastBadHtml = badHtml;
		}
	}
}

/*
 * Forwards a StreamInfoTask2 result for one captured AudioItem to the activity's showTrackInfo,
 * and on some errors keeps the page HTML on the activity.
 */
package com.BelvoBex;

final class Audio238122$16 implements StreamInfoTask2.Listener {
	final Audio238122 activity;
	final AudioItem item;
	Audio238122$16(Audio238122 audio238122, AudioItem audioitem) {
		super();
		activity= audio238122;
		item= audioitem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo2 result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorStatus) {
		// Only statuses -3 and -1 store the HTML; other errors are ignored.
		if ((errorStatus== -3) ||
			(errorStatus== -1)) {
			// Keep the HTML of the page that caused the error
			activity.lastBadHtml= html;
		}	
	}
}

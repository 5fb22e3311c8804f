/*
 * Relays a stream-info lookup for one item back to the activity, which shows any info it returns.
 */
package com.BelvoBex;

final class Audio237999$16 implements StreamInfoTask2.Listener {
	final Audio237999 activity;
	final AudioItem item;

	Audio237999$16(Audio237999 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// Only error codes -3 and -1 keep the HTML; every other code is ignored.
		if(code!=-3 && code!=-1) {
			return;
		}

		activity.lastBadHtml = html;
	}
}

/*
 * Listener for a stream-info lookup on one item. Track info is handed to the outer screen's
 * showTrackInfo for that item; an error only stores its message in lastBadHtml.
 */
package com.BelvoBex;

final class Audio236275$16 implements StreamInfoTask2.Listener {
	final Audio236275 outer;
	final AudioItem item;
	
	Audio236275$16(Audio236275 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String errorMessage,  int status) {
		// only these two status codes keep the error message
		if (status == -3 || 
				status == -1)
			outer.lastBadHtml = errorMessage;
	}
}

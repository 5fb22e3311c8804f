/*
 * Passes a parsed stream info result to showTrackInfo along with the item it was requested for; on
 * error, the HTML is kept in lastBadHtml only for status codes -3 and -1.
 */
package com.BelvoBex;

// / <summary> 
/// Display the response from a stream info request. 
/// </summary>
final class Audio238422StreamInfoListener implements StreamInfoTask2.Listener {
	final Audio238422 owner;
	final AudioItem item;

	Audio238422StreamInfoListener(Audio238422 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 streamInfo) {
		this.owner.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String htmlResult, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			this.owner.lastBadHtml = htmlResult;
		}
	}
}

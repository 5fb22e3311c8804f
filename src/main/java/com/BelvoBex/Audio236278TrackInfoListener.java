/*
 * Passes a lookup result with its item to the outer activity's showTrackInfo. On error it shows
 * nothing and only keeps the returned text in lastBadHtml.
 */
package com.BelvoBex;

final class Audio236278TrackInfoListener implements StreamInfoTask2.Listener {
	final Audio236278 outer;
	final AudioItem item;

	Audio236278TrackInfoListener(final Audio236278 outer,
	                  final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String gotBadHtml, final int gotBadResponseCode) {
		// only these error codes keep the returned text
		if (gotBadResponseCode == -3 ||
				gotBadResponseCode == -1) {
			outer.lastBadHtml =
					gotBadHtml;
		}
	}
}

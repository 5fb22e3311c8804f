/*
 * Passes track info for the captured AudioItem to showTrackInfo on the Audio237012 instance; an
 * error only records html in lastBadHtml and shows nothing.
 */
package com.BelvoBex;

final class Audio237012$16 implements StreamInfoTask2.Listener {
	Audio237012$16(final Audio237012 instance, final AudioItem audioItem) {
		super();
		outer = instance;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo) {
		outer.showTrackInfo(item,trackInfo);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// only these two error codes keep the received page
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = html;
		}
	}

	private final Audio237012 outer;

	private final AudioItem item;

}

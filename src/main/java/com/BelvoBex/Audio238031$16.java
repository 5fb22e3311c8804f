/*
 * Passes the StreamInfoTask2 result for one item to outer.showTrackInfo.
 */
package com.BelvoBex;

final class Audio238031$16 implements StreamInfoTask2.Listener {
	final Audio238031 outer;
	final AudioItem item;

	Audio238031$16(Audio238031 audio238031, AudioItem audioitem) {
		outer = audio238031;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2) {
		outer.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the text in lastBadHtml; other errors are dropped.
		if (i == -3 || i == -1)
			outer.lastBadHtml = s;
	}
}

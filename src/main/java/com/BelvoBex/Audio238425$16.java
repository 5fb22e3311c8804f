/*
 * Forwards stream track info for one item to the owner for display, and on error status -3 or -1
 * stores the tag in owner.lastBadHtml.
 */
package com.BelvoBex;

final class Audio238425$16 implements StreamInfoTask2.Listener {
	final Audio238425 owner;
	final
	AudioItem item;

	Audio238425$16(Audio238425 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String tag, int status) {
		if (status == -3 || status == -1) {
			owner.lastBadHtml = tag;
		}
	}
}

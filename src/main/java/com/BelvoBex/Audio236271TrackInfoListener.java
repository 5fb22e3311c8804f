/*
 * Passes fetched track info for an item to the owner's showTrackInfo, and on some errors records
 * the URL on the owner.
 */
package com.BelvoBex;

final class Audio236271TrackInfoListener implements StreamInfoTask2.Listener {
	final Audio236271 owner;
	final AudioItem item;

	Audio236271TrackInfoListener(final Audio236271 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 ti) {
        owner.showTrackInfo(item, ti);
	}
	
	@Override
	public final void onError(String url, int result) {
        // Only result codes -3 and -1 store the URL as lastBadUrl; other errors are ignored.
        if (result == -3 || result == -1) {
        	owner.lastBadUrl = url;
        }
	}
}

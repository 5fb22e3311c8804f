/*
 * Passes the result of stream-info loading for one AudioItem to the activity and records the URL
 * for some errors.
 */
package com.BelvoBex;

// 'anonymous class' implementing StreamInfoTask2.Listener
final class Audio236281$16 implements StreamInfoTask2.Listener {
	final Audio236281 activity;
	final AudioItem item;
	Audio236281$16(Audio236281 activity,AudioItem item) { this.activity = activity; this.item = item; }

	// called when finished loading stream info:
    @Override public final void onTrackInfo(final TrackInfo2 ti) {
    	activity.showTrackInfo(item,ti); 
    }
    @Override public final void onError(final String url, final int responseCode) {
        // Only response codes -3 and -1 store the URL in lastFailedUrl; any other code is ignored.
        if ( responseCode == -3 || responseCode == -1 ) activity.lastFailedUrl = url;
    }
}

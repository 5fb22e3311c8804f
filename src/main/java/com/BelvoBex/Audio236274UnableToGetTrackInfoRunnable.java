/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio236274UnableToGetTrackInfoRunnable implements Runnable {
	final Audio236274 activity;
	
	Audio236274UnableToGetTrackInfoRunnable(Audio236274 activity) {
		this.activity = activity;
	}
	
	@Override
	final public void run() {
		activity.removeDialog(3);
		// Unlike the other track-info callbacks, infoTask and pendingItem are left unchanged here.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

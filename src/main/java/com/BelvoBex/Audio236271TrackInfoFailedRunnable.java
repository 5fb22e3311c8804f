/*
 * Removes dialog 3 from the owner and shows a long toast saying track info could not be fetched.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio236271TrackInfoFailedRunnable implements Runnable {
	final Audio236271 owner;
	
	Audio236271TrackInfoFailedRunnable(final Audio236271 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}

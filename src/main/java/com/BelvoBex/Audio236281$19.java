/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.BelvoBex;

import android.widget.Toast;

// 'anonymous class' implementing Runnable
final class Audio236281$19 implements Runnable {
	final Audio236281 activity;

	Audio236281$19(Audio236281 activity) { this.activity = activity; }

	@Override
	public final void run() {	
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();  // no track information
	}
	
}

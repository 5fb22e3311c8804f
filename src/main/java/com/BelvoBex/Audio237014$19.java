/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio237014$19 implements Runnable {
	final Audio237014 activity;

	Audio237014$19(Audio237014 audio237014) {
		activity = audio237014;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the toast.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

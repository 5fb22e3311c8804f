/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio237999$19 implements Runnable {
	final Audio237999 activity;

	Audio237999$19(Audio237999 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

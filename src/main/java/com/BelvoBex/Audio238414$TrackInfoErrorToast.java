/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info message on the
 * owner.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio238414$TrackInfoErrorToast implements Runnable {
	final Audio238414 owner;

	Audio238414$TrackInfoErrorToast(Audio238414 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

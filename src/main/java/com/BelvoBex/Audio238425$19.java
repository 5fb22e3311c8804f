/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio238425$19 implements Runnable {
	final Audio238425 owner;

	Audio238425$19(Audio238425 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

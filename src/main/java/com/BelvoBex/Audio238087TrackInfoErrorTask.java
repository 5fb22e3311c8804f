/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info message as a long toast.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio238087TrackInfoErrorTask implements Runnable {
	final Audio238087 owner;

	Audio238087TrackInfoErrorTask (Audio238087 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog (3);
		Toast.makeText(owner, R.string.unable_to_get_track_info
				, Toast.LENGTH_LONG).show();
	}
}

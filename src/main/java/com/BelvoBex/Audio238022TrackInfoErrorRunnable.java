/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio238022TrackInfoErrorRunnable implements Runnable {
	final Audio238022 outer;
	Audio238022TrackInfoErrorRunnable(Audio238022 outer) {
		this.outer = outer;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
	}
}

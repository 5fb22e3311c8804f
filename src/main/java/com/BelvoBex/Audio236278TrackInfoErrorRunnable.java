/*
 * Removes dialog 3 on the outer activity and shows a long toast using the unable_to_get_track_info
 * string.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio236278TrackInfoErrorRunnable implements Runnable {
	final Audio236278 outer;

	Audio236278TrackInfoErrorRunnable(final Audio236278 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

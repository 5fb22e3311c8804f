/*
 * Runnable that removes dialog 3 and shows R.string.unable_to_get_track_info as a long toast.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio238031$19 implements Runnable {
	final Audio238031 outer;

	Audio238031$19(Audio238031 audio238031) {
		outer = audio238031;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

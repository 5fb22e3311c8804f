/*
 * Removes dialog 3 and shows a long toast saying track info couldn't be obtained.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio237012$19 implements Runnable {
	Audio237012$19(final Audio237012 instance) {
		outer = instance;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio237012 outer;

}

/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio236279$19 implements Runnable {

	final Audio236279 outer;

	Audio236279$19(Audio236279 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
	}
}

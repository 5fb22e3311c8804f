/*
 * Runnable for a failed track-info lookup: it removes dialog 3 and shows the
 * unable_to_get_track_info message in a long toast.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio236275$19 implements Runnable {
	final Audio236275 outer;
	
	Audio236275$19(Audio236275 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}

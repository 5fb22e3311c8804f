/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * owner as the toast's Context.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio238021$19 implements Runnable {
	final Audio238021 owner;

	Audio238021$19(Audio238021 audio238021) {
		this.owner = audio238021;
		return;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(
                        owner, 
                        R.string.unable_to_get_track_info, 
                        Toast.LENGTH_LONG
                        ).show();
        return;
    }

}

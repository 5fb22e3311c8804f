/*
 * Closes the progress dialog and shows a long toast with the unable_to_get_track_info string.
 */
package com.BelvoBex;

import android.widget.Toast;

final  class Audio237021$19 implements Runnable {
	 final Audio237021  owner;

	Audio237021$19(Audio237021  oclass) {
		owner = oclass;
	}
 
	@Override
	public final void run() {
		owner.removeDialog(Audio237021.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}


}

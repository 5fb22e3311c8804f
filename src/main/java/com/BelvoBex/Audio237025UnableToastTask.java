/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio237025UnableToastTask implements Runnable {
	final Audio237025 audio;

	Audio237025UnableToastTask(Audio237025 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio237023TrackInfoErrorRunnable implements Runnable
{
	final Audio237023 audio;

	Audio237023TrackInfoErrorRunnable(Audio237023 audio)
	{
		this.audio = audio;
	}

	public final void run()
	{
		// 3: "getting track info" dialog
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};

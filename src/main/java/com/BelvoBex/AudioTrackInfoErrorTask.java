package com.BelvoBex;

import android.widget.Toast;

/**
 * Runs when fetching track info fails; it closes the waiting dialog and shows a long toast instead
 * of the info dialog.
 */
final class AudioTrackInfoErrorTask implements Runnable
{
	// Field.
	final Audio237029 audio;

	// Constructor.
	AudioTrackInfoErrorTask(Audio237029 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Hide the 'waiting for track info' dialog.
		this.audio.removeDialog(3);
		// Notify the user that we had trouble.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

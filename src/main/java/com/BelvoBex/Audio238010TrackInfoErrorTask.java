package com.BelvoBex;

import android.widget.Toast;

/**
 * Failure path. metadataTask and pendingItem keep their values; only the wait dialog goes and a
 * toast shows.
 */
final class Audio238010TrackInfoErrorTask implements Runnable {
	private final Audio238010 activity;
	
	Audio238010TrackInfoErrorTask(Audio238010 audioActivity) {
		activity = audioActivity;
	}

	@Override
	public final void run() {
		// Remove the dialog asking to wait
		activity.removeDialog(3);
		
		// Display that track info is not available
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}

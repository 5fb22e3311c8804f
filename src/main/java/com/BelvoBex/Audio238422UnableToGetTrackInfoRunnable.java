package com.BelvoBex;

import android.widget.Toast;

/**
 * Display a message to the user that we were unable to display track info.
 */
final class Audio238422UnableToGetTrackInfoRunnable implements Runnable {
	final Audio238422 owner;

	Audio238422UnableToGetTrackInfoRunnable(Audio238422 owner) {
		this.owner = owner;
	}

    @Override
    public final void run() {
        // Closes dialog 3 so the message is not hidden behind it.
        owner.removeDialog(3);
        // The owner serves as the Toast's Context; the message stays up for the long duration.
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}

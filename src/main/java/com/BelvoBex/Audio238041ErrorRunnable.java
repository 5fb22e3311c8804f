package com.BelvoBex;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that the track info
 * could not be retrieved.
 */
final class Audio238041ErrorRunnable implements Runnable {
    final Audio238041 audio;

    Audio238041ErrorRunnable(Audio238041 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed first so the toast is not left behind an open dialog.
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}

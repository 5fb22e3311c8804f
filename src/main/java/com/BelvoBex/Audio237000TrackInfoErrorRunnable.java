/*
 * Runnable that closes the activity's dialog 3 and shows a long toast saying track info could not
 * be obtained.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio237000TrackInfoErrorRunnable implements Runnable {
    final Audio237000 activity;

    Audio237000TrackInfoErrorRunnable(Audio237000 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}

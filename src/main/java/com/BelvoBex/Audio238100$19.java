/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio238100$19 implements Runnable {
    final Audio238100 activity;

    Audio238100$19(final Audio238100 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio237861$19 implements Runnable {
    final Audio237861 activity;
    
    Audio237861$19(Audio237861 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

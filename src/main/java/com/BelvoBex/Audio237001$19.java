/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio237001$19 implements Runnable {
    final Audio237001 outer;

    Audio237001$19(Audio237001 outer) {
        this.outer = outer;
    }

    @Override
     public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

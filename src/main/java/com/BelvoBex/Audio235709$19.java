/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio235709$19 implements Runnable {

    Audio235709$19(Audio235709 audio)
    {
        owner = audio;
    }

    final Audio235709 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

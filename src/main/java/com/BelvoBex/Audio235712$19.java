/*
 * Runnable that closes the getting-info dialog and shows a long toast saying track info could not
 * be obtained.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio235712$19 implements Runnable {

    Audio235712$19(Audio235712 audio)
    {
        owner = audio;
    }

    final Audio235712 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(Audio235712.DialogIds.GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

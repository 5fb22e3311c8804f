/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio236280$19 implements Runnable {

    final Audio236280 owner;

    Audio236280$19(Audio236280 audio236280) {
        this.owner = audio236280;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

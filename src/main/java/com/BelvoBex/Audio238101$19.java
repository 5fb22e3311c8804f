/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the owning Audio238101 as context.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio238101$19 implements Runnable {
    final /* synthetic */ Audio238101 this$0;

    Audio238101$19(Audio238101 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.BelvoBex;

import android.widget.Toast;

// Tells the user that the track info could not be retrieved.
final class Audio238424$19 implements Runnable {
final Audio238424 owner;
Audio238424$19(Audio238424 owner) {
this.owner = owner;
}

@Override
public final void run() {
// Removes dialog 3 before the toast, so it does not stay on screen after the failure.
owner.removeDialog(3);
Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}

/*
 * Runnable that removes dialog 3 from the given Audio237026 and shows a long toast saying track
 * info could not be fetched.
 */
package com.BelvoBex;

import android.widget.Toast;

  final class Audio237026TrackInfoErrorRunnable implements java.lang.Runnable {

    final Audio237026 audio;

    Audio237026TrackInfoErrorRunnable(Audio237026 audio) {
      this.audio      = audio;
    }

    @Override public final void run() {
      audio.removeDialog(3);
      Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
      toast.show();
    }
  }

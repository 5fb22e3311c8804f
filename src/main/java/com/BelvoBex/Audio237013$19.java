/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio237013$19
  implements Runnable
{
  final Audio237013 audio;

  Audio237013$19(Audio237013 audio)
  {
    this.audio = audio;
  }
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

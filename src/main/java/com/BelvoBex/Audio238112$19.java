/*
 * Closes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio238112$19
  implements Runnable
{
  final Audio238112 outer;

  Audio238112$19(Audio238112 paramAudio238112)
  {
    this.outer = paramAudio238112;
  }
  @Override
  public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

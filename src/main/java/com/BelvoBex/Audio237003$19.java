/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio237003$19
  implements Runnable
{
  final Audio237003 owner;

  Audio237003$19(Audio237003 audio)
  {
    owner = audio;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

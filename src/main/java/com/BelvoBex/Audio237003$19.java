package com.BelvoBex;

import android.widget.Toast;

/**
 * Used when track info cannot be shown at all. It closes dialog 3 without opening dialog 2.
 */
final class Audio237003$19
  implements Runnable
{
  final Audio237003 this$0;

  Audio237003$19(Audio237003 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

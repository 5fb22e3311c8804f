/*
 * Closes dialog 3 of the Audio237027 activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.BelvoBex;

import android.widget.Toast;

final class Audio237027TrackInfoFailedRunnable implements Runnable
{
  final Audio237027 activity;

  Audio237027TrackInfoFailedRunnable(Audio237027 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

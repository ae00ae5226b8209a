/*
 * Runnable run when track info can't be fetched: it removes dialog 3 and shows a long toast
 * instead.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.widget.Toast;

final class Audio377243TrackInfoFailed implements Runnable {
  final Audio377243 activity;

  Audio377243TrackInfoFailed(Audio377243 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);

    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

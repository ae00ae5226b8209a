/*
 * Runnable that reports a failed track info lookup by closing the progress dialog and showing a
 * long toast, leaving the activity's track fields unchanged.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.widget.Toast;

final class Audio377247TrackInfoFailed
        implements Runnable {
    final Audio377247 activity;

    Audio377247TrackInfoFailed(Audio377247 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio377247.PROGRESS_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

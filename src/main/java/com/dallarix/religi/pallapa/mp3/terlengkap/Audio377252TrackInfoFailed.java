/*
 * Runnable that dismisses the getting-track-info dialog and shows a long toast saying the track
 * info could not be obtained.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.widget.Toast;

final class Audio377252TrackInfoFailed implements Runnable {
	
	private Audio377252 activity;
	
	Audio377252TrackInfoFailed(Audio377252 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio377252.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

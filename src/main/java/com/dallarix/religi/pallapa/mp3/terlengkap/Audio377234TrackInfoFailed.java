/*
 * Runnable that closes the progress dialog and shows a long toast, using outer as the context,
 * saying track info could not be obtained.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.widget.Toast;

final class Audio377234TrackInfoFailed implements Runnable {

	final Audio377234 outer;

	Audio377234TrackInfoFailed(Audio377234 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio377234.PROGRESS_DIALOG);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

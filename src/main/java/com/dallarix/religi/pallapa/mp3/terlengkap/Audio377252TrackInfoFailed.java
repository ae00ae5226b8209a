package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.widget.Toast;

final class Audio377252TrackInfoFailed implements Runnable {
	
	private Audio377252 mp;
	
	Audio377252TrackInfoFailed(Audio377252 mp) {
		this.mp = mp;
	}

	@Override
	public final void run() {
		mp.removeDialog(3);
		Toast.makeText(mp, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package com.dallarix.religi.pallapa.mp3.terlengkap;

final class Audio377252StreamStatusListener implements Downloader.DownloadListener {

	Audio377252 mp = null;
	AudioItem item = null;
	
	Audio377252StreamStatusListener(Audio377252 mp, AudioItem item) {
		this.mp = mp;
		this.item = item;
	}	
	
// -- Implement DownloadListener --
	
	@Override
	public final void onTrackResolved(ResolvedTrack resolvedTrack) {
		Audio377252.showResolvedTrackInfo(mp, item, resolvedTrack);
	}	

	@Override
	public final void onStatusChanged(String request, int err_code) {
		if (err_code == -3 || err_code == -1) {
			mp._lastHtml = request;
		}
	}

// -- END: Implement DownloadListener --
}

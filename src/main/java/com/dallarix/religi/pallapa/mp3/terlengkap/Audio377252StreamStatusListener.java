/*
 * DownloadListener tied to one activity and item. A resolved track is passed on to
 * Audio377252.showResolvedTrackInfo. For ERROR_BAD_HTML or ERROR_IO the activity's _lastBadHtml is
 * set to the failing URL, and other status codes are ignored.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

final class Audio377252StreamStatusListener implements Downloader.DownloadListener {

	Audio377252 activity = null;
	AudioItem item = null;
	
	Audio377252StreamStatusListener(Audio377252 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}	
	
// -- Implement DownloadListener --
	
	@Override
	public final void onTrackResolved(ResolvedTrack resolvedTrack) {
		Audio377252.showResolvedTrackInfo(activity, item, resolvedTrack);
	}	

	@Override
	public final void onStatusChanged(String url, int code) {
		if (code == Downloader.ERROR_BAD_HTML || code == Downloader.ERROR_IO) {
			activity._lastBadHtml = url;
		}
	}

// -- END: Implement DownloadListener --
}

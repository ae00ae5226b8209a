/*
 * Download listener for one item: a resolved track goes to Audio377234.showResolvedTrackInfo, and
 * a bad-HTML or I/O error status stores that URL in lastBadHtml.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

final class Audio377234StreamStatusListener implements Downloader.DownloadListener {

	final Audio377234 outer;
	final AudioItem item;

	Audio377234StreamStatusListener(Audio377234 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack track) {
		Audio377234.showResolvedTrackInfo(outer, item, track);
	}

	@Override
	public final void onStatusChanged(String url, int code) {
		// All other status codes are ignored.
		if (code == Downloader.ERROR_BAD_HTML || code == Downloader.ERROR_IO)
			outer.lastBadHtml = url;
	}
}

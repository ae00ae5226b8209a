package com.dallarix.religi.pallapa.mp3.terlengkap;

final class Audio377234StreamStatusListener implements Downloader.DownloadListener {

	final Audio377234 outer;
	final AudioItem item;

	Audio377234StreamStatusListener(Audio377234 audio, AudioItem t) {
		outer = audio;
		item = t;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack t) {
		Audio377234.showResolvedTrackInfo(outer, item, t);
	}

	@Override
	public final void onStatusChanged(String s, int i) {
		if (i == Downloader.ERROR_BAD_HTML || i == Downloader.ERROR_IO)
			outer.lastBadHtml = s;
	}
}

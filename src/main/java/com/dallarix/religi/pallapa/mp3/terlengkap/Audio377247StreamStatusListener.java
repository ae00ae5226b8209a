package com.dallarix.religi.pallapa.mp3.terlengkap;

/**
 * Bound to one item. A resolved track is shown for that item, and only the two error codes below
 * are recorded.
 */
final class Audio377247StreamStatusListener
        implements Downloader.DownloadListener {
    final Audio377247 activity;
    final AudioItem _item;

    Audio377247StreamStatusListener(Audio377247 activity, AudioItem audioItem) {
        this.activity = activity;
        this._item = audioItem;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack track) {
        Audio377247.showResolvedTrackInfo(this.activity, this._item, track);
    }

    @Override
    public final void onStatusChanged(String url, int code) {
        // Keeps the stream whose status page could not be read, so that it is not asked again
        if (code == Downloader.ERROR_BAD_HTML || code == Downloader.ERROR_IO) {
            // Each new failure overwrites this, so only the latest failing URL is kept.
            this.activity.lastBadHtml = url;
        }
    }
}

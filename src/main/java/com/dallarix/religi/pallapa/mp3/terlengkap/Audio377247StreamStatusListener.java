package com.dallarix.religi.pallapa.mp3.terlengkap;

final class Audio377247StreamStatusListener
        implements Downloader.DownloadListener {
    final Audio377247 activity;
    final AudioItem _item;

    Audio377247StreamStatusListener(Audio377247 activity, AudioItem audioItem) {
        this.activity = activity;
        this._item = audioItem;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack variant) {
        Audio377247.showResolvedTrackInfo(this.activity, this._item, variant);
    }

    @Override
    public final void onStatusChanged(String str, int error) {
        // Only the messages of codes -3 and -1 are kept.
        if (error == Downloader.ERROR_BAD_HTML || error == Downloader.ERROR_IO) {
            this.activity.errorMessage = str;
        }
    }
}

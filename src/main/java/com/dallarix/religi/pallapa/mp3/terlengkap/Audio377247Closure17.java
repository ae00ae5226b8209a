package com.dallarix.religi.pallapa.mp3.terlengkap;

final class Audio377247Closure17
        implements TrackInfoCallback {
    final Audio377247 activity;
    final AudioItem _item;

    Audio377247Closure17(Audio377247 activity, AudioItem audioItem) {
        this.activity = activity;
        this._item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audio377247.access$5300(this.activity);
        this.activity.trackTitle = this._item.title;
        if (info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackGenre = info.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackComment = "";
        this.activity.trackDescription = this._item.description;
        Audio377247.access$5100(this.activity);
        this.activity.trackInfoReady = true;
        Audio377247.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}

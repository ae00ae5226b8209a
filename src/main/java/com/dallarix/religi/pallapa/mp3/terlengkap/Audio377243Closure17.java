package com.dallarix.religi.pallapa.mp3.terlengkap;

final class Audio377243Closure17 implements TrackInfoCallback {
  final Audio377243 activity;
  final AudioItem item;

  Audio377243Closure17(Audio377243 activity, AudioItem item)
  {
    this.activity = activity;this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.activity.removeDialog(3);
    Audio377243.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (info != null) {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;

    Audio377243.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    Audio377243.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}

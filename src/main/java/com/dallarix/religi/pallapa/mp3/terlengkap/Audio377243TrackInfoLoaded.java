/*
 * Callback that fills the activity's track-info fields when a lookup finishes. It takes the title
 * and description from the item and artist, album and year from the lookup result, then resets the
 * scroll, clears the pending state and shows dialog 2.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

final class Audio377243TrackInfoLoaded implements TrackInfoCallback {
  final Audio377243 activity;
  final AudioItem item;

  Audio377243TrackInfoLoaded(Audio377243 activity, AudioItem item)
  {
    this.activity = activity;this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info) {
    this.activity.removeDialog(3);
    this.activity.infoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year so an earlier track's values do not remain.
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
    // Always empty on this path, whether or not the lookup returned anything.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;

    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingItem = null;
    this.activity.showDialog(2);
  }
}

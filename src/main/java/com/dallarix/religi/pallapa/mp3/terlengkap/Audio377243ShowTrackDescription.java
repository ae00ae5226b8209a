/*
 * Runnable that shows a track's own title and description as track info. It removes dialog 3,
 * clears the activity's pending lookup, blanks the metadata fields and resets the scroll before
 * showing dialog 2.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

final class Audio377243ShowTrackDescription implements Runnable {
  final Audio377243 activity;
  final AudioItem item;

  Audio377243ShowTrackDescription(Audio377243 activity, AudioItem item)
  {
    this.activity = activity;this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.infoTask = null;
    this.activity.pendingItem = null;

    this.activity.trackInfoTitle = this.item.title;
    // Blanked so values from an earlier track are not shown with this item.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}

/*
 * Runnable that shows a track's own title and description in the activity's track info dialog: it
 * closes the progress dialog, clears the pending lookup, blanks the artist, album, year and stream
 * fields and resets the scroll before marking the info ready and opening the dialog.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

final class Audio377247ShowTrackDescription implements Runnable {
    final Audio377247 activity;
    final AudioItem _item;

    Audio377247ShowTrackDescription(Audio377247 activity, AudioItem audioItem) {
        this.activity = activity;
        this._item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio377247.PROGRESS_DIALOG);
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackTitle = this._item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackDescription = this._item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoReady = true;
        this.activity.showDialog(Audio377247.TRACK_INFO_DIALOG);
    }
}

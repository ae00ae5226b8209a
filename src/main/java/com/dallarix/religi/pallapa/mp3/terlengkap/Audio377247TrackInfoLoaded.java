/*
 * Callback that fills the activity's track info fields from a loaded TrackInfo and opens the track
 * info dialog; a null info leaves artist, album and year empty, while title and description always
 * come from the audio item.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

final class Audio377247TrackInfoLoaded
        implements TrackInfoCallback {
    final Audio377247 activity;
    final AudioItem _item;

    Audio377247TrackInfoLoaded(Audio377247 activity, AudioItem audioItem) {
        this.activity = activity;
        this._item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.activity.removeDialog(Audio377247.PROGRESS_DIALOG);
        this.activity.infoTask = null;
        this.activity.trackTitle = this._item.title;
        if (info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackDescription = this._item.description;
        this.activity.trackInfoScrollY = 0;
        // Marks the fields ready only after all of them are assigned, with the scroll position
        // reset to the top for the new item.
        this.activity.trackInfoReady = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(Audio377247.TRACK_INFO_DIALOG);
    }
}

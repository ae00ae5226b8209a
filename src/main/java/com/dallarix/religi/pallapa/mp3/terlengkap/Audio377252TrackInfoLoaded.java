/*
 * TrackInfoCallback that dismisses the getting-track-info dialog, clears the pending task and
 * item, and opens dialog 2 once its fields are set. Title and description always come from the
 * AudioItem, the shoutcast field is blanked and scrolling restarts at the top.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

final class Audio377252TrackInfoLoaded implements TrackInfoCallback {

	AudioItem item = null;
	Audio377252 activity = null;
	
	Audio377252TrackInfoLoaded(Audio377252 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		activity.removeDialog(Audio377252.DIALOG_GETTING_TRACK_INFO);
		activity._pendingLoadTask = null;
		activity._trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year rather than
		// nulls.
		if (trackInfo != null) {
			activity._trackInfoArtist = trackInfo.artist;
			activity._trackInfoAlbum = trackInfo.album;
			activity._trackInfoYear = trackInfo.year;
		} else {
			activity._trackInfoArtist = "";
			activity._trackInfoAlbum = "";
			activity._trackInfoYear = "";
		}
		activity._trackInfoShoutcast = "";
		activity._trackInfoDescription = item.description;
		activity._trackInfoScrollY = 0;
		activity._showingTrackInfo = true;
		activity._pendingItem = null;
		activity.showDialog(2);
	}
}

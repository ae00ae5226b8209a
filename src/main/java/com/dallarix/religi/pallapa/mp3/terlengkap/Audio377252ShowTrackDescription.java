/*
 * Runnable that opens the track-info dialog (id 2) using only the item's own title and
 * description. It first dismisses the getting-track-info dialog, clears the pending task and item,
 * blanks the artist, album, year and shoutcast fields, and resets the scroll position to the top.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

final class Audio377252ShowTrackDescription implements Runnable {

	private AudioItem item;
	private Audio377252 activity;
	
	Audio377252ShowTrackDescription(Audio377252 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio377252.DIALOG_GETTING_TRACK_INFO);
		activity._pendingLoadTask = null;
		activity._pendingItem = null;
		activity._trackInfoTitle = item.title;
		activity._trackInfoArtist = "";
		activity._trackInfoAlbum = "";
		activity._trackInfoYear = "";
		activity._trackInfoShoutcast = "";
		activity._trackInfoDescription = item.description;
		activity._trackInfoScrollY = 0;
		activity._showingTrackInfo = true;
		activity.showDialog(2);
	}
}

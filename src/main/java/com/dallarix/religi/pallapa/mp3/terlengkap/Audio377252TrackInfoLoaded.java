package com.dallarix.religi.pallapa.mp3.terlengkap;

final class Audio377252TrackInfoLoaded implements TrackInfoCallback {

	AudioItem item = null;
	Audio377252 mp = null;
	
	Audio377252TrackInfoLoaded(Audio377252 mp, AudioItem item) {
		this.mp = mp;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo track_info) {
		mp.removeDialog(3);
		mp._pendingLoadTask = null;
		mp._trackInfoTitle = item.title;
		if (track_info != null) {
			mp._trackInfoArtist = track_info.artist;
			mp._trackInfoAlbum = track_info.album;
			mp._trackInfoYear = track_info.year;
		} else {
			mp._trackInfoArtist = "";
			mp._trackInfoAlbum = "";
			mp._trackInfoYear = "";
		}
		mp._trackInfoShoutcast = "";
		mp._trackInfoDescription = item.description;
		mp._trackInfoScrollY = 0;
		mp._showingTrackInfo = true;
		mp._pendingItem = null;
		mp.showDialog(2);
	}
}

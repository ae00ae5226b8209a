package com.dallarix.religi.pallapa.mp3.terlengkap;

final class Audio377252Closure17 implements TrackInfoCallback {

	AudioItem item = null;
	Audio377252 mp = null;
	
	Audio377252Closure17(Audio377252 mp, AudioItem item) {
		this.mp = mp;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo track_info) {
		mp.removeDialog(3);
		Audio377252.access$5300(mp);
		mp.trackInfoTitle = item.title;
		if (track_info != null) {
			mp.trackInfoArtist = track_info.artist;
			mp.trackInfoAlbum = track_info.album;
			mp.trackInfoYear = track_info.year;
		} else {
			mp.trackInfoArtist = "";
			mp.trackInfoAlbum = "";
			mp.trackInfoYear = "";
		}
		mp.trackInfoShoutcast = "";
		mp.trackInfoDescription = item.description;
		Audio377252.access$5100(mp);
		mp.showingTrackInfo = true;
		Audio377252.access$5500(mp);
		mp.showDialog(2);
	}
}

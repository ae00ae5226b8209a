package com.dallarix.religi.pallapa.mp3.terlengkap;

final class Audio377252ShowTrackDescription implements Runnable {

	private AudioItem item;
	private Audio377252 mp;
	
	Audio377252ShowTrackDescription(Audio377252 mp, AudioItem item) {
		this.mp = mp;
		this.item = item;
	}

	@Override
	public final void run() {
		mp.removeDialog(3);
		mp._pendingLoadTask = null;
		mp._pendingItem = null;
		mp._trackInfoTitle = item.title;
		mp._trackInfoArtist = "";
		mp._trackInfoAlbum = "";
		mp._trackInfoYear = "";
		mp._trackInfoShoutcast = "";
		mp._trackInfoDescription = item.description;
		mp._trackInfoScrollY = 0;
		mp._showingTrackInfo = true;
		mp.showDialog(2);
	}
}

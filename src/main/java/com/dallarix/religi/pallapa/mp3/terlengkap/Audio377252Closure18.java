package com.dallarix.religi.pallapa.mp3.terlengkap;

final class Audio377252Closure18 implements Runnable {

	private AudioItem item;
	private Audio377252 mp;
	
	Audio377252Closure18(Audio377252 mp, AudioItem item) {
		this.mp = mp;
		this.item = item;
	}

	@Override
	public final void run() {
		mp.removeDialog(3);
		Audio377252.access$5300(mp);
		Audio377252.access$5500(mp);
		mp.trackInfoTitle = item.title;
		mp.trackInfoArtist = "";
		mp.trackInfoAlbum = "";
		mp.trackInfoYear = "";
		mp.trackInfoShoutcast = "";
		mp.trackInfoDescription = item.description;
		Audio377252.access$5100(mp);
		mp.showingTrackInfo = true;
		mp.showDialog(2);
	}
}

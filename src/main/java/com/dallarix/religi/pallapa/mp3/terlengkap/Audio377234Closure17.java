package com.dallarix.religi.pallapa.mp3.terlengkap;

final class Audio377234Closure17 implements TrackInfoListener {

	final Audio377234 outer;
	final AudioItem item;

	Audio377234Closure17(Audio377234 audio, AudioItem t) {
		outer = audio;
		item = t;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		outer.removeDialog(3);
		Audio377234.access$5300(outer);
		outer.trackTitle = item.title;
		if (trackinfo != null) {
			outer.trackArtist = (trackinfo.artist);
			outer.trackAlbum = (trackinfo.album);
			outer.trackGenre = (trackinfo.genre);
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackUrl = (item.url);
		Audio377234.access$5100(outer);
		outer.hasTrackInfo = true;
		com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.access$5500(outer);
		outer.showDialog(2);
	}
}

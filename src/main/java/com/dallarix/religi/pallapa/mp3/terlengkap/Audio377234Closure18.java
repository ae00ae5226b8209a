package com.dallarix.religi.pallapa.mp3.terlengkap;

final class Audio377234Closure18 implements Runnable {

	final Audio377234 outer;
	final AudioItem item;

	Audio377234Closure18(Audio377234 audio, AudioItem t) {
		outer = audio;
		item = t;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio377234.access$5300(outer);
		com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.access$5500(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackUrl = (item.url);
		Audio377234.access$5100(outer);
		outer.hasTrackInfo = true;
		outer.showDialog(2);
	}
}

/*
 * Runnable that closes the progress dialog and opens the track-info dialog, filling only title and
 * description from the item and blanking artist, album, year and shoutcast.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

final class Audio377234ShowTrackDescription implements Runnable {

	final Audio377234 outer;
	final AudioItem item;

	Audio377234ShowTrackDescription(Audio377234 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio377234.PROGRESS_DIALOG);
		outer.infoTask = null;
		outer.gettingTrackInfo = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Scroll offset is reset to zero so the dialog opens at its top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio377234.TRACK_INFO);
	}
}

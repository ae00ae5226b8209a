/*
 * Callback for a finished track-info lookup: it closes the progress dialog, copies artist, album
 * and year from the result, takes title and description from the item, then shows TRACK_INFO.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

final class Audio377234TrackInfoLoaded implements TrackInfoCallback {

	final Audio377234 outer;
	final AudioItem item;

	Audio377234TrackInfoLoaded(Audio377234 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		outer.removeDialog(Audio377234.PROGRESS_DIALOG);
		outer.infoTask = null;
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty strings so values from an earlier track
		// do not remain.
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.gettingTrackInfo = null;
		outer.showDialog(Audio377234.TRACK_INFO);
	}
}

package com.dallarix.religi.pallapa.mp3.terlengkap;

/**
 * Receives the tags read by AssetInfoTask or StreamInfoTask, on the main thread. info is null when the track
 * has no tags or could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo info);
}

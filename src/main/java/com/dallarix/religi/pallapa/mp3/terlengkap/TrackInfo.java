package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an asset or file track.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads artist, album and year (METADATA_KEY_YEAR, else the year of METADATA_KEY_DATE) from a retriever
     * whose data source is set. Returns null when none of them is there.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = clean(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        if (artist == null) {
            artist = clean(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST));
        }
        String album = clean(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        String year = clean(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        if (year == null) {
            year = clean(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
            // A date looks like "20080101T000000.000Z"; its first four digits are the year
            if ((year != null) && year.matches("^\\d{4}.*")) {
                year = year.substring(0, 4);
            }
        }
        if ((artist == null) && (album == null) && (year == null)) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }

    private static String clean(String value) {
        if (value == null) {
            return null;
        }
        value = value.trim();
        return (value.length() > 0) ? value : null;
    }
}

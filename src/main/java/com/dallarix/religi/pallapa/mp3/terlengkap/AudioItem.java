package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a {@link Playlist}: an asset clip, a remote audio file, a live stream or a
 * playlist file that still needs expanding.
 */
public class AudioItem implements Parcelable {

    //region TrackType
    public enum TrackType {
        /** A clip in assets/ (under Playlist.folder), played through its file descriptor. */
        ASSET,
        /** A remote audio file, streamed or downloaded into the cache. */
        URL,
        /** A Shoutcast/Icecast stream: never cached, never a ringtone. */
        LIVE_STREAM,
        /** An .m3u or .pls file (asset or http(s)) that PlaylistExpander replaces by its tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }
    //endregion

    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

    /** The URL, the file path, or the asset file name under Playlist.folder; also the cache key. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** Never null. */
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = (type != null) ? type : TrackType.ASSET;
    }

    /** Shared sentinel that matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe equality: both null, or the same uri, title and type. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.matches(b)
            && (a.title == null ? b.title == null : a.title.equals(b.title))
            && a.type == b.type;
    }

    /** Same track, i.e. same uri. False for null and for {@link #empty()}. */
    public boolean matches(AudioItem other) {
        return other != null && other != EMPTY && this != EMPTY
            && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file that AudioCacheService may download. */
    public boolean isCacheable() {
        return type == TrackType.URL && hasPublicUri();
    }

    /** An http(s) address that can be shared. */
    public boolean hasPublicUri() {
        return isHttp(uri);
    }

    static boolean isHttp(String address) {
        if (address == null) {
            return false;
        }
        String s = address.trim().toLowerCase(java.util.Locale.US);
        return s.startsWith("http://") || s.startsWith("https://");
    }

    //region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            TrackType type;
            try {
                type = TrackType.valueOf(in.readString());
            } catch (RuntimeException e) {
                type = TrackType.ASSET;
            }
            AudioItem item = new AudioItem(uri, title, description, type);
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
    //endregion
}

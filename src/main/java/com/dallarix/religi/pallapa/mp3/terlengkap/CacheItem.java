package com.dallarix.religi.pallapa.mp3.terlengkap;

/**
 * One entry of the audio cache: the state of a track's offline copy and its saved playback position.
 * fileName is the copy's name inside the cache directory (AudioCacheMap.getFilePath turns it into a path).
 */
public class CacheItem {

    public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean complete;
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public CacheItem copy() {
        CacheItem item = new CacheItem();
        item.complete = complete;
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        return item;
    }
}

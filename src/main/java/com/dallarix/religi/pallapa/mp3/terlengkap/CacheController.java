/*
 * Declares the per-track cache operations, each keyed by the track's source uri: finding an entry
 * and its file name or path, checking whether it is cached, and updating its progress, status and
 * completion, plus a status-change listener.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

/**
 * What the screens may ask of the audio cache (AudioCacheService implements it).
 */
public interface CacheController {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    String getCacheDirectory();

    CacheItem getCacheItem(String fromUri);

    boolean containsItem(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    void setProgress(String fromUri, int progress);

    void setProgress(String fromUri, int progress, CacheItem.CacheStatus status);

    void setStatus(String fromUri, CacheItem.CacheStatus status);

    void setComplete(String fromUri, boolean complete);
}

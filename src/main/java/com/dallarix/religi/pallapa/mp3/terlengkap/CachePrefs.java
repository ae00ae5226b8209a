package com.dallarix.religi.pallapa.mp3.terlengkap;

/**
 * The app's cache settings. The app has no settings screen for them, so they are constants:
 * offline copies are kept, and tracks queued for download are fetched without asking again.
 */
public class CachePrefs {

    private static final boolean CACHE_ENABLED = true;
    private static final boolean AUTO_DOWNLOAD = true;

    public static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    public static boolean isAutoDownload() {
        return AUTO_DOWNLOAD;
    }
}

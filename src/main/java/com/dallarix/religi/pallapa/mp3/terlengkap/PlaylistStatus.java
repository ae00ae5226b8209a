package com.dallarix.religi.pallapa.mp3.terlengkap;

/**
 * Status of a playlist manager, kept in its preferences (key STATUS) by name and sent as the
 * PlaylistManager.extra.STATUS extra.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

package com.dallarix.religi.pallapa.mp3.terlengkap;

/**
 * Placeholder for a loader a screen is waiting for. The screens only keep a field of this type and clear it
 * when the cache service disconnects, so it has no members.
 */
public class PendingLoader {
}

package com.dallarix.religi.pallapa.mp3.terlengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out unique request codes for the PendingIntents the screens create, so that one PendingIntent
 * never replaces another.
 */
public class NotificationIds {

    private static final AtomicInteger lastId = new AtomicInteger(0);

    private NotificationIds() {
    }

    /**
     * Returns the next code; each call returns a larger one than the call before.
     */
    public static int next() {
        return lastId.incrementAndGet();
    }
}

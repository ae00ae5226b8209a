package com.dallarix.religi.pallapa.mp3.terlengkap;

import java.util.Locale;

/**
 * Formats playback times for the music controls.
 */
public class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on; 0 or less is "0:00".
     */
    public static String format(int ms) {
        if (ms <= 0) {
            return "0:00";
        }
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

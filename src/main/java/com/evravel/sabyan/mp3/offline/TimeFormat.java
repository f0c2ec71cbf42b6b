package com.evravel.sabyan.mp3.offline;

import java.util.Locale;

/**
 * Formats play times for the music controls.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * ms as "m:ss", or "h:mm:ss" from one hour on. A negative time counts as 0.
     */
    public static String format(int ms) {
        int totalSeconds = Math.max(ms, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

package com.beldaria.hm;

import java.util.Locale;

/**
 * Formats a play time for the player controls: "0:00", "1:05", "1:02:03".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Whole seconds are shown; hours only when there are any. A negative time counts as 0.
     */
    public static String format(int millis) {
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

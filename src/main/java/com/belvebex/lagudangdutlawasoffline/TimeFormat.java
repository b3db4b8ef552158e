package com.belvebex.lagudangdutlawasoffline;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds for the time labels: "m:ss", or "h:mm:ss" from one
 * hour on. A negative time shows as "0:00".
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int ms) {
        if (ms < 0) {
            return "0:00";
        }
        final int totalSeconds = ms / 1000;
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds / 60) % 60;
        final int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

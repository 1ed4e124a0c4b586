package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

/**
 * Formats a play position or a duration for the time labels.
 */
public class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * @param millis a time in milliseconds.
     * @return "m:ss" (for example 65000 gives "1:05" and 0 gives "0:00"), or "h:mm:ss" from one
     *         hour on (3723000 gives "1:02:03").
     */
    public static String format(final int millis) {
        final int totalSeconds = millis / 1000;
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds / 60) % 60;
        final int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

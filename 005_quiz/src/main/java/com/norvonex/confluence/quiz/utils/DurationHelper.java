package com.norvonex.confluence.quiz.utils;

/**
 * Formats a duration in milliseconds as minutes and seconds, with hours when there are any, e.g.
 * 90500 gives "1:30" and 3723000 gives "1:02:03".
 */
public class DurationHelper {

    public DurationHelper() {
    }

    public static String formatDuration(long millis) {
        // Negative durations count as zero and partial seconds are dropped, so 999 gives "0:00"
        // and -5000 gives "0:00".
        long seconds = Math.max(millis, 0) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }
}

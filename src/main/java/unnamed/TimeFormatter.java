package unnamed;

import java.util.Locale;

/**
 * Playback positions for the time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour on; a negative (unknown) position gives
     * "0:00".
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}

package ae.mivotro.MisharyRashidAlafasymp3;

import java.util.Locale;

/**
 * Play times as shown on the screens.
 */
public class TimeFormat {
    /** "m:ss", or "h:mm:ss" from one hour on. */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

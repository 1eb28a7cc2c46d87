package ae.mivotro.MisharyRashidAlafasymp3;

import android.content.Context;
import android.text.format.Formatter;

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

    public static String formatSeconds(int seconds) {
        return format(seconds * 1000);
    }

    /** Bytes done and total, as sizes, into a template with two %s. */
    public static String formatByteProgress(Context context, long done, long total, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, done), Formatter.formatShortFileSize(context, total));
    }

    /** Bytes done, as a size, into a template with one %s. */
    public static String formatByteCount(Context context, long done, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, done));
    }

    /** The units of the download progress bars. */
    public static int toKilobytes(long bytes) {
        return (int) (bytes / 1024);
    }
}

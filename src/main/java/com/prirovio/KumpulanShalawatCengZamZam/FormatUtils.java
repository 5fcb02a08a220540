/*
 * Builds the episode screen's display strings and progress values. Times become clock-style text
 * in a fixed US locale. Byte counts become localized short sizes inserted into caller-supplied
 * format strings, or kilobyte ints for a progress bar.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text of the episode screen's times and download sizes, and the values of its progress bar.
 */
public class FormatUtils {

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String formatMillis(int millis) {
        // Integer division drops partial seconds: 1999 ms gives 1 s, shown as "0:01".
        return formatSeconds(millis / 1000);
    }

    /**
     * Seconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String formatSeconds(int seconds) {
        // For 3725 s: hours 1, minutes 62 % 60 = 2, secs 5, giving "1:02:05". For 125 s: hours 0,
        // so "2:05".
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device language is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Fills format's two placeholders with the bytes received and the total, as short file sizes.
     */
    public static String formatProgress(Context context, long progressBytes, long totalBytes, String format) {
        // The format must have two %s placeholders, the received size first and the total second.
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * Fills format's placeholder with a size, as a short file size.
     */
    public static String formatSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * A byte count as a progress bar value, in kilobytes so files over 2 GB still fit an int.
     */
    public static int toProgressValue(long bytes) {
        // A 3 GB file (3221225472 bytes) gives 3145728. The cap only takes effect beyond about 2
        // TB.
        return (int) Math.min(bytes / 1024L, Integer.MAX_VALUE);
    }
}

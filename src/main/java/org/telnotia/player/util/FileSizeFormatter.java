/*
 * Static text helpers that turn durations, clock seconds, byte counts and dates into display
 * strings, plus small checks on string prefixes and suffixes. formatDuration and
 * formatDurationVerbose both go through formatTime, choosing its compact or its word form.
 */
package org.telnotia.player.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileSizeFormatter {
    /**
     * Scans from the end and returns the index of the last name with the given ending, or -1 when
     * none match or the list is empty.
     */
    static int lastIndexOfEnding(List<String> names, String ending) {
        for (int i = names.size() - 1; i >= 0; i--) {
            if (names.get(i).endsWith(ending))
                return i;
        }
        return -1;
    }

    /**
     * Turns seconds into minutes and two-digit seconds with no hour part, so 125 gives "2:05" and
     * 3725 gives "62:05".
     */
    public static String formatClock(int time) {
        final int minute = time / 60;
        final int second = time % 60;
        String sec = second < 10 ? ":0" + second : ":" + second;
        return minute + sec;
    }

    public static String formatDuration(long millis) {
        return formatTime(millis, false);
    }

    /**
     * Works on the absolute value and adds the sign in front. Compact form: 3,725,000 ms gives
     * "1:02:05" and 65,000 gives "01:05". Word form shows only the largest non-zero unit with the
     * next: 3,725,000 gives "1 h 2 min", 45,000 gives "45 s".
     */
    static String formatTime(long millis, boolean isComplete) {
        final boolean isNegative = millis < 0;
        long absMillis = Math.abs(millis);
        final int seconds = (int) ((absMillis / 1000) % 60);
        final int minutes = (int) (((absMillis / 1000) / 60) % 60);
        final int hours = (int) ((((absMillis / 1000) / 60) / 60));
        final StringBuilder sb = new StringBuilder();

        if (isComplete) {
            if (hours > 0) {
                sb.append(isNegative ? "-" : "");
                sb.append(hours);
                sb.append(" h ");
                sb.append(minutes);
                sb.append(" min");
            } else if (minutes > 0) {
                sb.append(isNegative ? "-" : "");
                sb.append(minutes);
                sb.append(" min");
            } else {
                sb.append(isNegative ? "-" : "");
                sb.append(seconds);
                sb.append(" s");
            }
        } else {
            if (isNegative)
                sb.append("-");
            if (hours > 0)
                sb.append(hours).append(":");
            // Minutes and seconds are always 0 to 59 here, so one of the two branches always adds
            // them with two digits.
            if (minutes >= 0 && minutes < 10)
                sb.append("0").append(minutes).append(":");
            else if (minutes >= 10)
                sb.append(minutes).append(":");
            if (seconds >= 0 && seconds < 10)
                sb.append("0").append(seconds);
            else if (seconds >= 10)
                sb.append(seconds);

        }
        return sb.toString();
    }

    public static String stripFileScheme(String uri) {
        if (uri == null)
            return null;
        else if (uri.startsWith("file://"))
            return uri.substring(7);
        return uri;
    }

    /**
     * The Long is unboxed, so a null date throws NullPointerException; Locale.US keeps month and
     * day names in English on every device.
     */
    public static String formatDate(String format, Long date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        return dateFormat.format(new Date(date));
    }

    /**
     * Returns true at the first matching prefix; an empty pattern array gives false.
     */
    static boolean startsWithAny(String[] patterns, String toCheck) {
        for (String p : patterns) {
            if (toCheck.startsWith(p))
                return true;
        }
        return false;
    }

    public static String formatDurationVerbose(long millis) {
        return formatTime(millis, true);
    }

    public static String withAppPrefix(String base) {
        return "org.telnotia.player." + base;
    }

    /**
     * Zero and negative sizes give "0" with no unit. The unit index is floor(log base 1024 of
     * size): 1536 bytes gives index 1 and "1.50 KB".
     */
    public static String formatFileSize(long size) {
        if (size <= 0) {
            return "0";
        } else {
            final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
            final int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
            return String.format(Locale.US, "%.2f " + units[digitGroups], size * 1f / Math.pow(1024, digitGroups));
        }
    }

}

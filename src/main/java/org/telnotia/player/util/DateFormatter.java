package org.telnotia.player.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the screens show them. Times are milliseconds since 1970.
 */
public class DateFormatter {

    /** Date and time, e.g. "2026-12-18 10:51". */
    public static String formatDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time));
    }

    /** The day as a list header: "Today", "Yesterday", or the date, e.g. "2026-12-18". */
    public static String format(long time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        Calendar today = Calendar.getInstance();
        if (isSameDay(day, today))
            return "Today";
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(day, today))
            return "Yesterday";
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}

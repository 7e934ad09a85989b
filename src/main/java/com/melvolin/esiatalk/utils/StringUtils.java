/*
 * Turns dates and durations into display text, either choosing a date pattern by how recent the
 * time is or spelling a length of time out in units.
 */
package com.melvolin.esiatalk.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StringUtils {

    /**
     * Time of day for today, day and month with the time for this year, the full date otherwise.
     * The date is shifted by hoursOffset hours first.
     */
    public static String getSmartTimeText(Date date, int hoursOffset) {
        if (date == null) {
            return "";
        }
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        // Only the date is shifted, not now, so an offset can move it to another day: 23:00 with
        // offset 2 lands tomorrow and shows its date.
        then.add(Calendar.HOUR_OF_DAY, hoursOffset);
        Calendar now = Calendar.getInstance();
        String pattern;
        // Year is checked first because day of year alone repeats every year.
        if (then.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            pattern = "d MMM yyyy";
        } else if (then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
            pattern = "d MMM, HH:mm";
        } else {
            pattern = "HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(then.getTime());
    }

    /**
     * A duration in words, e.g. 93784000 gives "1 day, 2 hours, 3 minutes, 4 seconds".
     */
    public static String millisToLongDHMS(long duration) {
        long seconds = duration / 1000;
        long[] amounts = {seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60};
        String[] units = {"day", "hour", "minute", "second"};
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < amounts.length; i++) {
            // Zero units are left out, and only an amount of exactly 1 is singular: 3600000 gives
            // "1 hour".
            if (amounts[i] > 0) {
                parts.add(amounts[i] + " " + units[i] + (amounts[i] > 1 ? "s" : ""));
            }
        }
        // Under one second, or for a negative duration, every amount is zero or below, so this
        // fallback is returned.
        if (parts.isEmpty()) {
            return "0 seconds";
        }
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(part);
        }
        return builder.toString();
    }
}

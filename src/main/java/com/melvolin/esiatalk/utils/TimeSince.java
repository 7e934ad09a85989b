/*
 * Sorts timestamps by calendar day in the default time zone and formats call lengths as clock
 * text.
 */
package com.melvolin.esiatalk.utils;

import android.content.Context;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

public class TimeSince {

    /**
     * 0 for a time today, 1 for yesterday, 2 for anything earlier.
     */
    public static int diffTime(Long timestamp) {
        DateTime day = DateTime.forInstant(timestamp, TimeZone.getDefault()).getStartOfDay();
        DateTime today = DateTime.today(TimeZone.getDefault()).getStartOfDay();
        // Days are compared at their start, so any time today, and any future time, returns 0.
        if (!day.lt(today)) {
            return 0;
        }
        if (!day.lt(today.minusDays(1))) {
            return 1;
        }
        return 2;
    }

    /**
     * A call length in milliseconds as "1:05" or "1:02:05".
     */
    public static String duration(long millis, Context context) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            // Minutes are not capped below an hour: 3599000 gives "59:59" and 3600000 gives
            // "1:00:00".
            return String.format("%d:%02d:%02d", hours, seconds % 3600 / 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}

package com.prilafen.connect.Util;

import android.content.Context;

/**
 * Turns a millisecond timestamp into text such as "just now", "5 minutes ago" or "yesterday".
 */
public class TimeAgo {

    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * Times in the future (a server time slightly ahead of this clock) count as "just now".
     */
    public static String getTimeAgo(long time, Context context) {
        long diff = System.currentTimeMillis() - time;

        if (diff < MINUTE) {
            return "just now";
        } else if (diff < 2 * MINUTE) {
            return "a minute ago";
        } else if (diff < HOUR) {
            // Counts round down: 150,000 ms gives "2 minutes ago", and 119 minutes still reads "an
            // hour ago".
            return diff / MINUTE + " minutes ago";
        } else if (diff < 2 * HOUR) {
            return "an hour ago";
        } else if (diff < DAY) {
            return diff / HOUR + " hours ago";
        } else if (diff < 2 * DAY) {
            return "yesterday";
        } else {
            // From two days up the count is whole days, so 60 hours gives "2 days ago".
            return diff / DAY + " days ago";
        }
    }
}

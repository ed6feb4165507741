/*
 * Returns the whole minutes from now until a fixed moment parsed from a string.
 */
package com.prilafen.connect.Common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeLatest {

    public static long getLatest() {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date latest = null;
        try {
            latest = formatter.parse("2040-06-18 12:26:50");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Date now = new Date();

        long diff = latest.getTime() - now.getTime();

        // Integer division truncates toward zero: 150000 ms gives 150 s and then 2 minutes; the
        // result turns negative once that moment has passed.
        return (diff / 1000) / 60;
    }

}

/*
 * Formats dates, log timestamps and durations as fixed-pattern strings; the context parameters are
 * not used.
 */
package com.elmetia.tools;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormatter {
    private static SimpleDateFormat shortFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
    
    public static String formatDateTime(Context context, Date date) {
        return shortFormat.format(date);
    }
    
    private static SimpleDateFormat logFormat = new SimpleDateFormat("yy-MM-dd HH-mm-ss-SSS");
    
    public static String formatLogTime(Context context, Date date) {
        return logFormat.format(date);
    }
    
    public static String formatDuration(long time) {
        // Rounds to the nearest second: 65,400 ms gives 65.9, cast to 65, which prints "01:05".
        // Minutes are not capped at 59, so 6,000 s prints "100:00".
        long sec = (long) (time / 1000.0f + 0.5);
        String time1, time2;
        time2 = "";
        long lens = sec % 60;
        if (lens <= 9) {
            time1 = "0" + lens;
        } else {
            time1 = "" + lens;
        }
        if (sec - lens == 0) {
            time2 = "00";
        } else {
            lens = (sec - lens) / 60;
            if (lens <= 9) {
                time2 = "0" + lens;
            } else {
                time2 = "" + lens;
            }
        }
        return time2 + ":" + time1;
    }
}

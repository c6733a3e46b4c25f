package com.elmetia.report;

import com.lanvotec.util.KTLog;

/**
 * Reports an error by writing it to the error log through KTLog.
 */
public class ErrorReporter {

    /**
     * Logs at error level, tagged with the simple name of the reporting class. For example,
     * (ImageCache.class, "Bitmap", "cache2File", "exception", "k") logs
     * "category=Bitmap,action=cache2File,type=exception,detail=k" under "ImageCache".
     */
    public static void report(Class<?> source, String category, String action, String type, String detail) {
        KTLog.e(source.getSimpleName(), "category=" + category + ",action=" + action + ",type=" + type
                + ",detail=" + detail);
    }
}

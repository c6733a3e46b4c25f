/*
 * Static helpers: a debug log line describing a request, written only when KTLog logging is on and
 * the request is non-null, plus public pass-throughs to NetCache's static clear, flush and
 * prefix-removal operations.
 */
package com.lanvotec.net;

import com.lanvotec.util.KTLog;

public class NetUtils {

    public static final void log(KTNetRequest request,
            String hint,
            String data) {
        if (KTLog.isLogOn()) {
            if (request == null) {
                return;
            }

            // The line holds the hint, the request tag and the thread name in parentheses, then
            // mURL, then data if it is not null.
            String text = "KTNet- " + hint + "(tag=" + request.getTag()
                    + ",thread=" + Thread.currentThread().getName()
                    + ")" + request.mURL;

            if (data != null) {
                text += (" " + data);
            }
            KTLog.d("KTNetUtils", text);
        }
    }

    static final void log(KTNetRequest request, String hint) {
        log(request, hint, null);
    }

    public static final void clearDatabase() {
        NetCache.clearDatabase();
    }

    public static final void flushToDisk() {
        NetCache.flushToDisk();
    }

    public static final void removeByPrefix(String url) {
        NetCache.removeByPrefix(url);
    }
}

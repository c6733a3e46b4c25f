package com.elmetia.core;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;

/**
 * Builds the community server's URLs: the root from the host app's manifest meta-data
 * ELMETIA_SERVER_URL, followed by a path such as "leaderboard/users/list".
 */
public class ApiUrls {
    private static String root;

    public static String resolve(String path) {
        return getRoot() + path;
    }

    /**
     * Read once and kept. A missing entry is logged and read again on the next call, so the
     * paths stay relative until the host is started.
     */
    private static synchronized String getRoot() {
        if (root == null) {
            Context context = SdkCore.getAppContext();
            String value = context != null ? SysUtils.getMetaData(context, "ELMETIA_SERVER_URL") : null;
            if (TextUtils.isEmpty(value)) {
                KTLog.e("KTApiUrls", "meta-data ELMETIA_SERVER_URL is missing");
                return "";
            }
            root = value.endsWith("/") ? value : value + "/";
        }
        return root;
    }
}

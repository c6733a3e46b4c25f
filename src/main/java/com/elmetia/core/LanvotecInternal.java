/*
 * Static hooks: a read-and-clear query for a pending screenshot update, and a holder for the
 * screenshot directory path.
 */
package com.elmetia.core;

public class LanvotecInternal {
    /**
     * 是否有新的截图
     */
    public static boolean queryScreenshotState() {
        // Returns true at most once per marked update, because reading clears the flag.
        return CommunityManager.consumePendingUpdate();
    }

    /**
     * Null until setScreenshotDir is called.
     */
    private static String screenshotDir = null;

    /**
     * 设置截图的保存文件路径
     * 
     * @param screenshotDir
     *            路径
     */
    public static void setScreenshotDir(String screenshotDir) {
        LanvotecInternal.screenshotDir = screenshotDir;
    }

    public static String getScreenshotDir() {
        return screenshotDir;
    }
}

/*
 * Media details of a chat message: duration, paths and download status.
 */
package com.elmetia.chat;

public class KTChatMedia {

    public int STATUS_DOWNLOAD_DEFAULT = 0;
    public int STATUS_DOWNLOAD_FAILED = 1;
    public int STATUS_DOWNLOADED = 2;
    public int STATUS_DOWNLOADING = 3;
    public long duration;
    public String path;
    public String largeImagePath;
    public int status;

    /**
     * Whole seconds rounded up from duration, capped at 60: 1500 gives 2, 75000 gives 60.
     */
    public int getRoundTime() {
        // round 秒
        int roundTime = (int) Math.ceil(Double.valueOf(duration) / 1000);

        // 计算出来的时间不能超过60s
        if (roundTime > 60) {
            roundTime = 60;
        }
        return roundTime;
    }

}

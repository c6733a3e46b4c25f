package com.elmetia.image;

import com.lanvotec.util.bitmap.BitmapLoadCallback;

/**
 * Load state of one ImageLoader: the callback its requests report to, whether a download is
 * running and whether a bitmap has arrived. After release() it takes no more requests.
 */
public class DownloadTask {

    private BitmapLoadCallback callback;
    private boolean downloading;
    private boolean loaded;
    private boolean released;

    public void setCallback(BitmapLoadCallback callback) {
        this.callback = callback;
    }

    /**
     * The callback handed to the BitmapLoader with each request.
     */
    public BitmapLoadCallback getKey() {
        return callback;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * True until release(), and only while there is a callback to report to.
     */
    public boolean isEnabled() {
        return !released && callback != null;
    }

    public void release() {
        released = true;
        downloading = false;
        callback = null;
    }
}

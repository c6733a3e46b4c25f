package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;

/**
 * Listener of BitmapUtil.batchDownload.
 */
public interface BatchDownloadListener {
    /**
     * Called on the caller's thread before any download begins.
     */
    public void onBatchStart(String[] urls);

    /**
     * Called once on the main thread after every url was tried. result[i] belongs to urls[i] and
     * is null when that url failed.
     */
    public void onBatchComplete(String[] urls, Bitmap[] result);
}

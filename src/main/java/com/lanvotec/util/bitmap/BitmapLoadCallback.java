package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;

/**
 * Receives the start and the end of one bitmap load. BitmapLoader calls onLoadStarted once on the
 * caller's thread and again on the main thread, and onLoadFinished once on the main thread.
 */
public interface BitmapLoadCallback {
    public void onLoadStarted(String url);

    /**
     * bitmap is null when the load failed.
     */
    public void onLoadFinished(String url, Bitmap bitmap);
}

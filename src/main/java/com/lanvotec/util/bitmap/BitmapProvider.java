package com.lanvotec.util.bitmap;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Supplies a bitmap for a name, synchronously on the calling thread.
 */
public interface BitmapProvider {
    /**
     * Returns null when there is no bitmap for the name.
     */
    public Bitmap fetchBitmap(Context context, String name);
}

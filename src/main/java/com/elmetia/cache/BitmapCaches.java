/*
 * Hands out three lazily built, process-wide BitmapLoader instances (thumbnail, normal and large)
 * and destroys them on request. Each getter builds its loader on first call, gives it a
 * BitmapCache sized from the heap space still obtainable, then sets a target pixel size. On API 12
 * and above the sizes are computed from memory; below that, fixed or clamped counts are passed to
 * the two-argument constructor. releaseLargeCache drops only the large loader, releaseAll drops
 * all of them and the instance, and the next getter call rebuilds whatever was dropped.
 */
package com.elmetia.cache;

import android.os.Build;

import com.lanvotec.util.bitmap.BitmapCache;
import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.lanvotec.util.bitmap.BitmapLoader;
import com.elmetia.core.SdkCore;
import com.elmetia.sdk.R;

public class BitmapCaches {

    private static BitmapCaches instance;

    private static BitmapLoader thumbLoader;

    private static BitmapLoader normalLoader;

    private static BitmapLoader largeLoader;

    private static BitmapLoader largeCache;

    private BitmapCaches() {
    }


    /**
     * The static getters do not use this instance; only loadBitmap needs it. It is rebuilt after
     * releaseAll has cleared it.
     */
    public static BitmapCaches getInstance() {
        if (instance == null) {
            instance = new BitmapCaches();
        }
        return instance;
    }

    public static BitmapLoader getThumbCache() {
        if (thumbLoader == null) {
            thumbLoader = new BitmapLoader();
            BitmapCache bitmapCache;
            Runtime runtime = Runtime.getRuntime();
            // Heap still obtainable, in KiB: max 256 MiB, total 64 MiB, free 16 MiB gives 208 MiB
            // = 212992 KiB.
            final long availMemInKi = (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / 1024;
            if (Build.VERSION.SDK_INT >= 12) {
                int cacheLimtInKi = (int) availMemInKi / 4;
                // With those numbers a quarter is 53248 KiB and maxMemory/8 is 32768 KiB, so the
                // cache gets 32768, the smaller of the two.
                bitmapCache = new BitmapCache((int) Math.min(runtime.maxMemory() / 1024 / 8, cacheLimtInKi));
            } else {
                // Obtainable MiB doubled, floored at 10 and then capped at 150: 40 MiB gives 80,
                // 100 MiB gives 150, 3 MiB gives 10.
                int max = Math.max(10, (int) (availMemInKi / 1024) * 2);
                int min = Math.min(150, max);
                bitmapCache = new BitmapCache(min, min);
            }
            thumbLoader.loadBitmap(bitmapCache);
            // The size is set after the cache is attached, and only on the first build.
            thumbLoader.setSize(180, 180);
        }
        return thumbLoader;
    }

    public static BitmapLoader getNormalCache() {
        if (normalLoader == null) {
            normalLoader = new BitmapLoader();
            BitmapCache bitmapCache;
            if (Build.VERSION.SDK_INT >= 12) {
                Runtime runtime = Runtime.getRuntime();
                final long availMemInKi = (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / 1024;
                int cacheLimtInKi = (int) availMemInKi / 2;
                // Same as the thumbnail rule but with half of the obtainable memory, so the
                // maxMemory/8 bound applies more often.
                bitmapCache = new BitmapCache((int) Math.min(runtime.maxMemory() / 1024 / 8, cacheLimtInKi));
            } else {
                bitmapCache = new BitmapCache(3, 3 * 2);
            }
            normalLoader.loadBitmap(bitmapCache);
            int size = SdkCore.getAppContext().getResources().getDimensionPixelSize(R.dimen.lanvotec_bitmap_size_normal);
            normalLoader.setSize(size, size);
        }
        return normalLoader;
    }

    public static BitmapLoader getLargeCache() {
        if (largeLoader == null) {
            largeLoader = new BitmapLoader();
            BitmapCache bitmapCache;
            if (Build.VERSION.SDK_INT >= 12) {
                Runtime runtime = Runtime.getRuntime();
                final long availMemInKi = (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / 1024;
                // Never more than 8192 KiB; on a nearly full heap the obtainable amount is used
                // instead.
                int cacheLimtInKi = Math.min(8 * 1024, (int) availMemInKi);
                bitmapCache = new BitmapCache(cacheLimtInKi);
            } else {
                bitmapCache = new BitmapCache(1, 1 * 2);
            }
            largeLoader.loadBitmap(bitmapCache);
            int size = SdkCore.getAppContext().getResources().getDimensionPixelSize(R.dimen.lanvotec_bitmap_size_large);
            largeLoader.setSize(size, size);
        }
        return largeLoader;
    }


    /**
     * Loads a full-size image (for sharing) through the large cache at its default size.
     */
    public long loadBitmap(String url, BitmapLoadCallback callback) {
        // Goes through getLargeCache, so it rebuilds the large loader if releaseLargeCache has
        // dropped it.
        return getLargeCache().loadWithDefaultSize(url, callback);
    }

    /**
     * Nulling the field after destroy makes the next getLargeCache build a new loader instead of
     * reusing the destroyed one.
     */
    public static void releaseLargeCache() {
        if (largeLoader != null) {
            largeLoader.destroy();
            largeLoader = null;
        }
    }

    public static void releaseAll() {
        releaseLargeCache();
        if (normalLoader != null) {
            normalLoader.destroy();
            normalLoader = null;
        }
        if (thumbLoader != null) {
            thumbLoader.destroy();
            thumbLoader = null;
        }
        if (largeCache != null) {
            largeCache.destroy();
            largeCache = null;
        }
        instance = null;
    }

}

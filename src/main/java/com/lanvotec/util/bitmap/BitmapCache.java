package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of bitmaps, least recently used entries evicted first. It is limited either by
 * size in KiB or by number of entries, depending on the constructor.
 */
public class BitmapCache {
    private LruCache<String, Bitmap> cache;

    /**
     * Entries kept after a put into a full count-limited cache; 0 for a size-limited cache.
     */
    private int trimCount;

    /**
     * Limited by size: the total of the bitmaps' byte counts, in KiB, stays within maxKib.
     */
    public BitmapCache(int maxKib) {
        cache = new LruCache<String, Bitmap>(maxKib) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    /**
     * Limited by number of entries: holds up to maxCount bitmaps. A put into a full cache first
     * drops the oldest entries, so that trimCount remain counting the new one. With (1, 2) the
     * cache grows to 2 bitmaps and a third put leaves only that third one.
     */
    public BitmapCache(int trimCount, int maxCount) {
        this.trimCount = Math.max(1, Math.min(trimCount, maxCount));
        cache = new LruCache<String, Bitmap>(maxCount);
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public synchronized void put(String key, Bitmap bitmap) {
        if (trimCount > 0 && cache.get(key) == null && cache.size() >= cache.maxSize()) {
            cache.trimToSize(trimCount - 1);
        }
        cache.put(key, bitmap);
    }

    /**
     * Empties the cache. The bitmaps are not recycled, since views may still show them.
     */
    public void destroy() {
        cache.evictAll();
    }
}

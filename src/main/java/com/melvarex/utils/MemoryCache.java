/*
 * Wraps an LruCache whose size is counted in bitmap bytes, so the limit is one eighth of the
 * maximum heap rather than a number of entries.
 */
package com.melvarex.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by URL in memory, the least recently used dropped first once they fill an eighth of the
 * heap. Safe to use from several threads.
 */
public class MemoryCache {

    /**
     * The min keeps the byte budget within an int. A 512 MB heap gives a 64 MB limit.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    /**
     * @return the bitmap of that URL, or null if it is not cached
     */
    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public void clear() {
        cache.evictAll();
    }
}

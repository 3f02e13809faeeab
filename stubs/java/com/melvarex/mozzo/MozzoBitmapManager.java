// Stand-in for the Mozzo reader engine's bitmap budget, which cannot be had: it caches the page thumbnails the
// stand-in makes, counting their bytes against MAX_SIZE.
package com.melvarex.mozzo;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MozzoBitmapManager {

	public static MozzoBitmapManager instance = new MozzoBitmapManager();

	/** Bitmap budget in bytes; the host sets it from the heap size. */
	public int MAX_SIZE = 16 * 1024 * 1024;

	/** Bytes of the budget not used by cached bitmaps. */
	public int available = MAX_SIZE;

	public Context context;

	/** Cached bitmaps, oldest first. */
	private final LinkedHashMap<String, MozzoBitmap> cache = new LinkedHashMap<String, MozzoBitmap>();

	/**
	 * Drops the oldest cached bitmaps until bytesNeeded bytes are available; -1 drops them all. They are
	 * forgotten, not recycled, as a view may still show one. The stand-in always frees at once, whatever
	 * waitForIt says.
	 */
	public synchronized void freeUpSomeBmpSync(int bytesNeeded, boolean waitForIt) {
		Iterator<Map.Entry<String, MozzoBitmap>> iterator = cache.entrySet().iterator();
		while (iterator.hasNext() && (bytesNeeded < 0 || available < bytesNeeded)) {
			available += iterator.next().getValue().getByteCount();
			iterator.remove();
		}
	}

	synchronized MozzoBitmap get(String key) {
		return cache.get(key);
	}

	synchronized void put(String key, MozzoBitmap bitmap) {
		freeUpSomeBmpSync(bitmap.getByteCount(), true);
		cache.put(key, bitmap);
		available -= bitmap.getByteCount();
	}
}

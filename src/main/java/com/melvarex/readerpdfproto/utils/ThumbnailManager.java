package com.melvarex.readerpdfproto.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import com.melvarex.readerpdfproto.controller.ReaderDataHolder;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A single shared thumbnail cache, with a delegate that loads bitmaps on a cache miss.
 */
public class ThumbnailManager {

	/** The unique instance of {@link ThumbnailManager} for the use of the
	 * application */
	private static ThumbnailManager instance = null;

	/**
	 * The {@link WeakReference} on the delegate implementing the
	 * {@link ThumbnailManagerDelegate}
	 */
	private WeakReference<ThumbnailManagerDelegate> thumbnailManagerDelegateWeakReference;

	/**
	 * Keys are thumbnail file paths; sizes are counted in kilobytes.
	 */
	private LruCache<String, Bitmap> memoryCache;

	public interface ThumbnailManagerDelegate {
		Bitmap getThumbnailBitmap(String imagFilePath);
	}

	/**
	 * Creates the manager and its memory cache of bitmaps.
	 */
	private ThumbnailManager() {
		// Initialize the cache for bitmaps stored in memory
		// Get max available VM memory, exceeding this amount will throw an OutOfMemory
		// exception. Stored in kilobytes as LruCache takes an int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;
		// Sizes one eighth of the heap, e.g. 64 MB gives about 8192 KB of capacity.
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	/**
	 * Get the only instance of {@link ThumbnailManager}
	 * 
	 * @return the only {@link ThumbnailManager} instance
	 */
	public static ThumbnailManager getInstance() {
		// Not synchronized; the first call on two threads at once can make two instances.
		if (instance == null) {
		    // Create the instance
			instance = new ThumbnailManager();
		}
		// Return the instance
		return instance;
	}

	/**
	 * Sets the {@link ThumbnailManagerDelegate}.
	 * 
	 * @param thumbnailManagerDelegate the delegate that must implement the
	 *      {@link ThumbnailManagerDelegate#getThumbnailBitmap}
	 */
	public void setThumbnailManagerDelegate(ThumbnailManagerDelegate thumbnailManagerDelegate) {
		// Held weakly, so the caller must keep its own reference or loading stops.
		thumbnailManagerDelegateWeakReference = new WeakReference<ThumbnailManagerDelegate>(thumbnailManagerDelegate);
	}

	/**
	 * If the given image file path is assigned to an existing cache entry
	 * which value is a loaded Bitmap.
	 * 
	 * @param imgFilePath the image file path to look for
	 * @return true if it is in the cache, or false if not
	 */
	public boolean isThumbCached(String imgFilePath) {
		if (getBitmapFromMemCache(imgFilePath) != null) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Stores a Bitmap in the memory cache at the given key, if none is stored there yet.
	 * 
	 * @param key the key at which the bitmap is stored.
	 * @param bitmap the Bitmap to store.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// Existing entries are never replaced, so the first bitmap stored for a path stays until
		// evicted.
		if (key != null && bitmap != null && getBitmapFromMemCache(key) == null) {
			memoryCache.put(key, bitmap);
		}
	}

	/**
	 * Return the bitmap stored at given key in the memory bitmaps cache
	 * 
	 * @param key the key at which the bitmap was stored.
	 * @return the Bitmap corresponding to this given key.
	 */
	private Bitmap getBitmapFromMemCache(String key) {
		return memoryCache.get(key);
	}

	/**
	 * Use this returned Bitmap to set the thumbnail for a page
	 * 
	 * @param imagPath the thumbnail path, to load with the
	 *        {@link ThumbnailManagerDelegate}
	 * @return the loaded Bitmap
	 */
	public Bitmap loadThumbBitmap(String imagPath) {
	    // First try to get the thumbnail from the cache of bitmaps loaded in memory
		Bitmap bitmap = getBitmapFromMemCache(imagPath);
		// A recycled cached bitmap counts as missing and is loaded again, but it cannot replace
		// its own entry because that entry still exists.
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = null;
			// Otherwise load it with the delegate and cache it
			if (thumbnailManagerDelegateWeakReference.get() != null) {
				// Runs on background threads; the delegate must handle being called off the UI
				// thread.
				bitmap = thumbnailManagerDelegateWeakReference.get().getThumbnailBitmap(imagPath);
				addBitmapToMemoryCache(imagPath, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * Load the thumbnail at position pageIndex (0-based), from the file it is stored in, and set it in the given ImageView.
	 * 
	 * @param pageIndex the (0-based) thumbnail index.
	 * @param imageView the ImageView to set the thumbnail on.
	 */
	public void loadThumbToImageViewAsynchronously(int pageIndex, ImageView imageView) {
		ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
		String imageFilePath = readerDataHolder.getThumbnailPathAtIndex(pageIndex);

		loadThumbToImageViewAsynchronouslyFromPath(imageFilePath, imageView);
	}

	/**
	 * Load the thumbnail stored at the given file path using an {@link AsyncTask},
	 * and set it in the given {@link ImageView}.
	 * 
	 * @param imageFilePath
	 * @param imageView
	 */
	public void loadThumbToImageViewAsynchronously(String imageFilePath, ImageView imageView) {
		loadThumbToImageViewAsynchronouslyFromPath(imageFilePath, imageView);
	}

	private void loadThumbToImageViewAsynchronouslyFromPath(String imageFilePath, ImageView imageView) {

		AsyncTask<Void, Void, Bitmap> thumbnailBuilderAsyncTask = new AsyncTask<Void, Void, Bitmap>() {

			private final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(imageView);

			@Override
			protected Bitmap doInBackground(Void... params) {
				return loadThumbBitmap(imageFilePath);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (imageViewReference != null && result != null) {
					final ImageView imageView = imageViewReference.get();
					if (imageView != null) {
						imageView.setImageBitmap(result);
					}
				}
			}
		};
		
		// The shared thread pool lets several thumbnails load at once instead of one after
		// another.
		thumbnailBuilderAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Return the constructed thumbnail for a single page, or for a double-page view
	 * depending on the position of this view displayed in the list.
	 * 
	 * @param pageIndex the page index.
	 * @return the bitmap of the page, or of the two pages combined.
	 */
	public Bitmap getConstructedThumbForPage(int pageIndex) {
		Bitmap resultThumb = null;
		ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();

		// Get the corresponding pages in the PDF
		List<Integer> correspondingPagesIndexes = readerDataHolder.getRealPositionsAtSelectedView(pageIndex);
		// One index means a single page; any other count is taken as a pair and reads the first
		// two entries, which fails on an empty list.
		if (correspondingPagesIndexes.size() == 1) {
			String thumbFilePath = readerDataHolder.getThumbnailPathAtIndex(correspondingPagesIndexes.get(0));
			resultThumb = loadThumbBitmap(thumbFilePath);
		}
		else {
			int indexOfLeftPage = correspondingPagesIndexes.get(0);
			// First get the bitmap of the left page
			String thumbFilePath = readerDataHolder.getThumbnailPathAtIndex(indexOfLeftPage);
			Bitmap leftBitmap = loadThumbBitmap(thumbFilePath);
			// Then get the bitmap of the right page
			int indexOfRightPage = correspondingPagesIndexes.get(1);
			thumbFilePath = readerDataHolder.getThumbnailPathAtIndex(indexOfRightPage);
			Bitmap rightBitmap = loadThumbBitmap(thumbFilePath);
			// Create the double-page view bitmap from the two previous
			resultThumb = ReaderUtils.combineTowImagesIntoOne(leftBitmap, rightBitmap);
		}
		return resultThumb;
	}

	public void clearCache() {
		memoryCache.evictAll();
	}
}

/*
 * Loads images into ImageViews off the UI thread, using a memory cache, a disk cache under
 * COVERS_FILES_PATH and HTTP downloads. DisplayImage hands each request to queuePhoto, which keeps
 * one pending task per view on a single worker thread. The worker's PhotosLoader calls getBitmap,
 * stores the result in the memory cache and posts a BitmapDisplayer to the handler to set it on
 * the view. getBitmap trusts cached copies only when the disk file is newer than the caller's
 * timestamp; otherwise it downloads, reconnecting to a spare host for configured response codes,
 * and writes through a tmp folder before decoding.
 */
package com.melvarex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.melvarex.model.AppParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class LazyImageLoader {

    /**
     * Shared instance built by the first getLazyImageLoaderSharedInstance call; later calls return
     * it unchanged.
     */
    private static LazyImageLoader lazyImageLoader;
    private String cachePath;
    /**
     * Holds partial downloads beside the cache folder, so a finished file can be moved into place
     * by a rename.
     */
    private String tmpCachePath;

    /**
     * A single worker thread, so loads run one at a time in submission order.
     */
    ExecutorService executorService;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * loader; BitmapDisplayer changes views there, so that thread must be the UI thread.
     */
    Handler handler = new Handler();

    private MemoryCache memoryCache = new MemoryCache();
    /**
     * At most one pending load per view; weak keys let the entry go once the view is no longer
     * referenced elsewhere.
     */
    private Map<ImageView, Future<?>> tasks = Collections.synchronizedMap(new WeakHashMap<ImageView, Future<?>>());
    /**
     * Overwritten by every DisplayImage call, so pending displays use the most recent caller's
     * placeholder.
     */
    private int stubImageResource;

    private LazyImageLoader(Context context) {
        executorService = Executors.newFixedThreadPool(1);

        // getBitmap appends file names to this path with no separator, so it must end with one.
        cachePath = AppParameters.COVERS_FILES_PATH;

        File f = new File(cachePath);
        if (!f.exists())
            f.mkdirs();

        tmpCachePath = cachePath + "/tmp";

        f = new File(tmpCachePath);
        if (!f.exists())
            f.mkdirs();

    }

    public static LazyImageLoader getLazyImageLoaderSharedInstance(Context context) {

        if (lazyImageLoader == null)
            lazyImageLoader = new LazyImageLoader(context);

        return lazyImageLoader;
    }

    /**
     * Shows the placeholder first if asked, then queues the load. A .jpg URL also queues its .png
     * form through a recursive call, which ends because replace removes every .jpg from the new
     * URL.
     */
    public void DisplayImage(String url, long timestamp, ImageView imageView, int stubResourceId, String prefixFileName, boolean mustInitImageViewWithPlaceHolder) {

        this.stubImageResource = stubResourceId;

        if (mustInitImageViewWithPlaceHolder)
            imageView.setImageResource(stubResourceId);

        if (url != null && url.contains(".jpg")) {

            // Also try to display the png version of the image
            DisplayImage(url.replace(".jpg", ".png"), timestamp, imageView, stubResourceId, prefixFileName, mustInitImageViewWithPlaceHolder);
        }

        queuePhoto(url, timestamp, imageView, prefixFileName);

    }

    /**
     * Cancels, with interruption, any earlier load for the same view before submitting the new
     * one, so a recycled view does not get an older request's image.
     */
    private void queuePhoto(String url, long timestamp, ImageView imageView, String prefixFileName) {
        Future<?> task = tasks.get(imageView);

        if (task != null) {

            task.cancel(true);
            tasks.remove(imageView);

        }

        PhotoToLoad p = new PhotoToLoad(url, timestamp, imageView, prefixFileName);
        task = executorService.submit(new PhotosLoader(p));
        tasks.put(imageView, task);
    }

    /**
     * Checks memory, then disk, then the network. A cached copy is used only when imageIsUpToDate
     * holds; otherwise the file is fetched again. After a failure it returns whatever memory or
     * disk gave, even if stale, or null.
     */
    private Bitmap getBitmap(PhotoToLoad photoToLoad) {

        File f;

        // The disk name is the optional prefix followed by the name guessed from the URL.
        if (photoToLoad.prefixFileName != null)
            f = new File(cachePath + photoToLoad.prefixFileName + URLUtil.guessFileName(photoToLoad.url, null, null));
        else
            f = new File(cachePath + URLUtil.guessFileName(photoToLoad.url, null, null));

        // lastModified is in milliseconds and is compared in seconds; a missing file gives 0, so
        // it is never fresh for a non-negative timestamp. Example: a file modified at 5,000,000 ms
        // is 5,000 s, fresh for timestamp 4,000 but not for 5,000.
        final boolean imageIsUpToDate = (f.lastModified() / 1000 > photoToLoad.timestamp) ? true : false;

        Bitmap b = memoryCache.get(photoToLoad.url);

        if (b != null && imageIsUpToDate)
            return b;

        // Null when the file is missing or cannot be decoded.
        b = decodeFile(f, photoToLoad.imageView.getHeight());

        if (b != null && imageIsUpToDate)
            return b;

        try {

            HttpURLConnection httpConnection = configureURLConnection(photoToLoad.url);

            switch (httpConnection.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    break;

                // A redirect gets one manual reconnection to its Location; a further redirect is
                // not handled again here.
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    String newUrl = httpConnection.getHeaderField("Location");
                    httpConnection = configureURLConnection(newUrl);
                    break;

                // The break inside the loop ends the code loop after the first match; an unlisted
                // code leaves the original connection, whose stream is then read.
                default:
                    // Check if the httpConnection response code is among the code contained in SPARE_APPLIANCE_CODES
                    if (AppParameters.SPARE_APPLIANCE_CODES != null) {
                        for (String code : AppParameters.SPARE_APPLIANCE_CODES)
                            if (httpConnection.getResponseCode() == Integer.parseInt(code)) {
                                String url = String.format(Locale.US, "%s/%s", AppParameters.SPARE_URL, URLUtil.guessFileName(photoToLoad.url, null, null));

                                httpConnection = configureURLConnection(url);
                                break;
                            }
                    }
                    break;
            }

            // The temporary file shares the cache file's name, and a leftover from an earlier
            // attempt is deleted first.
            String name = f.getName();
            File tmp = new File(tmpCachePath, name);
            if (tmp.exists())
                tmp.delete();

            InputStream is = httpConnection.getInputStream();
            OutputStream os = new FileOutputStream(tmp);

            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            os.flush();
            os.close();

            is.close();
            httpConnection.disconnect();

            // f is replaced only after the whole body has been written; an exception above leaves
            // f as it was.
            tmp.renameTo(f.getAbsoluteFile());

            b = decodeFile(f, photoToLoad.imageView.getHeight());

            return b;
        } catch (Throwable ex) {
            ex.printStackTrace();
            // Dropping the memory cache on OutOfMemoryError frees bitmaps for later loads.
            if (ex instanceof OutOfMemoryError)
                memoryCache.clear();
        }
        return b;
    }

    /**
     * Opens and connects a GET with 5 s connect and 10 s read timeouts. On an IOException it
     * retries once on the spare host when SPARE_APPLIANCE_CODES contains "999" and the failed host
     * is not already in SPARE_URL; that host check ends the recursion, since the spare URL's host
     * is inside SPARE_URL. Otherwise, and for a malformed URL, the exception is rethrown.
     */
    private HttpURLConnection configureURLConnection(String url) throws IOException {
        URL myUrl = null;
        HttpURLConnection urlConnection;
        try {

            myUrl = new URL(url);
            // Configure the httpConnection
            urlConnection = (HttpURLConnection) myUrl.openConnection();
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.setRequestProperty("connection", "close");

            urlConnection.connect();

        } catch (IOException e) {
            e.printStackTrace();

            boolean secondReTryNeed = false;

            if (myUrl != null && !AppParameters.SPARE_URL.contains(myUrl.getHost()))
                secondReTryNeed = true;

            // Check if code 999 is contained in SPARE_APPLIANCE_CODES, then relaunch the connection with the SPARE url
            if (AppParameters.SPARE_APPLIANCE_CODES != null && (AppParameters.SPARE_APPLIANCE_CODES.contains("999") && secondReTryNeed)) {

                String spare_url = String.format(Locale.US, "%s%s", AppParameters.SPARE_URL, URLUtil.guessFileName(url, null, null));

                urlConnection = configureURLConnection(spare_url);

            } else
                throw e;
        }
        return urlConnection;
    }

    private void copyStream(InputStream is, OutputStream os) {
        try {
            byte[] bytes = new byte[1024];
            while (true) {
                int count = is.read(bytes, 0, 1024);
                if (count == -1)
                    return;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decodes in two passes: the first reads only the size, the second uses a power-of-two sample
     * size from the ratio of image height to view height. A view height of 0, as before layout,
     * keeps the ratio at 1 and decodes at full size.
     */
    private Bitmap decodeFile(File f, int height) {
        Bitmap b = null;
        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            BitmapFactory.decodeFile(f.getPath(), options);

            float scaleDownFactor = 1.0f;

            if (height > 0)
                scaleDownFactor = options.outHeight / height;

            options.inSampleSize = calculateInSampleSize(options, scaleDownFactor);

            options.inJustDecodeBounds = false;
            b = BitmapFactory.decodeFile(f.getPath(), options);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return b;
    }

    /**
     * Example: an 800 by 1000 image with factor 3 needs 266 by 333; the halves 400 and 500 exceed
     * that at sample 1, so it doubles to 2, where 250 no longer exceeds 333, giving 2 and a 400 by
     * 500 bitmap.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, float scaleFactor) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        final int reqWidth = (int) (width / scaleFactor);
        final int reqHeight = (int) (height / scaleFactor);
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Double the sample size while both halved dimensions stay above the requested ones
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Clears only the memory cache; files on disk stay.
     */
    public void clearCache() {
        memoryCache.clear();
    }

    /**
     * Carries one request from DisplayImage to the worker and then to BitmapDisplayer.
     */
    private class PhotoToLoad {
        public String url;
        public long timestamp;
        public ImageView imageView;
        public String prefixFileName;

        public PhotoToLoad(String u, long t, ImageView i, String prefixFileNameParam) {
            url = u;
            timestamp = t;
            imageView = i;
            prefixFileName = prefixFileNameParam;
        }
    }

    /**
     * Runs on the worker thread; a null bitmap posts nothing, leaving the view as it was.
     */
    class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;

        PhotosLoader(PhotoToLoad photoToLoad) {
            this.photoToLoad = photoToLoad;
        }

        @Override
        public void run() {
            try {

                Bitmap bmp = getBitmap(photoToLoad);

                if (bmp != null) {

                    // Keyed by URL, so a later request skips the disk while the file is still
                    // fresh.
                    memoryCache.put(photoToLoad.url, bmp);

                    BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);
                    handler.post(bd);

                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    // Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;

        public BitmapDisplayer(Bitmap b, PhotoToLoad p) {
            bitmap = b;
            photoToLoad = p;
        }

        @Override
        public void run() {
            try {

                if (bitmap != null)
                    photoToLoad.imageView.setImageBitmap(bitmap);
                else
                    photoToLoad.imageView.setImageResource(stubImageResource);

            } catch (OutOfMemoryError e) {
                photoToLoad.imageView.setImageResource(stubImageResource);
                e.printStackTrace();
            }
        }
    }
}

/*
 * Downloads a list of menu icons in the background, stores each as a PNG under
 * MENU_ICONS_FILES_PATH, then notifies a callback on the UI thread. An icon whose file already
 * exists is skipped, so stored icons are not refreshed. Each icon is handled on its own: an
 * exception is logged and the loop moves on to the next URL.
 */
package com.melvarex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.melvarex.model.AppParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class MenuIconsFetcher extends AsyncTask<Object, Object, Object> {

    /**
     * Held weakly so a pending task does not keep the callback's owner alive; it must be set
     * before the task finishes, since onPostExecute reads it without a null check.
     */
    private WeakReference<MenuIconsFetcherCallback> menuIconsFetcherCallbackWeakReference;
    private List<String> inconURLList;

    public MenuIconsFetcher(List<String> inconURLList) {

        this.inconURLList = inconURLList;
    }

    public void setMenuIconsFetcherCallback(MenuIconsFetcherCallback menuIconsFetcherCallback) {
        this.menuIconsFetcherCallbackWeakReference = new WeakReference<>(menuIconsFetcherCallback);
    }

    @Override
    protected Object doInBackground(Object... objects) {
        // Create the folder for the icon files
        File menuIconFolder = new File(AppParameters.MENU_ICONS_FILES_PATH);

        // mkdir creates only the last folder, so its parent must already exist or every icon write
        // fails.
        if (!menuIconFolder.exists())
            menuIconFolder.mkdir();

        for (String iconURL : inconURLList) {
            try {
                // The name is guessed from the URL, so URLs that guess the same name share one
                // file and only the first is downloaded.
                File menuIcon = new File(menuIconFolder + File.separator + URLUtil.guessFileName(iconURL, null, null));

                if (!menuIcon.exists()) {

                    URL url = new URL(iconURL);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

                    InputStream inputStream = httpURLConnection.getInputStream();
                    // decodeStream returns null for data it cannot decode; that icon is then
                    // skipped before any file is created.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    if (bitmap == null) {
                        httpURLConnection.disconnect();
                        continue;
                    }

                    FileOutputStream out = new FileOutputStream(menuIcon);
                    // write the compressed bitmap to the menuIcon file.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();

                    httpURLConnection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {

        if (menuIconsFetcherCallbackWeakReference.get() != null)
            menuIconsFetcherCallbackWeakReference.get().onDownloadIconsFinished();
    }

    public interface MenuIconsFetcherCallback {
        void onDownloadIconsFinished();
    }

}

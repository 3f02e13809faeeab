/*
 * Runs a single HTTP download in the background. It appends to the file already on disk when a
 * Range request is answered with 206, and rewrites the file from the start on a plain 200. The
 * byte total, existing bytes included, is published at most every 100 ms and once at the end.
 * onPostExecute or onCancelled turn the outcome into exactly one callback call. The context
 * argument is not kept.
 */
package com.melvarex.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file into a folder. A file already partly there is resumed with an HTTP Range
 * request; if the server ignores the range the file is fetched again from the start. The size of
 * the file so far (the resumed part included), then completion, cancellation or failure, are
 * reported to the callback on the UI thread.
 */
public class DownloadFileTask extends AsyncTask<Void, Long, Boolean> {

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /** Sizes are reported at most this often, plus once at the end. */
    private static final long REPORT_INTERVAL_MS = 100;

    private String url;
    private File destinationFile;
    private DownloadFileTaskCallback downloadFileTaskCallback;

    public DownloadFileTask(Context context, String url, String fileName, String destinationDirPath) {
        this.url = url;
        this.destinationFile = new File(destinationDirPath, fileName);
    }

    public void setResponseCallback(DownloadFileTaskCallback downloadFileTaskCallback) {
        this.downloadFileTaskCallback = downloadFileTaskCallback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            File folder = destinationFile.getParentFile();
            if (folder != null && !folder.exists())
                folder.mkdirs();

            // Bytes already on disk count as received. An empty or missing file gives 0, and then
            // no Range header is sent.
            long alreadyDownloaded = destinationFile.exists() ? destinationFile.length() : 0;

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (alreadyDownloaded > 0)
                connection.setRequestProperty("Range", "bytes=" + alreadyDownloaded + "-");

            int responseCode = connection.getResponseCode();
            boolean append;
            // A 206 is only accepted when a range was asked for; without one it falls to the error
            // branch.
            if (responseCode == HttpURLConnection.HTTP_PARTIAL && alreadyDownloaded > 0) {
                append = true;
            } else if (responseCode == 416 && alreadyDownloaded > 0) {
                // Range not satisfiable: nothing lies beyond what is already on disk.
                publishProgress(alreadyDownloaded);
                return true;
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                append = false;
                alreadyDownloaded = 0;
            } else {
                return false;
            }

            // -1 when the server gives no length, which turns off the truncation check below. For
            // a 206 it is the length of the remaining part, which is what received counts.
            long expectedLength = connection.getContentLength();
            long received = 0;
            long lastReport = 0;
            InputStream inputStream = connection.getInputStream();
            OutputStream outputStream = new FileOutputStream(destinationFile, append);
            try {
                byte[] buffer = new byte[16 * 1024];
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    // Checked before each write, so a cancel stops within one buffer. The finally
                    // still closes both streams, and the partial file stays on disk for a later
                    // resume.
                    if (isCancelled())
                        return false;
                    outputStream.write(buffer, 0, count);
                    received += count;

                    long now = SystemClock.uptimeMillis();
                    // lastReport starts at 0, so the first chunk is reported at once.
                    if (now - lastReport >= REPORT_INTERVAL_MS) {
                        publishProgress(alreadyDownloaded + received);
                        lastReport = now;
                    }
                }
            } finally {
                outputStream.close();
                inputStream.close();
            }

            // A connection closed before the announced length is a failure, not a complete file.
            if (expectedLength >= 0 && received < expectedLength)
                return false;

            publishProgress(alreadyDownloaded + received);
            // A cancel that arrives after the loop still makes the result false.
            return !isCancelled();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (downloadFileTaskCallback != null)
            downloadFileTaskCallback.reportDownloadedDataSize(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Not reached after a cancel, since AsyncTask runs onCancelled instead.
        if (downloadFileTaskCallback == null)
            return;

        if (success)
            downloadFileTaskCallback.onFileDownloadComplete();
        else
            downloadFileTaskCallback.onFileDownloadError();
    }

    @Override
    protected void onCancelled() {
        if (downloadFileTaskCallback != null)
            downloadFileTaskCallback.onFileDownloadCancelled();
    }

    public interface DownloadFileTaskCallback {
        void reportDownloadedDataSize(long downloadedDataSize);

        void onFileDownloadComplete();

        void onFileDownloadCancelled();

        void onFileDownloadError();
    }
}

/*
 * Serves a 100000-byte body from a local HttpServer that always answers 206 with the part that
 * starts at the offset in the Range header. The test writes the first 40000 bytes into the
 * temporary file and runs DownloadFileTask on the thread pool. It then idles the main looper until
 * the complete callback fires. Finally it checks the requested range, the last reported size and
 * that the file now holds the whole body byte for byte.
 */
package com.melvarex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * DownloadService restarts a part whose file is shorter than expected; the task must then fetch
 * only the rest and report sizes that include the part already on disk.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadFileTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aPartialFileIsResumedWithARangeAndReportedCumulatively() throws Exception {
        final byte[] content = new byte[100000];
        // (byte) i wraps every 256 values, so any byte written at a wrong offset differs from the
        // expected array.
        for (int i = 0; i < content.length; i++)
            content[i] = (byte) i;
        final String[] rangeAsked = new String[1];

        // Port 0 lets the OS pick a free port, read back with getAddress().getPort() when the URL
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/issue.pdf", exchange -> {
            rangeAsked[0] = exchange.getRequestHeaders().getFirst("Range");
            // Every non-digit is stripped, so "bytes=40000-" gives 40000.
            int from = Integer.parseInt(rangeAsked[0].replaceAll("\\D", ""));
            // For from = 40000 this announces "bytes 40000-99999/100000" and a body length of
            // 60000.
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
            exchange.sendResponseHeaders(206, content.length - from);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(content, from, content.length - from);
            }
        });
        server.start();
        try {
            // Same name as the task's third argument, so the task finds these 40000 bytes as the
            // part already downloaded.
            File partial = new File(folder.getRoot(), "issue.pdf_tmp");
            try (FileOutputStream out = new FileOutputStream(partial)) {
                out.write(content, 0, 40000);
            }

            // One-element arrays let the anonymous callback, which can only capture effectively
            // final locals, hand values back to the test.
            final long[] lastSize = {-1};
            final boolean[] done = new boolean[1];
            DownloadFileTask task = new DownloadFileTask(RuntimeEnvironment.getApplication(),
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/issue.pdf", "issue.pdf_tmp", folder.getRoot().getPath());
            task.setResponseCallback(new DownloadFileTask.DownloadFileTaskCallback() {
                // Every report must already include the 40000 bytes on disk; the last one must
                // reach 100000.
                public void reportDownloadedDataSize(long size) { assertTrue(size >= 40000); lastSize[0] = size; }
                public void onFileDownloadComplete() { done[0] = true; }
                public void onFileDownloadCancelled() { throw new AssertionError("cancelled"); }
                public void onFileDownloadError() { throw new AssertionError("error"); }
            });
            // Work runs on the pool, while whatever the task posts to the main looper runs only
            // when the loop below idles it.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // At most 500 rounds of 10 ms, about 5 s, each idling the main looper so posted
            // callbacks get delivered.
            for (int i = 0; i < 500 && !done[0]; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }

            assertTrue(done[0]);
            // Exactly the first missing byte with an open end, as the 40000 bytes already on disk
            // require.
            assertEquals("bytes=40000-", rangeAsked[0]);
            assertEquals(content.length, lastSize[0]);
            assertArrayEquals(content, Files.readAllBytes(partial.toPath()));
        } finally {
            // stop(0) closes the server at once, also when an assertion above failed.
            server.stop(0);
        }
    }
}

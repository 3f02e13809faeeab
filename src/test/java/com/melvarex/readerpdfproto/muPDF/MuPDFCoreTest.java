package com.melvarex.readerpdfproto.muPDF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Opens a small PDF through MuPDFCore and the native stand-in (target/native/libmupdf_java.so).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MuPDFCoreTest {

    // Page 1 has its own MediaBox, page 2 inherits the one of its page tree.
    private static final String PDF = "%PDF-1.4\n"
            + "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 400 250] >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] >> endobj\n"
            + "4 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
            + "trailer << /Size 5 /Root 1 0 R >>\n%%EOF\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String write(String name, String content) throws Exception {
        File file = folder.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("ISO-8859-1"));
        out.close();
        return file.getPath();
    }

    @Test
    public void opensAPdfReadsItsPagesAndDrawsThemApart() throws Exception {
        MuPDFCore core = new MuPDFCore(write("issue.pdf", PDF));
        assertFalse(core.needsPassword());
        assertTrue(core.isUnencryptedPDF());
        assertEquals(2, core.countPages());
        assertEquals(new PointF(200, 300), core.getPageSize(0));
        assertEquals(new PointF(400, 250), core.getPageSize(1));

        // A 100x150 render of page 1, patch starting 60 px in: the last 10 columns lie past the page.
        Bitmap first = core.drawPage(0, 100, 150, 60, 0, 50, 150);
        assertEquals(50, first.getWidth());
        int paper = first.getPixel(0, 0);
        assertNotEquals(0xFFFFFFFF, paper);
        assertEquals(0xFF, paper >>> 24);
        assertEquals(paper, first.getPixel(39, 149));
        assertEquals(0xFFFFFFFF, first.getPixel(45, 10));
        assertNotEquals(paper, core.drawPage(1, 100, 150, 0, 0, 10, 10).getPixel(5, 5));

        // An encrypted file stays locked.
        MuPDFCore locked = new MuPDFCore(write("locked.pdf", PDF.replace("/Root 1 0 R", "/Root 1 0 R /Encrypt 5 0 R")));
        assertTrue(locked.needsPassword());
        assertFalse(locked.authenticatePassword("0123456789abcdef0123456789abcdef"));
        core.onDestroy();
        locked.onDestroy();
    }
}

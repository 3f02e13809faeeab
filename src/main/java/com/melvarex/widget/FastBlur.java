/*
 * Blurs a bitmap through a pixel array. doBlur copies the bitmap's pixels into an int array and
 * blurs each row and column with blurLine. It alternates between that array and a buffer of the
 * same size, then writes the result back into the bitmap. blurLine works on a single row or column
 * through a start index and a step, and clamp decides which pixel stands in past each end.
 */
package com.melvarex.widget;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap with three passes of a box blur in each direction, which comes close to a
 * gaussian blur of the same radius. Each pass keeps a running sum over the window, so the cost
 * does not depend on the radius.
 */
public class FastBlur {

    /**
     * Each pass runs rows then columns; more passes give a smoother blur for the same radius.
     */
    private static final int PASSES = 3;

    /**
     * @param sentBitmap       the bitmap to blur
     * @param radius           the window radius in pixels; below 1 nothing is blurred and null is returned
     * @param canReuseInBitmap true to blur sentBitmap itself when it is mutable, false to blur a copy
     * @return the blurred bitmap, or null when the radius is below 1
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        if (radius < 1)
            return null;

        Bitmap bitmap;
        // An immutable bitmap cannot be written, so it is always copied as mutable ARGB_8888; the
        // caller's bitmap then stays unchanged.
        if (canReuseInBitmap && sentBitmap.isMutable())
            bitmap = sentBitmap;
        else
            bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Two full-size arrays: each direction reads one and writes the other, so no pixel is
        // overwritten before it is read.
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        for (int pass = 0; pass < PASSES; pass++) {
            // Rows of pixels into buffer, then columns of buffer back into pixels.
            for (int y = 0; y < h; y++)
                blurLine(pixels, buffer, y * w, 1, w, radius);
            // Columns use step w, so with start x they visit x, x + w, x + 2w and so on, which is
            // column x of the row-major array. After both directions the result is back in pixels,
            // the array written to the bitmap.
            for (int x = 0; x < w; x++)
                blurLine(buffer, pixels, x, w, h, radius);
        }

        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Averages each channel of one line over a window of 2 * radius + 1 pixels; the edge pixels are
     * repeated beyond the ends of the line.
     */
    private static void blurLine(int[] in, int[] out, int start, int step, int length, int radius) {
        // Example: radius 2 gives a window of 5 pixels, each weighted 1/5.
        int window = 2 * radius + 1;
        int a = 0, r = 0, g = 0, b = 0;

        // Fills the first window, centred on index 0; clamping counts the first pixel once per
        // index before the start. For radius 1 the sum is p0 + p0 + p1.
        for (int i = -radius; i <= radius; i++) {
            int p = in[start + clamp(i, length) * step];
            // The unsigned shift keeps alpha in 0 to 255, since a signed shift would carry the
            // sign bit into the value.
            a += p >>> 24;
            r += (p >> 16) & 0xff;
            g += (p >> 8) & 0xff;
            b += p & 0xff;
        }

        for (int i = 0; i < length; i++) {
            // Integer division truncates. Example: radius 1 and channel values 10, 10 and 11 give
            // 31 / 3 = 10.
            out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

            // The window slides one step: the pixel entering on the right is added and the one
            // leaving on the left is taken away. The cost per pixel is therefore the same for any
            // radius.
            int added = in[start + clamp(i + radius + 1, length) * step];
            int removed = in[start + clamp(i - radius, length) * step];
            a += (added >>> 24) - (removed >>> 24);
            r += ((added >> 16) & 0xff) - ((removed >> 16) & 0xff);
            g += ((added >> 8) & 0xff) - ((removed >> 8) & 0xff);
            b += (added & 0xff) - (removed & 0xff);
        }
    }

    private static int clamp(int index, int length) {
        // Indices below 0 map to the first pixel and indices from length up map to the last, so
        // the edge pixels stand in for the pixels beyond the line.
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}

package com.melvarex.readerpdfproto.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * A class with some generic utility methods.
 * 
 */
public class ReaderUtils {

	/**
	 * Named ratio constants for use elsewhere; nothing in this class reads them.
	 */
	public static final double GOLDEN_RATIO = 1.6180339887;

	public static final double ISO_A4_RATIO = 1.4142;

	/**
	 * Returns the file content as is; only the plain read is applied.
	 */
	public static String readClearDataFromLocalFile(String folderPath, String filename) throws IOException {
		// Simply read the content of a file located in the desired folder
		return readDataFromLocalFile(folderPath, filename);
	}

	/**
	 * Try to read data in the file located at folderPath/filename
	 * 
	 * @param folderPath
	 *        the folder containing the file
	 * @param filename
	 *        the name of the file
	 * @return the content of the file
	 * @throws IOException
	 *         Thrown if an IOException occured during the read operation on the file, or if the file is inexistent.
	 */
	private static String readDataFromLocalFile(String folderPath, String filename) throws IOException {
		StringBuffer read = new StringBuffer();
		// The path is joined with the platform separator, so folderPath should not end in one.
		BufferedReader bufferedReader = new BufferedReader(new FileReader(folderPath + File.separatorChar + filename));
		String input = "";
		// readLine drops line endings, so the lines are joined with no separator between them.
		while ((input = bufferedReader.readLine()) != null) {
			read.append(input);
		}
		String resultString = read.toString();
		// Close is skipped if a read throws, which leaves the reader open.
		bufferedReader.close();
		return resultString;
	}

	/**
	 * Marks the view as having a transient state, only on API >= 16 where this method is available.
	 * 
	 * @param animatedView the animated view.
	 */
	@SuppressLint("NewApi")
	public static void setViewHasTransientState(View animatedView) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			animatedView.setHasTransientState(true);
		}
	}

	/**
	 * Converts a dimension value in device density independant pixels (dp) into its equivalent value in pixels (px).
	 * 
	 * @param contextForResources the current context for the application.
	 * @param valInDp the dp value to convert to its equivalent px.
	 * @return the given dp value converted into a px value.
	 */
	public static int convertDpIntoItsEquivalentPx(Context contextForResources, int valInDp) {
		// The float result is truncated, e.g. 10 dp at density 1.5 gives 15 px, and 1 dp at 0.75
		// gives 0.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valInDp, contextForResources.getResources().getDisplayMetrics());
	}

	/**
	 * Will combine two bitmaps into one, side by side, e.g. to display two pages as a double page.
	 * A missing bitmap is replaced by a white one of the same size as the other.
	 * 
	 * @param bit1 any first bitmap
	 * @param bit2 any second bitmap.
	 * @return a bitmap that result of the concatenation of the two previous bitmaps, or null if both are null.
	 */
	public static Bitmap combineTowImagesIntoOne(final Bitmap bit1, final Bitmap bit2) {
		Bitmap bm1 = bit1;
		Bitmap bm2 = bit2;
		Bitmap combo;

		if (bm1 == null && bm2 != null) {
			// The missing side gets a white copy the same size as the other, so the layout keeps
			// both halves.
			bm1 = bm2.copy(Bitmap.Config.ARGB_8888, true);
			bm1.eraseColor(Color.WHITE);
		}
		else if (bm2 == null && bm1 != null) {
			bm2 = bm1.copy(Bitmap.Config.ARGB_8888, true);
			bm2.eraseColor(Color.WHITE);
		}
		else if (bm1 == null && bm2 == null) {
			return null;
		}

		float bm1PageRatio = (float) bm1.getHeight() / bm1.getWidth();
		float bm2PageRatio = (float) bm2.getHeight() / bm2.getWidth();

		int combinedWidth = bm1.getWidth() + bm2.getWidth();
		int combinedHeight = 0;
		// The taller-ratio bitmap's height is used, so the other is not cropped when heights
		// follow ratio; otherwise one can be cut or padded.
		if (bm1PageRatio > bm2PageRatio) {
			combinedHeight = bm1.getHeight();
		}
		else {
			combinedHeight = bm2.getHeight();
		}

		combo = Bitmap.createBitmap(combinedWidth, combinedHeight, Bitmap.Config.ARGB_8888);
		Canvas comboImage = new Canvas(combo);

		// The white fill covers the area under the shorter bitmap.
		comboImage.drawColor(Color.WHITE);

		comboImage.drawBitmap(bm1, 0f, 0f, null);
		// The second bitmap starts right after the first one's width.
		comboImage.drawBitmap(bm2, bm1.getWidth(), 0f, null);

		return combo;
	}
}

/*
 * Gives synchronized read access to a single held bitmap.
 */
package com.melvarex.readerpdfproto.muPDF;

import android.graphics.Bitmap;

/**
 * Holds the page bitmap that MuPDFCore.updatePage re-renders.
 */
public class BitmapHolder
{
	private Bitmap bm;

	public synchronized Bitmap getBm() {
		return bm;
	}
}

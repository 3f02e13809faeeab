package com.melvarex.readerpdfproto.muPDF;

import android.graphics.Bitmap;

/**
 * Holds a page bitmap that MuPDFCore.updatePage re-renders; setting a new one recycles the old.
 */
public class BitmapHolder
{
	private Bitmap bm;

	public synchronized void setBm(Bitmap abm) {
		if (bm != null && bm != abm)
			bm.recycle();
		bm = abm;
	}

	public synchronized Bitmap getBm() {
		return bm;
	}
}

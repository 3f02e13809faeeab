// Stand-in for the Mozzo reader engine's bitmap holder, which cannot be had.
package com.melvarex.mozzo;

import android.graphics.Bitmap;

public class MozzoBitmap {

	public Bitmap bmp;

	public MozzoBitmap(Bitmap bmp) {
		this.bmp = bmp;
	}

	int getByteCount() {
		return bmp.getRowBytes() * bmp.getHeight();
	}
}

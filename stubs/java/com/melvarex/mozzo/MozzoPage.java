// Stand-in for a page of the Mozzo reader engine's document, which cannot be had. The engine is not rebuilt: a
// page shows as a plain placeholder, a solid colour of its own with its number.
package com.melvarex.mozzo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class MozzoPage {

	private static final int THUMB_WIDTH = 90;
	private static final int THUMB_HEIGHT = 120;

	private final MozzoFile mzFile;
	private final int index;

	MozzoPage(MozzoFile mzFile, int index) {
		this.mzFile = mzFile;
		this.index = index;
	}

	/** A small picture of the page, kept in the bitmap manager's cache. */
	public MozzoBitmap getMiniThumb() {
		String key = mzFile.file.getPath() + "#" + index;
		MozzoBitmap thumb = MozzoBitmapManager.instance.get(key);
		if (thumb == null) {
			Bitmap bitmap = Bitmap.createBitmap(THUMB_WIDTH, THUMB_HEIGHT, Bitmap.Config.ARGB_8888);
			draw(new Canvas(bitmap), THUMB_WIDTH, THUMB_HEIGHT);
			thumb = new MozzoBitmap(bitmap);
			MozzoBitmapManager.instance.put(key, thumb);
		}
		return thumb;
	}

	/** Paints the page: a light colour told apart by its index, and "n / count" in the middle. */
	void draw(Canvas canvas, int width, int height) {
		canvas.drawColor(Color.HSVToColor(new float[] { (index * 47) % 360, 0.35f, 0.95f }));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(32, 32, 32));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(Math.max(10, Math.min(width, height) / 6));
		canvas.drawText((index + 1) + " / " + mzFile.getPageCount(), width / 2, height / 2, paint);
	}
}

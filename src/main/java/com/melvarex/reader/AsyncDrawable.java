/*
 * A BitmapDrawable that also keeps a weak link to a PDFPreviewPagerAdapter.ThumbWorkerTask, so the
 * task can be found from the drawable without the drawable keeping it alive.
 */
package com.melvarex.reader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public class AsyncDrawable extends BitmapDrawable {
	private final WeakReference<PDFPreviewPagerAdapter.ThumbWorkerTask> thumbWorkerTaskReference;

	public AsyncDrawable(Resources res,Bitmap bitmap, PDFPreviewPagerAdapter.ThumbWorkerTask thumbWorkerTask) {
		super(res,bitmap);
		thumbWorkerTaskReference = new WeakReference<PDFPreviewPagerAdapter.ThumbWorkerTask>(thumbWorkerTask);
	}

	public PDFPreviewPagerAdapter.ThumbWorkerTask getThumbWorkerTask() {
		// Returns null once the task has been garbage-collected.
		return thumbWorkerTaskReference.get();
	}
}

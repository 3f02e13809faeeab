package com.melvarex.readerpdfproto.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Decodes an image file off the UI thread, subsampled to about the requested size when one is
 * given, and sets it on the ImageView if that view is still alive. A null path or a missing or
 * undecodable file leaves the view unchanged.
 */
public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

	/** Weak Reference on the imageView that receives the decoded bitmap */
	private final WeakReference<ImageView> imageViewReference;

	/** The requested size; zero or less means the file is decoded at its full size */
	protected int reqWidth;
	protected int reqHeight;

	public BitmapWorkerTask(ImageView imageView) {
		this(imageView, 0, 0);
	}

	public BitmapWorkerTask(ImageView imageView, int reqWidth, int reqHeight) {
		super();
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		if (params.length == 0 || params[0] == null || !new File(params[0]).isFile())
			return null;

		return decodeSampledBitmapFromFile(params[0], reqWidth, reqHeight);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		ImageView imageView = imageViewReference.get();
		if (bitmap != null && imageView != null && !isCancelled())
			imageView.setImageBitmap(bitmap);
	}

	/**
	 * Decodes the file with the largest power-of-two sample size that keeps both sides at least as
	 * large as the requested ones. A side of zero or less does not constrain the sample size.
	 */
	static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int sampleSize = 1;
		if (options.outWidth > 0 && options.outHeight > 0 && (reqWidth > 0 || reqHeight > 0)) {
			while ((reqWidth <= 0 || options.outWidth / (sampleSize * 2) >= reqWidth)
					&& (reqHeight <= 0 || options.outHeight / (sampleSize * 2) >= reqHeight))
				sampleSize *= 2;
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}

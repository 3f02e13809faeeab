package com.melvarex.readerpdfproto.utils;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.melvarex.readerpdfproto.controller.ReaderDataHolder;
import com.melvarex.readerpdfproto.model.PlacementZone;
import com.melvarex.readerpdfproto.muPDF.MuPDFCore;
import com.melvarex.utils.FileProxy;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Publishes a quick crop of the page thumbnail as progress, then renders the same zone from the
 * PDF and delivers it as the result.
 */
public class BitmapExtractor extends AsyncTask<Void, Bitmap, Bitmap> {

	/**
	 * Interface that must be implemented by a caller
	 * that wants to be notified when a Bitmap has been extracted from the PDF
	 * 
	 */
	public interface BitmapExtractorCallback {

		/**
		 * Triggered when the extraction of the Bitmap from the PDF is ended.
		 * 
		 * @param bitmap the Bitmap extracted from the PDF.
		 */
		public void onBitmapExtractedFromPDF(Bitmap bitmap);
	}

	/** Weak Reference on the imageView that contains the resulting bitmap */
	private final WeakReference<ImageView> imageViewReference;

	/** The instance of {@link MuPDFCore} used to extract the Bitmap from the PDF */
	private MuPDFCore core;

	/** The zone to isolate on the PDF page */
	private PlacementZone placementZone;

	/** The page number */
	private int pageNumber;

	public BitmapExtractor(ImageView imageView, PlacementZone placementZone, int pageNumber) {
		super();
		this.placementZone = placementZone;
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.pageNumber = pageNumber;
		core = ReaderDataHolder.getReaderDataHolder().getMuPDFCore();
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		/*
		 * Artificially increase the perception of speed, by displaying first an extrapolated bitmap of the zone to be extracted
		 * from the page thumbnail
		 */
		publishProgress(extractEquivalentZoneFromThumbnail());

		/** Get the PDF Page and document size, for computation of the zone */
		PointF pageSize = core.getPageSize(1);
		// Page 1 gives the size used for every page, so all pages are taken to share it.
		int pageWidth = (int) pageSize.x;
		if (core.getDisplayPages() == 2) {
			// In two-page display the reported width covers both pages, so halving gives one
			// page's width, e.g. 1200 becomes 600.
			pageWidth /= 2;
		}

		/** The page height */
		int pageHeight = (int) pageSize.y;

		// Extract the real zone from the pdf file
		final int patchOriginX = (int) (pageWidth * placementZone.originXFactor);
		// Uses the float height instead of the truncated pageHeight; the results can differ by
		// under one pixel.
		final int patchOriginY = (int) (pageSize.y * placementZone.originYFactor);
		final int patchWidth = (int) (pageWidth * placementZone.widthFactor);
		final int patchHeight = (int) (pageSize.y * placementZone.heightFactor);

		// Zone factors come from the placement zone; a zero width or height makes createBitmap
		// throw.
		Bitmap resultBitmap = Bitmap.createBitmap(patchWidth, patchHeight, Bitmap.Config.ARGB_8888);

		// Renders the page at full page size but only fills the patch starting at the zone's
		// origin.
		core.drawPage(resultBitmap, pageNumber, pageWidth, pageHeight, patchOriginX, patchOriginY, patchWidth, patchHeight, core.new Cookie());

		return resultBitmap;
	}

	/**
	 * Extrapolates a Bitmap of the {@link PlacementZone} concerned
	 * using the thumbnail file of the page
	 * 
	 * @return a Bitmap of the zone, or null if it could not be built.
	 */
	private Bitmap extractEquivalentZoneFromThumbnail() {
		Bitmap resultBitmap = null;
		String filePath = ReaderDataHolder.getReaderDataHolder().getThumbnailPathAtIndex(pageNumber);
		
		File imgFile = new File(filePath);
		if (imgFile.exists() && imgFile.canRead()) {
			// Thumbnails are stored encrypted (see ThumbnailExtractor); the full thumbnail is
			// decoded so the zone below can be cropped from it.
			Bitmap thumbnailBitmap = FileProxy.readEncryptedBitmapFromFile(imgFile);
			
			if (thumbnailBitmap != null) {
				final int patchOriginX = (int) (thumbnailBitmap.getWidth() * placementZone.originXFactor);
				final int patchOriginY = (int) (thumbnailBitmap.getHeight() * placementZone.originYFactor);
				final int patchWidth = (int) (thumbnailBitmap.getWidth() * placementZone.widthFactor);
				// The small extra height is added only here, so the thumbnail crop can be a pixel
				// taller than the rendered patch, within the thumbnail's bottom edge.
				final int patchHeight = Math.min((int) (thumbnailBitmap.getHeight() * (placementZone.heightFactor + 0.001)), thumbnailBitmap.getHeight() - patchOriginY);

				resultBitmap = Bitmap.createBitmap(thumbnailBitmap, patchOriginX, patchOriginY, patchWidth, patchHeight);
			}
		}
		return resultBitmap;
	}

	@Override
	protected void onProgressUpdate(Bitmap... values) {
		// Null from the thumbnail step is passed on here and ignored in the setter.
		if (values != null) {
			setImageViewWithResultBitmap(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		setImageViewWithResultBitmap(result);
	}

	/**
	 * Nulls are skipped, so a failed step keeps the image already shown; a view that has been
	 * garbage collected is ignored.
	 */
	private void setImageViewWithResultBitmap(Bitmap resultBitmap) {
		if (resultBitmap != null && imageViewReference != null) {
			ImageView associatedImageView = imageViewReference.get();
			if (associatedImageView != null) {
				associatedImageView.setImageBitmap(resultBitmap);
			}
		}
	}

}

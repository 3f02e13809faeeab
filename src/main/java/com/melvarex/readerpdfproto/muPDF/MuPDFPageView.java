/*
 * Drives one page through a fixed cycle. setPage clears the old page, loads links and starts a
 * background render of the whole page at its fitted size. updateHq later renders the on-screen
 * part at the view's current size, and onDraw layers the whole render, the patch and the link
 * outlines. Both renders run on the shared pool and store their bitmap only in onPostExecute, on
 * the UI thread. A replaced or released task is cancelled, so its onPostExecute never runs and its
 * bitmap is never stored.
 */
package com.melvarex.readerpdfproto.muPDF;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.melvarex.readerpdfproto.controller.ReaderDataHolder;
import com.melvarex.readerpdfproto.controller.ReaderViewController;

/**
 * One page (or two-page spread) rendered through MuPDFCore: the whole page at the size that fits
 * the parent, and once settled while zoomed, the visible part again at full resolution (into the
 * bitmap the adapter shares between pages, or a bitmap of its own for spreads). Links are
 * outlined while shown, and a tap on one follows it.
 */
public class MuPDFPageView extends View
{
	private final MuPDFCore mCore;
	private final Point mParentSize;
	private final Bitmap mSharedHqBm;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/**
	 * Negative means no page is set, and becomeActive and updateHq then do nothing.
	 */
	private int mPage = -1;
	private PointF mSize;
	private LinkInfo[] mLinks;
	private boolean mLinksShown;
	/**
	 * Only compared in setScale: any change drops the high-resolution patch.
	 */
	private float mScale = ReaderView.MIN_SCALE;

	private Bitmap mEntireBm;
	/**
	 * Non-null only while a render is running. onPostExecute and releaseResources reset it.
	 */
	private AsyncTask<Void, Void, Bitmap> mEntireTask;
	private Bitmap mHqBm;
	/**
	 * The area of this view, in view pixels, that mHqBm covers.
	 */
	private Rect mHqPatch;
	private AsyncTask<Void, Void, Bitmap> mHqTask;

	public MuPDFPageView(Context context, MuPDFCore core, Point parentSize, Bitmap sharedHqBm) {
		super(context);
		mCore = core;
		mParentSize = parentSize;
		mSharedHqBm = sharedHqBm;
	}

	public int getPage() {
		return mPage;
	}

	/**
	 * Shows page (spread) index page, of size size in page units, and starts rendering it.
	 */
	public void setPage(int page, PointF size) {
		// Cancels and frees everything of the previous page first, so a late render of the old
		// page cannot land on the new one.
		releaseResources();
		mPage = page;
		mSize = size;
		// In two-page mode mLinks is null, so no links are drawn or followed.
		mLinks = mCore.getDisplayPages() == 1 ? mCore.getPageLinks(page) : null;
		requestLayout();
		becomeActive();
	}

	/** Size of the whole page fitted into the parent. */
	private Point fittedSize() {
		// Parent 1080x1920 and page 600x800 give fit = min(1.8, 2.4) = 1.8 and a fitted size of
		// 1080x1440. Max(1, ...) keeps at least one pixel. mSize must already be set by setPage.
		float fit = Math.min(mParentSize.x / mSize.x, mParentSize.y / mSize.y);
		return new Point(Math.max(1, (int) (mSize.x * fit)), Math.max(1, (int) (mSize.y * fit)));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
		// Only an UNSPECIFIED dimension takes the fitted size. EXACTLY and AT_MOST keep the size
		// the parent gave.
		if (mSize != null && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
			w = fittedSize().x;
		if (mSize != null && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
			h = fittedSize().y;
		setMeasuredDimension(w, h);
	}

	/**
	 * Renders the whole page if it is not rendered yet.
	 */
	public void becomeActive() {
		// Skips when there is no page, a render is already running, or a live bitmap exists, so
		// repeated calls start at most one task.
		if (mPage < 0 || mEntireTask != null || (mEntireBm != null && !mEntireBm.isRecycled()))
			return;
		// Copied into finals, so the background render uses the page and size of the moment it
		// started.
		final int page = mPage;
		final Point size = fittedSize();
		mEntireTask = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return mCore.drawPage(page, size.x, size.y, 0, 0, size.x, size.y);
			}

			@Override
			protected void onPostExecute(Bitmap bm) {
				// Clearing the task field here lets a later becomeActive start again once this
				// bitmap is released.
				mEntireTask = null;
				mEntireBm = bm;
				invalidate();
			}
		};
		mEntireTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * When the page is shown larger than its whole render (zoomed), renders its visible part at
	 * full resolution; update re-renders a part already rendered.
	 */
	public void updateHq(boolean update) {
		View layout = (View) getParent();
		// Needs the view, its layout and the reader above it to be attached, because the visible
		// part is measured against the reader.
		if (mPage < 0 || layout == null || !(layout.getParent() instanceof View))
			return;
		View reader = (View) layout.getParent();
		Point whole = fittedSize();
		// The view is no larger than its whole render, so that render is already sharp and any
		// patch is dropped.
		if (getWidth() <= whole.x && getHeight() <= whole.y) {
			removeHq();
			return;
		}
		// The part of this view inside the reader, in this view's coordinates.
		int left = layout.getLeft() + getLeft(), top = layout.getTop() + getTop();
		// With a reader 1080 wide, a layout at left -500 and a view 2160 wide at 0 in it, left is
		// -500. The intersection is 0..1080, and offsetting by +500 gives the patch 500..1580 in
		// view pixels.
		final Rect patch = new Rect(0, 0, reader.getWidth(), reader.getHeight());
		if (!patch.intersect(left, top, left + getWidth(), top + getHeight()))
			return;
		patch.offset(-left, -top);
		// The same patch as last time needs no new render unless update asks for one.
		if (!update && patch.equals(mHqPatch))
			return;
		// Cancelling the previous render keeps only the latest patch.
		if (mHqTask != null)
			mHqTask.cancel(true);
		final int page = mPage, viewW = getWidth(), viewH = getHeight();
		// Uses the shared bitmap only for single pages, when it is live and at least as large as
		// the patch. Otherwise the core returns a new bitmap.
		final boolean intoShared = mCore.getDisplayPages() == 1 && mSharedHqBm != null && !mSharedHqBm.isRecycled()
				&& patch.width() <= mSharedHqBm.getWidth() && patch.height() <= mSharedHqBm.getHeight();
		mHqTask = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				if (!intoShared)
					return mCore.drawPage(page, viewW, viewH, patch.left, patch.top, patch.width(), patch.height());
				// A Cookie is made for this one render and destroyed right after it.
				MuPDFCore.Cookie cookie = mCore.new Cookie();
				mCore.drawPage(mSharedHqBm, page, viewW, viewH, patch.left, patch.top, patch.width(), patch.height(), cookie);
				cookie.destroy();
				return mSharedHqBm;
			}

			@Override
			protected void onPostExecute(Bitmap bm) {
				mHqTask = null;
				// Frees the previous own bitmap before the new one replaces it. The shared bitmap
				// is never recycled here.
				dropHqBitmap();
				mHqBm = bm;
				mHqPatch = patch;
				invalidate();
			}
		};
		mHqTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void dropHqBitmap() {
		// Recycles only a bitmap this view owns. The shared one belongs to the adapter.
		if (mHqBm != null && mHqBm != mSharedHqBm && !mHqBm.isRecycled())
			mHqBm.recycle();
		mHqBm = null;
		mHqPatch = null;
	}

	public void removeHq() {
		if (mHqTask != null) {
			mHqTask.cancel(true);
			mHqTask = null;
		}
		dropHqBitmap();
		invalidate();
	}

	public void setScale(float scale) {
		if (scale != mScale) {
			// A new scale makes the current patch the wrong size, so it is dropped until updateHq
			// runs again.
			mScale = scale;
			removeHq();
		}
	}

	/**
	 * Stops rendering and frees the page's bitmaps.
	 */
	public void releaseResources() {
		// Cancels the whole-page render before the bitmaps are freed. Otherwise its onPostExecute
		// could store a new bitmap afterwards.
		if (mEntireTask != null) {
			mEntireTask.cancel(true);
			mEntireTask = null;
		}
		removeHq();
		releaseBitmaps();
	}

	/**
	 * Frees the bitmaps but leaves running renders alone. Use releaseResources to stop those too.
	 */
	public void releaseBitmaps() {
		if (mEntireBm != null && !mEntireBm.isRecycled())
			mEntireBm.recycle();
		mEntireBm = null;
		dropHqBitmap();
		invalidate();
	}

	public void displayLinks() {
		mLinksShown = true;
		invalidate();
	}

	public void hideLinks() {
		mLinksShown = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect view = new Rect(0, 0, getWidth(), getHeight());
		// The whole render is stretched to the view's size, and the view is plain white until it
		// arrives.
		if (mEntireBm != null && !mEntireBm.isRecycled())
			canvas.drawBitmap(mEntireBm, null, view, mPaint);
		else
			canvas.drawColor(Color.WHITE);
		if (mHqBm != null && mHqPatch != null && !mHqBm.isRecycled())
			canvas.drawBitmap(mHqBm, new Rect(0, 0, mHqPatch.width(), mHqPatch.height()), mHqPatch, mPaint);

		ReaderDataHolder holder = ReaderDataHolder.getReaderDataHolder();
		if (mLinksShown && mLinks != null && holder != null && holder.isLinkDisplayed()) {
			Paint linkPaint = new Paint();
			linkPaint.setColor(holder.getLinksColor());
			// Page units to view pixels: a page 600 wide in a view 1080 wide gives a scale of 1.8,
			// so a link at left 100 is drawn at 180.
			float scale = getWidth() / mSize.x;
			for (LinkInfo link : mLinks)
				canvas.drawRect(link.rect.left * scale, link.rect.top * scale, link.rect.right * scale,
						link.rect.bottom * scale, linkPaint);
		}
	}

	/**
	 * Follows the link under the tap, if any: a page of this issue, or a URL in another app.
	 * The event is in screen coordinates (the reader fills the screen).
	 */
	public boolean propageSingleTapAt(MotionEvent e) {
		// A view that is not laid out, or has no links (as in two-page mode), lets the tap go to
		// other handlers.
		if (mLinks == null || mSize == null || getWidth() == 0)
			return false;
		int[] location = new int[2];
		getLocationOnScreen(location);
		// The inverse of the drawing scale. A view at screen x -500, 2160 wide, showing a page 600
		// wide, turns a tap at x 100 into (100 + 500) * 600 / 2160, about 166.7 page units.
		float scale = mSize.x / getWidth();
		float x = (e.getX() - location[0]) * scale, y = (e.getY() - location[1]) * scale;
		// The first link in array order that contains the point wins, even when links overlap.
		for (LinkInfo link : mLinks) {
			if (link.rect.contains(x, y)) {
				link.acceptVisitor(new LinkInfoVisitor() {
					@Override
					public void visitInternal(LinkInfoInternal li) {
						ReaderViewController controller = ReaderViewController.getReaderViewControllerInstance();
						if (controller != null)
							controller.goToPage(li.pageNumber);
					}

					@Override
					public void visitExternal(LinkInfoExternal li) {
						try {
							// When no app handles the URL, the tap is silently ignored.
							getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(li.url)));
						} catch (ActivityNotFoundException ignored) {
						}
					}

					@Override
					public void visitRemote(LinkInfoRemote li) {
					}
				});
				// Returns true for any hit link, including a remote one that does nothing or a URL
				// nothing could open.
				return true;
			}
		}
		return false;
	}
}

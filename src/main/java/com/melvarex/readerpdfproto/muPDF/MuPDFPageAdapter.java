/*
 * Builds a fresh page layout for every getView call, since convertView is ignored. It feeds each
 * layout the parent's size, the cached page size and the shared high-resolution bitmap. The owner
 * calls releaseBitmaps to free the shared bitmap, and invalidateAdapter when page sizes change.
 */
package com.melvarex.readerpdfproto.muPDF;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melvarex.readerpdfproto.view.ReaderPageLayout;

/**
 * One ReaderPageLayout per page (or two-page spread, as the core counts them). Page sizes are
 * cached until invalidateAdapter; the high-resolution bitmap, sized to the parent, is shared by
 * all the pages.
 */
public class MuPDFPageAdapter extends BaseAdapter
{
	private final Context mContext;
	private final MuPDFCore mCore;
	private final SparseArray<PointF> mPageSizes = new SparseArray<PointF>();
	private Bitmap mSharedHqBm;

	public MuPDFPageAdapter(Context context, MuPDFCore core) {
		mContext = context;
		mCore = core;
	}

	@Override
	public int getCount() {
		// A null core gives an empty list.
		return mCore == null ? 0 : mCore.countPages();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Created lazily, only once the parent has a size. Views made before layout get null and
		// render their zoomed parts into bitmaps of their own. After releaseBitmaps, the next call
		// makes a new one.
		if ((mSharedHqBm == null || mSharedHqBm.isRecycled()) && parent.getWidth() > 0 && parent.getHeight() > 0)
			mSharedHqBm = Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Bitmap.Config.ARGB_8888);
		ReaderPageLayout layout = new ReaderPageLayout(mContext, mCore, new Point(parent.getWidth(), parent.getHeight()), mSharedHqBm);
		// A copy of the core's size, cached per position, so later calls skip the core until
		// invalidateAdapter clears the cache.
		PointF size = mPageSizes.get(position);
		if (size == null) {
			PointF pageSize = mCore.getPageSize(position);
			size = new PointF(pageSize.x, pageSize.y);
			mPageSizes.put(position, size);
		}
		layout.getPageView().setPage(position, size);
		return layout;
	}

	/**
	 * Page views that still hold the old reference check isRecycled before rendering into it.
	 */
	public void releaseBitmaps() {
		if (mSharedHqBm != null && !mSharedHqBm.isRecycled())
			mSharedHqBm.recycle();
		mSharedHqBm = null;
	}

	/**
	 * Forgets the page sizes, after the core switched between one and two pages per view.
	 */
	public void invalidateAdapter() {
		mPageSizes.clear();
	}
}

/*
 * Stacks one rendered PDF page view and two enrichment overlays in a FrameLayout, and forwards
 * scale, link and tap calls to them. onLayout centres the page view vertically. The left overlay
 * covers the page's rectangle. When the right overlay is visible, onMeasure gives each overlay
 * half the view width, and onLayout pins the right one to the page's right edge. Taps go to every
 * visible child in turn. pageScale is only stored here for callers.
 */
package com.melvarex.readerpdfproto.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.melvarex.readerpdfproto.muPDF.MuPDFCore;
import com.melvarex.readerpdfproto.muPDF.MuPDFPageView;
import com.melvarex.readerpdfproto.muPDF.ReaderView;

public class ReaderPageLayout extends FrameLayout
{

	private MuPDFPageView muPDFPageView;
	private EnrichementsLayout leftEnrichementsLayout;
	private EnrichementsLayout rightEnrichementsLayout;

	/**
	 * Starts at ReaderView.MIN_SCALE in the full constructor and at 0 in the context-only one;
	 * nothing in this class reads it besides the getter.
	 */
	private float pageScale;

	/**
	 * Build the layout of a page
	 * 
	 * @param context
	 *            the context
	 */
	public ReaderPageLayout(final Context context)
	{
		// Creates no children, so all three child fields stay null; the tap and link methods check
		// for null before use.
		super(context);

	}

	/**
	 * Build the layout of a page
	 * 
	 * @param context
	 *            the context
	 */
	public ReaderPageLayout(final Context context, final MuPDFCore core, final Point parentSize, final Bitmap sharedHqBm)
	{
		super(context);

		this.pageScale = ReaderView.MIN_SCALE;

		// Children are added page first, so the FrameLayout draws the overlays above the page and
		// the right overlay above the left.
		this.muPDFPageView = new MuPDFPageView(context, core, parentSize, sharedHqBm);
		this.addView(this.muPDFPageView);

		this.leftEnrichementsLayout = new EnrichementsLayout(context);
		this.addView(this.leftEnrichementsLayout);

		this.rightEnrichementsLayout = new EnrichementsLayout(context);
		// Starts hidden, so the first measure and layout give the left overlay the whole width.
		this.rightEnrichementsLayout.setVisibility(View.GONE);
		this.addView(this.rightEnrichementsLayout);
	}

	public float getPageScale()
	{
		return this.pageScale;
	}

	public void setPageScale(final float pageScale)
	{
		this.pageScale = pageScale;
	}

	public MuPDFPageView getPageView()
	{
		return this.muPDFPageView;
	}

	public EnrichementsLayout getLeftEnrichementsLayout()
	{
		return this.leftEnrichementsLayout;
	}

	public EnrichementsLayout getRightEnrichementsLayout()
	{
		return this.rightEnrichementsLayout;
	}

	public void showRightEnrichementsLayout()
	{
		this.rightEnrichementsLayout.setVisibility(View.VISIBLE);
	}

	public void hideRightEnrichementsLayout()
	{
		this.rightEnrichementsLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// super.onMeasure measures every non-GONE child, including the page view with the parent's
		// specs; the overlays are then remeasured to exact sizes. For example, a 1000 px wide view
		// gives each overlay 500 px when the right one is shown, or the left one 1000 px
		// otherwise.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		if (this.rightEnrichementsLayout.getVisibility() == View.VISIBLE)
		{
			this.leftEnrichementsLayout.measure(MeasureSpec.makeMeasureSpec(viewWidth / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
			this.rightEnrichementsLayout.measure(MeasureSpec.makeMeasureSpec(viewWidth / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
		}
		else
		{
			this.leftEnrichementsLayout.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
	{
		int left = 0;
		int right = 0;
		int top = 0;
		int bottom = 0;

		final int pageHeight = b - t;
		// Position the page view, vertically centered
		{
			left = 0;
			// The page's measured height sets the offset: a 1200 px tall layout with a 1000 px
			// page gives top = 100. A page taller than the layout gets a negative top.
			top = (pageHeight - this.muPDFPageView.getMeasuredHeight()) / 2;
			right = left + this.muPDFPageView.getMeasuredWidth();
			bottom = top + this.muPDFPageView.getMeasuredHeight();

			this.muPDFPageView.layout(left, top, right, bottom);
		}

		// Calculate the right enrichements layout if present
		if (this.rightEnrichementsLayout.getVisibility() == View.VISIBLE)
		{
			// The right overlay ends at the page's right edge and takes its own measured width
			// leftwards. With a 1000 px page and a 500 px overlay it spans 500 to 1000, over the
			// page's vertical extent.
			final int rightLeft = right - this.rightEnrichementsLayout.getMeasuredWidth();
			final int rightTop = top;
			final int rightRight = right;
			final int rightBottom = bottom;

			this.rightEnrichementsLayout.layout(rightLeft, rightTop, rightRight, rightBottom);

			// Narrows the left overlay to its measured half width; otherwise it would span the
			// full page width under the right overlay.
			right = left + this.leftEnrichementsLayout.getMeasuredWidth();
		}

		// Without a right overlay, the left overlay gets the page view's exact rectangle, whatever
		// width it was measured at.
		this.leftEnrichementsLayout.layout(left, top, right, bottom);
	}

	public void setScale(final Float zoomScale)
	{
		// Only the page view is rescaled; pageScale is not updated here.
		this.muPDFPageView.setScale(zoomScale);
	}

	public boolean propageSingleTapAt(final MotionEvent e)
	{
		// Every visible child gets the tap even after an earlier one has handled it. The result is
		// true if any of them returned true.
		boolean intercepted = false;

		if (this.leftEnrichementsLayout != null && this.leftEnrichementsLayout.getVisibility() == View.VISIBLE)
		{
			if (this.leftEnrichementsLayout.propageSingleTapAt(e))
			{
				intercepted = true;
			}
		}
		if (this.rightEnrichementsLayout != null && this.rightEnrichementsLayout.getVisibility() == View.VISIBLE)
		{
			if (this.rightEnrichementsLayout.propageSingleTapAt(e))
			{
				intercepted = true;
			}
		}
		if (this.muPDFPageView != null && this.muPDFPageView.getVisibility() == View.VISIBLE)
		{
			if (this.muPDFPageView.propageSingleTapAt(e))
			{
				intercepted = true;
			}
		}

		return intercepted;
	}

	public boolean propageDoubleTapAt(final MotionEvent e)
	{
		// Unlike single taps, double taps go only to the overlays, never to the page view.
		boolean intercepted = false;

		// Pass the double tap event to the visible enrichements layouts
		if (this.leftEnrichementsLayout != null && this.leftEnrichementsLayout.getVisibility() == View.VISIBLE)
		{
			if (this.leftEnrichementsLayout.propageDoubleTapAt(e))
			{
				// If any active enrichement has handled it
				intercepted = true;
			}
		}
		if (this.rightEnrichementsLayout != null && this.rightEnrichementsLayout.getVisibility() == View.VISIBLE)
		{
			if (this.rightEnrichementsLayout.propageDoubleTapAt(e))
			{
				// If any active enrichement has handled it
				intercepted = true;
			}
		}

		return intercepted;
	}

	public void becomeActive()
	{
		if (this.muPDFPageView != null)
		{
			this.muPDFPageView.becomeActive();
		}
	}

	public void showLinks()
	{
		if (this.muPDFPageView != null)
		{
			this.muPDFPageView.displayLinks();
		}
	}

	public void hideLinks()
	{
		if (this.muPDFPageView != null)
		{
			this.muPDFPageView.hideLinks();
		}
	}
}

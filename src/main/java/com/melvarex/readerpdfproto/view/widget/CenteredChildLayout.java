/*
 * Takes whatever size the parent offers and measures each child against that size, following the
 * child's own width and height params. It then lays every child out centered, so several children
 * stack on top of each other in the middle.
 */
package com.melvarex.readerpdfproto.view.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Layout qui mesure ses vues enfants selon leurs LayoutParams (toute la taille du layout par
 * défaut) puis les place au centre.
 */
public class CenteredChildLayout extends ViewGroup {

	public CenteredChildLayout(Context context) {
		super(context);
	}

	/**
	 * Sans LayoutParams donnés, une vue enfant remplit le layout.
	 */
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize uses the spec size for both AT_MOST and EXACTLY, so the layout fills the
		// space offered. Only UNSPECIFIED falls back to the suggested minimum.
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);

		// Children are measured against an exact spec of the layout's full size, with no padding
		// removed. MATCH_PARENT then becomes exactly that size, and WRAP_CONTENT at most that
		// size.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams layoutParams = child.getLayoutParams();
			child.measure(getChildMeasureSpec(childWidthSpec, 0, layoutParams.width),
					getChildMeasureSpec(childHeightSpec, 0, layoutParams.height));
		}
	}

	/**
	 * Centre chaque vue enfant : l = (largeur - largeur de l'enfant) / 2, de même pour t.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// A child wider than the layout gets a negative left and overflows equally on both
			// sides: a 300 px child in a 200 px layout sits at -50.
			int left = (width - child.getMeasuredWidth()) / 2;
			int top = (height - child.getMeasuredHeight()) / 2;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}
}

/*
 * Draws one dot per page in a centered row, using a second drawable for the selected page.
 * initIndicatorWithPageCount changes the size, so it asks for a new layout; setSelectedPosition
 * only redraws.
 */
package com.melvarex.readerpdfproto.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.melvarex.readerpdfproto.muPDF.R;

/**
 * Rangée de points indiquant la page affichée d'un diaporama : un point par page, celui de la
 * page sélectionnée mis en avant.
 */
public class PageIndicatorView extends View {

	private Drawable selectedDot;
	private Drawable nonSelectedDot;
	private int pageCount;
	private int selectedPosition;

	@SuppressWarnings("deprecation")
	public PageIndicatorView(Context context) {
		super(context);
		selectedDot = getResources().getDrawable(R.drawable.page_indicator_selected_item_dot);
		nonSelectedDot = getResources().getDrawable(R.drawable.page_indicator_non_selected_item_dot);
	}

	public void initIndicatorWithPageCount(int count) {
		pageCount = count;
		requestLayout();
		invalidate();
	}

	/**
	 * @param index position de la page sélectionnée, à partir de 0
	 */
	public void setSelectedPosition(int index) {
		selectedPosition = index;
		invalidate();
	}

	/**
	 * Taille naturelle : les points côte à côte, séparés d'un point de large
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The selected dot's size is used for every dot and every gap. Five pages give 5 dots and
		// 4 gaps, 9 dot widths in all.
		int dotWidth = selectedDot.getIntrinsicWidth();
		int width = pageCount > 0 ? dotWidth * (2 * pageCount - 1) : 0;
		int height = pageCount > 0 ? selectedDot.getIntrinsicHeight() : 0;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int dotWidth = selectedDot.getIntrinsicWidth();
		int dotHeight = selectedDot.getIntrinsicHeight();
		// Centers the whole row. With 3 pages and 10 px dots in a 100 px view, the row is 50 px
		// wide and begins at 25.
		int left = (getWidth() - dotWidth * (2 * pageCount - 1)) / 2;
		int top = (getHeight() - dotHeight) / 2;
		for (int i = 0; i < pageCount; i++) {
			// A selected position outside 0 to pageCount - 1 leaves every dot unselected.
			Drawable dot = i == selectedPosition ? selectedDot : nonSelectedDot;
			dot.setBounds(left, top, left + dotWidth, top + dotHeight);
			dot.draw(canvas);
			left += 2 * dotWidth;
		}
	}
}

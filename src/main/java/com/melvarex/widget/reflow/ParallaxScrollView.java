/*
 * Moves the first few children of the scroll view's content down as the content scrolls, so they
 * seem to scroll more slowly, and can fade them out as they go. The constructor reads four factors
 * from the XML attributes. onFinishInflate then collects the target views, once the inflated
 * children exist. onScrollChanged recomputes each target's translation and alpha from the scroll
 * offset alone, so the result does not depend on earlier scroll events.
 */
package com.melvarex.widget.reflow;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.melvarex.iledelareunion.R;

import java.util.ArrayList;
import java.util.List;

/**
 * ScrollView whose first children (the article header) scroll slower than the rest of the
 * content. Set in XML with the ParallaxScroll attributes:
 * parallax_factor (the first view moves 1/factor as fast as the content, default 1.9),
 * inner_parallax_factor (each further view is slowed by this factor again, default 1.9),
 * parallax_views_num (how many children of the content move this way, default 1) and
 * alpha_factor (above 0, the views fade out this many times faster than they scroll away;
 * default -1, no fading). circular_parallax is accepted and has no effect.
 */
public class ParallaxScrollView extends ScrollView {

	private static final float DEFAULT_PARALLAX_FACTOR = 1.9f;
	private static final float DEFAULT_INNER_PARALLAX_FACTOR = 1.9f;
	private static final float DEFAULT_ALPHA_FACTOR = -1f;
	private static final int DEFAULT_PARALLAX_VIEWS_NUM = 1;

	private float parallaxFactor;
	private float innerParallaxFactor;
	private float alphaFactor;
	private int parallaxViewsNum;

	/**
	 * Filled in content order; a view's place in this list decides how many times
	 * innerParallaxFactor has multiplied its factor.
	 */
	private List<View> parallaxedViews = new ArrayList<View>();

	public ParallaxScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ParallaxScroll);
		parallaxFactor = typedArray.getFloat(R.styleable.ParallaxScroll_parallax_factor, DEFAULT_PARALLAX_FACTOR);
		alphaFactor = typedArray.getFloat(R.styleable.ParallaxScroll_alpha_factor, DEFAULT_ALPHA_FACTOR);
		innerParallaxFactor = typedArray.getFloat(R.styleable.ParallaxScroll_inner_parallax_factor, DEFAULT_INNER_PARALLAX_FACTOR);
		parallaxViewsNum = typedArray.getInt(R.styleable.ParallaxScroll_parallax_views_num, DEFAULT_PARALLAX_VIEWS_NUM);
		typedArray.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Emptying the list first keeps it from holding the same view twice if this runs again.
		parallaxedViews.clear();
		if (getChildCount() > 0 && getChildAt(0) instanceof ViewGroup) {
			ViewGroup content = (ViewGroup) getChildAt(0);
			// Takes at most the number of children the content really has: with parallax_views_num
			// 3 and two children, two views are taken.
			for (int i = 0; i < Math.min(parallaxViewsNum, content.getChildCount()); i++)
				parallaxedViews.add(content.getChildAt(i));
		}
	}

	@Override
	protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
		super.onScrollChanged(left, top, oldLeft, oldTop);

		// A view shifted down by top * (1 - 1/factor) appears to move up by top / factor.
		float factor = parallaxFactor;
		// A negative top is treated as 0, so the views never move the other way.
		int scrollY = Math.max(0, top);
		for (View view : parallaxedViews) {
			// With top 190 and factor 1.9 the translation is 190 - 100 = 90, so the view moves up
			// 100 on screen. The next view (factor 3.61) gets 190 - 52.6 = 137.4.
			view.setTranslationY(scrollY - scrollY / factor);

			// A view with no height yet is skipped, which avoids dividing by zero. With
			// alpha_factor 2 and height 200, scrollY 50 gives alpha 0.5, and scrollY 100 or more
			// gives 0.
			if (alphaFactor > 0 && view.getHeight() > 0)
				view.setAlpha(Math.max(0f, 1f - alphaFactor * scrollY / view.getHeight()));

			// The factor grows geometrically, so each further view moves up more slowly than the
			// one before.
			factor *= innerParallaxFactor;
		}
	}
}

// Stand-in for the SlidingMenu UI library (com.slidingmenu.lib): a menu laid behind the activity's content, shown
// by sliding the content aside. Written from the app's calls; only the members the app uses.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds two layers: the menu behind (inflated by setMenu) and the activity's content above it (moved in by
 * attachToActivity). Showing the menu slides the content right by the behind width; the slide ends at once, and
 * OnClosedListener.onClosed() is posted to the main looper when the content covers the menu again.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	/** Told when the menu has been closed, the content covering it again. */
	public interface OnClosedListener {
		void onClosed();
	}

	/** Lets the app transform the canvas the menu is drawn on; percentOpen runs from 0 (closed) to 1 (open). */
	public interface CanvasTransformer {
		void transformCanvas(Canvas canvas, float percentOpen);
	}

	private final Behind behind;
	private final FrameLayout above;
	private View menu;
	private int touchModeAbove;
	private int behindWidth;
	private int shadowWidth;
	private Drawable shadow;
	private float fadeDegree;
	private CanvasTransformer transformer;
	private OnClosedListener onClosedListener;
	private boolean menuShowing;
	private float downX, downY;
	private final int touchSlop;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		behind = new Behind(context);
		behind.setVisibility(View.INVISIBLE);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.START));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
	}

	/** Only LEFT (menu on the left) is offered. */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int touchMode) {
		this.touchModeAbove = touchMode;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadow = getContext().getDrawable(resId);
		invalidate();
	}

	public void setBehindWidthRes(int resId) {
		behindWidth = getResources().getDimensionPixelSize(resId);
		behind.getLayoutParams().width = behindWidth;
		behind.requestLayout();
		slide();
	}

	/**
	 * Any value is kept here, while the SlidingMenu library throws IllegalStateException for a
	 * degree outside 0 to 1.
	 */
	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	public void setBehindCanvasTransformer(CanvasTransformer transformer) {
		this.transformer = transformer;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		this.onClosedListener = listener;
	}

	/**
	 * Moves the activity's content into the upper layer and puts this view in its place. The content gets the
	 * window background so that it hides the menu while closed.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored and the content view's children are always moved, as the library
		// does for SLIDING_CONTENT; for SLIDING_WINDOW it moves the window decor's child instead.
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		while (contentParent.getChildCount() > 0) {
			View child = contentParent.getChildAt(0);
			contentParent.removeViewAt(0);
			above.addView(child);
		}
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		int background = a.getResourceId(0, 0);
		a.recycle();
		if (background != 0) above.setBackgroundResource(background);
		else above.setBackgroundColor(Color.WHITE);
		contentParent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Inflates the menu layout into the layer behind the content. */
	public void setMenu(int layoutResId) {
		menu = LayoutInflater.from(getContext()).inflate(layoutResId, behind, false);
		behind.removeAllViews();
		behind.addView(menu);
	}

	public View getContent() {
		return above;
	}

	public View getMenu() {
		return menu;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	/**
	 * The content jumps aside at once, while the library scrolls it over smoothly.
	 */
	public void showMenu() {
		if (menuShowing) return;
		menuShowing = true;
		slide();
	}

	/**
	 * onClosed is posted right away, while the library calls it once its smooth scroll back has
	 * ended.
	 */
	public void showContent() {
		if (!menuShowing) return;
		menuShowing = false;
		slide();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (onClosedListener != null && !menuShowing) onClosedListener.onClosed();
			}
		});
	}

	public void toggle() {
		if (menuShowing) showContent();
		else showMenu();
	}

	private void slide() {
		behind.setVisibility(menuShowing ? View.VISIBLE : View.INVISIBLE);
		above.setTranslationX(menuShowing ? behindWidth : 0);
		behind.invalidate();
		invalidate();
	}

	/** A swipe opens or closes the menu; a tap on the visible part of the content closes it. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			return menuShowing && downX >= behindWidth;
		}
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && swiped(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			swiped(ev);
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP && menuShowing && ev.getX() >= behindWidth
				&& Math.abs(ev.getX() - downX) <= touchSlop) {
			showContent();
		}
		return true;
	}

	/** Opens the menu on a swipe right (from anywhere in TOUCHMODE_FULLSCREEN), closes it on a swipe left. */
	private boolean swiped(MotionEvent ev) {
		float dx = ev.getX() - downX;
		if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(ev.getY() - downY)) return false;
		// A swipe opens the menu only in TOUCHMODE_FULLSCREEN here, while the library's default
		// margin mode also opens it from a swipe near the left edge.
		if (dx > 0 && !menuShowing && touchModeAbove == TOUCHMODE_FULLSCREEN) {
			showMenu();
			return true;
		}
		if (dx < 0 && menuShowing) {
			showContent();
			return true;
		}
		return false;
	}

	/** Draws the shadow along the left edge of the slid content. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shadow != null && shadowWidth > 0 && menuShowing) {
			int left = (int) above.getTranslationX();
			shadow.setBounds(left - shadowWidth, 0, left, getHeight());
			shadow.draw(canvas);
		}
	}

	/** The menu layer: the app's transformer and the fade are applied when it is drawn. */
	private class Behind extends FrameLayout {
		Behind(Context context) {
			super(context);
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			float percentOpen = behindWidth > 0 ? Math.min(1f, above.getTranslationX() / behindWidth) : (menuShowing ? 1f : 0f);
			canvas.save();
			if (transformer != null) transformer.transformCanvas(canvas, percentOpen);
			super.dispatchDraw(canvas);
			canvas.restore();
			int alpha = (int) (fadeDegree * 255 * (1f - percentOpen));
			if (alpha > 0) canvas.drawColor(Color.argb(alpha, 0, 0, 0));
		}
	}
}

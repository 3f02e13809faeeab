// Stand-in for the Mozzo reader engine's page view, which cannot be had: it paints the current page as a
// placeholder, turns pages on horizontal swipes and passes taps on to the controller's listener. It would also
// hold the views of interactive components, which the stand-in's documents do not have.
package com.melvarex.mozzo;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.views.MozzoIACView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MozzoMagView extends FrameLayout {

	public MozzoFile mzFile;

	public GestureFilter gestureFilter = new GestureFilter();

	/** Interactive components now running on the page. */
	public List<MozzoIACView> activatedComponent = new ArrayList<MozzoIACView>();

	private final MozzoReaderController controller;

	MozzoMagView(Context context, MozzoReaderController controller) {
		super(context);
		this.controller = controller;
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mzFile != null) {
			try {
				mzFile.getPage(controller.getCurrentPage()).draw(canvas, getWidth(), getHeight());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Starts the components of the page that start by themselves; the stand-in's pages have none. */
	public void autostartComponent() {
	}

	/** Closes the running components (those that start by themselves too, if includeAutostart): their views leave the page. */
	public void closeAllActivated(boolean includeAutostart, boolean animated) {
		Iterator<MozzoIACView> iterator = activatedComponent.iterator();
		while (iterator.hasNext()) {
			MozzoIACView view = iterator.next();
			if (includeAutostart || !view.getComponent().autostart) {
				removeView(view);
				iterator.remove();
			}
		}
	}

	/**
	 * Reads the touches the host activity passes on. A horizontal swipe longer than an eighth of the width turns
	 * the page (a swipe to the left goes forward, or backward for a right-to-left issue); a touch that hardly moves
	 * is a tap. Nothing is read while no document is open or while an extra component (the host's menu) shows.
	 */
	public class GestureFilter {

		private float downX;
		private float downY;
		private boolean tracking;

		public boolean onTouchEvent(MotionEvent me) {
			switch (me.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				tracking = mzFile != null && !controller.isExtraComponentShowing();
				downX = me.getX();
				downY = me.getY();
				return tracking;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_CANCEL:
				tracking = false;
				return false;
			case MotionEvent.ACTION_UP:
				if (!tracking) {
					return false;
				}
				tracking = false;
				float dx = me.getX() - downX;
				float dy = me.getY() - downY;
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				if (Math.abs(dx) > Math.max(slop, getWidth() / 8) && Math.abs(dx) > Math.abs(dy)) {
					boolean forward = (dx < 0) == (controller.readingDirection != MozzoIssue.ReadingDirection.RIGHT_TO_LEFT);
					controller.goToPage(controller.getCurrentPage() + (forward ? 1 : -1), true);
					return true;
				}
				if (Math.abs(dx) <= slop && Math.abs(dy) <= slop) {
					if (controller.listener != null) {
						controller.listener.onSingleTap();
					}
					return true;
				}
				return false;
			default:
				return tracking;
			}
		}
	}
}

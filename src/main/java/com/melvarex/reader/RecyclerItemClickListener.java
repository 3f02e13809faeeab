/*
 * Runs a gesture detector on every event the RecyclerView offers before its children, and reports
 * a completed single tap with the child under it.
 */
package com.melvarex.reader;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports single taps on the items of a RecyclerView. Touches are only watched, never consumed,
 * so scrolling the list works as usual.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	private OnItemClickListener listener;
	private GestureDetector gestureDetector;

	public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
		this.listener = listener;
		// onSingleTapUp returning true makes onTouchEvent true only for the up event of a tap, not
		// for a scroll or a long press.
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
		View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
		// The detector sees every event, so it can tell a tap from the start of a scroll.
		if (gestureDetector.onTouchEvent(motionEvent) && child != null && listener != null) {
			// NO_POSITION comes back for a child that is not bound to an adapter position, such as
			// one pending removal; that tap is dropped.
			int position = recyclerView.getChildAdapterPosition(child);
			if (position != RecyclerView.NO_POSITION)
				listener.onItemClick(child, position);
		}
		// Never intercepting leaves the gesture to the RecyclerView, which is why onTouchEvent
		// below is never needed.
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}
}

/*
 * Thin RecyclerView subclass that makes two protected scroll measurements public; it adds no
 * state. Only the Context constructor exists, so it is built in code.
 */
package com.melvarex.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView that exposes its horizontal scroll range and offset, so a seek bar can follow how
 * far a horizontal list has been scrolled.
 */
public class CustomRecyclerView extends RecyclerView {

    public CustomRecyclerView(Context context) {
        super(context);
    }

    /** Width of the whole content in pixels, as reported by the layout manager. */
    public int getContentWidth() {
        return computeHorizontalScrollRange();
    }

    /** How far the content has been scrolled to the left, in pixels. */
    public int getHorizontalOffset() {
        // For a list reporting a range of 3000 px in a 1000 px wide view, the offset runs from 0
        // to 2000 as the list scrolls to its end.
        return computeHorizontalScrollOffset();
    }
}

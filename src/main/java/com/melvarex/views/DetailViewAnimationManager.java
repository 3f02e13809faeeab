/*
 * Gives the views of the details screen a staggered entrance. All three public animate methods
 * share one running delay through startAnimation, which grows after every call. A caller builds a
 * cascade by calling resetAnimation, then the animate methods in display order. Without the reset,
 * a later cascade starts after the previous one's accumulated delay.
 */
package com.melvarex.views;

import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.melvarex.utils.Utils;

/**
 * Entrance animations of the details view: each view slides in from an offset while fading in.
 * Every call starts a little later than the previous one, so the views appear one after another;
 * resetAnimation starts the cascade again from no delay.
 */
public class DetailViewAnimationManager {

    // As long as the details view's own animations.
    private static final int ANIMATION_DURATION = 400;
    /**
     * Example: the third view animated after a reset starts at 200 ms and settles at 600 ms.
     */
    private static final int DELAY_BETWEEN_ANIMATIONS = 100;

    private Context context;
    /**
     * Zero on a new instance, so the first cascade needs no reset.
     */
    private int nextAnimationStartDelay;

    public DetailViewAnimationManager(Context context) {
        this.context = context;
    }

    /**
     * The go back text comes in from the left, by 20dp.
     */
    public void animateGoBackTextView(TextView goBackTextView) {
        // The negative offset places the view left of its place; the dp value becomes pixels so
        // the distance looks the same at every screen density.
        goBackTextView.setTranslationX(-Utils.convertDpIntoItsEquivalentPx(context, 20));
        goBackTextView.setAlpha(0f);
        startAnimation(goBackTextView);
    }

    /**
     * The view comes up from offset pixels below its place.
     */
    public void animateViewVertically(View view, int offset) {
        view.setTranslationY(offset);
        view.setAlpha(0f);
        startAnimation(view);
    }

    /**
     * The view comes in from offset pixels to the right of its place.
     */
    public void animateViewHorizontallyToDirection(View view, float offset) {
        view.setTranslationX(offset);
        view.setAlpha(0f);
        startAnimation(view);
    }

    public void resetAnimation() {
        nextAnimationStartDelay = 0;
    }

    /**
     * Both translations go back to zero and alpha goes to one, whichever axis was offset, so one
     * method finishes all three entrance types.
     */
    private void startAnimation(View view) {
        view.animate()
                .translationX(0)
                .translationY(0)
                .alpha(1f)
                .setStartDelay(nextAnimationStartDelay)
                .setDuration(ANIMATION_DURATION)
                .setInterpolator(new DecelerateInterpolator(1.f));
        // Increased only after this view's delay is set, so the first view of a cascade starts at
        // once.
        nextAnimationStartDelay += DELAY_BETWEEN_ANIMATIONS;
    }
}

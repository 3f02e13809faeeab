/*
 * Slides a view in from below or out downward while fading it, over 500 ms with a decelerating
 * curve. Both methods set the start position directly, then animate by the view's own height. The
 * listener is attached only when one is given.
 */
package com.melvarex.utils;

import android.animation.Animator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class ViewAnimation {

    public static void slideUpView(View view, Animator.AnimatorListener animatorListener){
        // Height is read at call time, so a view not yet laid out has height 0 and only fades in
        // place.
        int height = view.getHeight();
        view.setTranslationY(height);
        view.setAlpha(0f);

        if (animatorListener != null) {
            view.animate()
                    .setInterpolator(new DecelerateInterpolator(1.f))
                    .translationY(0)
                    .alpha(1f)
                    .setDuration(500)
                    .setListener(animatorListener);

        } else {
            view.animate()
                    .setInterpolator(new DecelerateInterpolator(1.f))
                    .translationY(0)
                    .alpha(1f)
                    .setDuration(500);

        }
    }

    public static void slideDownView(View view, Animator.AnimatorListener animatorListener){
        int height = view.getHeight();

        // Marks the view as having transient state so that list containers keep it rather than
        // recycle it while it animates out.
        Utils.setViewHasTransientState(view);

        view.setTranslationY(0);
        view.setAlpha(1f);

        if (animatorListener != null) {
            view.animate()
                    .setInterpolator(new DecelerateInterpolator(1.f))
                    .translationY(height)
                    .alpha(0f)
                    .setDuration(500)
                    .setListener(animatorListener);

        } else{
            view.animate()
                    .setInterpolator(new DecelerateInterpolator(1.f))
                    .translationY(height)
                    .alpha(0f)
                    .setDuration(500);
        }
    }

}

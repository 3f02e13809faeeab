package com.melvarex.readerpdfproto.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.melvarex.readerpdfproto.model.Enrichement;
import com.melvarex.readerpdfproto.model.EnrichementLifeCycle;

/**
 * Class that helps to execute animations on the freshly displayed enrichment views,
 * depending on their {@link com.melvarex.readerpdfproto.model.EnrichementLifeCycle.EntryAnimationType}
 * and {@link com.melvarex.readerpdfproto.model.EnrichementLifeCycle.ExitAnimationType}
 * 
 */
public class AnimationHelper {

	/**
	 * Listener triggered when an exit-animation is executed on an enrichment view.
	 * It hides the animated view when the animation is finished.
	 */
	private static class HideViewAnimatorListener implements Animator.AnimatorListener {

		/** The view that is animated with an exit-animation */
		private View animatedView;

		HideViewAnimatorListener(View animatedView) {
			super();
			this.animatedView = animatedView;
		}

		@Override
		public void onAnimationStart(Animator animation) {
		}

		/**
		 * When the view's exit-animation ends, hide it.
		 */
		@Override
		public void onAnimationEnd(Animator animation) {
			animatedView.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}
	}

	/**
	 * Starts the view fully transparent and, for the directional types, one parent extent off
	 * screen, then animates it back to its laid-out place at full opacity.
	 */
	public static void executeEntryAnimation(View parentLayout,
			View enrichementView,
			EnrichementLifeCycle.EntryAnimationType entryAnimationType) {
		AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
		enrichementView.setAlpha(0.0f);
		// An exit animation leaves its hiding listener on the view's animator; dropped so this one does not hide the view.
		enrichementView.animate().setListener(null);
		// Marked transient so the view is kept while it animates; this is only done on API 16 and
		// above.
		ReaderUtils.setViewHasTransientState(enrichementView);
		switch (entryAnimationType) {
		case FROM_LEFT:
			// Uses the parent's right edge as the offset, so the view starts at least a full
			// parent width to the left.
			enrichementView.setTranslationX(-parentLayout.getRight());
			enrichementView.animate().setInterpolator(accelerateDecelerateInterpolator)
					.translationX(0)
					.alpha(1.0f)
					.setDuration(EnrichementLifeCycle.ANIMATION_DURATION);
			break;

		case FROM_TOP:
			// Uses the parent's bottom edge, so the view starts at least a full parent height
			// above.
			enrichementView.setTranslationY(-parentLayout.getBottom());
			enrichementView.animate().setInterpolator(accelerateDecelerateInterpolator)
					.translationY(0)
					.alpha(1.0f)
					.setDuration(EnrichementLifeCycle.ANIMATION_DURATION);
			break;

		case FROM_RIGHT:
			enrichementView.setTranslationX(parentLayout.getRight());
			enrichementView.animate().setInterpolator(accelerateDecelerateInterpolator)
					.translationX(0)
					.alpha(1.0f)
					.setDuration(EnrichementLifeCycle.ANIMATION_DURATION);
			break;

		case FROM_BOTTOM:
			enrichementView.setTranslationY(parentLayout.getBottom());
			enrichementView.animate().setInterpolator(accelerateDecelerateInterpolator)
					.translationY(0)
					.alpha(1.0f)
					.setDuration(EnrichementLifeCycle.ANIMATION_DURATION);
			break;

		// Only alpha is animated here; any translation left by a sliding exit is cleared first.
		case FADE_IN:
			enrichementView.setTranslationX(0);
			enrichementView.setTranslationY(0);
			enrichementView.animate().setInterpolator(accelerateDecelerateInterpolator)
					.alpha(1.0f)
					.setDuration(EnrichementLifeCycle.ANIMATION_DURATION);
			break;
		}
	}

	/**
	 * Slides or fades the view out and sets it to GONE once the animation ends; every branch
	 * attaches the same hiding listener.
	 */
	public static void executeExitAnimation(View parentLayout, View enrichementView, EnrichementLifeCycle.ExitAnimationType exitAnimationType) {
		AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
		ReaderUtils.setViewHasTransientState(enrichementView);
		// One listener per call, bound to this view, so ending the animation hides exactly this
		// view.
		HideViewAnimatorListener hideViewAnimatorListener = new HideViewAnimatorListener(enrichementView);

		switch (exitAnimationType) {
		case TO_LEFT:
			// Moving by the measured width puts the view's right edge at its own left origin; this
			// relies on the view having been measured.
			enrichementView.animate().setInterpolator(accelerateDecelerateInterpolator)
					.translationX(-enrichementView.getMeasuredWidth())
					.alpha(1.0f)
					.setDuration(EnrichementLifeCycle.ANIMATION_DURATION)
					.setListener(hideViewAnimatorListener);
			break;

		case TO_TOP:
			enrichementView.animate().setInterpolator(accelerateDecelerateInterpolator)
					.translationY(-enrichementView.getMeasuredHeight())
					.alpha(1.0f)
					.setDuration(EnrichementLifeCycle.ANIMATION_DURATION)
					.setListener(hideViewAnimatorListener);
			break;

		case TO_RIGHT:
			enrichementView.animate().setInterpolator(accelerateDecelerateInterpolator)
					.translationX(parentLayout.getRight() + enrichementView.getMeasuredWidth())
					.alpha(1.0f)
					.setDuration(EnrichementLifeCycle.ANIMATION_DURATION)
					.setListener(hideViewAnimatorListener);

			break;

		case TO_BOTTOM:
			enrichementView.animate().setInterpolator(accelerateDecelerateInterpolator)
					.translationY(parentLayout.getBottom() + enrichementView.getMeasuredHeight())
					.alpha(1.0f)
					.setDuration(EnrichementLifeCycle.ANIMATION_DURATION)
					.setListener(hideViewAnimatorListener);
			break;

		// Only this branch changes opacity; the sliding exits keep alpha at 1.
		case FADE_OUT:
			enrichementView.animate().setInterpolator(accelerateDecelerateInterpolator)
					.alpha(0.0f)
					.setDuration(EnrichementLifeCycle.ANIMATION_DURATION)
					.setListener(hideViewAnimatorListener);
			break;
		}
	}

	/**
	 * Animates a View with the given {@link Enrichement.AnimationEffect}.
	 * 
	 * @param animatedView the View that will be animated.
	 * @param animationEffect the {@link Enrichement.AnimationEffect} triggered on the animated View.
	 */
	public static void startAnimationForViewWithEffect(View animatedView, Enrichement.AnimationEffect animationEffect) {
		// Stays null for any effect without a case, so the calls below would throw a
		// NullPointerException on such an effect.
		ObjectAnimator objectAnimator = null;
		switch (animationEffect) {
		case ALPHA:
			objectAnimator = ObjectAnimator.ofFloat(animatedView, View.ALPHA.getName(), 0.0f, 1.0f);
			break;

		case BUMP:
			// Bump builds its own animator set, so it returns before the shared setup below.
			startBumpAnimationForView(animatedView);
			return;

		case ROTATE:
			objectAnimator = ObjectAnimator.ofFloat(animatedView, View.ROTATION.getName(), -15.0f, 15.0f);
			break;

		default:
			break;
		}

		// REVERSE with INFINITE repeats makes it swing back and forth forever; nothing here ever
		// stops it.
		objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
		objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
		// One second per direction, so a full back-and-forth cycle takes two seconds.
		objectAnimator.setDuration(1000L);
		objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		objectAnimator.start();
	}

	/**
	 * Uses an {@link AnimatorSet} in order to animate a {@link View}, following a bump pattern
	 * (scale from 1 to 1.2, and back from 1.2 to 1)
	 * 
	 * @param animatedView the animated View.
	 */
	private static void startBumpAnimationForView(View animatedView) {
		// Only the end value is given, so the animation starts from the current scale; a view
		// already scaled will not bump from 1.
		ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(animatedView, View.SCALE_X.getName(), 1.2f);
		objectAnimator1.setRepeatMode(ValueAnimator.REVERSE);
		objectAnimator1.setRepeatCount(ValueAnimator.INFINITE);
		objectAnimator1.setInterpolator(new AccelerateDecelerateInterpolator());
		objectAnimator1.setDuration(1000L);

		ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(animatedView, View.SCALE_Y.getName(), 1.2f);
		objectAnimator2.setRepeatMode(ValueAnimator.REVERSE);
		objectAnimator2.setRepeatCount(ValueAnimator.INFINITE);
		objectAnimator2.setInterpolator(new AccelerateDecelerateInterpolator());
		objectAnimator2.setDuration(1000L);

		AnimatorSet scaleAnimation = new AnimatorSet();
		// X and Y run together so the view scales evenly.
		scaleAnimation.play(objectAnimator1).with(objectAnimator2);

		scaleAnimation.start();
	}
}

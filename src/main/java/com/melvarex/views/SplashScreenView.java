/*
 * Splash view that fades in the app logo when attached and reports the fade's end once. The fade's
 * end and setSplashScreenCallBack can come in either order. Three flags make the callback fire a
 * single time: after the fade ends and once a callback is set. notifyAnimationFinished holds the
 * only check, and both paths call it.
 */
package com.melvarex.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.melvarex.iledelareunion.R;

/**
 * Splash screen: fades the application logo in once the view is attached, then tells its callback
 * that the animation has finished. The callback is called once, whether it is set before or after
 * the animation ends.
 */
public class SplashScreenView extends RelativeLayout {

    /**
     * Fade length in milliseconds.
     */
    private static final int ANIMATION_DURATION = 1500;

    private View appLogoImageView;
    private View proposedByTextView;
    private View developerLogoImageView;
    private View digitalPublishingTextView;

    private SplashScreenViewCallBack splashScreenViewCallBack;
    /**
     * Set on the first attach so that detaching and attaching again does not restart the fade.
     */
    private boolean animationHasStarted;
    private boolean animationHasFinished;
    /**
     * Guards against a second call, such as the callback being set again after it was notified.
     */
    private boolean callbackHasBeenCalled;

    public interface SplashScreenViewCallBack {
        void splashAnimationFinished();
    }

    public SplashScreenView(Context context) {
        super(context);
    }

    public SplashScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        appLogoImageView = findViewById(R.id.app_logo_image_view);
        proposedByTextView = findViewById(R.id.proposed_by_text_view);
        developerLogoImageView = findViewById(R.id.logo_mozzo_image_view);
        digitalPublishingTextView = findViewById(R.id.digital_publishing_text_view);

        // The logo starts fully transparent so the fade runs from nothing to fully shown.
        appLogoImageView.setAlpha(0f);
    }

    /**
     * The callback is set by the fragment right after inflation, before the view is attached, so
     * the animation starts here and not at inflation.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!animationHasStarted) {
            animationHasStarted = true;
            appLogoImageView.animate().alpha(1f).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animationHasFinished = true;
                    // Covers the case where the callback was already set when the fade ends.
                    notifyAnimationFinished();
                }
            });
        }
    }

    public void setSplashScreenCallBack(SplashScreenViewCallBack splashScreenViewCallBack) {
        this.splashScreenViewCallBack = splashScreenViewCallBack;
        // Covers the other order: if the fade has already ended, the new callback is called here
        // at once.
        notifyAnimationFinished();
    }

    private void notifyAnimationFinished() {
        // Example: a callback set at 1000 ms is not called here, because the fade is still
        // running; it is called when the fade ends at 1500 ms, and a later call does nothing.
        if (animationHasFinished && !callbackHasBeenCalled && splashScreenViewCallBack != null) {
            callbackHasBeenCalled = true;
            splashScreenViewCallBack.splashAnimationFinished();
        }
    }

    /**
     * Hides the "proposed by" text, the developer's logo and its description.
     */
    public void hideDeveloperIdentityInformation() {
        // GONE rather than INVISIBLE, so the space these views took is freed in the layout.
        proposedByTextView.setVisibility(View.GONE);
        developerLogoImageView.setVisibility(View.GONE);
        digitalPublishingTextView.setVisibility(View.GONE);
    }
}

/*
 * A custom ViewGroup that arranges the dialog: the logo at top left, the title to its right and
 * centred on it vertically, the body text in a scroll view below, and optional buttons aligned
 * right at the bottom. Every size derives from the offered width: the logo is a tenth of it, and
 * the margin is eight tenths of the logo's width. Children are found by id after inflation, so the
 * view must come from a layout holding those ids. Buttons become visible only when their getters
 * are called, and hidden buttons are neither measured nor laid out.
 */
package com.melvarex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvarex.iledelareunion.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class MaterialDialogView extends ViewGroup {

    private ImageView logoImageView;
    private TextView dialogTitleTextView;
    private TextView dialogBodyTextView;
    private ScrollView dialogBodyScrollView;
    private TextView positiveButton;
    private TextView negativeButton;
    /**
     * Held weakly so the view does not keep the callback's owner alive.
     */
    private WeakReference<MaterialDialogViewCallback> materialDialogViewCallbackWeakReference;

	public MaterialDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The child views are looked up here, so the getters return null before inflation finishes.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

        logoImageView = (ImageView) findViewById(R.id.app_logo_image_view);
        dialogTitleTextView = (TextView) findViewById(R.id.title_text_view);
        dialogBodyTextView = (TextView) findViewById(R.id.body_text_view);
        dialogBodyScrollView = (ScrollView) findViewById(R.id.body_scroll_view);
        positiveButton = (TextView) findViewById(R.id.positive_button_text_view);
        negativeButton = (TextView) findViewById(R.id.negative_button_text_view);
	}

    public void setMaterialDialogViewCallback(MaterialDialogViewCallback materialDialogViewCallback){
        this.materialDialogViewCallbackWeakReference = new WeakReference<>(materialDialogViewCallback);
    }

    public TextView getDialogTitleTextView() {
        return dialogTitleTextView;
    }

    public TextView getDialogBodyTextView(){
        return dialogBodyTextView;
    }

    /**
     * Getting a button also shows it; the controller calls these getters only for buttons that
     * have listeners.
     */
    public TextView getPositiveButton() {
        positiveButton.setVisibility(VISIBLE);
        return positiveButton;
    }

    public TextView getNegativeButton() {
        negativeButton.setVisibility(VISIBLE);
        return negativeButton;
    }

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Example: a width of 1000 gives a logo 100 wide; a 200x100 logo drawable (side ratio 2.0)
        // then gets a height of 50. A logo drawable must be set.
        int logoImageViewMeasuredWidth = (1 * width/10);
        float sideRatio = (float)logoImageView.getDrawable().getIntrinsicWidth()/(float)logoImageView.getDrawable().getIntrinsicHeight();
        int logoImageViewMeasuredHeight = (int) (logoImageViewMeasuredWidth / sideRatio);
        logoImageView.measure(MeasureSpec.makeMeasureSpec(logoImageViewMeasuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(logoImageViewMeasuredHeight, MeasureSpec.EXACTLY));

        // Title: exactly 7/10 of the width (700 in the example), with unconstrained height.
        dialogTitleTextView.measure(MeasureSpec.makeMeasureSpec((7 * width/10), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Example: margin 80, so the body text is 1000 - 160 = 840 wide.
        int margin = (8 * logoImageView.getMeasuredWidth() / 10);
        dialogBodyTextView.measure(MeasureSpec.makeMeasureSpec((width - 2 * margin), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // A button that is never measured keeps a measured height of 0.
        if(positiveButton.getVisibility() == VISIBLE){
            positiveButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        if(negativeButton.getVisibility() == VISIBLE){
            negativeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // Uses the taller of the two buttons; a button never measured counts as 0.
        int realHeight = logoImageView.getMeasuredHeight() + dialogBodyTextView.getMeasuredHeight() + Math.max(positiveButton.getMeasuredHeight(), negativeButton.getMeasuredHeight()) + 3 * margin;
        // Example: logo 50, body 300, button 40, margin 80 give 50 + 300 + 40 + 240 = 630; an
        // available height of 500 caps it to 450.
        int heightMax = MeasureSpec.getSize(heightMeasureSpec);
        if (realHeight > heightMax) {
            // Only an oversized dialog is cut, to 90% of the available height; a dialog that fits
            // keeps its natural height.
            realHeight = 9 * heightMax / 10;
        }
        // Without buttons, the logo plus two and a half margins are reserved, leaving the rest to
        // the body.
        int bodyScrollViewHeightMax = realHeight - (logoImageView.getMeasuredHeight() + 5 * margin / 2);

        if(positiveButton.getVisibility() == VISIBLE || negativeButton.getVisibility() == VISIBLE){
            // With a button, example: 630 - (50 + 40 + 240) = 300, the full body height; capped at
            // 450 it leaves 120, and the body scrolls.
            bodyScrollViewHeightMax = realHeight - (logoImageView.getMeasuredHeight() + Math.max(positiveButton.getMeasuredHeight(), negativeButton.getMeasuredHeight()) + 3 * margin);
        }

        // The scroll view is exactly as wide as the body text, 840 in the example.
        dialogBodyScrollView.measure(MeasureSpec.makeMeasureSpec(dialogBodyTextView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(bodyScrollViewHeightMax, MeasureSpec.EXACTLY));

		setMeasuredDimension(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(realHeight, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Recomputed from the measured logo width, so it matches the margin used in onMeasure.
        int margin = (8 * logoImageView.getMeasuredWidth() / 10);
        int logoImageViewL = margin;
        int logoImageViewT = margin;
        int logoImageViewR = logoImageViewL + logoImageView.getMeasuredWidth();
        int logoImageViewB = logoImageViewT + logoImageView.getMeasuredHeight();
        logoImageView.layout(logoImageViewL, logoImageViewT, logoImageViewR, logoImageViewB);


        int dialogTitleTextViewL = logoImageView.getRight() + Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
        // Centres the title on the logo. Example: logo top 80 and height 50, title height 70: top
        // = 80 - (70 - 50) / 2 = 70.
        int dialogTitleTextViewT = logoImageView.getTop() - (dialogTitleTextView.getMeasuredHeight() - logoImageView.getMeasuredHeight())/2;
        int dialogTitleTextViewR = r - margin;
        int dialogTitleTextViewB = dialogTitleTextViewT + dialogTitleTextView.getMeasuredHeight();
        dialogTitleTextView.layout(dialogTitleTextViewL, dialogTitleTextViewT, dialogTitleTextViewR, dialogTitleTextViewB);

        int dialogBodyScrollViewL = logoImageView.getLeft();
        int dialogBodyScrollViewT = logoImageView.getBottom() + margin;
        int dialogBodyScrollViewR = dialogBodyScrollViewL + dialogBodyScrollView.getMeasuredWidth();
        int dialogBodyScrollViewB = dialogBodyScrollViewT + dialogBodyScrollView.getMeasuredHeight();
        dialogBodyScrollView.layout(dialogBodyScrollViewL, dialogBodyScrollViewT, dialogBodyScrollViewR, dialogBodyScrollViewB);

        int dialogBodyTextViewL = 0;
        int dialogBodyTextViewT = 0;
        int dialogBodyTextViewR = dialogBodyTextViewL + dialogBodyTextView.getMeasuredWidth();
        int dialogBodyTextViewB = dialogBodyTextViewT + dialogBodyTextView.getMeasuredHeight();
        dialogBodyTextView.layout(dialogBodyTextViewL, dialogBodyTextViewT, dialogBodyTextViewR, dialogBodyTextViewB);

        // Buttons start half a margin below the scroll view, and the rightmost ends 5 dp past the
        // right margin.
        int positiveButtonT = dialogBodyScrollView.getBottom() + margin/2;
        int positiveButtonR = r - margin + Utils.convertDpIntoItsEquivalentPx(getContext(), 5);
        if(positiveButton.getVisibility() == VISIBLE){
           int positiveButtonL = positiveButtonR - positiveButton.getMeasuredWidth();
           int positiveButtonB = positiveButtonT + positiveButton.getMeasuredHeight();
           positiveButton.layout(positiveButtonL, positiveButtonT, positiveButtonR, positiveButtonB);
        }

        if(negativeButton.getVisibility() == VISIBLE){
            // Left of the positive button when it is shown; otherwise in the positive button's
            // place.
            int negativeButtonT = positiveButtonT;
            int negativeButtonR = positiveButton.getVisibility() == VISIBLE ? positiveButton.getLeft() : positiveButtonR;
            int negativeButtonL = negativeButtonR - negativeButton.getMeasuredWidth();
            int negativeButtonB = negativeButtonT + negativeButton.getMeasuredHeight();
            negativeButton.layout(negativeButtonL, negativeButtonT, negativeButtonR, negativeButtonB);
        }
	}

     @Override
     protected void onDetachedFromWindow() {
         super.onDetachedFromWindow();
         // The callback runs only if one was set and it has not been garbage-collected.
         if(materialDialogViewCallbackWeakReference != null && materialDialogViewCallbackWeakReference.get() != null){
             materialDialogViewCallbackWeakReference.get().onViewDetachedFromWindow();
         }
     }

    public interface MaterialDialogViewCallback{
        void onViewDetachedFromWindow();
    }
}

/*
 * Shows a centred buy-issue popup whose background is a blurred snapshot of a parent view, and
 * reports button clicks and dismissal to a host. showBuyIssuePopup stores the context and parent
 * view, inflates the popup layout and starts an AsyncTask. The task snapshots the view on the UI
 * thread, blurs it on a pool thread, and passes the bitmap back on the UI thread to
 * bitmapBlurCallback. That callback sets the background, labels the button, and builds and shows
 * the PopupWindow. Clicks and dismissal go to a BuyIssuePopupCallback held weakly, so
 * setBuyIssuePopupCallback has to be called before either can happen.
 */
package com.melvarex.widget.readerMenu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvarex.iledelareunion.R;
import com.melvarex.widget.FastBlur;

import java.lang.ref.WeakReference;

public class BuyIssuePopupHandler {

    /**
     * Held weakly so the popup does not keep its host alive; each listener checks get() for null
     * and does nothing once the host has been collected.
     */
    private WeakReference<BuyIssuePopupCallback> buyIssuePopupCallbackWeakReference;
    private PopupWindow popupWindow;
    private LinearLayout buyIssuePopupView;
    private TextView buyIssueButton;
    private View parentView;
    private Context context;
    private String issuePrice;


    /**
     * Only forwards the click; the popup is not dismissed here, so closing it is up to the host.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (buyIssuePopupCallbackWeakReference.get() != null) {
                buyIssuePopupCallbackWeakReference.get().onBuyIssueButtonClicked();
            }
        }
    };

    private PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            if (buyIssuePopupCallbackWeakReference.get() != null) {
                buyIssuePopupCallbackWeakReference.get().onDialogDismissed();
            }
        }
    };

    /**
     * Runs on the UI thread from onPostExecute, and only while the Activity is not finishing.
     */
    private BitmapBlurCallback bitmapBlurCallback = new BitmapBlurCallback() {
        @SuppressLint("NewApi")
        @Override
        public void onBlurredBitmapReady(Bitmap bitmap) {
            // The bitmap is null when the parent view had zero width or height; the popup is then
            // shown over the layout's own background.
            if (bitmap != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    buyIssuePopupView.setBackground(new BitmapDrawable(parentView.getResources(), bitmap));
                }
                else {
                    buyIssuePopupView.setBackgroundDrawable(new BitmapDrawable(parentView.getResources(), bitmap));
                }
            }

            // A window is built only while popupWindow is still null, so one handler creates at
            // most one PopupWindow.
            if (buyIssuePopupView != null && popupWindow == null) {
                buyIssueButton = (TextView) buyIssuePopupView.findViewById(R.id.buy_issue_button);

                String defaultButtonText = context.getString(R.string.buy);
                String finalButtonText;
                // The price is read here, when the blur finishes, so setIssuePrice only has to run
                // before that point, e.g. "Buy" and "2.99" give "Buy 2.99".
                if (issuePrice != null) {
                    finalButtonText = String.format("%s %s", defaultButtonText, issuePrice);
                }
                else {
                    finalButtonText = defaultButtonText;
                }

                buyIssueButton.setText(finalButtonText);
                buyIssueButton.setOnClickListener(onClickListener);

                // Passing true makes the window focusable, so it takes key events such as back
                // away from the activity below.
                popupWindow = new PopupWindow(
                        buyIssuePopupView,
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                        true
                );

                // An empty ColorDrawable gives the window a non-null background, which older
                // platform versions need before outside touches will dismiss it.
                popupWindow.setBackgroundDrawable(new ColorDrawable());
                popupWindow.setOutsideTouchable(true);
                popupWindow.setAnimationStyle(R.style.BlurDialogAnimation);
                popupWindow.setOnDismissListener(onDismissListener);
                // Shown in the parent view's window, centred with zero offsets.
                popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
            }
        }
    };


    public void setBuyIssuePopupCallback(BuyIssuePopupCallback buyIssuePopupCallback) {
        buyIssuePopupCallbackWeakReference = new WeakReference<>(buyIssuePopupCallback);
    }

    public void setIssuePrice(String issuePrice) {
        this.issuePrice = issuePrice;
    }

    /**
     * The context must be an Activity, because onPostExecute casts it to check isFinishing; the
     * popup only appears once the asynchronous blur has completed.
     */
    public void showBuyIssuePopup(Context context, View parentView) {
        this.context = context;
        this.parentView = parentView;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        buyIssuePopupView = (LinearLayout) inflater.inflate(
                R.layout.buy_issue_popup_layout,
                null
        );

        blurBackgroundAsynchronously(parentView, bitmapBlurCallback);
    }

    /**
     * Stays false until the blur has finished, because the window does not exist before then.
     */
    public boolean isPopupShowing() {
        return (popupWindow != null && popupWindow.isShowing());
    }

    /**
     * popupWindow is null until the blur result has been delivered, so this must not be called
     * earlier; dismissing also fires onDialogDismissed.
     */
    public void hidePopup() {
        popupWindow.dismiss();
    }

    /**
     * Runs in three steps: a drawing-cache snapshot on the UI thread, a copy and a blur with
     * radius 20 on a worker thread, then delivery to the callback back on the UI thread.
     */
    private void blurBackgroundAsynchronously(final View view, final BitmapBlurCallback bitmapBlurCallback) {
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            private float radius = 20f;
            private Bitmap bkg;

            @Override
            protected void onPreExecute() {
                // screenshot
                view.setDrawingCacheEnabled(true);
                view.buildDrawingCache();
                bkg = view.getDrawingCache();
            }

            @Override
            protected Bitmap doInBackground(Void... nothing) {
                // launch blurring on the background thread

                Bitmap overlay = null;

                // A zero-sized parent has nothing to capture, and Bitmap.createBitmap rejects zero
                // dimensions, so null is returned instead.
                if (parentView.getWidth() != 0 && parentView.getHeight() != 0) {

                    overlay = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(overlay);
                    canvas.translate(-view.getLeft(), -view.getTop());
                    canvas.drawBitmap(bkg, 0, 0, null);

                    overlay = FastBlur.doBlur(overlay, (int) radius, true);
                }

                return overlay;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // notify the callback if the activity is not finishing, which shows the popup window

                if (bitmapBlurCallback != null && !((Activity) context).isFinishing()) {
                    bitmapBlurCallback.onBlurredBitmapReady(bitmap);
                }
            }
        };

        // run in parallel
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * onDialogDismissed fires on every dismissal of the window, whether from the back key, an
     * outside touch or hidePopup.
     */
    public interface BuyIssuePopupCallback {
        void onDialogDismissed();
        void onBuyIssueButtonClicked();
    }

    private interface BitmapBlurCallback {
        void onBlurredBitmapReady(Bitmap bitmap);
    }

}

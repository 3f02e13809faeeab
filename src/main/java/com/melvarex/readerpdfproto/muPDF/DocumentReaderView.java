/*
 * Specialises ReaderView for documents, treating every child as a ReaderPageLayout. Page-change,
 * tap and scroll events go to a DocumentReaderViewCallback held through a weak reference, so this
 * view does not keep the listener alive. When a page settles it is asked for a high-quality
 * render, and the page most recently moved off is shrunk back to MIN_SCALE. When the view
 * unsettles, high quality is dropped. A pinch sets a flag that silences motion callbacks until the
 * next first-finger touch-down.
 */
package com.melvarex.readerpdfproto.muPDF;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import com.melvarex.readerpdfproto.view.ReaderPageLayout;

import java.lang.ref.WeakReference;

public class DocumentReaderView extends ReaderView
{
    private final Context mContext;
    /**
     * Set when a scale gesture begins and cleared on ACTION_DOWN in dispatchTouchEvent, so
     * scrolling inside a pinch does not report onDocMotion.
     */
    private boolean tapDisabled = false;
    /**
     * Computed twice: setup derives it from screen density, and onSizeChanged later replaces it
     * with a tenth of the view width.
     */
    private int tapPageMargin;
    private WeakReference<DocumentReaderViewCallback> documentReaderViewCallbackWeakReference;
    /**
     * Written by onMoveOffChild before the next page settles, so onSettle knows which page's zoom
     * to reset.
     */
    private int previousChildIndex;

    public DocumentReaderView(Context context)
    {
        super(context);
        mContext=context;
        setup();
    }

    public DocumentReaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext=context;
        setup();
    }

    private void setup(){
        DisplayMetrics dm;

        dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // Starts from horizontal dots per inch, then is clamped to at least 100 and at most a
        // fifth of the screen width. For example, xdpi 320 on a 1080-pixel screen gives 320, which
        // is capped to 216.
        tapPageMargin = (int)dm.xdpi;
        if (tapPageMargin < 100)
            tapPageMargin = 100;
        if (tapPageMargin > dm.widthPixels/5)
            tapPageMargin = dm.widthPixels/5;
    }

    public void setDocumentReaderViewCallback(DocumentReaderViewCallback documentReaderViewCallback) {
        this.documentReaderViewCallbackWeakReference = new WeakReference<DocumentReaderViewCallback>(documentReaderViewCallback);
    }

    @Override
    protected void onSizeChanged(int w,int h,int oldw,int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        // For example, a 1080-pixel-wide view gives 108; the cast truncates any fraction.
        tapPageMargin = (int) (getWidth() * 0.1);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {

        // The callback hears of the tap only when the parent did not consume it, for instance when
        // no link or child handled it.
        boolean childSingleTapConfirmed = super.onSingleTapConfirmed(e);

        if (!childSingleTapConfirmed && this.documentReaderViewCallbackWeakReference != null && this.documentReaderViewCallbackWeakReference.get() !=null) {
            documentReaderViewCallbackWeakReference.get().onTapMainDocArea();
        }

        return childSingleTapConfirmed;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if(!tapDisabled && this.documentReaderViewCallbackWeakReference != null && this.documentReaderViewCallbackWeakReference.get() !=null){
            this.documentReaderViewCallbackWeakReference.get().onDocMotion();
        }
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector d) {
        tapDisabled = true;
        return super.onScaleBegin(d);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The AND of the raw and masked actions equals the masked action, and ACTION_DOWN is 0. So
        // only the first finger going down re-enables motion callbacks; later pointer-down events
        // do not.
        if ((ev.getAction()&ev.getActionMasked()) == MotionEvent.ACTION_DOWN)
            tapDisabled = false;

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onInitialized( int index){
        // Only index 0 activates the displayed page here; other indexes do nothing.
        if(index == 0){
            ReaderPageLayout currentReaderLayout=(ReaderPageLayout)getDisplayedView();
            if(currentReaderLayout!=null){
                currentReaderLayout.becomeActive();
            }
        }
    }

    @Override
    protected void onSettle(View v) {
        // When the layout has settled ask the page to render
        // in HQ
        ((ReaderPageLayout)v).getPageView().updateHq(false);
        // If no view exists for the previous index, the null check skips the reset. Only a page
        // zoomed past MIN_SCALE is reset.
        ReaderPageLayout readerPageLayout=(ReaderPageLayout)getViewAtIndex(previousChildIndex);
        if(readerPageLayout!=null && readerPageLayout.getPageScale() > MIN_SCALE){
                readerPageLayout.setPageScale(MIN_SCALE);

        }
    }

    @Override
    protected void onUnsettle(View v) {
        // When something changes making the previous settled view
        // no longer appropriate, tell the page to remove HQ
        ((ReaderPageLayout)v).getPageView().removeHq();
    }


    @Override
    protected void onNotInUse(View v) {
        ((ReaderPageLayout)v).getPageView().releaseResources();
    }


    @Override
    protected void onScaleChild(View v, Float scale) {
        ((ReaderPageLayout)v).setScale( scale);
    }


    @Override
    protected void onMoveToChild(int i) {
        // Activation is posted to the UI queue, so it runs after this callback returns instead of
        // inside it.
        post(new Runnable() {
            @Override
            public void run() {
                final ReaderPageLayout currentReaderLayout=(ReaderPageLayout)getDisplayedView();
                if(currentReaderLayout!=null){
                    currentReaderLayout.becomeActive();
                }
            }
        });

        if (this.documentReaderViewCallbackWeakReference != null && this.documentReaderViewCallbackWeakReference.get() !=null) {
            documentReaderViewCallbackWeakReference.get().onMoveToPageAtIndex(i);
        }
    }


    @Override
    protected void onChildSetup(int i, View v) {

    }

    @Override
    protected void onMoveOffChild(int i) {
        // Recorded before the listener is told, so the next onSettle can shrink this page.
        previousChildIndex=i;
        if (this.documentReaderViewCallbackWeakReference != null && this.documentReaderViewCallbackWeakReference.get() !=null) {
            documentReaderViewCallbackWeakReference.get().onMovedOffPageAtIndex(i);
        }
    }

    public void resetReaderPages() {
        super.resetChildren();
    }

    public void showLinks(){
        // Posted, while hideLinks acts at once, so a showLinks followed at once by hideLinks can
        // end with links shown.
        this.post(new Runnable() {
            @Override
            public void run() {
                ReaderPageLayout currentReaderLayout=(ReaderPageLayout)getDisplayedView();
                if(currentReaderLayout!=null){
                   currentReaderLayout.showLinks();
                }
            }
        });

    }

    public void hideLinks(){
        ReaderPageLayout currentReaderLayout=(ReaderPageLayout)getDisplayedView();
        if(currentReaderLayout!=null){
            currentReaderLayout.hideLinks();
        }

    }

    /**
     * Listener notified by this view. Each call is skipped when no listener is set or it has been
     * garbage-collected.
     */
    public interface DocumentReaderViewCallback {

        void onTapMainDocArea();
        void onDocMotion();
        void onMovedOffPageAtIndex(int index);
        void onMoveToPageAtIndex(int index);
    }

}

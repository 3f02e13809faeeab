/*
 * Menu drawer row showing a title and an icon whose image is loaded from one of two stored paths,
 * the normal one or the hover one, depending on whether the row is selected.
 */
package com.melvarex.views;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.iledelareunion.R;
import com.melvarex.readerpdfproto.utils.BitmapWorkerTask;

public class MenuDrawerRowView extends RelativeLayout {
    private TextView titleTextView; //Label of the row
    private ImageView iconImageView; // Icon presented by the row
    private String entryIconPath; // Icon path
    private String entryIconHoverPath; // Icon path when selected

    public MenuDrawerRowView(Context context) {
        super(context);
    }

    public MenuDrawerRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuDrawerRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView() {
        titleTextView = (TextView) findViewById(R.id.menu_title_text_view);
        iconImageView = (ImageView) findViewById(R.id.icon_image_view);
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setEntryIconPath(String iconPath) {
        entryIconPath = iconPath;
        // An empty or null path hides the icon with INVISIBLE, which keeps its space in the
        // layout.
        if (TextUtils.isEmpty(iconPath)) {
            iconImageView.setVisibility(View.INVISIBLE);
        } else {
            iconImageView.setVisibility(View.VISIBLE);
        }
    }

    public void setEntryIconHoverPath(String hoverIconPath) {
        entryIconHoverPath = hoverIconPath;
    }

    /**
     * Each call starts a new BitmapWorkerTask for the image view; the thread-pool executor lets
     * several rows load at the same time instead of queuing on the serial default executor.
     */
    public void fillImageViewFromStorage(boolean selected) {
        BitmapWorkerTask task = new BitmapWorkerTask(iconImageView);
        if (selected) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entryIconHoverPath);
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entryIconPath);
        }
    }
}

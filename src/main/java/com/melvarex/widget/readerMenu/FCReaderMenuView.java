/*
 * Menu overlay for the reader. It listens to the reader engine, which calls onSingleTap; that call
 * sets the reflow button's visibility from the activity, closes the bookmarks panel and shows the
 * menu. A single click listener handles quit, the bookmarks toggle, the reflow screen and taps on
 * the menu's own background. The host activity must be an FCReadActivity, and the controller must
 * be set from outside before the reflow screen is opened, since openReflowScreen reads the current
 * page from it.
 */
package com.melvarex.widget.readerMenu;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.melvarex.controllers.FCReadActivity;
import com.melvarex.iledelareunion.R;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.MozzoReaderListener;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.widget.reflow.ReflowScreenActivity;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Overlay menu of the FC reader, root of reader_menu_view, hosted by FCReadActivity. Hidden at first, it opens
 * when the reader engine reports a tap on the page, and offers quitting the reader, the bookmarks panel and,
 * when the issue has one, the reflow screen. A tap outside its panels closes it.
 */
public class FCReaderMenuView extends RelativeLayout implements MozzoReaderListener {

    /** Request code of the reflow screen; FCReadActivity.onActivityResult goes to the page it returns. */
    private static final int REFLOW_REQUEST_CODE = 1;

    /**
     * Public and set from outside; this class only reads it when opening the reflow screen, where
     * it must already hold a live controller.
     */
    public WeakReference<MozzoReaderController> controller;

    public boolean slideMode;

    private FavorisMenuView favorisMenuView;
    private View reflowButton;

    public FCReaderMenuView(Context context) {
        super(context);
    }

    public FCReaderMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The bookmarks panel is found once here, and the menu gives it a weak reference back to
        // itself.
        favorisMenuView = (FavorisMenuView) findViewById(R.id.favoris_menu_panel);
        // A bookmark row tap closes the menu through this reference.
        favorisMenuView.fCReaderMenuViewWeakReference = new WeakReference<FCReaderMenuView>(this);

        reflowButton = findViewById(R.id.reflow_button);
        reflowButton.setOnClickListener(onClickListener);
        findViewById(R.id.reader_menu_quit).setOnClickListener(onClickListener);
        findViewById(R.id.favoris_button).setOnClickListener(onClickListener);
        // The menu's own background uses the same listener; since its id matches none of the
        // buttons, a tap on it closes the menu.
        setOnClickListener(onClickListener);
    }

    @Override
    public void onSingleTap() {
        // Checked on every open, as the activity decides whether reflow is available; the cast
        // requires the menu to live in an FCReadActivity.
        reflowButton.setVisibility(((FCReadActivity) getContext()).isReflowActivated() ? VISIBLE : GONE);
        // Every open starts with the bookmarks panel closed, whatever state it was left in.
        favorisMenuView.setVisibility(GONE);
        setVisibility(VISIBLE);
    }

    public void closeMenu() {
        // The panel is hidden too, so the next open never shows it left open.
        favorisMenuView.setVisibility(GONE);
        setVisibility(GONE);
    }

    private void openReflowScreen() {
        FCReadActivity activity = (FCReadActivity) getContext();
        Intent intent = new Intent(activity, ReflowScreenActivity.class);
        // The engine's page indices follow the document, as the reflow screen's do, so unlike MuPDFActivity
        // nothing is mirrored for right-to-left issues; the direction given is LEFT_TO_RIGHT, as there.
        intent.putExtra("CURRENT_PAGE", controller.get().getCurrentPage());
        intent.putExtra("CONTENT_ID", activity.issueContentId);
        // documentRootDir starts at the external storage root, the reflow screen wants the full path.
        intent.putExtra("ISSUE_ROOTDIR", new File(Environment.getExternalStorageDirectory(), activity.documentRootDir).getPath());
        intent.putExtra("READING_DIRECTION", MozzoIssue.ReadingDirection.LEFT_TO_RIGHT.toString());
        // Passed through unchanged from the intent that started the reader.
        intent.putExtra("REFLOW_TYPE", activity.getIntent().getStringExtra("REFLOW_TYPE"));
        // The menu is closed before the reflow screen starts, so it is hidden when the reader
        // comes back.
        closeMenu();
        activity.startActivityForResult(intent, REFLOW_REQUEST_CODE);
    }

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Chooses the action by the tapped view's id; any id not listed, such as the menu's
            // own background, falls to the last branch.
            int id = view.getId();
            if (id == R.id.reader_menu_quit) {
                ((FCReadActivity) getContext()).finish(FCReadActivity.ReaderCloseAction.DEFAULT);
            } else if (id == R.id.favoris_button) {
                // The panel shows the current page number, refreshed on layout.
                favorisMenuView.setVisibility(favorisMenuView.getVisibility() == VISIBLE ? GONE : VISIBLE);
                // The panel is toggled, and a new layout pass is requested so its contents are
                // refreshed whenever it is shown.
                favorisMenuView.requestLayout();
            } else if (id == R.id.reflow_button) {
                openReflowScreen();
            } else {
                closeMenu();
            }
        }
    };
}

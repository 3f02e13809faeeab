/*
 * Lays out three children found by id after inflation: a header pinned to the top at full width, a
 * contents list starting 5dp below it, and, while it is visible, an empty-library message block.
 * The message block is sized to a fraction of the width, centred horizontally and placed at the
 * golden-ratio height below the header. onMeasure and onLayout dereference all three children, so
 * the inflated layout must contain each id.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.melvarex.iledelareunion.MainActivity;
import com.melvarex.iledelareunion.R;
import com.melvarex.utils.Utils;

public class LibraryIssuesListView extends ViewGroup {
    private RelativeLayout headerLayout;
    private View emptyLibraryLayout;
    private View contentsListView;

    public LibraryIssuesListView(Context context) {
        super(context);
    }

    public LibraryIssuesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryIssuesListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView() {
        headerLayout = (RelativeLayout) findViewById(R.id.content_screen_header_layout);
        emptyLibraryLayout = (View) findViewById(R.id.empty_library_layout);
        contentsListView = (View) findViewById(R.id.contents_list_view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int screenViewWidth = MeasureSpec.getSize(widthMeasureSpec); // Screen View Width
        int screenViewHeight = MeasureSpec.getSize(heightMeasureSpec); // Screen View Height

        // The header gets the full width but an unspecified height, so its measured height is
        // whatever its content needs; the list and the message block are then positioned from that
        // height.
        headerLayout.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)); // 0 will give the minimum height for the headerLayout

        if (emptyLibraryLayout.getVisibility() == View.VISIBLE) {

            int emptyLibraryLayoutWidth;
            // The message block may take at most 70% of the width on tablets and 85% on phones,
            // e.g. 800px gives 560px or 680px; its height is capped at the full view height.
            if (MainActivity.DEVICE_IS_A_TABLET) {
                emptyLibraryLayoutWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.7);
            } else {
                emptyLibraryLayoutWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.85);
            }

            emptyLibraryLayout.measure(MeasureSpec.makeMeasureSpec(emptyLibraryLayoutWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));

        }

        // The list may use the height left after the header and the same 5dp gap used in onLayout,
        // e.g. 1200px minus a 150px header minus a 10px gap leaves at most 1040px.
        int contentsListViewHeight = screenViewHeight -
                (headerLayout.getMeasuredHeight() + Utils.convertDpIntoItsEquivalentPx(getContext(), 5));

        contentsListView.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentsListViewHeight, MeasureSpec.AT_MOST));

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int viewWidth = right - left;
        int viewHeight = bottom - top;

        headerLayout.layout(0, 0, right, headerLayout.getMeasuredHeight());

        if (emptyLibraryLayout.getVisibility() == View.VISIBLE) {
            left = (viewWidth - emptyLibraryLayout.getMeasuredWidth()) / 2;   // Horizontally centered
            // 0.381966 is 1 minus 1/phi, so the block's centre sits about 38% down the view: for a
            // 1000px view and a 200px block, top is 381 - 100 = 281, then shifted below the
            // header.
            top = (int) (viewHeight * 0.381966011231047) - (emptyLibraryLayout.getMeasuredHeight() / 2); // The message block must be positioned following the golden ratio
            top = top + headerLayout.getMeasuredHeight();
            right = left + emptyLibraryLayout.getMeasuredWidth();
            bottom = top + emptyLibraryLayout.getMeasuredHeight();

            emptyLibraryLayout.layout(left, top, right, bottom);
        }

        int contentsListViewRight = right;
        if (emptyLibraryLayout.getVisibility() == View.VISIBLE) {
            // Here right was just set to left plus the block width, so the bracket is zero and the
            // list ends at the view width; when the block is hidden the list keeps the right edge
            // passed into onLayout.
            contentsListViewRight = viewWidth + (right - (left + emptyLibraryLayout.getMeasuredWidth()));
        }
        left = 0;
        top = headerLayout.getBottom() + Utils.convertDpIntoItsEquivalentPx(getContext(), 5);
        bottom = top + contentsListView.getMeasuredHeight();

        contentsListView.layout(left, top, contentsListViewRight, bottom);
    }
}

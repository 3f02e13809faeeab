/*
 * Supplies a list view with rows of issue covers whose order numbers continue after the covers
 * shown in a header above the list. A builder gathers the context, the issue data list, the header
 * cover count, the row count and a click listener, and the private constructor copies them.
 * getView records the row position in a field and then fills each cover slot of the row through
 * configureIssueView, which reads that field to map the slot to a data entry, so the two must run
 * in that order on one thread.
 */
package com.melvarex.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;

import com.melvarex.iledelareunion.R;
import com.melvarex.utils.LazyImageLoader;

import java.util.List;

public class ContentsAdapter extends BaseAdapter {
    /**
     * Position last passed to animateListElementInsertion; compared with the next position to
     * choose the starting offset.
     */
    private int mLastPosition;

    private LazyImageLoader lazyImageLoader;

    private List<IssueViewCover.IssueViewAdapter> issueViewAdaptersList;
    /**
     * Number of covers already in the header; added to each row cover's data index to give its
     * overall order tag.
     */
    private int issueViewsInHeaderNumber;
    /**
     * Row count reported by getCount, taken from the builder as is rather than from the size of
     * the data list, so surplus slots in the last rows are hidden by configureIssueView.
     */
    private int contentListLignsNumber;

    private View.OnClickListener onIssueClickListener;
    private Context context;

    /**
     * Stride used to turn a row position and a slot index into a data index.
     */
    private int numberOfIssuesPerRow;
    /**
     * Row currently being bound; written by getView and read by configureIssueView.
     */
    private int currentRowPosition;

    private ContentsAdapter(ContentsAdapterBuilder contentsAdapterBuilder) {
        context = contentsAdapterBuilder.context;
        issueViewAdaptersList = contentsAdapterBuilder.issueViewAdaptersList;
        issueViewsInHeaderNumber = contentsAdapterBuilder.issueViewsInHeaderNumber;
        onIssueClickListener = contentsAdapterBuilder.onIssueClickListener;
        contentListLignsNumber = contentsAdapterBuilder.contentListLignsNumber;

        lazyImageLoader = LazyImageLoader.getLazyImageLoaderSharedInstance( context );

        numberOfIssuesPerRow = context.getResources().getInteger( R.integer.number_of_issues_per_lign );
    }

    public int getIssueViewsInHeaderNumber() {
        return issueViewsInHeaderNumber;
    }

    public int getCount() {
        return contentListLignsNumber;
    }

    /**
     * A row holds several covers, so no single item is returned here and getItemId gives 0.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        currentRowPosition = position;

        ViewHolder holder;
        // A row is inflated only when no recycled view is given; the slot lookups are cached in a
        // ViewHolder kept as the row's tag, so recycled rows skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from( context );
            convertView = inflater.inflate( R.layout.content_list_row, null );

            holder.issueView0 = (IssueViewCover) convertView.findViewById( R.id.cover_issue_view_0 );
            holder.issueView1 = (IssueViewCover) convertView.findViewById( R.id.cover_issue_view_1 );
            holder.issueView2 = (IssueViewCover) convertView.findViewById( R.id.cover_issue_view_2 );
            holder.issueView3 = (IssueViewCover) convertView.findViewById( R.id.cover_issue_view_3 );

            convertView.setTag( holder );
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A slot id missing from the row layout gives a null lookup and is skipped.
        if (holder.issueView0 != null)
            configureIssueView( holder.issueView0 );
        if (holder.issueView1 != null)
            configureIssueView( holder.issueView1 );
        if (holder.issueView2 != null)
            configureIssueView( holder.issueView2 );
        if (holder.issueView3 != null)
            configureIssueView( holder.issueView3 );

        return convertView;
    }

    private void configureIssueView(IssueViewCover issueView) {
        // The plain tag holds the slot's index within the row as text; the keyed tag set below is
        // stored separately and does not replace it on reuse. Example: with 3 covers per row, row
        // 2 and slot tag "1" give index 2*3+1 = 7.
        int issueViewIndexInRow = Integer.parseInt( issueView.getTag().toString() );
        int viewIndexInListView = currentRowPosition * numberOfIssuesPerRow + issueViewIndexInRow;

        // Slots past the end of the data are made invisible rather than gone, so the row keeps its
        // spacing; with 7 entries, index 7 is hidden.
        if (viewIndexInListView >= issueViewAdaptersList.size()) {
            issueView.setVisibility( View.INVISIBLE );
        } else {
            issueView.setVisibility( View.VISIBLE );
            issueView.fillViewWithData( this.issueViewAdaptersList.get( viewIndexInListView ), lazyImageLoader );
            // With 4 covers in the header, data index 7 gets order tag 11.
            issueView.setTag( R.string.order_in_listView, viewIndexInListView + this.issueViewsInHeaderNumber );
            issueView.setOnClickListener( onIssueClickListener );
        }
    }

    @SuppressLint("NewApi")
    private void animateListElementInsertion(int position, View viewToAnimate) {
        // Starts 500 pixels lower when the position is not before the last animated one, otherwise
        // in place, then fades and slides in over 1000 ms.
        viewToAnimate.setTranslationY( mLastPosition <= position ? 500 : 0 );
        viewToAnimate.setAlpha( 0 );
        viewToAnimate.animate().setInterpolator( new DecelerateInterpolator( 1.f ) ).translationY( 0 ).alpha( 1 ).setDuration( 1000 ).setListener( null );
        mLastPosition = position;
    }

    /**
     * Unset values stay null or zero; the data list must be set before any row is bound, since
     * configureIssueView reads its size.
     */
    public static class ContentsAdapterBuilder {
        private Context context;
        private List<IssueViewCover.IssueViewAdapter> issueViewAdaptersList;
        private int issueViewsInHeaderNumber;
        private int contentListLignsNumber;
        private View.OnClickListener onIssueClickListener;

        public ContentsAdapterBuilder(Context context) {
            this.context = context;
        }

        public ContentsAdapterBuilder issueViewAdaptersList(List<IssueViewCover.IssueViewAdapter> issueViewAdaptersList) {
            this.issueViewAdaptersList = issueViewAdaptersList;
            return this;
        }

        public ContentsAdapterBuilder issueViewsInHeaderNumber(int issueViewsInHeaderNumber) {
            this.issueViewsInHeaderNumber = issueViewsInHeaderNumber;
            return this;
        }

        public ContentsAdapterBuilder contentListLignsNumber(int contentListLignsNumber) {
            this.contentListLignsNumber = contentListLignsNumber;
            return this;
        }

        public ContentsAdapterBuilder onIssueClickListener(View.OnClickListener onClickListener) {
            this.onIssueClickListener = onClickListener;
            return this;
        }

        public ContentsAdapter build() {
            return new ContentsAdapter( this );
        }
    }

    /**
     * Holds the four cover slots looked up once per inflated row.
     */
    static class ViewHolder {
        IssueViewCover issueView0, issueView1, issueView2, issueView3;
    }
}

/*
 * Binds page preview items to thumbnail files listed by path, and loads each bitmap on a
 * background thread. Binding sets the page number and the selection mark, then starts a
 * ThumbWorkerTask unless the holder already has a task for the same page. The task is recorded
 * through an AsyncDrawable in the image view, which shows a placeholder until the load ends. A
 * finished task shows its bitmap only if the holder still exists and still points to that task,
 * and it then picks the thumbnail's alignment from the page position. With readingInverted,
 * adapter positions run from the last page to the first.
 */
package com.melvarex.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvarex.iledelareunion.R;
import com.melvarex.reader.PDFPreviewView.PDFPreviewViewHolder;
import com.melvarex.readerpdfproto.utils.ThumbnailManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PDFPreviewPagerAdapter extends RecyclerView.Adapter<PDFPreviewViewHolder> {

    private Context mContext;
    /**
     * This blank 10 by 10 bitmap is created once and shared by every item as the placeholder
     * inside AsyncDrawable.
     */
    private Bitmap mLoadingBitmap;
    private ThumbnailManager thumbnailManager;

    private List<String> thumbsPaths;
    /**
     * These are page indexes into thumbsPaths, not adapter positions. When reading is inverted,
     * onBindViewHolder converts the position into a page index before looking it up here.
     */
    private List<Integer> selectedThumbs;

    private boolean readingInverted;
    private boolean isSinglePageMode;
    /**
     * The count is captured once in the constructor, and getItemCount and the last-page rule both
     * use it instead of the list's current size.
     */
    private int thumbsCount;

    public PDFPreviewPagerAdapter(Context context, List<String> thumbsPaths, boolean readingInverted, boolean isSinglePageMode) {
        mContext = context;
        thumbnailManager = ThumbnailManager.getInstance();
        mLoadingBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        this.thumbsPaths = thumbsPaths;
        this.readingInverted = readingInverted;
        this.isSinglePageMode = isSinglePageMode;
        thumbsCount = thumbsPaths.size();
        selectedThumbs = new ArrayList<>();
    }

    class ThumbWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        /**
         * The weak reference stops a pending task from keeping a holder alive.
         */
        private final WeakReference<PDFPreviewViewHolder> viewHolderReference;
        /**
         * This is the page index into thumbsPaths, which differs from the adapter position when
         * reading is inverted. cancelPotentialWork compares it to decide whether a running task
         * can be kept.
         */
        private int position;

        public ThumbWorkerTask(PDFPreviewViewHolder thumbHolder, int position) {
            viewHolderReference = new WeakReference<>(thumbHolder);
            this.position = position;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            // This runs on a worker thread and reads the path for this page index.
            File bitmapFile = new File(thumbsPaths.get(position));
            return thumbnailManager.loadThumbBitmap(bitmapFile.getPath());
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // A cancelled task is treated like a failed load, so it draws nothing.
            if (isCancelled()) {
                bitmap = null;
            }

            if (viewHolderReference != null && bitmap != null) {
                final PDFPreviewViewHolder viewHolder = viewHolderReference.get();
                if (viewHolder != null) {
                    // The holder may since have been rebound to another page with a new task. Only
                    // the task still held in its AsyncDrawable may set the image; otherwise a late
                    // result would show the wrong page. setImageBitmap then replaces that
                    // AsyncDrawable.
                    final ThumbWorkerTask thumbWorkerTask = viewHolder.getPDFPreviewView().getThumbWorkerTask();
                    if (this == thumbWorkerTask && viewHolder != null) {
                        viewHolder.getPDFPreviewView().getImageView().setImageBitmap(bitmap);
                        viewHolder.getPDFPreviewView().hideLoader();

                        PDFPreviewView.ThumbnailAlignment thumbnailAlignment;

                        // With an even page count, the last page has no partner. For example, with
                        // 10 pages, position 9 stands alone, while with 9 pages position 8 pairs
                        // with 7.
                        boolean isTheLastPageShownAlone = (position == thumbsCount - 1 && thumbsCount % 2 == 0);

                        // Single-page mode, the first page and an unpaired last page are all
                        // centred in their item.
                        if (isSinglePageMode || position == 0 || isTheLastPageShownAlone) {
                            thumbnailAlignment = PDFPreviewView.ThumbnailAlignment.CENTER;
                        } else {
                            // In double-page mode, odd positions lean right and even ones
                            // lean left, so each pair of pages meets in the middle; reversed
                            // reading swaps the sides.
                            if (position % 2 == 1) {
                                if (readingInverted) {
                                    thumbnailAlignment = PDFPreviewView.ThumbnailAlignment.TO_LEFT;
                                } else {
                                    thumbnailAlignment = PDFPreviewView.ThumbnailAlignment.TO_RIGHT;
                                }
                            } else {
                                if (readingInverted) {
                                    thumbnailAlignment = PDFPreviewView.ThumbnailAlignment.TO_RIGHT;
                                } else {
                                    thumbnailAlignment = PDFPreviewView.ThumbnailAlignment.TO_LEFT;
                                }
                            }
                        }

                        viewHolder.getPDFPreviewView().setThumbnailAlignment(thumbnailAlignment);
                    }
                }
            }
        }
    }

    /**
     * Returns true when a new load should start, which is when no task is attached or the attached
     * task is for another page; that other task is cancelled with interruption. Returns false when
     * the holder is already loading this page, so rebinding does not restart the load.
     */
    public static boolean cancelPotentialWork(PDFPreviewViewHolder viewHolder, int position) {
        ThumbWorkerTask bitmapWorkerTask = viewHolder.getPDFPreviewView().getThumbWorkerTask();

        if (bitmapWorkerTask != null) {
            final int bitmapPosition = bitmapWorkerTask.position;
            if (bitmapPosition != position) {
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public PDFPreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PDFPreviewView pdfThumbsPreviewView = (PDFPreviewView) LayoutInflater.from(mContext).inflate(R.layout.reader_preview_pager_item_layout, parent, false);

        // The item sizes itself from this height in PDFPreviewView.onMeasure, and the height is
        // read only once, when the holder is created.
        pdfThumbsPreviewView.setParentHeight(parent.getHeight());

        return new PDFPreviewViewHolder(pdfThumbsPreviewView);
    }

    @Override
    public void onBindViewHolder(PDFPreviewViewHolder holder, int position) {
        // Inverted reading shows pages last-first: position p shows page index count - p - 1,
        // labelled count - p. For example, with 10 pages, position 0 shows index 9 labelled 10.
        if (readingInverted) {
            holder.getPDFPreviewView().setPositionText(thumbsCount - position);

            if (selectedThumbs.contains(thumbsCount - position - 1)) {
                holder.getPDFPreviewView().setPreviewSelected(true);
            } else {
                holder.getPDFPreviewView().setPreviewSelected(false);
            }

            drawPageImageView(holder, thumbsCount - position - 1);
        } else {
            holder.getPDFPreviewView().setPositionText(position + 1);

            if (selectedThumbs.contains(position)) {
                holder.getPDFPreviewView().setPreviewSelected(true);
            } else {
                holder.getPDFPreviewView().setPreviewSelected(false);
            }

            drawPageImageView(holder, position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return thumbsCount;
    }

    private void drawPageImageView(PDFPreviewViewHolder holder, int position) {
        // The task is stored in an AsyncDrawable on the image view before it starts, so
        // getThumbWorkerTask can find it while the load is running.
        if (cancelPotentialWork(holder, position)) {
            ThumbWorkerTask task = new ThumbWorkerTask(holder, position);
            AsyncDrawable asyncDrawable = new AsyncDrawable(mContext.getResources(), mLoadingBitmap, task);
            holder.getPDFPreviewView().getImageView().setImageDrawable(asyncDrawable);
            // The thread pool executor lets several thumbnails load in parallel instead of one
            // after another on AsyncTask's default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void setSelectedThumbAtIndexes(List<Integer> selectedThumbs) {
        // The given list is stored as it is, and every bound item is rebound. Items whose
        // thumbnail has finished no longer hold a task, so rebinding starts a fresh load for them.
        this.selectedThumbs = selectedThumbs;
        notifyDataSetChanged();
    }
}

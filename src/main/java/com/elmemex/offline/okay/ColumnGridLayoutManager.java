package com.elmemex.offline.okay;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that allows to provide the ideal number of columns a RecyclerView
 * will try to fit in. The GridLayoutManager will auto adjust to fit the closest possible number of
 * columns to that one.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Mirrors the value last passed to setSpanCount, and is the starting count for every
     * recalculation.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        // An empty reference rather than null, so calculateSpanCount can call get() before
        // attachment.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * One-shot listener: it recalculates spans after the first layout that gives the RecyclerView
     * a width.
     */
    protected final class SpanResizeListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanResizeListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // Removed first so the listener runs once. The removeOnGlobalLayoutListener name
            // exists only from API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            setSpanCount(calculateSpanCount(spanCount));
        }
    }

    /**
     * Calculate spans.
     *
     * @param desiredSpanCount The number of spans to attempt to fit.
     * @return The matching number of columns fit for the RecyclerView.
     */
    protected final int calculateSpanCount(int desiredSpanCount)
    {
        // The RecyclerView this manager is attached to, if any.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
        {
            return desiredSpanCount;
        }

        // Width of the RecyclerView. If called during the RecyclerView's initialization, it may be
        // 0. In that case, setup a listener later and wait for it to be laid out.
        int recyclerWidth = recyclerView.getWidth();
        // Each zero-width call adds another listener. The desired count is used until layout
        // completes.
        if (recyclerView.getWidth() == 0)
        {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new SpanResizeListener(recyclerView));
            return desiredSpanCount;
        }

        // Constants for span count
        final int MIN_SPAN_COUNT = desiredSpanCount;
        // desiredSpanCount must be at least 1, since the screen width is divided by it. At most 9
        // counts are tried.
        final int MAX_SPAN_COUNT = MIN_SPAN_COUNT + 8;
        final int INVALID_SPAN_COUNT = Integer.MAX_VALUE;

        int desiredSpanCountResult = desiredSpanCount;
        Context ctx = recyclerView.getContext();

        // In landscape mode, pick the span count whose column width is closest to the
        // column width the desired span count gives on the screen width
        if (ScreenUtils.isLandscape(ctx))
        {
            // Worked example: screen width 1920 and desired 3 give a target column width of 640.
            // With recycler width 1600, count 3 gives 533 (off by 107) and count 4 gives 400 (off
            // by 240). The loop stops and keeps 3.
            int recyclerWidthStandardColumnWidth = ScreenUtils.getScreenWidth(ctx) / MIN_SPAN_COUNT;

            int minRecyclerViewColumnWidthVariance = INVALID_SPAN_COUNT;
            int currentSpanCount = MIN_SPAN_COUNT;
            int previousRecyclerViewColumnWidthVariance = INVALID_SPAN_COUNT;
            for (int spanCount = MIN_SPAN_COUNT; spanCount <= MAX_SPAN_COUNT; ++spanCount)
            {
                int currentRecyclerWidthColumnWidth = recyclerWidth / spanCount;
                int currentRecyclerViewColumnWidthVariance =
                        Math.abs(currentRecyclerWidthColumnWidth -
                                recyclerWidthStandardColumnWidth);
                // Strict comparison, so on a tie the smaller span count wins.
                if (currentRecyclerViewColumnWidthVariance <
                        minRecyclerViewColumnWidthVariance)
                {
                    minRecyclerViewColumnWidthVariance =
                            currentRecyclerViewColumnWidthVariance;
                    currentSpanCount = spanCount;
                }
                else if (currentRecyclerViewColumnWidthVariance >
                        previousRecyclerViewColumnWidthVariance)
                {
                    // Column width only shrinks as the count grows. Once the gap to the target
                    // grows, later counts cannot be closer.
                    break;
                }
                previousRecyclerViewColumnWidthVariance =
                        currentRecyclerViewColumnWidthVariance;
            }

            desiredSpanCountResult = currentSpanCount;
        }

        // Otherwise, return the desired span count
        return desiredSpanCountResult;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        // Weak, so a detached RecyclerView is not kept alive by its layout manager.
        this.recyclerViewRef = new WeakReference<>(view);

        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}

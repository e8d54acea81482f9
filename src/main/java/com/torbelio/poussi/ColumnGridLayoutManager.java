/*
 * Adapts a grid's column count to its RecyclerView's measured width, so that columns stay near a
 * reference column width. The count set through setSpanCount is kept as the reference; on attach,
 * and after the first layout if the width was still 0, computeSpanCount derives the actual count
 * and hands it straight to the superclass, leaving the reference untouched. A weak reference to
 * the view is held only while attached.
 */
package com.torbelio.poussi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the layout manager never keeps a detached view alive; cleared on detach, after which
     * computeSpanCount falls back to the reference count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Updated only in setSpanCount, by the constructor and other callers. computeSpanCount uses it
     * as the reference count; its result goes to the superclass alone, so it never becomes the base.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Calls the superclass directly so the computed count does not overwrite the reference
        // field.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int referenceSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return referenceSpanCount;

        // width is not known yet, recompute once the layout is done
        if (recyclerView.getWidth() == 0) {
            // Before the first layout the width is 0, so a listener redoes the computation once
            // the view has been laid out.
            final LayoutListener layoutListener = new LayoutListener(recyclerView);
            final ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(layoutListener);
            return referenceSpanCount;
        }

        final Context context = recyclerView.getContext();
        if (DisplayUtils.isAdaptiveColumns(context)) {
            final int width = recyclerView.getWidth();
            // Column width at the reference width with the reference count, e.g. a reference width
            // of 1080 with 3 columns gives 360.
            final int colWidth = DisplayUtils.getReferenceWidth(context) / referenceSpanCount;

            // try up to 9 column counts, keeping the one whose column width is closest to colWidth
            int ideal_spanCount = referenceSpanCount;
            int ideal_colWidthDelta = Integer.MAX_VALUE;
            int colCount = referenceSpanCount;
            int colWidthDelta = Integer.MAX_VALUE;
            int previous_colWidthDelta = Integer.MAX_VALUE;
            // Example: width 1600 and colWidth 360 give 3 columns at 533 (delta 173), 4 at 400
            // (40), 5 at 320 (40, no better and no worse), 6 at 266 (94, worse) which stops the
            // loop; the result is 4. Counts never go below the reference.
            do {
                colWidthDelta = Math.abs((width / colCount) - colWidth);
                if (colWidthDelta < ideal_colWidthDelta) {
                    ideal_colWidthDelta = colWidthDelta;
                    ideal_spanCount = colCount;
                } else if (colWidthDelta > previous_colWidthDelta) {
                    break;
                }
                previous_colWidthDelta = colWidthDelta;
                colCount++;
            } while (colCount < referenceSpanCount + 9);

            return ideal_spanCount;

        } else {
            return referenceSpanCount;
        }

    }

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once; removeOnGlobalLayoutListener
            // exists only from Jelly Bean on, so older releases use the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Starts again from the reference count; if the width is still 0, computeSpanCount
            // registers a fresh listener.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}

package com.evrodex.moreandmore.vgz;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that lays out elements in as many columns as it thinks
 * will look best.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the manager does not keep a detached RecyclerView alive. It is cleared on detach,
     * and calculateSpanCount then returns its input.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Mirrors the last value given to setSpanCount.
     */
    protected int spanCount;
    /**
     * The count given to the constructor. Each recalculation starts from it, so a view that is
     * detached and attached again gets the same count as before.
     */
    private final int initialSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        initialSpanCount = spanCount;
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Because the search only counts upward, the span count after a recalculation is never
        // below the constructor's count.
        setSpanCount(calculateSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int calculateSpanCount(int initialSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        int res = initialSpanCount;
        if (recyclerView != null) {
            // A width of 0 means the view is not laid out yet. The count is returned unchanged and
            // recomputed on the next global layout.
            if (recyclerView.getWidth() == 0) {
                recyclerView.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            } else {
                final Context context = recyclerView.getContext();
                if (ScreenUtils.isWideScreen(context)) {
                    final int totalWidth = recyclerView.getWidth(),
                            spanWidth = ScreenUtils.getReferenceWidth(context) / initialSpanCount;
                    // Example: reference 1200 with initial 3 gives spanWidth 400. For width 1600,
                    // 3 gives 533 (diff 133), 4 gives 400 (diff 0), and 5 gives 320 (diff 80),
                    // which stops the loop; the result is 4.
                    int bestDiff = Integer.MAX_VALUE,
                            previousDiff = Integer.MAX_VALUE,
                            bestSpanCount = initialSpanCount;
                    // Try up to 9 span counts, stopping once the column width starts to drift away.
                    for (int spanCount = initialSpanCount, maxSpanCount = spanCount + 9;
                         spanCount < maxSpanCount;
                         spanCount++) {
                        int diff = Math.abs(totalWidth / spanCount - spanWidth);
                        if (diff < bestDiff) {
                            bestDiff = diff;
                            bestSpanCount = spanCount;
                        } else if (diff > previousDiff) {
                            break;
                        }
                        previousDiff = diff;
                    }
                    res = bestSpanCount;
                }
            }
        }
        return res;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Below API 16 only the older remove method exists. The listener removes itself first
            // so the relayout from setSpanCount does not trigger it again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager =
                    (GridLayoutManager) recyclerView.getLayoutManager();
            // Uses the outer manager's initial count. The cast requires the RecyclerView's manager
            // to still be a GridLayoutManager.
            layoutManager.setSpanCount(calculateSpanCount(initialSpanCount));
        }
    }
}

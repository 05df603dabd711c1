/*
 * A GridLayoutManager that, once attached to a RecyclerView, may raise its column count so items
 * come out about as wide as the columns the constructor's count gives across the whole display.
 * The count is recomputed on each attach. If the view has no width yet, a one-shot global layout
 * listener retries after layout.
 */
package com.dalredor.Lestibismillahcinta;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep the RecyclerView alive. It is cleared on detach, and
     * computeSpanCount then falls back to the default.
     */
    protected WeakReference<RecyclerView> hostView = new WeakReference<>(null);

    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView view) {
            recyclerView = view;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs only once. Releases before Jelly Bean
            // need the older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // If the width is still 0 here, computeSpanCount registers a fresh listener.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Tries only counts from defaultSpanCount to defaultSpanCount + 8, so the result never falls
     * below the default. defaultSpanCount must be positive because it divides the display width.
     */
    protected final int computeSpanCount (final int defaultSpanCount) {

        RecyclerView view = hostView.get();
        if (view == null) {
            return defaultSpanCount;
        }

        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(view));
            return defaultSpanCount;
        }

        final Context context = view.getContext();
        if (! ScreenUtils.useAdaptiveColumns(context)) {
            return defaultSpanCount;
        }

        final int viewWidth = view.getWidth();
        // column width the default span count gives on the full display
        final int columnWidth = ScreenUtils.getDisplayWidth(context) / defaultSpanCount;

        final int maxDistance = Integer.MAX_VALUE;

        int distancePrevious = maxDistance;
        int distanceLowest = maxDistance;
        int columnsOptimal = defaultSpanCount;

        // try up to 9 column counts, stop once the item width moves away from the column width
        for (int i = 0; i < 9; i++) {
            int columns = defaultSpanCount + i;
            int itemWidth = viewWidth / columns;
            int distance = Math.abs(itemWidth - columnWidth);
            if (distance < distanceLowest) {
                columnsOptimal = columns;
                distanceLowest = distance;
            } else if (distance > distancePrevious){
                break;
            }
            distancePrevious = distance;
        }
        return columnsOptimal;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        hostView = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        hostView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // The field keeps the constructor's count, the default that computeSpanCount widens, so a
        // widened count does not become the next default.
        super.setSpanCount(spanCount);
    }
}

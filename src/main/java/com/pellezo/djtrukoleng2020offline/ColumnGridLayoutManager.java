package com.pellezo.djtrukoleng2020offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager that adapts its column count to the width of its RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
  private static final int MAX_TEST_COL_COUNT = 9;

  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
  protected int spanCount;
  private final int requestedSpanCount;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
    this.requestedSpanCount = spanCount;
  }

  /**
   * requestedColumnCount must be at least 1, because it is a divisor. The result is never below
   * it. Example: screen 1080 px and request 3 give a target of 360 px. On a 1440 px view, 3
   * columns give 480 (delta 120), 4 give 360 (delta 0), and 5 give 288 (delta 72, growing), so
   * the result is 4.
   */
  protected final int calculateSpanCount(int requestedColumnCount) {
    RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) {
      return requestedColumnCount;
    }
    if (recyclerView.getWidth() == 0) {
      // recycler view has not finished layout
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
      return requestedColumnCount;
    }

    Context context = recyclerView.getContext();
    if (DisplayUtils.isScreenWidthKnown(context)) {
      /*
       * Try column counts starting at the requested one and keep the count whose column width
       * comes closest to the screen width divided by the requested count. Stop as soon as the
       * difference grows again.
       */
      int recyclerViewWidth = recyclerView.getWidth();
      int targetColumnWidthPx = DisplayUtils.getScreenWidth(context) / requestedColumnCount;
      int minDeltaWPx = Integer.MAX_VALUE;
      int columnCount = requestedColumnCount;
      int prevDeltaWPx = Integer.MAX_VALUE;
      // Tries the requested count up to the requested count plus 8.
      for (int i = 0; i < MAX_TEST_COL_COUNT; i++) {
        int testColumnCount = requestedColumnCount + i;
        int testColumnWidthPx = recyclerViewWidth / testColumnCount;
        int testDeltaWPx = Math.abs(testColumnWidthPx - targetColumnWidthPx);
        if (testDeltaWPx < minDeltaWPx) {
          minDeltaWPx = testDeltaWPx;
          columnCount = testColumnCount;
        } else if (testDeltaWPx > prevDeltaWPx) {
          break;
        }
        prevDeltaWPx = testDeltaWPx;
      }
      return columnCount;
    } else {
      // Without a known screen width the requested count is kept.
      return requestedColumnCount;
    }
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    // Weak, so the layout manager does not keep a detached view alive.
    this.recyclerViewRef = new WeakReference<RecyclerView>(view);
    // Starts from the requested count, so repeated attaches give the same column count.
    setSpanCount(calculateSpanCount(requestedSpanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    this.recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  /**
   * Runs one deferred span calculation after layout. If the width is still 0, calculateSpanCount
   * registers a new listener.
   */
  protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public SpanCountListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onGlobalLayout() {
      // removeOnGlobalLayoutListener exists only from API 16. Older versions need the deprecated
      // name.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(requestedSpanCount));
    }

  }

}

package com.pellezo.djtrukoleng2020offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class ColumnGridLayoutManagerTest {

  private ColumnGridLayoutManager attach(int requested, int viewWidthPx) {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    RecyclerView recyclerView = new RecyclerView(activity);
    ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, requested);
    recyclerView.setLayoutManager(layoutManager);
    FrameLayout root = new FrameLayout(activity);
    root.addView(recyclerView, new FrameLayout.LayoutParams(viewWidthPx, 600));
    activity.setContentView(root);
    shadowOf(Looper.getMainLooper()).idle();
    return layoutManager;
  }

  @Test
  public void columnCountFollowsTheViewWidthOnceLaidOut() {
    // Screen 1080 px and request 3: a 360 px target; a 1440 px view fits it best with 4 columns.
    ColumnGridLayoutManager layoutManager = attach(3, 1440);
    assertEquals(4, layoutManager.getSpanCount());
    // Attached again, as when its screen comes back: the count is worked out from the request.
    RecyclerView recyclerView = layoutManager.recyclerViewRef.get();
    ViewGroup root = (ViewGroup) recyclerView.getParent();
    root.removeView(recyclerView);
    root.addView(recyclerView, new FrameLayout.LayoutParams(1440, 600));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(4, layoutManager.getSpanCount());
  }

  @Test
  public void narrowerViewNeverGoesBelowTheRequestedCount() {
    // 3 columns in 540 px are 180 px wide, far from 360, yet fewer than requested are not tried.
    assertEquals(3, attach(3, 540).getSpanCount());
  }
}

package com.pellezo.djtrukoleng2020offline;

import android.content.Context;

/**
 * The screen's size, read from the display metrics.
 */
final class DisplayUtils {
  private DisplayUtils() {
  }

  static boolean isScreenWidthKnown(Context context) {
    return getScreenWidth(context) > 0;
  }

  static int getScreenWidth(Context context) {
    return context.getResources().getDisplayMetrics().widthPixels;
  }
}

/*
 * Closes dialog 3 on Audioplayer_1602516496_53981c9a42 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.pellezo.djtrukoleng2020offline;

import android.widget.Toast;

final class TrackDetailsErrorRunnable implements Runnable {
  final Audioplayer_1602516496_53981c9a42 outer;

  TrackDetailsErrorRunnable(Audioplayer_1602516496_53981c9a42 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

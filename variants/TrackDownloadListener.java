/*
 * Download listener bound to one AudioItem: it copies status text into outer.downloadMessage only
 * for progress values -3 and -1, and passes the final TrackResult to handleDownloadResult.
 */
package com.pellezo.djtrukoleng2020offline;

final class TrackDownloadListener implements Downloader.Listener {
  final Audioplayer_1602516496_53981c9a42 outer;
  final AudioItem item;

  TrackDownloadListener(Audioplayer_1602516496_53981c9a42 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onStatus(String status, int progress) {
    if (progress == -3 || progress == -1)
      outer.downloadMessage = status;
  }

  @Override
  public final void onComplete(TrackResult result) {
    Audioplayer_1602516496_53981c9a42.handleDownloadResult(this.outer, this.item, result);
  }
}

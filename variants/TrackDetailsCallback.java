/*
 * Receives TrackInfo for one AudioItem and shows the details dialog on
 * Audioplayer_1602516496_53981c9a42 after closing dialog 3 and resetting the request. Unlike
 * ShowTrackDetailsRunnable, it prepares the dialog after the fields are filled and refreshed.
 */
package com.pellezo.djtrukoleng2020offline;

final class TrackDetailsCallback implements DetailsCallback {
  final Audioplayer_1602516496_53981c9a42 outer;
  final AudioItem item;

  TrackDetailsCallback(Audioplayer_1602516496_53981c9a42 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onDetailsLoaded(TrackInfo trackInfo) {
    this.outer.removeDialog(3);
    Audioplayer_1602516496_53981c9a42.resetTrackInfoRequest(this.outer);
    this.outer.detailsTitle = this.item.title;
    // A null trackInfo leaves artist, album and genre empty, as the comment always is, and the
    // dialog is still shown.
    if (trackInfo != null) {
      this.outer.detailsArtist = trackInfo.artist;
      this.outer.detailsAlbum = trackInfo.album;
      this.outer.detailsGenre = trackInfo.genre;
    } else {
      this.outer.detailsArtist = "";
      this.outer.detailsAlbum = "";
      this.outer.detailsGenre = "";
    }
    this.outer.detailsComment = "";
    this.outer.detailsSource = this.item.source;
    Audioplayer_1602516496_53981c9a42.refreshTrackDetails(this.outer);
    this.outer.detailsRequested = true;
    Audioplayer_1602516496_53981c9a42.prepareTrackDetailsDialog(this.outer);
    this.outer.showDialog(2);
  }
}

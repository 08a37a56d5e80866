/*
 * Handles a dialog result for one audio item: it removes dialog 3, fills the activity's info
 * fields from the item and any PlaylistInfo, marks the info dialog as showing, and then shows
 * dialog 2.
 */
package com.pellezo.djtrukoleng2020offline;

final class AudioPlayerActivity$17 implements DialogCallback {

    final AudioItem item;
    final AudioPlayerActivity outer;

    AudioPlayerActivity$17(AudioPlayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(PlaylistInfo playlistinfo) {
        outer.removeDialog(3);
        AudioPlayerActivity.access$5300(outer);
        outer.infoTitle = item.title;
        if (playlistinfo != null) {
            outer.infoArtist = playlistinfo.artist;
            outer.infoAlbum = playlistinfo.album;
            outer.infoGenre = playlistinfo.genre;
        } else {
            // A null result still opens the dialog, with empty artist, album and genre so no
            // earlier values stay in those fields.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        AudioPlayerActivity.access$5100(outer);
        outer.infoDialogShowing = true;
        AudioPlayerActivity.access$5500(outer);
        outer.showDialog(2);
    }
}

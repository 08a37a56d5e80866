/*
 * Opens dialog 2 for one audio item with only its title and path filled in, after removing dialog
 * 3. Artist, album, genre and comment are left empty.
 */
package com.pellezo.djtrukoleng2020offline;

final class AudioPlayerActivity$18 implements Runnable {

    final AudioItem item;
    final AudioPlayerActivity outer;

    AudioPlayerActivity$18(AudioPlayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        AudioPlayerActivity.access$5300(outer);
        AudioPlayerActivity.access$5500(outer);
        // Unlike the PlaylistInfo callback, access$5500 runs here before the info fields are set.
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        AudioPlayerActivity.access$5100(outer);
        outer.infoDialogShowing = true;
        outer.showDialog(2);
    }
}

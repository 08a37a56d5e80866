/*
 * Passes a track-info download result for one audio item on to the activity's access$3300, and
 * keeps the status text only for codes -3 and -1.
 */
package com.pellezo.djtrukoleng2020offline;

final class AudioPlayerActivity$16 implements TrackInfoRequest.DownloadCallback {

    final AudioItem item;
    final AudioPlayerActivity outer;

    AudioPlayerActivity$16(AudioPlayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        AudioPlayerActivity.access$3300(outer, item, trackresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Status text with any other code is dropped, leaving the previous statusMessage in place.
        if (i == -3 || i == -1)
            outer.statusMessage = s;
    }
}

/*
 * Removes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.pellezo.djtrukoleng2020offline;

import android.widget.Toast;

final class AudioPlayerActivity$19 implements Runnable {

    final AudioPlayerActivity outer;

    AudioPlayerActivity$19(AudioPlayerActivity activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}

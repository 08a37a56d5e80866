/*
 * Removes dialog 3 and shows a long toast with unable_to_get_track_info, without changing any
 * detail fields.
 */
package com.pellezo.djtrukoleng2020offline;

import android.widget.Toast;

/**
 * Notifies that track info is not available.
 */
final class AudioplayerActivity$19 implements Runnable {

	final AudioplayerActivity outer;

	AudioplayerActivity$19(AudioplayerActivity outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

/*
 * Runnable that dismisses dialog 3 on the owner activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.pellezo.djtrukoleng2020offline;

import android.widget.Toast;

final class AudioplayerActivity$19
implements Runnable
{

	AudioplayerActivity$19(AudioplayerActivity audioplayer)
	{
		owner = audioplayer;
	}


	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	private final AudioplayerActivity owner;
}

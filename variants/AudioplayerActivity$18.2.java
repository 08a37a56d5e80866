/*
 * Runnable that dismisses dialog 3 and fills the owner's track info fields from the item alone,
 * keeping its title and path and blanking the rest, then shows dialog 2.
 */
package com.pellezo.djtrukoleng2020offline;

final class AudioplayerActivity$18
implements Runnable
{

	AudioplayerActivity$18(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
		owner = audioplayer;
		item = audioitem;
	}


	@Override
	public final void run()
	{
		owner.removeDialog(3);
		AudioplayerActivity.access$5300(owner);
		AudioplayerActivity.access$5500(owner);
		owner.infoTitle = item.title;
		// Only the title and path are known
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoPath = item.path;
		AudioplayerActivity.access$5100(owner);
		// Set only after every field is filled, just before dialog 2 opens.
		owner.infoReady = true;
		owner.showDialog(2);
	}

	private final AudioplayerActivity owner;
	private final AudioItem item;
}

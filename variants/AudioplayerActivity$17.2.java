package com.pellezo.djtrukoleng2020offline;

final class AudioplayerActivity$17
implements DetailsCallback
{

	AudioplayerActivity$17(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
		owner = audioplayer;
		item = audioitem;
	}
	
	/**
	 * Called when the track details have been fetched.
	 * 
	 * @param info  Information about the track, or {@code null}
	 *              if it could not be fetched
	 */
	@Override
	public final void onDetailsLoaded(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown with the gathered details.
		owner.removeDialog(3);
		AudioplayerActivity.access$5300(owner);
		// Fill in the data
		owner.infoTitle = item.title;
		// A null info still opens the dialog, with empty artist, album and year.
		if (info != null)
		{
			// Copy all information about the track
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
		}
		else
		{
			// Use defaults
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoPath = item.path;
		AudioplayerActivity.access$5100(owner);
		// Set before showDialog so the dialog finds its fields filled in.
		owner.infoReady = true;
		AudioplayerActivity.access$5500(owner);
		owner.showDialog(2);
	}
	
	private final AudioplayerActivity owner;
	private final AudioItem item;
}

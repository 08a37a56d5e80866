package com.pellezo.djtrukoleng2020offline;

/**
 * Listener bound to one item. It hands the resolved track back to the activity together with that
 * item.
 */
final class AudioplayerActivity$16
implements Downloader.Listener
{

	AudioplayerActivity$16(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
		owner = audioplayer;
		item = audioitem;
	}
	
	/**
	 * Called when the track for the item has been resolved.
	 * 
	 * @param track  The resolved track
	 */
	@Override
	public final void onTrackResolved(Track track)
	{
		AudioplayerActivity.access$3300(owner, item, track);
	}
	
	/**
	 * Called when resolving fails.
	 * 
	 * @param errorMessage  The error message
	 * @param responseCode  The message is kept for -3 and -1
	 */
	@Override
	public final void onError(String errorMessage, int responseCode)
	{
		// Only codes -3 and -1 store the message on the activity. Any other code leaves
		// errorMessage unchanged.
		if (responseCode == -3)
		{
			owner.errorMessage = errorMessage;
		}
		else if (responseCode == -1)
		{
			owner.errorMessage = errorMessage;
		}
	}
	
	private final AudioplayerActivity owner;
	private final AudioItem item;
}

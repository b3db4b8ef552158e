package com.belvebex.lagudangdutlawasoffline;

final class PlaylistItemCallback implements StreamInfoTask.ItemListener
{
	final Audio460390 owner;
	final AudioItem item;

	PlaylistItemCallback(Audio460390 owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStatsReceived(ListenerStats result)
	{
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onResult(String url, int errorCode)
	{
		// Only error codes -3 and -1 keep the URL; all other codes are ignored.
		if(errorCode == -3
			|| errorCode == -1)
		{
			owner.lastBadUrl = url;
		}
	}
}

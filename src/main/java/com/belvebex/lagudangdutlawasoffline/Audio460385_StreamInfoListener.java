package com.belvebex.lagudangdutlawasoffline;

/**
 * Listener for the stream-info task of one item. It forwards stats to the activity.
 */
final class Audio460385_StreamInfoListener
implements StreamInfoTask.ItemListener
{
	final AudioItem item;
	final Audio460385 audio;
	
	@Override
	public final void onStatsReceived(ListenerStats listenerStats) {
		audio.showTrackInfo(item, listenerStats);
	}
	
	@Override
	public final void onResult(String url, int status)
	{
		// Only statuses -3 and -1 store the URL in lastBadUrl; any other status leaves
		// it unchanged.
		switch (status) {
		case -3:
		case -1:
			audio.lastBadUrl = url;
			break;
		}
	}
	
	Audio460385_StreamInfoListener(Audio460385 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
}

package com.belvebex.lagudangdutlawasoffline;

/**
 * Listener for the stream-info task of one item. It forwards stats to the activity.
 */
final class Audio460385$16
implements StreamInfoTask.ItemListener
{
	final AudioItem item;
	final Audio460385 audio;
	
	@Override
	public final void onStatsReceived(ListenerStats listenerStats) {
		audio.showTrackInfo(item, listenerStats);
	}
	
	@Override
	public final void onResult(String html, int status)
	{
		// Only statuses -3 and -1 store the returned HTML in lastBadHtml; any other status leaves
		// it unchanged.
		switch (status) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}
	
	Audio460385$16(Audio460385 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
}

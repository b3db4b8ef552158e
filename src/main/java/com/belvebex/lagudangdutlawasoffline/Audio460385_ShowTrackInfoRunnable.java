package com.belvebex.lagudangdutlawasoffline;

/**
 * Shows dialog 2 with only the item's title and description. Every other track-info field is
 * blanked.
 */
final class Audio460385_ShowTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Audio460385 audio;
	
	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.prepareTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
	Audio460385_ShowTrackInfoRunnable(Audio460385 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
}

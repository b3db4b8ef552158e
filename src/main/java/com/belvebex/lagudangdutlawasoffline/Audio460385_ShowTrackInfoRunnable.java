package com.belvebex.lagudangdutlawasoffline;

/**
 * Shows the track-info dialog with only the item's title and description. Every other track-info field is
 * blanked.
 */
final class Audio460385_ShowTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Audio460385 audio;
	
	@Override
	public final void run() {
		// The progress dialog is removed before the track-info dialog is shown.
		audio.removeDialog(Audio460385.DIALOG_GETTING_TRACK_INFO);
		audio.prepareTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio460385.DIALOG_TRACK_INFO);
	}
	
	Audio460385_ShowTrackInfoRunnable(Audio460385 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
}

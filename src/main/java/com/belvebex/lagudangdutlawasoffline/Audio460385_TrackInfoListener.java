package com.belvebex.lagudangdutlawasoffline;

/**
 * Callback that fills the track-info fields for one item and then shows the track-info dialog.
 */
final class Audio460385_TrackInfoListener
implements InfoCallback
{
	final AudioItem item;
	final Audio460385 audio;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio460385.DIALOG_GETTING_TRACK_INFO);
		audio.prepareTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so values from a previous item do not
		// remain. Title and description always come from the item.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDialog();
		// The flag is set before the track-info dialog is shown.
		audio.showingTrackInfo = true;
		audio.showDialog(Audio460385.DIALOG_TRACK_INFO);
	}
	
	Audio460385_TrackInfoListener(Audio460385 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
}

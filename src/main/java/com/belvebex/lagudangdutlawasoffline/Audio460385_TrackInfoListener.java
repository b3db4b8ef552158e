package com.belvebex.lagudangdutlawasoffline;

/**
 * Callback that fills the track-info fields for one item and then shows dialog 2.
 */
final class Audio460385_TrackInfoListener
implements InfoCallback
{
	final AudioItem item;
	final Audio460385 audio;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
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
		// The flag is set before dialog 2 is shown.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
	Audio460385_TrackInfoListener(Audio460385 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
}

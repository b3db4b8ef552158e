package com.belvebex.lagudangdutlawasoffline;

/**
 * Listens for load completion of track info for a track.
 */
final class TrackInfoLoadedListener implements InfoCallback
{
	final Audio460390 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Audio460390 owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fills the track info fields, using empty strings when trackInfo is null, after removing
	 * the progress dialog and before showing the track-info dialog.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(Audio460390.DIALOG_METADATA_PROGRESS);
		
		owner.prepareTrackInfo();
		owner.trackInfoTitle = item.title;
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always cleared here.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfoDialog();
		
		owner.showingTrackInfo = true;
		
		owner.showDialog(Audio460390.DIALOG_TRACK_INFO);
	}
}

package com.belvebex.lagudangdutlawasoffline;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio460390 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio460390 owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		owner.prepareTrackInfo();
		owner.refreshTrackInfoView();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoDialog();
		
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}

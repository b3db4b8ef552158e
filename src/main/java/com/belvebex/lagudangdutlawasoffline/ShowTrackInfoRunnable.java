/*
 * Builds and shows a track-info dialog for one AudioItem on whichever host its constructor
 * received, filling the title and description from the item and blanking the other track-info
 * fields first.
 */
package com.belvebex.lagudangdutlawasoffline;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio460390 owner;
	final AudioItem item;
    /**
     * Each constructor sets exactly one of owner and outer and leaves the other null, so run can
     * pick its branch by checking owner alone.
     */
    final Audio460394 outer;

	ShowTrackInfoRunnable(Audio460390 owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
		this.outer = null;
	}

    ShowTrackInfoRunnable(final Audio460394 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
        this.owner = null;
    }

	@Override
	public final void run()
	{
		if (owner != null) {
		owner.removeDialog(Audio460390.DIALOG_METADATA_PROGRESS);

		owner.prepareTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The fields must be set before this refresh and the show call, or the dialog would
		// display stale values.
		owner.updateTrackInfoDialog();
		
		owner.showingTrackInfo = true;
		
		owner.showDialog(Audio460390.DIALOG_TRACK_INFO);
		} else {
        // Artist, album and year are always empty here.
        outer.removeDialog(3);
        outer.prepareTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
		}
	}
}

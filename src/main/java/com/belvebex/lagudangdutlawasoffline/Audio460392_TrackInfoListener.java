package com.belvebex.lagudangdutlawasoffline;

/**
 * Fills the track info fields for the captured item, then shows the track-info dialog.
 */
final class Audio460392_TrackInfoListener implements InfoCallback
{
    final Audio460392 outer;
    final AudioItem item;

    Audio460392_TrackInfoListener(Audio460392 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // The progress dialog is removed before the track-info dialog is shown.
        outer.removeDialog(Audio460392.PROGRESS_DIALOG);
        outer.prepareTrackInfo();
        outer.trackInfoTitle = item.title;

        // A null info gives blank artist, album and year, while title and description always come
        // from the item.
        if (info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDialog();
        // Set before showDialog so the dialog is built with the fields above.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio460392.TRACK_INFO_DIALOG);
    }
}

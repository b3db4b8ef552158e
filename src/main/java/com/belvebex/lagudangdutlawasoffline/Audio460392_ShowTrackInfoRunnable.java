/*
 * Run on the activity, it swaps the progress dialog for the track-info dialog, filling the
 * activity's track-info fields from the captured item and refreshing the dialog before showing it.
 */
package com.belvebex.lagudangdutlawasoffline;

/**
 * Shows the same dialog as the InfoCallback path, but with only title and description from the
 * item.
 */
final class Audio460392_ShowTrackInfoRunnable implements Runnable
{
    final Audio460392 outer;
    final AudioItem item;

    Audio460392_ShowTrackInfoRunnable(Audio460392 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio460392.PROGRESS_DIALOG);
        outer.prepareTrackInfo();
        outer.trackInfoTitle = item.title;
        // These blanks overwrite whatever an earlier track left in the artist, album, year and
        // shoutcast fields.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDialog();
        // The flag is set after the fields are filled and before showDialog, in the same order the
        // InfoCallback listener uses.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio460392.TRACK_INFO_DIALOG);
    }
}

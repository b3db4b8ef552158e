package com.belvebex.lagudangdutlawasoffline;

/**
 * Fills the track info fields for the captured item, then shows dialog 2.
 */
final class Audio460392$17 implements InfoCallback
{
    final Audio460392 this$0;
    final AudioItem val$item;

    Audio460392$17(Audio460392 audio460392, AudioItem audioitem)
    {
        this.this$0 = audio460392;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(com.belvebex.lagudangdutlawasoffline.TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.prepareTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;

        // A null info gives blank artist, album and year, while title and description always come
        // from the item.
        if (info != null)
        {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoDialog();
        // Set before showDialog(2) so the dialog is built with the fields above.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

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
        Audio460392.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;

        // A null info gives blank artist, album and genre, while title and path always come from
        // the item.
        if (info != null)
        {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoGenre = info.genre;
        } else
        {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }

        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        Audio460392.access$5100(this.this$0);
        // Set before showDialog(2) so the dialog is built with the fields above.
        this.this$0.showTrackInfo = true;
        Audio460392.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}

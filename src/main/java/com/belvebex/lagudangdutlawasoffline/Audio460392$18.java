package com.belvebex.lagudangdutlawasoffline;

/**
 * Shows the same dialog as the InfoCallback path, but with only title and description from the
 * item.
 */
final class Audio460392$18 implements Runnable
{
    final Audio460392 this$0;
    final AudioItem val$item;

    Audio460392$18(Audio460392 audio460392, AudioItem audioitem)
    {
        this.this$0 = audio460392;
        this.val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.prepareTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Cleared so no values from a previous track appear in the dialog.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

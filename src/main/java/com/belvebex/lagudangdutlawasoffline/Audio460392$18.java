package com.belvebex.lagudangdutlawasoffline;

/**
 * Shows the same dialog as the InfoCallback path, but with only title and path from the item.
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
        Audio460392.access$5300(this.this$0);
        Audio460392.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // Cleared so no values from a previous track appear in the dialog.
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        Audio460392.access$5100(this.this$0);
        this.this$0.showTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

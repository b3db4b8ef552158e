package com.belvebex.lagudangdutlawasoffline;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio460394 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio460394 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Artist, album and year are always empty here. Unlike TrackInfoLoadListener, the views
        // are updated before the fields are set.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.updateTrackInfoViews();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.populateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
